/*
 * Password field that shows fifteen mask characters and puts the real stored text into the editor
 * only when focus enters.
 */
package pl.telrelin.ksef.okna.pola;

import javax.swing.JTextField;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/** Pole do wprowadzania hasła */
public class PoleHasla extends PoleTekstowe {
    public PoleHasla(int dlugosc,PoleBazy zrodlo,Okno okno){super(dlugosc,JTextField.LEFT,zrodlo,okno);}

    /**
     * The text is loaded before select-all so typing replaces the whole password.
     */
    @Override public void wejscie(){setText(zrodlo.t());super.wejscie();}

    /** Wyświetlenie hasła jako 15 znaków maskujących */
    @Override public void wyswietlenie() {if(zrodlo!=null)setText("●".repeat(15));}
}
