/*
 * Shows the clients table either in a window for editing or in a dialog for choosing a client, and
 * both share the columns, the sort choice and an incremental search. The sort buttons reload the
 * table through zakresListy in the chosen order. Typing in the search box moves the selection to
 * the closest row in the column that matches that order. New and edited records are handled by
 * EdycjaKlienta.
 */
package pl.telrelin.ksef.klienci;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoTabeli;
import pl.telrelin.ksef.okna.ZrodloTabeli;
import pl.telrelin.ksef.okna.pola.PolePrzelacznika;

/** Lista klientów z edycją bazy i wyborem klienta na potrzeby faktury. */
public class ListaKlientow extends OknoTabeli {

    private PolePrzelacznika indeksy;
    private JTextField wyszukiwanie;

    public ListaKlientow() {
        super(new ZrodloTabeli("klienci",
                               new String[]{"seryjny", "nr_klienta", "nip", "nazwa", "adres_1", "uwagi"},
                               new String[]{"O", "Skrót", "NIP", "Nazwa", "Adres", "Uwagi"}) {
            @Override
            public Object getValueAt(int wiersz, int kolumna) {
                return switch (kolumna) {
                    // The seryjny flag shows as an O marker. Multi-line name and address are
                    // flattened with commas and notes with spaces, so each client fits on one row.
                    case 0 -> pole(wiersz, kolumna).o() ? "O" : "";
                    case 3, 4 -> pole(wiersz, kolumna).t().replace("\n", ", ");
                    case 5 -> pole(wiersz, kolumna).t().replace("\n", " ");
                    default -> super.getValueAt(wiersz, kolumna);
                };
            }
        });
    }

    @Override
    protected void wykonczenieRamki() {
        ramka.setTitle("Lista klientów");
        wykonczenieWspolne();
        przyciski("Edycja", new AbstractAction("Nowe") {
            @Override public void actionPerformed(ActionEvent z) {dopisanieRekordu();}}, new AbstractAction("Edycja") {
            @Override public void actionPerformed(ActionEvent z) {edycjaBiezacegoRekordu();}});
        odczytWspolrzednych(938, 400);
    }

    @Override
    protected void wykonczenieDialogu() {
        dialog.setTitle("Wybór klienta");
        wykonczenieWspolne();
        przyciski("Wybór",
                  new AbstractAction("Nowe") {
                      @Override public void actionPerformed(ActionEvent z) {dopisanieRekordu();}
                  }, new AbstractAction("Edycja") {
                      @Override public void actionPerformed(ActionEvent z) {edycjaBiezacegoRekordu();}
                  }, new AbstractAction("Wybór") {
                      // Wybór confirms only when a row is selected.
                      @Override public void actionPerformed(ActionEvent z) {if (lista.getSelectedRow() != -1) przyciskOk();}});
        odczytWspolrzednych(938, 400);
    }

    private void wykonczenieWspolne() {
        wyrownanieKolumn(new int[]{SwingConstants.CENTER, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT});
        odczytUkladuKolumn(new int[]{16, 100, 100, 240, 240, 240});
        // The search field must exist before indeksy, because its zapisanie clears the field.
        wyszukiwanie = new JTextField(16);
        // Capping the width at the preferred width keeps the field from stretching in the
        // horizontal navigation box.
        wyszukiwanie.setMaximumSize(new Dimension(wyszukiwanie.getPreferredSize().width, Integer.MAX_VALUE));
        wyszukiwanie.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void changedUpdate(DocumentEvent e) {wyszukiwanie();}
            @Override public void removeUpdate(DocumentEvent e) {wyszukiwanie();}
            @Override public void insertUpdate(DocumentEvent e) {wyszukiwanie();}
        });
        indeksy = new PolePrzelacznika(new String[]{"skrót", "NIP", "nazwa"}, null, BoxLayout.LINE_AXIS, null, this) {
            @Override public void zapisanie() {
                // Changing the order clears the search text before the table is reloaded in the
                // new order.
                wyszukiwanie.setText("");
                switch (wartosci.get(wybrany)) {
                    // NIP order breaks ties by skrót, and the name order uses collate nocase, so
                    // letter case is ignored.
                    case 0 -> zakresListy("1", "nr_klienta");
                    case 1 -> zakresListy("1", "nip, nr_klienta");
                    case 2 -> zakresListy("1", "nazwa collate nocase");
                }
            }
        };
        indeksy.pole(0).doClick(); // ustawienie początkowej kolejności
        nawigacja(Box.createHorizontalStrut(8), new JLabel("Kolejność wg    "), indeksy, Box.createHorizontalGlue(), wyszukiwanie);
    }

    @Override
    protected Supplier<Okno> tworzenieDialoguEdycji(Rekord rekord) {
        return () -> new EdycjaKlienta(rekord);
    }

    private void wyszukiwanie() {
        // The label selects the searched column by its header text, so it must match the headers
        // given in the constructor. The default branch covers the name order.
        String etykieta = switch (indeksy.wartosc()) {
            case 0 -> "Skrót";
            case 1 -> "NIP";
            default -> "Nazwa";
        };
        int wiersz = najblizszy(etykieta, wyszukiwanie.getText());
        // When no row is found (-1), the current selection is left as it was.
        if (wiersz != -1) lista.setRowSelectionInterval(wiersz, wiersz);
    }
}
