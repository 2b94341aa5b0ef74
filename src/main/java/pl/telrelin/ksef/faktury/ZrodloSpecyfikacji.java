/*
 * Supplies cell text and column headers for the invoice line-item table, reading each row's fields
 * through ZrodloTabeli and adding the product name, unit and GTU/procedure looked up in the towary
 * table. cena turns the one stored price into a net and a gross figure. It uses the price-list VAT
 * setting read once at construction and the invoice's own VAT-in-price field, which is read at
 * every call. Product lookups are cached per row, and odswiezanie drops the cache so they follow
 * the table's refresh.
 */
package pl.telrelin.ksef.faktury;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.ZrodloTabeli;
import pl.telrelin.ksef.pomoce.VAT;

/** Źródło danych dla tabeli specyfikacji na formularzu faktury. */
public class ZrodloSpecyfikacji extends ZrodloTabeli {

    protected final PoleBazy fakturowyVatWCenie;
    private final boolean globalnyVatWCenie;
    private DaneSpecyfikacji[] daneSpecyfikacji = null;

    /**
     * Columns 1, 4 and 7 all bind towar_id, but their text comes from DaneSpecyfikacji rather than
     * from the field. The cena field is bound twice so that one stored price can give both the net
     * and the gross column.
     */
    public ZrodloSpecyfikacji(PoleBazy fakturowyVatWCenie) {
        this(fakturowyVatWCenie,
             new String[]{"nr_wiersza", "towar_id", "cena", "ilosc", "towar_id", "stawka_vat", "cena", "towar_id"},
             new String[]{"Lp", "Nazwa towaru/usługi", "Cena netto", "Ilość", "JM", "%VAT", "Cena brutto", "GTU/procedura"}
        );
    }

    public ZrodloSpecyfikacji(PoleBazy fakturowyVatWCenie, String[] pola, String[] naglowki) {
        super("specyfikacja", pola, naglowki);
        this.fakturowyVatWCenie = fakturowyVatWCenie;
        this.globalnyVatWCenie = TTKSeF.daneStale.get("cennik_z_vat").o();
    }

    @Override
    public Object getValueAt(int wiersz, int kolumna) {
        return switch (kolumna) {
            case 0 -> Integer.toString(pole(wiersz, kolumna).l());
            case 1 -> daneSpecyfikacji(wiersz).nazwa;
            // Column 5 holds stawka_vat, so both price columns pass its rate to cena. Column 2
            // asks for the price in the invoice's own mode (zgodna true) and column 6 for the
            // other one.
            case 2 -> TTKSeF.napisZKwoty(cena(pole(wiersz, kolumna).k(), pole(wiersz, 5).l(), true));
            case 3 -> Faktura.napisZIlosciBezZer(pole(wiersz, kolumna).r());
            case 4 -> daneSpecyfikacji(wiersz).jednostka;
            case 5 -> VAT.nazwy[pole(wiersz, kolumna).l()];
            case 6 -> TTKSeF.napisZKwoty(cena(pole(wiersz, kolumna).k(), pole(wiersz, 5).l(), false));
            case 7 -> daneSpecyfikacji(wiersz).gtuProc;
            default -> super.getValueAt(wiersz, kolumna);
        };
    }

    @Override
    public String getColumnName(int kolumna) {
        return switch (kolumna) {
            // When the invoice's VAT-in-price field is set, column 2 holds the gross price (see
            // cena), so headers 2 and 6 are swapped to match.
            case 2 -> super.getColumnName(fakturowyVatWCenie.o() ? 6 : kolumna);
            case 6 -> super.getColumnName(fakturowyVatWCenie.o() ? 2 : kolumna);
            default -> super.getColumnName(kolumna);
        };
    }

    // jako cena przyjmuje cenę w cenniku, zwraca cenę na fakturze; wybór wartości brutto/netto zależy od
    // ustawienia fakturowyVatWCenie (teraz wybrane) i globalnyVatWCenie (ze ustawień)
    protected long cena(long cena, int stawkaVat, boolean zgodna) {
        // Trace with a VAT-inclusive price list: with the invoice field off, column 2 gives
        // true^false, so VAT.bvat is taken off, while column 6 gives false and keeps the stored
        // price. With the field on, both results flip, which matches the swapped headers. A net
        // price list adds VAT.vat in the mirror cases.
        if (globalnyVatWCenie)
            return cena - (zgodna ^ fakturowyVatWCenie.o() ? VAT.bvat(cena, stawkaVat) : 0L);
        else
            return cena + (zgodna ^ fakturowyVatWCenie.o() ? 0L : VAT.vat(cena, stawkaVat));
    }

    protected DaneSpecyfikacji daneSpecyfikacji(int wiersz) {
        // The cache is sized to the row count at first use and is rebuilt only after odswiezanie
        // clears it; each row is filled on its first access.
        if (daneSpecyfikacji == null) daneSpecyfikacji = new DaneSpecyfikacji[id.size()];
        if (daneSpecyfikacji[wiersz] == null) daneSpecyfikacji[wiersz] = new DaneSpecyfikacji(wiersz);
        return daneSpecyfikacji[wiersz];
    }

    @Override
    public void odswiezanie() {
        daneSpecyfikacji = null;
        super.odswiezanie();
    }

    protected class DaneSpecyfikacji {

        String nazwa;
        String jednostka;
        String gtuProc;

        DaneSpecyfikacji(int wiersz) {
            // A missing product gives empty texts instead of failing, so the row still renders.
            Rekord towar = TTKSeF.db.rekord("towary", "id = " + rekord(wiersz).get("towar_id").i());
            if (towar == null) {
                // brak towaru w bazie
                nazwa = "";
                jednostka = "";
                gtuProc = "";
            } else {
                nazwa = towar.get("nazwa").t();
                jednostka = towar.get("jednostka").t();
                // gtuProc joins both codes with a slash, so it can only be shown as one cell.
                gtuProc = towar.get("gtu").t() + "/" + towar.get("procedura").t();
            }
        }
    }
}
