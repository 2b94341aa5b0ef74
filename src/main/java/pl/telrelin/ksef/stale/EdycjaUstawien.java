/*
 * Edits program settings: invoice footer, payment days, defaults, option switches, all stored in
 * row id 1 of the "stale" table, plus the PDF output folder. The folder is kept in TTKSeF.opcje
 * rather than in the row. The constructor builds the grid and a folder-picker button. zapis first
 * saves the row through the base class and only then writes the folder option and republishes
 * TTKSeF.daneStale.
 */
package pl.telrelin.ksef.stale;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleTekstoweBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleKatalogu;
import pl.telrelin.ksef.okna.pola.PoleLiczbowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliterowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWylacznika;
import pl.telrelin.ksef.okna.pola.PoleWyliczeniowe;

public class EdycjaUstawien extends OknoRekordu {
    
    /**
     * Read by the picker button's listener and by zapis, which takes the folder from this field's
     * zrodlo.
     */
    private final PoleKatalogu poleKataloguWydrukow;
    
    public EdycjaUstawien() {
        super(null);
        try {
            rekord = new Rekord("stale", 1L);
        } catch (Exception e) { throw new RuntimeException(e); }

        var p = new PanelSiatkowy();
        p.top(8).bottom(0);
        p.add(0, 0, new JLabel("Stopka faktury"));
        p.add(1, 0, new JLabel("Liczba dni na przelew"));
        p.add(2, 0, new JLabel("Domyślny kod faktury"));
        p.add(3, 0, new JLabel("Domyślna grupa towarowa"));
        p.add(4, 0, new JLabel("Domyślna forma płatności"));
        // Option labels sit in column 1, with their switches in column 2 on the same rows, so the
        // labels are indented under "Opcje" in column 0.
        p.add(6, 1, new JLabel("Cennik z VAT"));
        p.add(7, 1, new JLabel("        Sprzedaż od netto"));
        p.add(8, 1, new JLabel("Druk x 2"));
        p.add(9, 1, new JLabel("Wyświetlać stawki VAT"));
        p.add(10, 1, new JLabel("Krótka faktura korygująca"));
        p.add(11, 0, new JLabel("Katalog dla faktur PDF"));
        
        p.weightx(1).top(4).bottom(4);
        p.add(1, 1, new PoleLiczbowe(3, rekord.get("liczba_dni_przelewu"), this));
        p.add(2, 1, new PoleTekstoweWielkoliterowe(3, JTextField.CENTER, rekord.get("domyslny_kod_faktury"), this));
        p.add(3, 1, new PoleTekstoweWielkoliterowe(3, JTextField.CENTER, rekord.get("domyslna_grupa_towarowa"), this));
        // The shown names and stored codes are parallel arrays: picking the second name stores
        // Faktura.plKarta in forma_platnosci.
        p.add(4, 1, new PoleWyliczeniowe(new String[]
                {Faktura.formy.get(Faktura.plGotowka), Faktura.formy.get(Faktura.plKarta), Faktura.formy.get(Faktura.plPrzelew)}, 
                new int[]{Faktura.plGotowka, Faktura.plKarta, Faktura.plPrzelew}, rekord.get("forma_platnosci"), this));
        
        // Extra top margin separates the "Opcje" heading; the switch rows below get zero top
        // margin so they sit close together.
        p.top(8).bottom(0).add(5, 0, new JLabel("Opcje"));
        p.top(0);
        p.add(6, 2, new PoleWylacznika(rekord.get("cennik_z_vat"), this));
        p.add(7, 2, new PoleWylacznika(rekord.get("sprzedaz_od_netto"), this));
        p.add(8, 2, new PoleWylacznika(rekord.get("druk_z_kopia"), this));
        p.add(9, 2, new PoleWylacznika(rekord.get("wyswietlac_stawki_vat"), this));
        // Only the last switch gets a bottom margin, to space it from the folder row.
        p.bottom(8).add(10, 2, new PoleWylacznika(rekord.get("krotka_faktura_korygujaca"), this));
        
        p.fill(GridBagConstraints.HORIZONTAL).gridwidth(3).top(4).bottom(4);
        p.add(0, 1, new JScrollPane(
                new PoleWielowierszowe(5, rekord.get("stopka_faktury"), this)));
        p.gridwidth(2).right(0);
        // Unlike the other fields, this one is bound to a PoleTekstoweBazy built from the current
        // option value, not to a column of rekord, so the base save does not store it.
        poleKataloguWydrukow = p.add(11, 1, new PoleKatalogu(64, new PoleTekstoweBazy(
                TTKSeF.opcje.tekst("katalog-wydrukow")), this));
        p.gridwidth(1).anchor(GridBagConstraints.WEST).left(0).top(0).
                fill(GridBagConstraints.NONE);
        var przycisk = new JButton(UIManager.getIcon("FileView.directoryIcon"));
        // The button's width is set to its preferred height, which makes it square next to the
        // text field.
        int wys = przycisk.getPreferredSize().height;
        przycisk.setPreferredSize(new Dimension(wys, wys));
        przycisk.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Only a left-button click opens the chooser.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // The typed text is turned into a path by opcje.katalog, and that path may not
                    // exist yet.
                    Path p = TTKSeF.opcje.katalog(poleKataloguWydrukow.getText());
                    // The chooser starts at the nearest existing ancestor of the typed path,
                    // because that path may not exist yet. With none (p null), wyborKatalogu
                    // gives null.
                    while (p != null && !Files.isDirectory(p))
                        p = p.getParent();
                    p = Okno.wyborKatalogu(poleKataloguWydrukow, "Katalog dla faktur PDF",
                            "Wybór katalogu", p);
                    // A null result leaves the field unchanged.
                    if (p != null) {
                        poleKataloguWydrukow.setText(p.toString());
                        // zapis reads the field's zrodlo rather than its text, so zapisanie is
                        // called after setText.
                        poleKataloguWydrukow.zapisanie();
                    }
                }
            }
        });
        p.add(11, 3, przycisk);
        
        add(p, BorderLayout.NORTH);
    }
    
    @Override protected void wykonczenieDialogu() {
        dialog.setTitle("Ustawienia");
        przyciski("Ok", "nic");
        odczytWspolrzednych();
    }
    
    /**
     * The folder option is written only after the row saved successfully, and only when it differs
     * from the stored value. A failed save therefore leaves both the row and the folder unchanged.
     */
    @Override protected boolean zapis() {
        if (super.zapis()) {
            String s = poleKataloguWydrukow.zrodlo.t();
            if (!s.equals(TTKSeF.opcje.tekst("katalog-wydrukow")))
                TTKSeF.opcje.zapis("katalog-wydrukow", s, true);
            TTKSeF.daneStale = rekord;
            return true;
        }
        return false;
    }
}
