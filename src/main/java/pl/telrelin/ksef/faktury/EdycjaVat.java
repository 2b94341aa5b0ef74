/*
 * Editor for a VAT invoice built on EdycjaFaktury, with its line items supplied through a
 * ZrodloSpecyfikacji tied to the vat_w_cenie field. For a new invoice, inicjacjaPolFaktury fills
 * in defaults, including a number of the form code-N/year produced by numerNowejFaktury. uklad
 * produces a fresh number when the invoice code field changes to a code the current number does
 * not start with. Item buttons and the number field follow editability changes through listeners
 * added to zmianyEdytowalnych.
 */
package pl.telrelin.ksef.faktury;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.pola.PoleOkna;

public class EdycjaVat extends EdycjaFaktury {

    /**
     * Set at construction from whether the record had no id, and never updated afterwards.
     */
    final boolean nowaFaktura;

    /**
     * Tworzy okno edycji faktury VAT.
     */
    public EdycjaVat(Rekord rekord) {
        super(new ZrodloSpecyfikacji(rekord.get("vat_w_cenie")), rekord);
        nowaFaktura = rekord.id == 0;
    }

    @Override
    protected void przyciskiFakturyLubCennika() {
        JButton[] przyciski = przyciski("Edycja", new AbstractAction("Nowe") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dopisanieRekordu();
            }
        }, new AbstractAction("Usuwanie") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                kasowanieRekordu();
            }
        }, new AbstractAction("Edycja") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                edycjaBiezacegoRekordu();
            }
        }, new AbstractAction("Wysyłka") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                wysylka();
            }
        }, new AbstractAction("Wydruk") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                wydruk();
            }
        }, new AbstractAction("Zapis XML") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                zapisXml();
            }
        }, new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                przyciskOk();
            }
        });
        // The first three buttons returned, for adding, deleting and editing items, are enabled or
        // disabled with each editability change.
        zmianyEdytowalnych.add(e -> przyciski[0].setEnabled(e));
        zmianyEdytowalnych.add(e -> przyciski[1].setEnabled(e));
        zmianyEdytowalnych.add(e -> przyciski[2].setEnabled(e));
    }

    /* Wyznacza kolejny numer faktury (największy dotychczasowy + 1) wg. kodu faktury i roku
     */
    private String numerNowejFaktury() {
        String kod = rekord.get("kod_faktury").t();
        String rok = String.valueOf(rekord.get("data_sprzedazy").d().getYear());
        int n = 0;
        // Matches every stored number of the form code-anything/year for the current code and sale
        // year.
        for (Rekord f : TTKSeF.db.listaRekordow("faktury", "nr_faktury like " + Baza.napisSQL(kod + "-%/" + rok), null, "nr_faktury")) {
            String nf = f.get("nr_faktury").t();
            try {
                // The text between the first dash and the first slash is parsed, and numbers that
                // fail to parse are skipped. With 3 and 10 stored for this code and year, the
                // result ends in 11; with no match it ends in 1.
                int i = Integer.parseInt(nf.substring(nf.indexOf('-') + 1, nf.indexOf('/')));
                if (i > n) {
                    n = i;
                }
            } catch (Exception e) {
            }
        }
        n++;
        return kod + "-" + n + "/" + rok;
    }

    @Override
    public void uklad(PoleOkna pole) {
        super.uklad(pole);
        // The code is compared with the current number's prefix up to the dash. A new number is
        // generated only when the code field itself changed to a different code.
        if (nowaFaktura && pole == poleKod && !poleNumer.zrodlo.t().startsWith(poleKod.zrodlo.t() + "-")) {
            // The fresh number uses the new code and the year of the current sale date.
            poleNumer.zrodlo.t(numerNowejFaktury());
            poleNumer.wyswietlenie();
        }
    }

    @Override
    protected void inicjacjaPolFaktury() {
        super.inicjacjaPolFaktury();
        rekord.get("kod_waluty").t("PLN");
        // kod_faktury is set before the number because numerNowejFaktury reads it, together with
        // the year of data_sprzedazy.
        rekord.get("kod_faktury").t(TTKSeF.daneStale.get("domyslny_kod_faktury").t());
        rekord.get("nr_faktury").t(numerNowejFaktury());
        rekord.get("rodzaj_faktury").l(Faktura.rodzajVat);
        rekord.get("klucz").t("Uwagi");
    }

    @Override
    protected void numerKorygujacejBlokowany() {
        // The number field's editability follows each editability change rather than staying
        // fixed.
        zmianyEdytowalnych.add(e -> poleNumer.setEditable(e));
    }
}
