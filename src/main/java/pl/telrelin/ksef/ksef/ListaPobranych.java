/*
 * Shows the invoices downloaded from KSeF for the current profile in a table. The table can be
 * filtered by whether the profile's NIP is on the seller side, the buyer side, or either. Every
 * focus gain and every filter change calls zmianaZakresu, which rereads the current profile id
 * from daneStale and rebuilds the SQL condition passed to zakresListy. Printing and XML export
 * both go through xmlZPobraniem, which fetches a missing XML for that one invoice before parsing
 * it. The batch download runs through Ksef.pobieraniePaczkiFaktur, and its callback refreshes the
 * list only for events whose profile id equals idProfilu.
 */
package pl.telrelin.ksef.ksef;

import javax.swing.BoxLayout;
import javax.swing.SwingConstants;

import pl.telrelin.ksef.pomoce.XML;

/** Lista pobranych faktur. */
public class ListaPobranych extends pl.telrelin.ksef.okna.OknoTabeli {
    /**
     * Index 0 is disabled and re-enabled around batch downloads, and indexes 1 and 3 take turns as
     * the default button after printing and copying.
     */
    private javax.swing.JButton[] przyciski;
    private pl.telrelin.ksef.okna.pola.PolePrzelacznika filtr;
    /**
     * Time in milliseconds before which zmianaZakresu shows no further error dialog. Focus events
     * can call it repeatedly, so without this a failing read would open one dialog after another.
     */
    private long nastepneWyswietlenieBledu = 0;
    /**
     * Profile whose invoices are shown; download callbacks carrying any other profile id are
     * ignored.
     */
    private long idProfilu;
    /**
     * Already turned into an SQL literal by napisSQL, so it is concatenated directly into the
     * where conditions.
     */
    private String nip;

    public ListaPobranych() {
        super(new ZrodloPobranych());
    }

    @Override protected void wykonczenieRamki() {
        // Columns 8 and 9 (zero-based) are right-aligned; all the others are left-aligned.
        wyrownanieKolumn(new int[] {SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.RIGHT, SwingConstants.RIGHT, SwingConstants.LEFT});
        // The base list look is applied first, then the data source adjusts the label, so the
        // source's styling wins over the default.
        javax.swing.table.TableCellRenderer tcr = new pl.telrelin.ksef.okna.FormatKomorkiListy(SwingConstants.LEFT) {
            protected void wyglad(int wiersz, int kolumna, boolean zaznaczone, boolean biezace, javax.swing.JLabel komorka) {
                super.wyglad(wiersz, kolumna, zaznaczone, biezace, komorka);
                zrodlo.wyglad(wiersz, kolumna, zaznaczone, biezace, komorka);
            }
        };
        lista.getColumnModel().getColumn(ZrodloPobranych.kNumer).setCellRenderer(tcr); // numer faktury
        lista.getColumnModel().getColumn(ZrodloPobranych.kKsef).setCellRenderer(tcr); // numer KSeF
        odczytUkladuKolumn(new int[] {128, 70, 30, 40, 70, 200, 88, 200, 100, 100, 220});

        // Option order 0 all, 1 sales, 2 purchases must match the switch in zmianaZakresu.
        filtr = new pl.telrelin.ksef.okna.pola.PolePrzelacznika(new String[] {"wszystkie", "sprzedażowe", "zakupowe"}, null, BoxLayout.LINE_AXIS, null, this) {
            @Override public void zapisanie() {
                zmianaZakresu();
                naKoniec();
            }
        };
        // Preselects "wszystkie", so filtr.wybrany has a value before zmianaZakresu first reads
        // it.
        filtr.pole(0).doClick();
        nawigacja(new javax.swing.JLabel("Faktury "), filtr);

        przyciski = przyciski("Wydruk", new javax.swing.AbstractAction("Pobieranie faktur") {
            public void actionPerformed(java.awt.event.ActionEvent z) { pobieraniePaczkami(); }
        }, new javax.swing.AbstractAction("Wydruk") {
            public void actionPerformed(java.awt.event.ActionEvent z) { wydruk(); }
        }, new javax.swing.AbstractAction("Zapis XML") {
            public void actionPerformed(java.awt.event.ActionEvent z) { zapisXml(); }
        }, new javax.swing.AbstractAction("Do schowka") {
            public void actionPerformed(java.awt.event.ActionEvent z) { menuDoSchowka(z); }
        });

        odczytWspolrzednych(1338, 400);
        // Rereading on focus picks up a profile switched in another window, such as ListaProfili.
        ramka.addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override public void windowGainedFocus(java.awt.event.WindowEvent z) {
                zmianaZakresu();
            }
        });
    }

    /**
     * Rebuilds the list condition for the current profile and filter. If the profile changed, it
     * re-enables the download button, because the running download's "koniec" event carries the
     * old id and would now be ignored.
     */
    private void zmianaZakresu() {
        try {
            long noweId = pl.telrelin.ksef.TTKSeF.daneStale.get("profil_ksef_id").i();
            // przyciski can still be null here when this runs from the filter, which is created
            // earlier in wykonczenieRamki.
            if (przyciski != null && noweId != idProfilu) przyciski[0].setEnabled(true);
            idProfilu = noweId;
            pl.telrelin.ksef.baza.Rekord profil = new pl.telrelin.ksef.baza.Rekord("profile", idProfilu);
            nip = pl.telrelin.ksef.baza.Baza.napisSQL(profil.get("nip").t());
            ramka.setTitle("Faktury pobrane z KSeF [" + profil.get("nazwa").t() + "]");
            String s;
            // p1_nip is the seller (sales); p2_nip or p3_nip is the buyer side (purchases). For
            // example, filter 1 gives "p1_nip = " followed by the quoted NIP.
            switch (filtr.wartosci.get(filtr.wybrany)) {
                case 0: s = "p1_nip = " + nip + " or p2_nip = " + nip + " or p3_nip = " + nip; break; // wszystkie
                case 1: s = "p1_nip = " + nip; break; // sprzedażowe
                default: s = "p2_nip = " + nip + " or p3_nip = " + nip; // zakupowe
            }
            zakresListy(s, "czas");  // pobrane
        } catch (Exception w) {
            ramka.setTitle("Faktury pobrane z KSeF");
            // On failure the title drops the profile name and at most one error dialog appears per
            // 8 seconds.
            if (System.currentTimeMillis() > nastepneWyswietlenieBledu) {
                pl.telrelin.ksef.TTKSeF.bladZWyjatkiem("Faktury pobrane", "Nie udało się odczytać faktur pobranych.", w);
                nastepneWyswietlenieBledu = System.currentTimeMillis() + 8000;
            }
        }
    }

    /**
     * Writes the selected invoice's XML to katalog-xml as date_sellerNIP_number.xml, fetching the
     * XML first if it is missing. The NIP and number part goes through znakiPlikowe, and the file
     * is then opened in the system.
     */
    private void zapisXml() {
        int i = lista.getSelectedRow();
        if (i == -1) return;
        try {
            pl.telrelin.ksef.baza.Rekord p = zrodlo.rekord(i);

            String numer = p.get("nr_faktury").t();
            XML xml = xmlZPobraniem(p);

            java.nio.file.Path plik = pl.telrelin.ksef.TTKSeF.opcje.katalog("katalog-xml").resolve(
                    pl.telrelin.ksef.TTKSeF.dataWNazwiePliku() + "_" +
                    pl.telrelin.ksef.TTKSeF.znakiPlikowe(p.get("p1_nip").t() + "_" + numer) +
                    ".xml");
            java.nio.file.Files.createDirectories(plik.getParent());
            xml.zapis(plik, true, 2);
            pl.telrelin.ksef.TTKSeF.otwarciePlikuWSystemie(plik.toAbsolutePath().toString());
        } catch (Exception w) {
            pl.telrelin.ksef.TTKSeF.bladZWyjatkiem("Nieudane pobieranie XML faktury", "Nie udało się pobrać i zapisać pliku XML z faktury.", w);
        }
    }

    /**
     * The row index is captured when the menu is built, so every item copies from that row even if
     * the selection changes before a click. The menu appears at the mouse pointer, converted to
     * the button's coordinates.
     */
    private void menuDoSchowka(java.awt.event.ActionEvent z) {
        int i = lista.getSelectedRow();
        if (i != -1) {
            javax.swing.JPopupMenu mnu = new javax.swing.JPopupMenu();
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("numer faktury") {
                public void actionPerformed(java.awt.event.ActionEvent z) { doSchowka(zrodlo.getValueAt(i, ZrodloPobranych.kNumer)); }
            }));
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("NIP sprzedawcy") {
                public void actionPerformed(java.awt.event.ActionEvent z) { doSchowka(zrodlo.getValueAt(i, ZrodloPobranych.kNip1)); }
            }));
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("nazwa sprzedawcy") {
                public void actionPerformed(java.awt.event.ActionEvent z) { doSchowka(zrodlo.getValueAt(i, ZrodloPobranych.kNazwa1)); }
            }));
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("ID nabywcy") {
                public void actionPerformed(java.awt.event.ActionEvent z) {
                    Object o = zrodlo.getValueAt(i, ZrodloPobranych.kID2);
                    // Copies the text after the first space. With no space, indexOf gives -1, so
                    // the whole string is copied.
                    if (o instanceof String) {
                        String s = (String)o;
                        doSchowka(s.substring(s.indexOf(' ') + 1));
                    }
                }
            }));
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("nazwa nabywcy") {
                public void actionPerformed(java.awt.event.ActionEvent z) { doSchowka(zrodlo.getValueAt(i, ZrodloPobranych.kNazwa2)); }
            }));
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("wartość brutto") {
                public void actionPerformed(java.awt.event.ActionEvent z) { doSchowka(zrodlo.getValueAt(i, ZrodloPobranych.kBrutto)); }
            }));
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("wartość netto") {
                public void actionPerformed(java.awt.event.ActionEvent z) { doSchowka(zrodlo.getValueAt(i, ZrodloPobranych.kNetto)); }
            }));
            mnu.add(new javax.swing.JMenuItem(new javax.swing.AbstractAction("numer KSeF") {
                public void actionPerformed(java.awt.event.ActionEvent z) { doSchowka(zrodlo.getValueAt(i, ZrodloPobranych.kKsef)); }
            }));
            java.awt.Component przycisk = (java.awt.Component)(z.getSource());
            java.awt.Point mysz = java.awt.MouseInfo.getPointerInfo().getLocation();
            javax.swing.SwingUtilities.convertPointFromScreen(mysz, przycisk);
            mnu.show(przycisk, mysz.x, mysz.y);
        }

        // Runs even when no row is selected, making Wydruk the default button instead of Do
        // schowka.
        zmianaPrzyciskuDomyslnego(przyciski[1], przyciski[3]);
    }

    private void wydruk() {
        int i = lista.getSelectedRow();
        if (i != -1) {
            try {
                pl.telrelin.ksef.baza.Rekord p = zrodlo.rekord(i);
                org.json.JSONObject meta = new org.json.JSONObject(p.get("meta").t());
                // klienci is passed only when the source is a ZrodloPobranych; otherwise null is
                // passed.
                FakturaPobrana fp = new FakturaPobrana(meta, xmlZPobraniem(p), zrodlo instanceof ZrodloPobranych ? ((ZrodloPobranych)zrodlo).klienci : null);
                pl.telrelin.ksef.pomoce.Wydruk.wydruk(new pl.telrelin.ksef.faktury.WydrukFakturyLubCennika(fp));
            } catch (Exception w) {
                pl.telrelin.ksef.TTKSeF.bladZWyjatkiem("Nieudany wydruk faktury", "Nie udało się wydrukować faktury.", w);
            }
        }

        zmianaPrzyciskuDomyslnego(przyciski[3], przyciski[1]);
    }

    /**
     * If the stored XML is blank, it downloads only this invoice for the current profile and
     * reloads the record, because the passed one still holds the old empty value. It throws if the
     * XML is still blank, then parses the XML and passes its root element to bezPustych.
     */
    private XML xmlZPobraniem(pl.telrelin.ksef.baza.Rekord faktura) throws Exception {
        String txml = faktura.get("xml").t();
        if (txml.isBlank()) { // pobranie brakującego XML faktury
            Ksef.pobieranieJednejFaktury(pl.telrelin.ksef.TTKSeF.daneStale.get("profil_ksef_id").i(), faktura.id); // nie pobiera przyrostowo wszystkich faktur
            faktura = new pl.telrelin.ksef.baza.Rekord("pobrane", faktura.id);
            txml = faktura.get("xml").t();
            if (txml.isBlank()) throw new RuntimeException("nieudane pobieranie " + faktura.get("nr_faktury").t());
        }
        XML xml = new XML(txml);
        xml.bezPustych(xml.glowny());
        return xml;
    }

    /**
     * Non-String values, including null, are silently ignored.
     */
    private void doSchowka(Object o) {
        if (o instanceof String) {
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection((String)o), null);
        }
    }

    /**
     * Asks for a date range and starts a background batch download. The default start is five days
     * before the newest czas_wpisu among purchase invoices. If that lookup fails, for example
     * because getFirst finds an empty list, the start is three months ago plus one day, keeping
     * the range up to today within PytanieODaty's three-month check.
     */
    private void pobieraniePaczkami() {
        PytanieODaty p = pl.telrelin.ksef.okna.Okno.dialog(PytanieODaty::new, this);
        try { // od ostatnio wpisanej faktury zakupowej, z zapasem 5 dni
            p.dataOd.setDate(pl.telrelin.ksef.TTKSeF.db.listaRekordow("pobrane", "p2_nip = " + nip + " or p3_nip = " + nip, "czas_wpisu desc limit 1", "czas_wpisu").getFirst().get("czas_wpisu").c().toLocalDate().minusDays(5));
        } catch (Exception e) { // domyślnie ostatnie 3 miesiące
            p.dataOd.setDate(java.time.LocalDate.now().minusMonths(3).plusDays(1));
        }
        p.dataDo.setDate(java.time.LocalDate.now());
        if (p.wykonanie()) {
            przyciski[0].setEnabled(false);
            // The end bound is midnight at the start of the next day. For example, dataDo on the
            // 10th gives the 11th at 00:00:00.
            Ksef.pobieraniePaczkiFaktur(pl.telrelin.ksef.TTKSeF.daneStale.get("profil_ksef_id").i(), p.dataOd.getDate().atTime(0, 0, 0), p.dataDo.getDate().atTime(23, 59, 59).plusSeconds(1), (odp, id) -> {
                if (id == idProfilu) switch (odp) {
                    case przybyloFaktur: zmianaZakresu(); naKoniec(); break;
                    case zmienioneWartosci: zmianaZakresu(); break;
                    // Only "koniec" re-enables the button, and only when the event is for
                    // idProfilu.
                    case koniec: przyciski[0].setEnabled(true);
                }
            });
        }
    }
}
