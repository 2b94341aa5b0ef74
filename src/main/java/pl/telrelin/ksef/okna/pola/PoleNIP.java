/*
 * Field 16 columns wide whose check needs one or more characters, each a digit or a hyphen; an
 * empty text fails.
 */
package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/** Pole do edycji numerów NIP z kontrolą poprawności */
public class PoleNIP extends PoleTekstowe {
    public PoleNIP(PoleBazy zrodlo,OknoRekordu okno){super(16,zrodlo,okno);}
    @Override public String kontrola() {
        return getText().matches("^[-0-9]+$")?null:"Numer NIP nie może być pusty i może zawierać tylko cyfry i myślniki.";
    }
}
