/*
 * Dialog for editing one product: group, name, unit, three prices, index, GTU code, procedure and
 * VAT rate, each bound to a column of the record. A new record takes its group from the default in
 * TTKSeF.daneStale. The group field can open ListaGrupTowarowych to pick a group, and it shows the
 * picked group's description beside it. zapis requires name, unit and group before calling the
 * base save.
 */
package pl.telrelin.ksef.towary;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleKwoty;
import pl.telrelin.ksef.okna.pola.PolePrzelacznika;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleZMenu;
import pl.telrelin.ksef.okna.pola.PoleZWyborem;
import pl.telrelin.ksef.okna.pola.PoleZWyboremWielkoliterowe;
import pl.telrelin.ksef.pomoce.VAT;

public class EdycjaTowaru extends OknoRekordu {
    
    /**
     * Each product window has its own label. The group field's wyswietlenie() writes the chosen
     * group's description into it.
     */
    private JLabel etOpisu;
    
    private final PoleTekstowe poleNazwy, poleJednostki;
    private final PoleZWyborem poleGrupy;
    
    /**
     * The leading "" in this list and in gtu lets the field be left without a value. Both lists
     * are in ascending order, which PoleZMenu.wyswietlenie needs to show the stored value.
     */
    private final String[] procedura = {"", "B_MPV_PROWIZJA", "B_SPV", "B_SPV_DOSTAWA",
            "IED", "I_42", "I_63", "TT_D", "WSTO_EE"};
    private final String[] gtu = {"", "GTU_01", "GTU_02", "GTU_03", "GTU_04",
            "GTU_05", "GTU_06", "GTU_07", "GTU_08", "GTU_09", "GTU_10",
            "GTU_11", "GTU_12", "GTU_13"};
    
    public EdycjaTowaru(Rekord rekord) {
        super(rekord);
        
        // Only new records (id 0) get the default group; an existing product keeps its own.
        if (rekord.id == 0) {
            rekord.get("grupa").t(TTKSeF.daneStale.get("domyslna_grupa_towarowa").t());
        }
        
        var p = new PanelSiatkowy();
        p.weightx(0).fill(GridBagConstraints.NONE).top(8).bottom(0);
        p.add(0, 0, new JLabel("Grupa"));
        p.add(1, 0, new JLabel("Nazwa"));
        p.add(2, 0, new JLabel("Jednostka"));
        p.add(3, 1, new JLabel("Cena sprzedaży"));
        p.add(4, 0, new JLabel("Pierwsza"));
        p.add(5, 0, new JLabel("Druga"));
        p.add(6, 0, new JLabel("Dewizowa"));
        p.add(7, 0, new JLabel("Indeks"));
        p.add(8, 0, new JLabel("GTU"));
        p.add(9, 0, new JLabel("Procedura"));
        
        // Weight 0 keeps these fields at their own width; only the group and name row below
        // stretches.
        p.weightx(0).top(4).bottom(4);
        poleJednostki = p.add(2, 1, new PoleTekstowe(8, rekord.get("jednostka"), this));
        p.add(4, 1, new PoleKwoty(rekord.get("cena_sp_1"), this));
        p.add(5, 1, new PoleKwoty(rekord.get("cena_sp_2"), this));
        p.add(6, 1, new PoleKwoty(rekord.get("cena_dewizowa"), this));
        p.add(7, 1, new PoleTekstowe(15, rekord.get("indeks"), this));
        p.add(8, 1, new PoleZMenu(7, gtu, rekord.get("gtu"), this));
        p.add(9, 1, new PoleZMenu(16, procedura, rekord.get("procedura"), this));
        
        p.weightx(1).gridwidth(2).fill(GridBagConstraints.HORIZONTAL);
        // Created before poleGrupy because the overridden wyswietlenie writes into it.
        etOpisu = new JLabel("");
        poleGrupy = new PoleZWyboremWielkoliterowe(
                3, "grupytow", "grupa", false, rekord.get("grupa"), this) {
            // Picking a group opens the group list as a chooser owned by this window.
            @Override public Rekord wybor(String nazwa) {
                return new ListaGrupTowarowych().wybor(nazwa, "Grupa", okno);
            }

            @Override public void wyswietlenie() {
                super.wyswietlenie();
                // With no group chosen the label is cleared instead of keeping an old description.
                etOpisu.setText((wybor == null)? "" : wybor.get("opis").t());
            }
        };
        // The group field and its description label share one grid cell pair so they sit side by
        // side.
        p.dwaPolaObokSiebie(0, 1, poleGrupy, 8, etOpisu);
        poleNazwy = p.add(1, 1, new PoleTekstowe(48, rekord.get("nazwa"), this));
        
        // The VAT heading and choices go in column 2, beside the prices, with a left margin
        // separating them.
        p.left(16);
        p.add(3, 2, new JLabel("Stawka VAT"));
        // The rate switches span six rows, from the first price row down to the procedure row.
        p.gridheight(6);
        // Only the first VAT.liczba entries of VAT.nazwy are offered as rates.
        String[] nazwyVAT = new String[VAT.liczba];
        System.arraycopy(VAT.nazwy, 0, nazwyVAT, 0, VAT.liczba);
        var poleStawkiVat = new PolePrzelacznika(nazwyVAT, null, BoxLayout.PAGE_AXIS, rekord.get("stawka_vat"), this);
        p.add(4, 2, poleStawkiVat);
        
        add(p, BorderLayout.NORTH);
    }
    
    @Override protected void wykonczenieDialogu() {
        dialog.setTitle("Edycja towaru");
        przyciski("Ok", "nic");
        odczytWspolrzednych();
    }

    /**
     * Checks run in order name, unit, group; the first failure is reported on its field and stops
     * the save.
     */
    @Override protected boolean zapis() {
        if (rekord.get("nazwa").t().isBlank()) {
            bladPola("Brak nazwy", "Pole nazwy towaru musi być wypełnione.",
                    poleNazwy);
            return false;
        }
        if (rekord.get("jednostka").t().isBlank()) {
            // The title string is shown to the user as written.
            bladPola("Brak jenostki", "Pole jednostki towaru musi być "
                    + "wypełnione.", poleJednostki);
            return false;
        }
        if (rekord.get("grupa").t().isBlank()) {
            bladPola("Brak grupy", "Pole grupy towarowej musi być wypełnione.",
                    poleGrupy);
            return false;
        }
        return super.zapis();
    }
}
