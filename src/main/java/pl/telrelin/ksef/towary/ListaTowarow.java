/*
 * Shows the goods table ("towary") either as a standalone frame with add and edit buttons, or as a
 * selection dialog that also has a choose button. The table source turns columns 4–6 into
 * formatted amounts and column 7 into a VAT name, and leaves the other columns to the default
 * lookup. Both variants share one setup that aligns the columns, adds a sort switch and a search
 * field. The switch picks the list order and also the column that typed text is matched against.
 * The chosen sort kind is static, so a new window starts with the last kind used.
 */
package pl.telrelin.ksef.towary;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumnModel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.FormatNaglowkaListy;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoTabeli;
import pl.telrelin.ksef.okna.ZrodloTabeli;
import pl.telrelin.ksef.okna.pola.PolePrzelacznika;
import pl.telrelin.ksef.pomoce.VAT;

public class ListaTowarow extends OknoTabeli {

	/**
	 * The constant order must match the switch labels nazwa, indeks, grupa, because switch values
	 * are used as indexes into values().
	 */
	private enum RodzajWyszukiwania {nazwa, indeks, grupa}
	private static RodzajWyszukiwania
		rodzajWyszukiwania = RodzajWyszukiwania.nazwa;

	private PolePrzelacznika indeksy;
	private JTextField wyszukiwanie;

	public ListaTowarow() {
		super(new ZrodloTabeli(
			"towary",
			new String[] {"indeks", "grupa", "nazwa", "jednostka",
				"cena_sp_1", "cena_sp_2", "cena_dewizowa", "stawka_vat"},
			new String[] {"Indeks", "Gr", "Nazwa", "JM",
				"Cena 1", "Cena 2", "Dewizowa", "VAT"}
		) {
			@Override
			public Object getValueAt(int row, int column) {
				switch (column) {
					// Columns 4 to 6 hold the two sale prices and the foreign-currency price, read
					// with k() and turned into text.
					case 4: case 5: case 6:
						return TTKSeF.napisZKwoty(pole(row, column).k());
					case 7:
						// The stored l() value indexes VAT.nazwy directly, so it must lie within
						// that array.
						return VAT.nazwy[pole(row, column).l()];
					default:
						return super.getValueAt(row, column);
				}
			}
		});
	}

	@Override
	protected void wykonczenieRamki() {
		ramka.setTitle("Lista towarów");
		wykonczenieWspolne();
		przyciski(
			"Edycja",
			new AbstractAction("Nowe") {
				public void actionPerformed(
					ActionEvent ae
				) {
					dopisanieRekordu();
				}
			},
			new AbstractAction("Edycja") {
				public void actionPerformed(
					ActionEvent ae
				) {
					edycjaBiezacegoRekordu();
				}
			}
		);
		odczytWspolrzednych(910, 400);
	}

	@Override
	protected void wykonczenieDialogu() {
		dialog.setTitle("Wybór towaru");
		wykonczenieWspolne();
		przyciski(
			"Wybór",
			new AbstractAction("Nowe") {
				public void actionPerformed(
					ActionEvent ae
				) {
					dopisanieRekordu();
				}
			},
			new AbstractAction("Edycja") {
				public void actionPerformed(
					ActionEvent ae
				) {
					edycjaBiezacegoRekordu();
				}
			},
			new AbstractAction("Wybór") {
				public void actionPerformed(
					ActionEvent ae
				) {
					// getSelectedRow() gives -1 when no row is selected, so pressing choose then
					// does nothing and the dialog stays open.
					if (lista.getSelectedRow() != -1) {
						przyciskOk();
					}
				}
			}
		);
		odczytWspolrzednych(910, 400);
	}

	private void wykonczenieWspolne() {
		// This array and the width array below have one entry per column, in the order the columns
		// are given to ZrodloTabeli.
		wyrownanieKolumn(new int[] {SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.LEFT, SwingConstants.CENTER,
			SwingConstants.RIGHT, SwingConstants.RIGHT, SwingConstants.RIGHT, SwingConstants.CENTER});
		odczytUkladuKolumn(new int[] {100, 30, 435, 50, 78, 78, 97, 40});
		TableColumnModel kolumny =
			lista.getTableHeader().getColumnModel();
		kolumny.getColumn(4).setHeaderRenderer(
			new FormatNaglowkaListy(SwingConstants.RIGHT)
		);
		kolumny.getColumn(5).setHeaderRenderer(
			new FormatNaglowkaListy(SwingConstants.RIGHT)
		);
		kolumny.getColumn(6).setHeaderRenderer(
			new FormatNaglowkaListy(SwingConstants.RIGHT)
		);

		wyszukiwanie = new JTextField(16);
		// The maximum width is capped at the preferred width, so the field keeps its 16-column
		// size in the navigation row while the glue takes any spare space.
		wyszukiwanie.setMaximumSize(new Dimension(
			wyszukiwanie.getPreferredSize().width, Integer.MAX_VALUE
		));
		wyszukiwanie.getDocument().addDocumentListener(
			new DocumentListener() {
				public void changedUpdate(
					DocumentEvent de
				) {
					wyszukiwanie();
				}
				public void removeUpdate(
					DocumentEvent de
				) {
					wyszukiwanie();
				}
				public void insertUpdate(
					DocumentEvent de
				) {
					wyszukiwanie();
				}
			}
		);
		indeksy = new PolePrzelacznika(
			new String[] {"nazwa", "indeks", "grupa"}, null, BoxLayout.LINE_AXIS, null, this
		) {
			@Override
			public void zapisanie() {
				// Typed text is cleared when the order changes, so text meant for one column is
				// not matched against another.
				wyszukiwanie.setText("");
				rodzajWyszukiwania =
					RodzajWyszukiwania.values()[wartosci.get(wybrany)];
				switch (rodzajWyszukiwania) {
					case nazwa:
						// Name order ignores letter case through "collate nocase", while index and
						// group sort by their raw values.
						zakresListy("1", "nazwa collate nocase");
						break;
					case indeks:
						zakresListy("1", "indeks");
						break;
					case grupa:
						zakresListy("1", "grupa");
				}
			}
		};
		// Selects the switch option whose position equals the stored sort kind's ordinal.
		indeksy.pole(rodzajWyszukiwania.ordinal()).doClick();
		nawigacja(
			Box.createHorizontalStrut(8),
			new JLabel("Kolejność wg    "),
			indeksy,
			Box.createHorizontalGlue(),
			wyszukiwanie
		);
		(ramka == null ? dialog : ramka).addWindowFocusListener(
			new WindowAdapter() {
				@Override
				public void windowGainedFocus(
					WindowEvent we
				) {
					// Each time the window regains focus, typing goes straight into the search
					// field.
					wyszukiwanie.requestFocus();
				}
			}
		);
	}

	@Override
	protected Supplier<Okno> tworzenieDialoguEdycji(
		Rekord rekord
	) {return () -> new EdycjaTowaru(rekord); }

	private void wyszukiwanie() {
		String kolumna;
		// The switch's current value picks the header of the column to search. For example, with
		// group order and the text "A", the "Gr" column is searched.
		switch (
			RodzajWyszukiwania.values()[indeksy.wartosc()]
		) {
			case nazwa:
				kolumna = "Nazwa";
				break;
			case indeks:
				kolumna = "Indeks";
				break;
			default:
				kolumna = "Gr";
		}
		int wiersz = najblizszy(kolumna, wyszukiwanie.getText());
		// najblizszy returns -1 when no row fits, and the current position is then left unchanged.
		if (wiersz != -1) {
			doWiersza(wiersz);
		}
	}

}
