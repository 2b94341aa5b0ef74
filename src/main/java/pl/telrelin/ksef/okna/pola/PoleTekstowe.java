/*
 * Base text field bound to a PoleBazy text value; subclasses change kontrola, wyswietlenie or
 * zapisanie and keep this wiring. Gaining focus runs wejscie. Leaving goes through the
 * InputVerifier, whose shouldYieldFocus calls PoleOkna.wyjsc, so a failed kontrola keeps focus in
 * the field.
 */
package pl.telrelin.ksef.okna.pola;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/** Pole tekstowe w oknie rekordu bazy danych. */
public class PoleTekstowe extends JTextField implements PoleOkna {
    public PoleBazy zrodlo;
    protected Okno okno;

    public PoleTekstowe(int dlugosc,PoleBazy zrodlo,Okno okno){this(dlugosc,JTextField.LEFT,zrodlo,okno);}

    public PoleTekstowe(int dlugosc,int wyrownanie,PoleBazy zrodlo,Okno okno) {
        super(dlugosc);this.zrodlo=zrodlo;this.okno=okno;
        setHorizontalAlignment(wyrownanie);
        addFocusListener(new FocusListener(){@Override public void focusGained(FocusEvent zdarzenie){wejscie();}
                                                            @Override public void focusLost(FocusEvent zdarzenie){}});
        setInputVerifier(new InputVerifier(){
            @Override public boolean verify(JComponent komp){return true;}
            // drugie is the component about to get focus; wyjsc uses it to skip checking when that
            // is the "nic" button.
            @Override public boolean shouldYieldFocus(JComponent pole,JComponent drugie){return wyjsc(okno,drugie);}});
        // Subclass overrides of wyswietlenie run here, before the subclass constructor body has
        // set its own fields.
        wyswietlenie();
    }

    @Override public void wejscie(){selectAll();}

    @Override public void wyswietlenie(){if(zrodlo!=null)setText(zrodlo.t());}

    /**
     * Redisplays after storing so the field shows the value as the source now holds it.
     */
    @Override public void zapisanie(){if(zrodlo!=null){zrodlo.t(getText());wyswietlenie();}}
}
