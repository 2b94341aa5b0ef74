/*
 * Shows a correcting invoice's line items with the layout of ZrodloSpecyfikacji plus a column for
 * the quantity before correction, which shifts every later column by one. Values reuse the
 * parent's price conversion and product cache, while headers are built here, and the
 * returned-quantity column is painted red.
 */
package pl.telrelin.ksef.faktury;

import java.awt.Color;

import javax.swing.JLabel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.pomoce.VAT;

/** Źródło danych dla tabeli specyfikacji na formularzu faktury korygującej, trochę inne niż edycji
 *  faktury z uwagi na kolumnę stanu. */
public class ZrodloSpecyfikacjiKorygujacej extends ZrodloSpecyfikacji {

    public ZrodloSpecyfikacjiKorygujacej(PoleBazy fakturowyVatWCenie) {
        super(fakturowyVatWCenie,
              new String[]{"nr_wiersza", "towar_id", "cena", "stan_przed", "ilosc", "towar_id", "stawka_vat", "cena", "towar_id"},
              new String[]{"Lp", "Nazwa towaru/usługi", "Cena netto", "Ilość", "Zwrot", "JM", "%VAT", "Cena brutto", "GTU/procedura"}
        );
    }

    @Override
    public Object getValueAt(int wiersz, int kolumna) {
        return switch (kolumna) {
            case 0 -> Integer.toString(pole(wiersz, kolumna).l());
            case 1 -> daneSpecyfikacji(wiersz).nazwa;
            // The VAT rate sits in column 6 here, not in column 5 as in the parent.
            case 2 -> TTKSeF.napisZKwoty(cena(pole(wiersz, kolumna).k(), pole(wiersz, 6).l(), true));
            case 3, 4 -> Faktura.napisZIlosciBezZer(pole(wiersz, kolumna).r());
            case 5 -> daneSpecyfikacji(wiersz).jednostka;
            case 6 -> VAT.nazwy[pole(wiersz, kolumna).l()];
            case 7 -> TTKSeF.napisZKwoty(cena(pole(wiersz, kolumna).k(), pole(wiersz, 6).l(), false));
            case 8 -> daneSpecyfikacji(wiersz).gtuProc;
            default -> super.getValueAt(wiersz, kolumna);
        };
    }

    @Override
    public String getColumnName(int kolumna) {
        return switch (kolumna) {
            // For index 7 the parent falls through to its default, so a set VAT-in-price field
            // yields header 7 unchanged.
            case 2 -> super.getColumnName(fakturowyVatWCenie.o() ? 7 : kolumna);
            // Headers are read from naglowki directly because the parent swaps columns 2 and 6,
            // and column 6 here is %VAT. Only the price pair 2 and 7 swaps.
            case 7 -> naglowki[fakturowyVatWCenie.o() ? 2 : kolumna];
            default -> naglowki[kolumna];
        };
    }

    @Override
    public void wyglad(int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka) {
        // Only the Zwrot column gets a foreground colour; nothing is changed for any other column.
        if (kolumna == 4) komorka.setForeground(Color.red);
    }
}
