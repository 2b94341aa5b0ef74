/*
 * Directory-path field. kontrola only checks that Path.of accepts the text. zapisanie stores an
 * absolute path inside TTKSeF.opcje.katalog relative to that directory, then redisplays it.
 */
package pl.telrelin.ksef.okna.pola;

import java.nio.file.Path;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/** Pole do edycji nazwy katalogu względem katalogu danych */
public class PoleKatalogu extends PoleTekstowe {
    public PoleKatalogu(int dlugosc,PoleBazy zrodlo,OknoRekordu okno) {super(dlugosc,zrodlo,okno);}
    @Override public String kontrola() {
        try{Path.of(getText());return null;}catch(Exception e){return "Niepoprawna ścieżka katalogu.";}
    }
    /** Zapisanie; ścieżka bezwzględna leżąca wewnątrz katalogu danych zapisywana jest względem niego */
    @Override public void zapisanie() {
        if(zrodlo!=null){
            var sciezka=Path.of(getText());
            if(sciezka.isAbsolute()){
                int n=TTKSeF.opcje.katalog.getNameCount();
                // Requires more name elements than the data directory, so the directory itself
                // stays absolute. For example, with katalog /dane, the path /dane/faktury is
                // stored as faktury.
                if(sciezka.getNameCount()>n&&sciezka.startsWith(TTKSeF.opcje.katalog))
                    sciezka=sciezka.subpath(n,sciezka.getNameCount());
            }
            zrodlo.t(sciezka.toString());
            wyswietlenie();
        }
    }
}
