/*
 * Shows and saves the taxpayer's fixed data, held in row id 1 of the "stale" table. The
 * constructor loads that row and lays out a grid of labels in column 0 with fields bound to the
 * row's columns. The window base class calls wykonczenieDialogu to set the title and buttons. On
 * Ok it calls zapis, which checks the bank pairs and the address before the base save. After a
 * successful save the row is published in TTKSeF.daneStale.
 */
package pl.telrelin.ksef.stale;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleEmail;
import pl.telrelin.ksef.okna.pola.PoleKluczaDoGUS;
import pl.telrelin.ksef.okna.pola.PoleKonta;
import pl.telrelin.ksef.okna.pola.PoleNIP;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweZDlugoscia;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszoweNiepuste;

public class EdycjaDanychStalych extends OknoRekordu {
    
    /**
     * Kept as fields only so zapis can point bladPola at the offending field.
     */
    private final PoleKonta nrRachunku1, nrRachunku2;
    private final PoleTekstowe nazwaBanku1, nazwaBanku2;
    private final PoleWielowierszowe adres;
    
    public EdycjaDanychStalych() {
        // No record is passed to the base class; the field is assigned on the next line instead.
        super(null);
        try {
            // The Rekord constructor's checked exception is rethrown unchecked, so a failed load
            // aborts building the window.
            rekord = new Rekord("stale", 1L);
        } catch (Exception e) { throw new RuntimeException(e); }
        
        var p = new PanelSiatkowy();
        p.top(8).bottom(0);
        p.add(0, 0, new JLabel("NIP"));
        p.add(1, 0, new JLabel("Nazwa podatnika"));
        p.add(2, 0, new JLabel("Adres podatnika"));
        p.add(3, 0, new JLabel("Email"));
        p.add(4, 0, new JLabel("Telefon"));
        p.add(5, 0, new JLabel("Konto 1"));
        p.add(5, 2, new JLabel("Bank 1"));
        p.add(6, 0, new JLabel("Konto 2"));
        p.add(6, 2, new JLabel("Bank 2"));
        p.add(7, 0, new JLabel("Klucz do GUS"));
        // The chained settings apply to the add calls after them, so these widths and margins
        // cover the fields below but not the labels above.
        p.weightx(1).gridwidth(3).top(4).bottom(4);
        p.add(0, 1, new PoleNIP(rekord.get("nip"), this));
        p.add(3, 1, new PoleEmail(64, rekord.get("email"), this));
        p.add(4, 1, new PoleTekstoweZDlugoscia(16, JTextField.LEFT, rekord.get("telefon"), this));
        p.add(7, 1, new PoleKluczaDoGUS(rekord.get("klucz_do_gus"), this));
        p.fill(GridBagConstraints.HORIZONTAL).gridwidth(2);
        // Name and address are multi-line fields wrapped in scroll panes and spanning two columns,
        // so they fill the row width.
        p.add(1, 1, new JScrollPane(
                new PoleWielowierszoweNiepuste(5, rekord.get("nazwa"), this)));
        adres = new PoleWielowierszowe(5, rekord.get("adres_1"), this);
        p.add(2, 1, new JScrollPane(adres));
        p.fill(GridBagConstraints.NONE).gridwidth(1);
        // Account fields keep their natural width (fill NONE), while the bank names in column 3
        // stretch horizontally.
        nrRachunku1 = p.add(5, 1, new PoleKonta(rekord.get("nr_rachunku_1"), this));
        nrRachunku2 = p.add(6, 1, new PoleKonta(rekord.get("nr_rachunku_2"), this));
        p.fill(GridBagConstraints.HORIZONTAL).gridwidth(1);
        nazwaBanku1 = p.add(5, 3, new PoleTekstowe(32, rekord.get("nazwa_banku_1"), this));
        nazwaBanku2 = p.add(6, 3, new PoleTekstowe(32, rekord.get("nazwa_banku_2"), this));
        
        add(p, BorderLayout.NORTH);
    }
    
    @Override protected void wykonczenieDialogu() {
        dialog.setTitle("Edycja danych stałych");
        przyciski("Ok", "nic");
        odczytWspolrzednych();
    }
    
    /**
     * An account number and its bank name must be both blank or both filled. For example, a number
     * with an empty nazwa_banku_1 takes the else branch, reports "Brak nazwy banku" on nazwaBanku1
     * and returns false, so nothing is saved.
     */
    @Override protected boolean zapis() {
        if (rekord.get("nr_rachunku_1").t().isBlank()) {
            if (!rekord.get("nazwa_banku_1").t().isBlank()) {
                bladPola("Brak numeru rachunku", "Dla podanej nazwy banku 1 "
                        + "należy podać numer rachunku.", nrRachunku1);
                return false;
            }
        }
        else if (rekord.get("nazwa_banku_1").t().isBlank()) {
            bladPola("Brak nazwy banku", "Nazwa banku musi być wypełniona dla "
                    + "podanego numeru rachunku 1.", nazwaBanku1);
            return false;
        }
        // The same pairing rule for the second account, checked only after the first pair passed.
        if (rekord.get("nr_rachunku_2").t().isBlank()) {
            if (!rekord.get("nazwa_banku_2").t().isBlank()) {
                bladPola("Brak numeru rachunku", "Dla podanej nazwy banku 2 "
                        + "należy podać numer rachunku.", nrRachunku2);
                return false;
            }
        }
        else if (rekord.get("nazwa_banku_2").t().isBlank()) {
            bladPola("Brak nazwy banku", "Nazwa banku musi być wypełniona dla "
                    + "podanego numeru rachunku 2.", nazwaBanku2);
            return false;
        }
        // The address is checked last, so a bank error is reported first when both are wrong.
        if (rekord.get("adres_1").t().isBlank()) {
            bladPola("Brak adresu", "Adres podatnika musi być wypełniony.", adres);
            return false;
        }
        if (super.zapis()) {
            // Other code reads the fixed data from TTKSeF.daneStale, so it is replaced only when
            // the base save succeeded.
            TTKSeF.daneStale = rekord;
            return true;
        }
        return false;
    }
}
