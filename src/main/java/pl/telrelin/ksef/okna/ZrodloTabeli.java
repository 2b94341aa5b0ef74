/*
 * Table model over one database table. odswiezanie loads only the ordered record ids for the
 * current condition and order, and each cell is read on demand through the Rekord of its row. The
 * last Rekord read is cached by row number, so cells of one row share a single read, and every
 * reload drops the cache. Subclasses can override wyglad and dymek for cell appearance and
 * tooltips, using the colour constants.
 */
package pl.telrelin.ksef.okna;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;

// ZrodloTabeli udostępnia rekordy tabeli bazy jako model tabeli
public class ZrodloTabeli extends AbstractTableModel {
    public List<Long> id; // identyfikatory rekordów w kolejności wierszy
    private Rekord rekord; // ostatnio odczytany rekord
    /**
     * Row number of the cached rekord; it has meaning only while rekord is not null.
     */
    private int wiersz;
    public final String tabela;
    protected final String[] naglowki;
    private final String[] pola;
    /**
     * Both are null until zakres is called, and odswiezanie passes them on as they are.
     */
    private String warunek;
    private String kolejnosc;

    public static final Color kolorCiemnozielony = new Color(34, 139, 34);
    public static final Color kolorJasnozielony = Color.GREEN;
    public static final Color kolorBialy = Color.WHITE;
    public static final Color kolorCzarny = Color.BLACK;
    public static final Color kolorCzerwony = Color.RED;

    // ------------------------------------

    public ZrodloTabeli(String tabela, String[] pola, String[] naglowki) {
        this.tabela = tabela;
        this.naglowki = naglowki;
        this.pola = pola;
        rekord = null;
        id = new ArrayList<>();
    }

// --------------------------------------------
// ładowanie identyfikatorów rekordów

    public void zakres(String warunek, String kolejnosc) {
        this.warunek = warunek;
        this.kolejnosc = kolejnosc;
        odswiezanie();
    }

    public void odswiezanie() {
        rekord = null;
        // A new list object replaces the old one, and rows are renumbered to match it.
        id = TTKSeF.db.listaId(tabela, warunek, kolejnosc);
        fireTableDataChanged();
    }

    // ------------------------------------

    @Override
    public int getColumnCount() {
        // The column count comes from pola, so naglowki needs an entry for each field index.
        return pola.length;
    }

    @Override
    public int getRowCount() {
        return id.size();
    }

    @Override
    public String getColumnName(int column) {
        return naglowki[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        return pole(row, column).t();
    }

    // ustawia wygląd komórki, do nadpisania
    public void wyglad(int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka) {
    }

    // podpowiedź dla komórki, do nadpisania
    protected String dymek(int wiersz, int kolumna) {
        return null;
    }

    // ------------------------------------

    public PoleBazy pole(int wiersz, int kolumna) {
        return rekord(wiersz).get(pola[kolumna]);
    }

    // odczyt rekordu wiersza, ostatni odczytany jest buforowany
    public Rekord rekord(int numer) {
        // The null check covers the first read, while wiersz still holds 0. Example: reading rows
        // 3, 3, 4 creates two Rekord objects. An invalid row number or a failed read surfaces as a
        // RuntimeException.
        if (rekord == null || numer != wiersz) {
            try {
                rekord = new Rekord(tabela, id.get(numer));
            } catch (Exception w) {
                throw new RuntimeException(w);
            }
            this.wiersz = numer;
        }
        return rekord;
    }
}
