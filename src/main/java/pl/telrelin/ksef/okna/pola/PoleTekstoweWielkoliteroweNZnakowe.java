/*
 * Adds a check that the text, already limited to A–Z and 0–9, has exactly dlugosc characters; the
 * word form in the message comes from TTKSeF.jednostka.
 */
package pl.telrelin.ksef.okna.pola;

import javax.swing.JTextField;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/** Pole tekstowe przechowujące dokładnie n wielkich liter (bez polskich znaków diakrytycznych) lub cyfr */
public class PoleTekstoweWielkoliteroweNZnakowe extends PoleTekstoweWielkoliteroweBezSpacji {
    int dlugosc;
    public PoleTekstoweWielkoliteroweNZnakowe(int dlugosc,PoleBazy zrodlo,OknoRekordu okno){
        // The field is one column wider than the required length.
        super(dlugosc+1,JTextField.LEFT,zrodlo,okno);
        this.dlugosc=dlugosc;
    }

    @Override public String kontrola() {
        var blad=super.kontrola();if(blad!=null)return blad;
        return getText().length()!=dlugosc
            ?"Pole musi liczyć dokładnie "+dlugosc+TTKSeF.jednostka(dlugosc," znak."," znaki."," znaków."):null;
    }
}
