/*
 * Money field counting hundredths in a long. kwotaZNapisu parses the text, kontrola turns its
 * NumberFormatException message into the error text, display uses TTKSeF.napisZKwoty, and
 * zapisanie stores the parsed amount and redisplays it.
 */
package pl.telrelin.ksef.okna.pola;

import javax.swing.JTextField;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/** Pole do wprowadzania i wyświetlania kwot pieniężnych */
public class PoleKwoty extends PoleTekstowe {
    /**
     * Width is 10 columns, right-aligned.
     */
    public PoleKwoty(PoleBazy zrodlo,Okno okno) {super(10,JTextField.RIGHT,zrodlo,okno);}

    /** Podstawowa funkcja konwertująca napis na kwotę w groszach.
     *  Ignoruje odstępy, a jako znak dziesiętny może być zarówno kropka jak i skonfigurowany. */
    public static long kwotaZNapisu(String s) {
        long czescCalkowita=0L, wartosc=0L;
        boolean ujemna=false;
        boolean calk=true; // czy czescCalkowita, a nie ułamkowa jest wypełniana
        int dzielnik=1;
        // Digits accumulate in wartosc while dzielnik grows by ten per digit. A decimal sign moves
        // the digits so far into czescCalkowita and starts counting again.
        for(char c:s.toCharArray())
            if(c>='0'&&c<='9'){
                wartosc=wartosc*10L+c-'0';
                dzielnik*=10;
            } else if(c=='.'||c==TTKSeF.symbolDziesietny){
                if(!calk) throw new NumberFormatException("powtórzony znak dziesiętny");
                calk=false; czescCalkowita=wartosc; wartosc=0L; dzielnik=1;
            } else if(c=='-'){
                // Signs are accepted only before the first digit; each minus flips the sign, so
                // "--5" gives 500.
                if(wartosc!=0L||!calk) throw new NumberFormatException("błędnie umieszczony minus");
                ujemna=!ujemna;
            } else if(c=='+'){
                if(wartosc!=0L||!calk) throw new NumberFormatException("błędnie umieszczony plus");
            } else if(c==TTKSeF.separatorTysiecy||c==' ')
                ;
            else throw new NumberFormatException("błędny znak '"+c+"'");
        // "7" gives 700. "12,5" gives 1200+round(10.0*5)=1250. "1.005" gives 100+round(0.1*5)=101,
        // so extra fraction digits are rounded. An empty text gives 0.
        if(calk) wartosc*=100L;else wartosc=czescCalkowita*100L+Math.round((100.0/dzielnik)*wartosc);
        if(ujemna) wartosc=-wartosc;
        return wartosc;
    }

    @Override public String kontrola() {
        try {
            kwotaZNapisu(getText());
            return null;
        } catch(NumberFormatException wyjatek) {
            return "Niepoprawna kwota: "+wyjatek.getMessage()+".";
        }
    }

    @Override public void wyswietlenie(){if(zrodlo!=null)setText(TTKSeF.napisZKwoty(zrodlo.k()));}
    @Override public void zapisanie(){if(zrodlo!=null){zrodlo.k(kwotaZNapisu(getText()));wyswietlenie();}}
}
