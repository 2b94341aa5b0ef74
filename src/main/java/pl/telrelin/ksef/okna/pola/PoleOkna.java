package pl.telrelin.ksef.okna.pola;

import javax.swing.JButton;
import javax.swing.JComponent;

import pl.telrelin.ksef.okna.Okno;

/** Pole edycyjne w oknie rekordu bazy danych */
public interface PoleOkna {
    void wyswietlenie();
    void zapisanie();

    /**Wykonywane przy każdym wyjściu z pola */
    default String kontrola() {return null;}

    /** Wykonywane przy każdym wejściu do pola */
    default void wejscie(){}

    /** Kontrola tylko, gdy nie wybrano przycisku "Nic", a wtedy zapisanie */
    default boolean wyjsc(Okno okno,JComponent dokad) {
        // Returns true to let focus leave. False keeps focus in the field after the error is
        // shown.
        if(anulowanie(dokad))return true;
        String blad=kontrola();
        if(blad==null){
            zapisanie();
            okno.uklad(this);
            return true;
        } else {
            okno.bladPola("Błąd wartości",blad,this);
            return false;
        }
    }

    /**
     * Matching is by label: the date picker's clear button is given the same "nic" text.
     */
    default boolean anulowanie(JComponent dokad){return dokad instanceof JButton b&&b.getText().equals("nic");}

    /**
     * Satisfied by Component.requestFocus in the Swing implementations.
     */
    void requestFocus();
}
