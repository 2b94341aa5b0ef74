/*
 * Upper-case field whose check, after the parent's, allows only A–Z and 0–9. Empty passes; spaces,
 * hyphens and Polish letters fail.
 */
package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/** Pole tekstowe przechowujące wyłącznie wielkie litery (bez polskich znaków diakrytycznych) lub cyfry */
public class PoleTekstoweWielkoliteroweBezSpacji extends PoleTekstoweWielkoliterowe {
    public PoleTekstoweWielkoliteroweBezSpacji(int dlugosc,int wyrownanie,PoleBazy zrodlo,Okno okno){
        super(dlugosc,wyrownanie,zrodlo,okno);}

    @Override public String kontrola() {
        var blad=super.kontrola();if(blad!=null)return blad;
        return !getText().matches("^[A-Z0-9]*$")?"Pole może zawierać wyłącznie wielkie litery i cyfry.":null;
    }
}
