/*
 * Builds the price-list form on the inherited editor that also serves invoices, and adjusts
 * saving. The constructor lays out labels, the inherited net and gross fields, the VAT-in-price
 * switch, an update date, buyer and recipient pickers and a notes box, all bound to record
 * columns. The pickers search clients by number and copy the chosen name into the inherited
 * labels. Before the inherited save, zapis copies the buyer's NIP into p2_nip.
 */
package pl.telrelin.ksef.faktury;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.klienci.ListaKlientow;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleDaty;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleZWyboremWielkoliterowe;

public class EdycjaCennika extends EdycjaFakturyLubCennika {
    public EdycjaCennika(Rekord rekord) {
        super(new ZrodloSpecyfikacji(rekord.get("vat_w_cenie")), rekord);
        PanelSiatkowy p = new PanelSiatkowy();
        // Settings made by these chained calls carry over to each following add until changed; add
        // takes the row first and the column second, as the side comments show.
        p.gridwidth(1).weightx(0).fill(GridBagConstraints.NONE).top(8).bottom(0);
        p.add(0, 5, new JLabel("Kwoty"));
        p.add(1, 0, new JLabel("Data aktualizacji")); // lewa kolumna
        p.add(3, 0, new JLabel("Nabywca"));
        p.add(4, 0, new JLabel("Odbiorca"));
        p.add(5, 0, new JLabel("Uwagi"));
        p.fill(GridBagConstraints.HORIZONTAL).top(8).bottom(0);
        p.add(1, 5, new JLabel("Netto")); // prawa kolumna
        p.add(1, 6, netto); // prawa kolumna
        p.top(0).bottom(8);
        p.add(2, 5, new JLabel("Brutto")); // prawa kolumna
        p.add(2, 6, brutto); // prawa kolumna
        p.gridwidth(2).fill(GridBagConstraints.NONE).top(4).bottom(4);
        p.add(1, 3, poleVatWCenie);
        p.add(1, 1, new PoleDaty(rekord.get("data_aktualizacji"), this)); // lewa kolumna
        p.gridwidth(5).fill(GridBagConstraints.HORIZONTAL).top(8).bottom(0);
        p.add(3, 2, nazwaNabywcy);
        p.add(4, 2, nazwaOdbiorcy);
        p.gridwidth(1).fill(GridBagConstraints.NONE).top(4).bottom(4);
        poleNabywca = new PoleZWyboremWielkoliterowe(11, "klienci", "nr_klienta", false, rekord.get("p2_nrkl"), this) {
            @Override
            public Rekord wybor(String pref) {
                return new ListaKlientow().wybor(pref, "Skrót", okno);
            }

            @Override
            public void wyswietlenie() {
                super.wyswietlenie();
                // A multi-line client name becomes one line, e.g. lines A and B show as "A, B";
                // with no pick the label is cleared.
                nazwaNabywcy.setText(wybor == null ? "" : wybor.get("nazwa").t().replace("\n", ", "));
            }
        };
        p.add(3, 1, poleNabywca); // lewa kolumna
        p.add(4, 1, new PoleZWyboremWielkoliterowe(11, "klienci", "nr_klienta", true, rekord.get("p3_nrkl"), this) {
            @Override
            public Rekord wybor(String pref) {
                return new ListaKlientow().wybor(pref, "Skrót", okno);
            }

            @Override
            public void wyswietlenie() {
                super.wyswietlenie();
                nazwaOdbiorcy.setText(wybor == null ? "" : wybor.get("nazwa").t().replace("\n", ", "));
            }
        });
        p.gridwidth(6).fill(GridBagConstraints.HORIZONTAL).top(4).bottom(4);
        p.add(5, 1, new JScrollPane(new PoleWielowierszowe(3, rekord.get("uwagi"), this) {
            @Override
            public void wejscie() {
                // Only a record not yet stored (id 0) gets its notes pre-filled by the inherited
                // helper on entering the box.
                if (rekord.id == 0) {
                    wpisanieUwagZOdbiorcyLubNabywcy(this, zrodlo);
                }
                super.wejscie();
            }
        }));
        p.gridwidth(1);
        FontMetrics f = netto.getFontMetrics(netto.getFont());
        // Reserves the width of 000,000,000.00 in the amount font, so amounts up to that size fit
        // in the column.
        p.add(0, 6, Box.createRigidArea(new Dimension(f.stringWidth("000,000,000.00"), 10)));
        // This glue is the only component with weight 1, so it takes all spare width and the other
        // columns keep their preferred size.
        p.weightx(1).add(0, 2, Box.createHorizontalGlue());
        add(p, BorderLayout.NORTH);
    }

    @Override protected boolean edytowanaFaktura() { return false; }
    @Override protected String tytulDialogu(boolean nowa) { return (nowa ? "Nowy cennik" : "Edycja cennika" ); }

    @Override
    protected boolean zapis() {
        PoleBazy nrKlienta = rekord.get("p2_nrkl");
        // The NIP is re-read only for a new record or a changed buyer number; if the lookup
        // throws, p2_nip keeps its old value and the save still proceeds.
        if (rekord.id == 0 || nrKlienta.zmiana) {
            try {
                Rekord klient = new Rekord("klienci", "nr_klienta = " + nrKlienta.wartoscSQL(), "nip");
                rekord.get("p2_nip").t(klient.get("nip").t());
            } catch (Exception w) {}
        }
        return super.zapis();
    }
}
