/*
 * Window summarising downloaded invoices for the current profile: sales count, purchase count and
 * number of records without XML. odswiezanie recomputes these on every focus gain. The button
 * starts a background XML-only download, asking first if Ksef.sesjePobierania shows a download
 * already running for this profile, and stays disabled until that download's "koniec" event
 * arrives.
 */
package pl.telrelin.ksef.ksef;

/** Okno informacyjne o stanie pobierania faktur. */
public class StanPobierania extends pl.telrelin.ksef.okna.Okno {
    /**
     * Set to true in the constructor and to false in zamkniecie.
     */
    private static boolean jest = false;

    private final javax.swing.JTextField poleProfilu, poleSprzedazy, poleZakupu, poleBrakow;
    private javax.swing.JButton przyciskPobierania;

    public StanPobierania() {
        jest = true;
        pl.telrelin.ksef.okna.PanelSiatkowy p = new pl.telrelin.ksef.okna.PanelSiatkowy();
        p.top(8).bottom(0).add(1, 1, new javax.swing.JLabel("Nazwa bieżącego profilu KSeF"));
        p.add(2, 1, new javax.swing.JLabel("Liczba pobranych faktur sprzedaży"));
        p.add(3, 1, new javax.swing.JLabel("Liczba pobranych faktur zakupu i wydatków"));
        p.add(4, 1, new javax.swing.JLabel("Liczba dokumentów XML oczekujących na pobranie"));
        p.top(4).bottom(4);
        poleProfilu = poleWyswietlane(1, p);
        poleSprzedazy = poleWyswietlane(2, p);
        poleZakupu = poleWyswietlane(3, p);
        poleBrakow = poleWyswietlane(4, p);
        add(p, java.awt.BorderLayout.NORTH);
    }

    private javax.swing.JTextField poleWyswietlane(int wiersz, pl.telrelin.ksef.okna.PanelSiatkowy p) {
        javax.swing.JTextField pole = new javax.swing.JTextField(12);
        pole.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        pole.setEditable(false);
        p.add(wiersz, 2, pole);
        return pole;
    }

    @Override protected void wykonczenieRamki() {
        ramka.setTitle("Stan pobranych faktur");
        javax.swing.JButton p[] = przyciski(null, new javax.swing.AbstractAction("Pobieranie brakujących XML") {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { brakujaceXML(); }
        });
        przyciskPobierania = p[0];
        odczytWspolrzednych();
        ramka.addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override public void windowGainedFocus(java.awt.event.WindowEvent z) { odswiezanie(); }
        });
    }

    private void odswiezanie() {
        try {
            pl.telrelin.ksef.baza.Rekord profil = new pl.telrelin.ksef.baza.Rekord("profile", pl.telrelin.ksef.TTKSeF.daneStale.get("profil_ksef_id").i());
            String nip = profil.get("nip").t();

            // A record with the NIP both in p1_nip and in p2_nip or p3_nip counts as sales and as
            // purchase. lb counts blank XML for every matched record. Each record is loaded
            // separately with only the four columns needed.
            int ls = 0, lz = 0, lb = 0;
            for (long id : pl.telrelin.ksef.TTKSeF.db.listaId("pobrane", pl.telrelin.ksef.faktury.Faktura.warunekSQLProfilu(nip), null)) {
                pl.telrelin.ksef.baza.Rekord f = new pl.telrelin.ksef.baza.Rekord("pobrane", "id = " + id, "p1_nip", "p2_nip", "p3_nip", "xml");
                if (nip.equals(f.get("p1_nip").t())) ls++;
                if (nip.equals(f.get("p2_nip").t()) || nip.equals(f.get("p3_nip").t())) lz++;
                if (f.get("xml").t().isBlank()) lb++;
            }
            poleProfilu.setText(profil.get("nazwa").t());
            poleSprzedazy.setText(Integer.toString(ls));
            poleZakupu.setText(Integer.toString(lz));
            poleBrakow.setText(Integer.toString(lb));
        } catch (Exception w) {
            pl.telrelin.ksef.TTKSeF.bladZWyjatkiem("Odczyt liczby faktur", "Nieudany odczyt liczby pobranych faktur.", w);
        }
    }

    @Override public void zamkniecie() {
        jest = false;
        super.zamkniecie();
    }

    private void brakujaceXML() {
        long id = pl.telrelin.ksef.TTKSeF.daneStale.get("profil_ksef_id").i();
        // Proceeds when no session count above 0 is recorded for this profile, or when the user
        // confirms a second one.
        if (Ksef.sesjePobierania.getOrDefault(id, 0) <= 0 || pl.telrelin.ksef.TTKSeF.pytanie(this, "Nowy wątek pobierania", "Dla tego profilu już działa w tle proces  pobierania faktur. Czy uruchomić następny?")) {
            przyciskPobierania.setEnabled(false);
            Ksef.pobieranieSamychXML(id, (odp, profilId) -> {
                // Events for other profiles are ignored. "koniec" re-enables the button, and any
                // other event refreshes the counts.
                if (profilId == id) if (odp == Ksef.OdpowiedzZwrotnej.koniec) przyciskPobierania.setEnabled(true); else odswiezanie();
            });
        }
    }
}
