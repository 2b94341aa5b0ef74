/*
 * Table model over faktury in which the client name and the invoice value are computed per row and
 * cached until refresh. The KSeF column turns the status code into text or the KSeF number. Number
 * and code cells are coloured by invoice kind through wyglad, which ListaFaktur's renderer calls.
 */
package pl.telrelin.ksef.faktury;

import java.awt.Color;

import javax.swing.JLabel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.ZrodloTabeli;

public class ZrodloFaktur extends ZrodloTabeli {
    /** Ceny towarów są podawane z VAT (iloczyn ceny i ilości zawiera VAT). */
    public final boolean cenyTowarowZVat;
    private DaneFaktury[] daneFaktury=null;

    public ZrodloFaktur() { super("faktury",new String[]{"nr_faktury","kod_faktury","data_wystawienia","p2_nrkl",null,null,"wartosc","status"},
                                  new String[]{"Numer","Kod","Data","Skrót","Nazwa","Wartość","Uwagi","KSeF"});
                            // The price-with-VAT setting is read once here, so a later change to
                            // it is not seen by this model instance.
                            cenyTowarowZVat=TTKSeF.daneStale.get("cennik_z_vat").o(); }

    @Override public Object getValueAt(int row, int column) {
        return switch (column) {
            case 2 -> TTKSeF.napisZDaty(pole(row,column).d());
            case 4 -> daneFaktury(row).nazwa;
            case 5 -> TTKSeF.napisZKwoty(daneFaktury(row).wartosc);
            // Line breaks are turned into spaces so that multi-line remarks fit in one cell.
            case 6 -> pole(row,column).t().replace("\n"," ");
            // Any status other than the three listed shows the invoice's KSeF number.
            case 7 -> switch (pole(row,column).l()) {
                            case Faktura.ksNic -> "";
                            case Faktura.ksKolejka -> "(wysyłanie)";
                            case Faktura.ksZgloszona -> "(oczekiwanie na odpowiedź)";
                            default -> rekord(row).get("nr_ksef").t();
                        };
            default -> super.getValueAt(row,column);
        };
    }

    /**
     * Only the number and code columns are recoloured. Corrections are red whether or not they are
     * selected, proformas are light green when selected or current and dark green otherwise, and
     * all other kinds are white or black on the same rule.
     */
    @Override public void wyglad(int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka) {
        if (kolumna == 0 || kolumna == 1) {
            Color kolor;
            switch (rekord(wiersz).get("rodzaj_faktury").l()) {
                case Faktura.rodzajKor: kolor=kolorCzerwony; break;
                case Faktura.rodzajPro: kolor= zaznaczone || biezace ? kolorJasnozielony : kolorCiemnozielony; break;
                default: kolor= zaznaczone || biezace ? kolorBialy : kolorCzarny;
            }
            komorka.setForeground(kolor);
        }
    }

                                                        private DaneFaktury daneFaktury(int wiersz) {
                                                            if (daneFaktury == null) daneFaktury=new DaneFaktury[id.size()];
                                                            if (daneFaktury[wiersz] == null) daneFaktury[wiersz]=new DaneFaktury(wiersz);
                                                            return daneFaktury[wiersz];
                                                        }

                                                        private class DaneFaktury {
                                                            String nazwa; long wartosc;

                                                            DaneFaktury(int wiersz) {
                                                                Rekord r=rekord(wiersz);
                                                                // Corrections are shown with the opposite sign, so a
                                                                // computed 12300 is displayed as -12300 through
                                                                // napisZKwoty.
                                                                wartosc=Faktura.wartosc(r.id,false,cenyTowarowZVat); if (r.get("rodzaj_faktury").l() == Faktura.rodzajKor) wartosc=-wartosc;
                                                                Rekord k=TTKSeF.db.rekord("klienci","nr_klienta = "+r.get("p2_nrkl").wartoscSQL(),"nazwa");
                                                                nazwa=k==null ? "" : k.get("nazwa").t();
                                                            }
                                                        }

    /**
     * The cache is dropped before the inherited reload so that it is rebuilt for the new rows.
     */
    @Override public void odswiezanie() { daneFaktury=null; super.odswiezanie(); }
}
