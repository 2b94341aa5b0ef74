package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/** Pole tekstowe przechowujące wyłącznie wielkie litery (bez polskich znaków diakrytycznych), cyfry,
 *  myślniki lub podkreślenia */
public class PoleTekstoweWLCMP extends PoleTekstoweWielkoliterowe {
    public PoleTekstoweWLCMP(int dlugosc,int wyrownanie,PoleBazy zrodlo,Okno okno){
        super(dlugosc,wyrownanie,zrodlo,okno);}

    @Override public String kontrola() {
        var blad=super.kontrola();if(blad!=null)return blad;
        // Only ASCII A-Z, digits, hyphen and underscore pass, so Polish capitals are rejected;
        // empty text passes.
        return !getText().matches("^[-_A-Z0-9]*$")?"Pole może zawierać wyłącznie wielkie litery i cyfry.":null;
    }
}
