/*
 * Real-number quantity field that displays the value through Faktura.napisZIlosciBezZer. Checking
 * and saving both swap the configured decimal symbol for a dot before calling Double.parseDouble,
 * so "2,5" reads as 2.5.
 */
package pl.telrelin.ksef.okna.pola;

import javax.swing.JTextField;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.okna.Okno;

/** Pole do edycji ilości w postaci liczby rzeczywistej */
public class PoleIlosci extends PoleTekstowe {
    public PoleIlosci(int dlugosc,PoleBazy zrodlo,Okno okno){super(dlugosc,JTextField.RIGHT,zrodlo,okno);wyswietlenie();}
    @Override public String kontrola() {
        try {
            Double.parseDouble(getText().replace(TTKSeF.symbolDziesietny,'.'));
            return null;
        } catch(Exception e) {
            return "Niepoprawna liczba rzeczywista.";
        }
    }

    @Override public void wyswietlenie() {
        if(zrodlo!=null)
            setText(Faktura.napisZIlosciBezZer(zrodlo.r()));
    }

    @Override
    public void zapisanie() {
        if(zrodlo!=null){
            // Safe to parse here only because wyjsc calls zapisanie after kontrola has passed.
            zrodlo.r(Double.parseDouble(getText().replace(TTKSeF.symbolDziesietny,'.')));wyswietlenie();}
    }
}
