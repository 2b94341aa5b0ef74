/*
 * Field 22 columns wide whose check accepts either an empty value or exactly twenty hexadecimal
 * digits in either case.
 */
package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/** Pole na klucz do GUS, kontrola formatu */
public class PoleKluczaDoGUS extends PoleTekstowe {
    public PoleKluczaDoGUS(PoleBazy zrodlo,OknoRekordu okno){super(22,zrodlo,okno);}
    @Override public String kontrola() {
        var s=getText();
        return !s.isEmpty()&&!s.matches("^[0-9a-fA-F]{20}$")?"Klucz do GUS musi mieć długość 20 znaków i może składać się wyłącznie z cyfr i liter od A do F.":null;
    }
}
