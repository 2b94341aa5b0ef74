/*
 * Builds the dialog that edits one client record, binding each field on a grid panel to a column
 * of the record and filling in defaults for a new record. When a GUS key is configured, a button
 * runs a lookup by the NIP typed so far and writes the name and address it finds into their
 * fields. zapis checks the skrót, EU code, country code and address, including that no other
 * client has the same skrót, before letting OknoRekordu save.
 */
package pl.telrelin.ksef.klienci;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleEmail;
import pl.telrelin.ksef.okna.pola.PoleNIP;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWLCMP;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliterowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszoweNiepuste;
import pl.telrelin.ksef.okna.pola.PoleWylacznika;
import pl.telrelin.ksef.okna.pola.PoleZMenu;
import pl.telrelin.ksef.pomoce.GUS;
import pl.telrelin.ksef.pomoce.Kraje;

/** Edycja pojedynczego rekordu w bazie klientów (dialog). */
public class EdycjaKlienta extends OknoRekordu {

    /**
     * Read once from the fixed settings. When it is empty, no GUS button is created and
     * przyciskGUS stays null; only that button calls daneZGus.
     */
    private final String kluczDoGUS;
    private JButton przyciskGUS;
    private final PoleTekstoweWLCMP poleSkrotu;
    private final PoleNIP poleNIP;
    private final PoleWielowierszoweNiepuste poleNazwy;
    private final PoleWielowierszowe poleAdresu1;
    private final PoleZMenu kodUE;
    private final PoleTekstoweWielkoliterowe kodKraju;

    public EdycjaKlienta(Rekord rekord) {
        super(rekord);
        // An id of 0 marks a record not yet saved. It gets Polish country and EU codes and is
        // marked for periodic invoices.
        if (rekord.id == 0L) {
            rekord.get("kod_kraju").t(Kraje.kodPolski);
            rekord.get("kod_ue").t(Kraje.kodPolski);
            rekord.get("seryjny").o(true);
        }

        PanelSiatkowy p = new PanelSiatkowy();
        // Labels go in column 0, and in column 2 for the country code; the fields go in the
        // columns to their right.
        p.weightx(0.0).fill(GridBagConstraints.NONE).top(8).bottom(0);
        p.add(0, 0, new JLabel("Skrót"));
        p.add(1, 0, new JLabel("NIP"));
        p.add(2, 0, new JLabel("Nazwa"));
        p.add(3, 0, new JLabel("Adres"));
        p.add(4, 0, new JLabel("Kod UE"));
        p.add(4, 2, new JLabel("Kod kraju"));
        p.add(5, 0, new JLabel("Email"));
        p.add(6, 0, new JLabel("Telefon"));
        p.add(7, 0, new JLabel("Uwagi"));

        p.gridwidth(1).weightx(0.0).top(4).bottom(4);
        kodUE = new PoleZMenu(2, Kraje.opisy((k, o) -> k + " - " + o), rekord.get("kod_ue"), this);
        p.add(4, 1, kodUE);
        kodKraju = new PoleTekstoweWielkoliterowe(3, JTextField.LEFT, rekord.get("kod_kraju"), this);
        p.add(4, 3, kodKraju);

        // Fields from here on span three grid columns, while the two codes above take one column
        // each so they fit side by side in row 4.
        p.gridwidth(3);
        poleSkrotu = new PoleTekstoweWLCMP(11, JTextField.LEFT, rekord.get("nr_klienta"), this);
        p.add(0, 1, poleSkrotu);
        kluczDoGUS = TTKSeF.daneStale.get("klucz_do_gus").t();
        poleNIP = new PoleNIP(rekord.get("nip"), this);
        if (!kluczDoGUS.isEmpty()) {
            przyciskGUS = new JButton(new AbstractAction("Dane z GUS") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    daneZGus();
                }
            });
            p.dwaPolaObokSiebie(1, 1, poleNIP, 8, przyciskGUS);
        } else {
            p.add(1, 1, poleNIP);
        }
        p.add(5, 1, new PoleEmail(64, rekord.get("email"), this));
        p.add(6, 1, new PoleTekstowe(32, rekord.get("telefon"), this));
        p.add(8, 0, new PoleWylacznika("Faktury okresowe ", true, rekord.get("seryjny"), this));

        // From here the multi-line fields stretch horizontally and sit in scroll panes.
        p.fill(GridBagConstraints.HORIZONTAL);
        poleNazwy = new PoleWielowierszoweNiepuste(5, rekord.get("nazwa"), this);
        p.add(2, 1, new JScrollPane(poleNazwy));
        poleAdresu1 = new PoleWielowierszowe(5, rekord.get("adres_1"), this);
        p.add(3, 1, new JScrollPane(poleAdresu1));
        p.add(7, 1, new JScrollPane(new PoleWielowierszowe(3, rekord.get("uwagi"), this)));

        add(p, BorderLayout.NORTH);
    }

    private void daneZGus() {
        // The lookup runs off the event thread so the dialog stays responsive. The button is
        // disabled meanwhile so a second lookup cannot start. The fields and the button are
        // touched only on the event thread.
        przyciskGUS.setEnabled(false);
        // The NIP is read here on the event thread, before the worker thread starts.
        String nip = poleNIP.getText();
        new Thread(() -> {
            GUS gus = new GUS(kluczDoGUS, nip);
            SwingUtilities.invokeLater(() -> {
                // A lookup that returns a blank name leaves both fields untouched, so what the
                // user typed is kept.
                if (!gus.nazwa().isBlank()) {
                    poleNazwy.setText(gus.nazwa());
                    poleNazwy.zapisanie();
                    poleAdresu1.setText(gus.adres());
                    poleAdresu1.zapisanie();
                }
                // The button is re-enabled whatever the result, so the lookup can be retried.
                przyciskGUS.setEnabled(true);
            });
        }, "thGus").start();
    }

    @Override
    protected void wykonczenieDialogu() {
        if (rekord.id == 0L) {
            dialog.setTitle("Nowy klient");
        } else {
            dialog.setTitle("Edycja klienta");
        }
        przyciski("Ok", "nic");
        odczytWspolrzednych();
    }

    @Override
    protected boolean zapis() {
        String skrot = rekord.get("nr_klienta").t();
        // The checks run in order, and the first failure marks its field and stops the save. They
        // read the record's values, not the field widgets.
        if (skrot.isBlank()) {
            bladPola("Brak skrótu", "Pole skrótu musi być wypełnione.", poleSkrotu);
            return false;
        }
        // The record's own id is excluded, so re-saving an existing client does not clash with
        // itself. The skrót passes through Baza.napisSQL before it goes into the condition.
        if (TTKSeF.db.istnieje(rekord.tabela, "nr_klienta = " + Baza.napisSQL(skrot) + " and id <> " + rekord.id)) {
            bladPola("Powtórzony skrót", "Klient ze skrótem '" + skrot + "' już istnieje.", poleSkrotu);
            return false;
        }
        if (rekord.get("kod_ue").t().isBlank()) {
            bladPola("Brak kodu UE", "Kod UE musi być wypełniony.", kodUE);
            return false;
        }
        if (rekord.get("kod_kraju").t().isBlank()) {
            bladPola("Brak kodu kraju", "Kod kraju musi być wypełniony.", kodKraju);
            return false;
        }
        if (rekord.get("adres_1").t().isBlank()) {
            bladPola("Brak adresu", "Adres klienta musi być wypełniony.", poleAdresu1);
            return false;
        }
        return super.zapis();
    }
}
