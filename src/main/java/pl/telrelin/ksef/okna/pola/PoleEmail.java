/*
 * E-mail field; a blank passes, otherwise the text must be non-space, non-@ characters, one @,
 * then more such characters.
 */
package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/** Pole na adres e-mail z kontrolą poprawności */
public class PoleEmail extends PoleTekstowe {
    public PoleEmail(int dlugosc,PoleBazy zrodlo,OknoRekordu okno){super(dlugosc,zrodlo,okno);}

    @Override public String kontrola() {
        var s=getText();
        return s!=null&&!s.isBlank()&&!s.matches("^[^ @]+@[^ @]+$")?"Niepoprawny adres e-mail.":null;
    }
}
