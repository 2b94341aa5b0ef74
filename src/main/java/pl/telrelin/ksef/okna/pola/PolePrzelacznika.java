/*
 * Panel of radio buttons in one ButtonGroup, bound to an integer database value. Each button maps
 * to a value in wartosci, and wyswietlenie selects the button whose value equals zrodlo.l(). A
 * click records the selected button as wybrany and runs wyjsc, so the value is stored straight
 * away.
 */
package pl.telrelin.ksef.okna.pola;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.IdentityHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/** Kilka przełączników w grupie ze zbieranym przez nie polem całkowitoliczbowym z wartościami */
public class PolePrzelacznika extends JPanel implements  PoleOkna, ActionListener {
    /** Źródło danych pola */
    protected PoleBazy zrodlo;
    /** Okno, w którym umieszczono pole, aby móc wywołać bładPola() */
    protected Okno okno;
    /** Mapa przełączniki->wartości */
    public IdentityHashMap<JRadioButton,Integer> wartosci;
    /** Wybrane pole */
    public JRadioButton wybrany;

    /**
     * wartosci may be null, in which case the buttons get 0, 1, 2… in order; otherwise it needs an
     * entry for every text. uklad is a BoxLayout axis constant.
     */
    public PolePrzelacznika(String[] teksty,int[] wartosci,int uklad,PoleBazy zrodlo,Okno okno) {
        this.zrodlo =zrodlo;this.okno=okno;
        setLayout(new BoxLayout(this,uklad));
        this.wartosci =new IdentityHashMap<>(teksty.length);

        var grupa=new ButtonGroup();Dimension d=null;
        for(int i=0;i<teksty.length;i++){
            // Only a horizontal layout puts an 8-pixel gap before each button.
            if(uklad==BoxLayout.LINE_AXIS)add(Box.createRigidArea(new Dimension(8,0)));
            var przycisk=new JRadioButton(teksty[i]);
            // The first button's preferred size, 10% wider and 3/4 as tall, is shared by all
            // buttons; 80×20 becomes 88×15.
            if(d==null){d=przycisk.getPreferredSize();d.width=d.width*11/10;d.height=d.height*3/4;}
            przycisk.setPreferredSize(d);
            grupa.add(przycisk);add(przycisk);
            this.wartosci.put(przycisk,wartosci==null?i:wartosci[i]);
        }
        wyswietlenie();

        for(var przycisk:this.wartosci.keySet()) przycisk.addActionListener(this);
    }

    public JRadioButton pole(int wartosc) {
        // Values should be distinct: IdentityHashMap iteration order is unspecified, so with
        // duplicates any matching button may come back.
        for(var para:wartosci.entrySet()) if(para.getValue()==wartosc) return para.getKey();
        return null;
    }

    @Override public void wyswietlenie(){if(zrodlo!=null){wybrany=pole(zrodlo.l());wybrany.setSelected(true);}}

    @Override public void zapisanie(){if(zrodlo!=null) zrodlo.l(wartosci.get(wybrany));}

    public int wartosc(){return wartosci.get(wybrany);}

    @Override public void actionPerformed(ActionEvent zdarzenie) {
        wejscie();
        // wejscie is the interface's empty default here; only a button that ends up selected
        // becomes wybrany.
        if(zdarzenie.getSource()instanceof JRadioButton rb&&rb.isSelected())wybrany=rb;
        // With dokad null there is no cancel, and kontrola is the default null, so each click runs
        // zapisanie and okno.uklad.
        wyjsc(okno,null);
    }

    public void edytowalne(boolean tak) {for(var przycisk:wartosci.keySet())przycisk.setEnabled(tak);}
}
