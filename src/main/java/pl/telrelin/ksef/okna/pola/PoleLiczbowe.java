/*
 * Integer field; kontrola accepts what Integer.parseInt accepts, and zapisanie reparses and
 * redisplays, so "+7" or "007" comes back as 7.
 */
package pl.telrelin.ksef.okna.pola;

import javax.swing.JTextField;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/** Pole do edycji liczb całkowitych */
public class PoleLiczbowe extends PoleTekstowe {
    public PoleLiczbowe(int dlugosc,PoleBazy zrodlo,OknoRekordu okno){super(dlugosc,JTextField.RIGHT,zrodlo,okno);}
    @Override public String kontrola() {
        try{Integer.parseInt(getText());}catch(Exception e){return "Niepoprawna liczba całkowita.";}
        return null;
    }
    @Override public void wyswietlenie() {if(zrodlo!=null)setText(Integer.toString(zrodlo.l()));}
    @Override public void zapisanie(){if(zrodlo!=null){zrodlo.l(Integer.parseInt(getText()));wyswietlenie();}}
}
