/*
 * Builds a window around a single-selection JTable and turns left clicks, Enter and tooltip
 * requests into calls of the hooks pojedyncze, dwukrotne and dymek, which subclasses override.
 * Column widths and column order are kept in options under keys built from the window's class
 * name, so each subclass keeps its own layout. odczytUkladuKolumn applies the stored layout, and
 * zapisUkladuKolumn stores it again when zamkniecie runs. wyrownanieKolumn and wyswietlanieKolumn
 * assign renderers by the column's current view position.
 */
package pl.telrelin.ksef.okna;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import pl.telrelin.ksef.TTKSeF;

public class OknoListy extends Okno {
    public JTable lista;

    // --------------------------------------------

    public OknoListy() {
        lista = new JTable() {
            @Override
            public String getToolTipText(MouseEvent d) {
                Point p = d.getPoint();
                // rowAtPoint and columnAtPoint give view indices, or -1 when the pointer is
                // outside any row or column, and dymek receives them unchanged; a null result
                // shows no tooltip.
                return dymek(rowAtPoint(p), columnAtPoint(p));
            }
        };
        lista.getTableHeader().setDefaultRenderer(new FormatNaglowkaListy(SwingConstants.CENTER));
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lista.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent z) {
                // Only the left button counts, and the row and column come from the current
                // selection, not from the click point.
                if (z.getButton() == MouseEvent.BUTTON1) {
                    int wiersz = lista.getSelectedRow();
                    if (wiersz == -1)
                        return;
                    // numery wiersza i kolumny przeliczone z widoku na model
                    wiersz = lista.convertRowIndexToModel(wiersz);
                    int kolumna = lista.convertColumnIndexToModel(lista.getSelectedColumn());
                    // A third or later click in a quick series matches no case and is ignored.
                    switch (z.getClickCount()) {
                        case 1 -> pojedyncze(wiersz, kolumna);
                        case 2 -> dwukrotne(wiersz, kolumna);
                    }
                }
            }
        });
        // Putting Enter into this map replaces any action the table already had for Enter there,
        // so Enter calls dwukrotne instead.
        lista.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter");
        lista.getActionMap().put("Enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter passes -1 for both row and column, so an override of dwukrotne must not
                // rely on them being valid indices.
                dwukrotne(-1, -1);
            }
        });
        add(new JScrollPane(lista), BorderLayout.CENTER);
    }

// --------------------------------------------
// opcje układu listy

    protected void odczytUkladuKolumn(int[] szerokosci) {
        // n comes from the argument, so the table must already have at least n columns.
        int n = szerokosci.length;
        // opcje zapisane pod nazwą klasy okna
        String klasa = getClass().getName();
        // Widths are indexed by model column number.
        szerokosci = TTKSeF.opcje.lista("sze:"+klasa, szerokosci);
        TableColumnModel kolumny = lista.getColumnModel();
        int[] indeksZModelu = new int[n];
        int i;
        // This loop and the next one treat view position i as model column i, which holds only
        // while the columns are still in model order.
        for (i = 0; i < n; i++) {
            kolumny.getColumn(i).setPreferredWidth(szerokosci[i]);
            indeksZModelu[i] = i;
        }
        // pozycje kolumn w widoku według numerów kolumn modelu
        indeksZModelu = sprawdzeniePoprawnosci(TTKSeF.opcje.lista("kol:"+klasa, indeksZModelu));
        TableColumn[] tkol = new TableColumn[n];
        for (i = 0; i < n; i++)
            tkol[indeksZModelu[i]] = kolumny.getColumn(i);
        // usuwam wszystkie kolumny
        for (i = 0; i < n; i++)
            kolumny.removeColumn(kolumny.getColumn(0));
        // dodaję kolumny we właściwej kolejności
        for (i = 0; i < n; i++)
            kolumny.addColumn(tkol[i]);
    }


    // Zawartość opcji może zostać zmieniona ręcznie,
    // błędy wykrywane są dopiero tutaj.
    private static int[] sprawdzeniePoprawnosci(int[] p) {
        // Repairs the array in place into a permutation of 0..n-1: valid entries stay, and each
        // out-of-range or repeated entry gets a distinct unused value, largest first. There are
        // exactly as many unused values as rejected positions, so i never runs out. Example: {2,
        // 2, 5} rejects positions 1 and 2, leaving 1 and 0 unused, so position 2 gets 1 and
        // position 1 gets 0, giving {2, 0, 1}.
        int n = p.length;
        int k = 0;
        // k liczy niepoprawne pozycje, e zawiera ich indeksy
        int[] e = new int[n];
        // b zawiera flagi użytych liczb
        boolean[] b = new boolean[n];
        int i;
        // prawidłowa tablica jest permutacją indeksów,
        // powtórzenia oraz indeksy poza przedziałem są niepoprawne
        for (i = 0; i < n; i++)
            if (p[i] < 0 || p[i] >= n || b[p[i]])
                e[k++] = i;
            else
                b[p[i]] = true;
        // niepoprawne pozycje dostają nieużyte indeksy, od największego
        i = n - 1;
        while (k > 0) {
            --k;
            while (i >= 0 && b[i])
                --i;
            if (i >= 0)
                p[e[k]] = i--;
        }
        return p;
    }

    protected void zapisUkladuKolumn() {
        TableColumnModel kolumny = lista.getColumnModel();
        int n = kolumny.getColumnCount();
        int[] indeksZModelu = new int[n];
        // Inverts the column model into the same shape odczytUkladuKolumn reads: a view order of
        // model columns 1, 2, 0 is stored as {2, 0, 1}.
        for (int i = 0; i < n; i++)
            indeksZModelu[kolumny.getColumn(i).getModelIndex()] = i;
        // opcje zapisane pod nazwą klasy okna
        String klasa = getClass().getName();
        TTKSeF.opcje.zapisListy("kol:"+klasa, true, indeksZModelu);
        int[] szerokosci = new int[n];
        // Widths are stored by model index, so szerokosci[m] is the width of model column m
        // wherever it is currently shown.
        for (int i = 0; i < n; i++)
            szerokosci[i] = kolumny.getColumn(indeksZModelu[i]).getWidth();
        TTKSeF.opcje.zapisListy("sze:"+klasa, true, szerokosci);
    }

    protected void wyrownanieKolumn(int[] wyrownania) {
        TableColumnModel kolumny = lista.getColumnModel();
        // i is the column's current view position, so after odczytUkladuKolumn has reordered the
        // columns, alignments follow view order; each column gets its own renderer.
        for (int i = 0; i < wyrownania.length; i++)
            kolumny.getColumn(i).setCellRenderer(new FormatKomorkiListy(wyrownania[i]));
    }

    protected void wyswietlanieKolumn(DefaultTableCellRenderer[] wyswietlania) {
        TableColumnModel kolumny = lista.getColumnModel();
        // The same view-position rule holds here, and the renderer objects are used as given.
        for (int i = 0; i < wyswietlania.length; i++)
            kolumny.getColumn(i).setCellRenderer(wyswietlania[i]);
    }

    @Override
    public void zamkniecie() {
        // The layout is stored before the superclass closing steps run.
        zapisUkladuKolumn();
        super.zamkniecie();
    }

// --------------------------------------------
// ustawienia listy

    // przewija listę do wiersza i zaznacza go
    public void doWiersza(int i) {
        // i is a view row index; the rectangle of its first cell, spacing included, is scrolled
        // into view before the row is selected.
        lista.scrollRectToVisible(lista.getCellRect(i, 0, true));
        lista.setRowSelectionInterval(i, i);
    }

    // obsługa pojedynczego kliknięcia, do nadpisania
    protected void pojedyncze(int wiersz, int kolumna) {
    }

    // podwójne kliknięcie lub Enter naciska domyślny przycisk okna
    protected void dwukrotne(int wiersz, int kolumna) {
        // The dialog's default button takes precedence over the frame's; with neither window, or
        // with no default button set, nothing happens.
        JButton b = dialog != null ? dialog.getRootPane().getDefaultButton() :
                ramka != null ? ramka.getRootPane().getDefaultButton() : null;
        if (b != null)
            b.doClick();
    }

    // podpowiedź dla wskazanej komórki - numery widoku
    protected String dymek(int wiersz, int kolumna) {
        return null;
    }

    public void naKoniec() {
        // czas na przemiar listy i odmalowanie obrazu
        try {
            // An interruption is swallowed and only shortens the pause.
            Thread.sleep(10);
        } catch (Exception e) {
        }
        int i = lista.getRowCount() - 1;
        // On an empty table i is -1, so nothing is scrolled or selected.
        if (i >= 0)
            doWiersza(i);
    }

    // odświeża nagłówki kolumn według modelu
    public void odswiezenieNaglowkow() {
        TableModel ml = lista.getModel();
        TableColumnModel kolumny = lista.getColumnModel();
        int n = ml.getColumnCount();
        for (int i = 0; i < n; i++) {
            TableColumn kolumna = kolumny.getColumn(i);
            // n comes from the model while getColumn(i) walks view positions; each title is looked
            // up by the column's model index, so reordered columns keep their own headers.
            kolumna.setHeaderValue(ml.getColumnName(kolumna.getModelIndex()));
        }
        lista.getTableHeader().repaint();
    }
}
