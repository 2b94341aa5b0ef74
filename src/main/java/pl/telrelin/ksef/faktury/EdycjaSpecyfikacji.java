/*
 * Dialog for editing one line item of an invoice or price list: the row's product, quantity,
 * price, VAT rate and position number. Choosing a product in the name field stores its id and
 * calls uklad. uklad then loads the product, shows its name and unit, copies its selling price and
 * VAT rate, and recomputes the line value. wykonczenieDialogu calls uklad with null, so an
 * existing row keeps its stored price and rate. For a corrective invoice only the quantity stays
 * editable, and zapis keeps it between zero and the quantity before correction. Before the
 * inherited save, zapis shifts the numbers of sibling rows so that numbering stays continuous.
 */
package pl.telrelin.ksef.faktury;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.PoleTekstoweBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleIlosci;
import pl.telrelin.ksef.okna.pola.PoleKwoty;
import pl.telrelin.ksef.okna.pola.PoleLiczbowe;
import pl.telrelin.ksef.okna.pola.PoleOkna;
import pl.telrelin.ksef.okna.pola.PolePrzelacznika;
import pl.telrelin.ksef.okna.pola.PoleZWyborem;
import pl.telrelin.ksef.pomoce.VAT;
import pl.telrelin.ksef.towary.ListaTowarow;

public class EdycjaSpecyfikacji extends OknoRekordu {

    private final boolean korygujaca;
    private final EdycjaFakturyLubCennika lista;
    private final JLabel jednostka;
    private final JLabel wartosc;
    private final PoleZWyborem nazwa;
    private final PoleKwoty poleCeny;
    private final PolePrzelacznika poleStawkiVat;
    private final PoleIlosci poleIlosci;
    private Rekord towar;

    /**
     * Tworzy okno edycji specyfikacji.
     */
    public EdycjaSpecyfikacji(Rekord rekord, EdycjaFakturyLubCennika lista) {
        super(rekord);
        this.lista = lista;
        // A row is corrective when its parent is a record of the faktury table whose
        // rodzaj_faktury equals Faktura.rodzajKor. This flag locks the fields below and turns on
        // the quantity check in zapis.
        korygujaca = lista.rekord.tabela.equals("faktury") && lista.rekord.get("rodzaj_faktury").l() == Faktura.rodzajKor;
        // New rows get their owner id and the cennik flag, which is set when the parent is not an
        // edited invoice. They also get the number after the rows currently in the list, and
        // quantity 1.
        if (rekord.id == 0) {
            rekord.get("cennik").o(!lista.edytowanaFaktura());
            rekord.get("faktura_id").i(lista.rekord.id);
            rekord.get("nr_wiersza").l(lista.zrodlo.id.size() + 1);
            rekord.get("ilosc").r(1);
        }
        towar = null;
        PanelSiatkowy panel = new PanelSiatkowy();
        panel.weightx(0).fill(GridBagConstraints.NONE).top(8).bottom(0);
        panel.add(0, 0, new JLabel("Nazwa towaru"));
        panel.add(1, 0, new JLabel("Ilość"));
        jednostka = new JLabel("");
        panel.add(1, 2, jednostka);
        panel.add(2, 0, new JLabel(lista.cenyTowarowZVat ? "Cena brutto" : "Cena netto"));
        wartosc = new JLabel("");
        panel.add(2, 2, wartosc);
        panel.add(3, 0, new JLabel("Pozycja"));
        panel.add(1, 3, new JLabel("Stawka VAT"));
        panel.weightx(0).fill(GridBagConstraints.HORIZONTAL).top(4).bottom(4);
        poleIlosci = new PoleIlosci(12, rekord.get("ilosc"), this);
        panel.add(1, 1, poleIlosci);
        poleCeny = new PoleKwoty(rekord.get("cena"), this);
        panel.add(2, 1, poleCeny);
        PoleLiczbowe poleNrWiersza = new PoleLiczbowe(4, rekord.get("nr_wiersza"), this);
        panel.add(3, 1, poleNrWiersza);
        panel.fill(GridBagConstraints.HORIZONTAL).gridwidth(4);
        nazwa = new PoleZWyborem(64, "towary", "nazwa", false, new PoleTekstoweBazy(""), this) {

            @Override
            public Rekord wybor(String nazwa) {
                return new ListaTowarow().wybor(nazwa, "Nazwa", okno);
            }

            @Override
            public void wyswietlenie() {
                super.wyswietlenie();
                PoleBazy tid = rekord.get("towar_id");
                // Reacts only when the chosen product differs from the stored towar_id. Passing
                // this field to uklad marks the change as user-made, so the product's price and
                // VAT rate are copied into the row.
                if (wybor != null && wybor.id != tid.i()) {
                    tid.i(wybor.id);
                    EdycjaSpecyfikacji.this.uklad(this);
                }
            }
        };
        panel.add(0, 1, nazwa);

        // Odstęp ustalający minimalną szerokość kolumny.
        panel.gridwidth(1).add(3, 2, Box.createRigidArea(new Dimension(100, 0)));

        panel.gridheight(3);
        String[] nazwyVAT = new String[VAT.liczba];
        // Only the first VAT.liczba names become switch options.
        System.arraycopy(VAT.nazwy, 0, nazwyVAT, 0, nazwyVAT.length);
        poleStawkiVat = new PolePrzelacznika(nazwyVAT, null, BoxLayout.PAGE_AXIS, rekord.get("stawka_vat"), this);
        panel.add(1, 4, poleStawkiVat);
        if (korygujaca) {
            poleCeny.setEnabled(false);
            poleNrWiersza.setEnabled(false);
            nazwa.setEnabled(false);
            poleStawkiVat.edytowalne(false);
        }
        add(panel, BorderLayout.NORTH);
        if (rekord.id == 0) {
            // A new row opens the product chooser at once, with an empty code.
            nazwa.wyborKoduZListy("");
        }
    }

    /*
     * Sprawdza czy został wybrany inny towar i jeśli tak, to pobiera dane towaru z bazy
     * oraz - jeśli zmiana wynika z edycji pola - wstawia cenę i stawkę VAT towaru.
     * Następnie wykonuje przeliczenie wartości pozycji.
     */
    @Override
    public void uklad(PoleOkna pole) {
        long tid = rekord.get("towar_id").i();
        // Product data is reloaded only when towar_id differs from the cached record, so repeated
        // calls just recompute the value.
        if (towar == null || towar.id != tid) {
            if (tid == 0) {
                towar = null;
                nazwa.setText("");
                jednostka.setText("");
            } else {
                try {
                    towar = new Rekord("towary", tid);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                nazwa.setText(towar.get("nazwa").t());
                jednostka.setText(towar.get("jednostka").t());
                // A null field means the call comes from dialog setup, where the stored price and
                // rate must stay as saved.
                if (pole != null) {
                    rekord.get("cena").k(towar.get("cena_sp_1").k());
                    poleCeny.wyswietlenie();
                    rekord.get("stawka_vat").l(towar.get("stawka_vat").l());
                    poleStawkiVat.wyswietlenie();
                }
            }
        }
        // Value is quantity times price, rounded to the nearest whole unit of the price field; for
        // example quantity 2.5 and price 399 give 997.5, which rounds to 998.
        wartosc.setText(TTKSeF.napisZKwoty(Math.round(rekord.get("ilosc").r() * rekord.get("cena").k())));
    }

    @Override
    protected void wykonczenieDialogu() {
        dialog.setTitle("Edycja towaru specyfikacji");
        przyciski("Ok", "nic");
        odczytWspolrzednych();
        uklad(null);

    }

    /*
     *  Ustawia numer wiersza podanego rekordu i zapisuje go; błędy zapisu są pomijane.
     */
    private void zmianaNumeruWiersza(Rekord ri, int nrWiersza) {
        ri.get("nr_wiersza").l(nrWiersza);
        try {
            ri.zapis();
        } catch (Exception e) {
        }
    }

    /*
     * Sprawdza poprawność pozycji i zapisuje ją, przenumerowując pozostałe wiersze tak,
     * by numery pozostały ciągłe.
     */
    @Override
    protected boolean zapis() {
        if (rekord.get("towar_id").i() == 0) {
            bladPola("Towar", "Nazwa towaru musi być wypełniona.", nazwa);
            return false;
        }
        if (korygujaca) {
            double nowa = rekord.get("ilosc").r();
            double poprzednia = rekord.get("stan_przed").r();
            // The accepted range runs from 0 to stan_przed, on the same side of zero. With 5
            // before, 0 to 5 pass and 6 or -1 fail; with -3 before, -3 to 0 pass.
            if (poprzednia >= 0 && (nowa > poprzednia || nowa < 0)
                    || poprzednia < 0 && (nowa < poprzednia || nowa > 0)) {
                bladPola("Ilość", "Ilość zwracanego towaru musi zawierać się między 0 i " + poprzednia + ".", poleIlosci);
                return false;
            }
        }
        // Sibling rows of the same owner with the same cennik flag, ordered by nr_wiersza.
        // Position i in this list is treated as holding number i+1, so the shifts below rely on
        // numbers running 1..lSpec without gaps.
        List<Rekord> numery = TTKSeF.db.listaRekordow("specyfikacja", (lista.edytowanaFaktura() ? "not cennik" : "cennik") + " and faktura_id = " + lista.rekord.id, "nr_wiersza", "nr_wiersza");
        PoleBazy nrWiersza = rekord.get("nr_wiersza");
        int lSpec = numery.size();
        int n = nrWiersza.l();
        if (n < 1) {
            n = 1;
            nrWiersza.l(n);
        }
        // A new row's number is capped at lSpec + 1; otherwise rows from position n onward move up
        // by one. For example, with 4 rows and n = 2, rows 2, 3 and 4 become 3, 4 and 5.
        if (rekord.id == 0) {
            /* Dodanie
             */
            if (n > lSpec) {
                nrWiersza.l(lSpec + 1);
            } else {
                /* Zwiększenie numerów rekordów na liście o 1, zaczynając od n. */
                for (int i = n - 1; i < lSpec; i++) {
                    zmianaNumeruWiersza(numery.get(i), i + 2);
                }
            }
        } else {
            /* Modyfikacja
             */
            if (n > lSpec) {
                // An edited row can at most take the last existing number.
                n = lSpec;
                nrWiersza.l(n);
            }
            int iMoj; // indeks edytowanej pozycji
            for (iMoj = 0; iMoj < lSpec && numery.get(iMoj).id != rekord.id; iMoj++) {
            }
            // The edited row must be among the siblings, since np is read from its stored copy
            // there.
            if (iMoj == lSpec) {
                throw new RuntimeException("brak specyfikacji " + rekord.id + " w liście dla " + (lista.edytowanaFaktura() ? "faktury" : "cennika") + " " + lista.rekord.id);
            }
            // np is the row's number as stored before this edit.
            int np = numery.get(iMoj).get("nr_wiersza").l();
            if (np < n) {
                /* Zmniejszenie o 1 numerów wierszy od np+1 do n. */
                for (int i = np; i < n; i++) {
                    zmianaNumeruWiersza(numery.get(i), i);
                }
            } else if (np > n) {
                /* Zwiększenie o 1 numerów wierszy od n do np-1. */
                for (int i = n - 1; i < np - 1; i++) {
                    zmianaNumeruWiersza(numery.get(i), i + 2);
                }
            }
        }
        // The edited row itself is saved last, by the inherited save, after its siblings have been
        // renumbered.
        return super.zapis();
    }
}
