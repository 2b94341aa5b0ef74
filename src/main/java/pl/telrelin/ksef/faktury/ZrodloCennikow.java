/*
 * Table model over cenniki with four columns, where the client name column has no database field
 * and is looked up in klienci. Each row's lookup is done once and cached, and the cache is dropped
 * on refresh.
 */
package pl.telrelin.ksef.faktury;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.ZrodloTabeli;

public class ZrodloCennikow extends ZrodloTabeli {
    private DaneCennika[] daneCennika = null;

    /**
     * A null field name marks the Nazwa column as computed, which getValueAt fills from the cache.
     */
    public ZrodloCennikow() { super("cenniki",new String[]{"data_aktualizacji","p2_nrkl",null,"uwagi"},new String[]{"Data","Skrót","Nazwa","Uwagi"}); }

    @Override public Object getValueAt(int row, int column) {
        return switch (column) {
            case 0 -> TTKSeF.napisZDaty(pole(row,column).d());
            case 2 -> daneCennika(row).nazwa;
            default -> super.getValueAt(row,column);
        };
    }

                                                    /**
                                                     * The cache array is sized from the row count on
                                                     * first use and each entry is filled on first
                                                     * request; odswiezanie clears it because the row
                                                     * count can change.
                                                     */
                                                    private DaneCennika daneCennika(int wiersz) {
                                                        if (daneCennika == null) daneCennika=new DaneCennika[id.size()];
                                                        if (daneCennika[wiersz] == null) daneCennika[wiersz]=new DaneCennika(wiersz);
                                                        return daneCennika[wiersz];
                                                    }

                                                    private class DaneCennika {
                                                        String nazwa;

                                                        DaneCennika(int wiersz) {
                                                            // A price list whose client number matches no client
                                                            // shows an empty name.
                                                            Rekord klient=TTKSeF.db.rekord("klienci","nr_klienta = "+rekord(wiersz).get("p2_nrkl").wartoscSQL());
                                                            nazwa=klient==null ? "" : klient.get("nazwa").t();
                                                        }
                                                    }

    @Override public void odswiezanie() { daneCennika=null; super.odswiezanie(); }
}
