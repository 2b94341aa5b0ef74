/*
 * Text field whose document upper-cases each inserted string, so typed text, pasted text and
 * setText values are all stored in upper case.
 */
package pl.telrelin.ksef.okna.pola;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/** Pole tekstowe automatycznie zamieniające małe litery na wielkie */
public class PoleTekstoweWielkoliterowe extends PoleTekstowe {
    public PoleTekstoweWielkoliterowe(int dlugosc,int wyrownanie,PoleBazy zrodlo,Okno okno){super(dlugosc,wyrownanie,zrodlo,okno);}

    /**
     * The JTextField constructor calls this, so upper-casing is in place before PoleTekstowe first
     * displays the source.
     */
    @Override protected Document createDefaultModel() {
        return new PlainDocument(){
            @Override public void insertString(int offset,String tekst,AttributeSet atrybuty) throws BadLocationException{
                // A null insertion adds nothing.
                if(tekst!=null) super.insertString(offset,tekst.toUpperCase(),atrybuty);
            }
        };
    }
}
