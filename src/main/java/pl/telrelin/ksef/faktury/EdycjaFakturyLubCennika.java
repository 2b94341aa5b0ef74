/*
 * Abstract base for a window that edits an invoice or price-list header record together with its
 * table of line items from the specyfikacja table. The constructor sets the VAT-in-price default
 * for new records and fixes the width of the name labels. wykonczenieDialogu sets up columns,
 * buttons and layout, and its uklad(null) call loads the items whose faktura_id is this record's
 * id. Line items can be added only once the header has been saved and has an id, so
 * dopisanieRekordu saves first. Deleting an item renumbers those after it, and every change to the
 * items recalculates the net and gross totals.
 */
package pl.telrelin.ksef.faktury;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.FormatNaglowkaListy;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoRekorduZTabela;
import pl.telrelin.ksef.okna.pola.PoleOkna;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWylacznika;
import pl.telrelin.ksef.okna.pola.PoleZWyboremWielkoliterowe;
import pl.telrelin.ksef.pomoce.SumaZVat;
import pl.telrelin.ksef.pomoce.Wydruk;

/**
 * Okno edycji faktury lub cennika wraz ze specyfikacją
 *
 */
public abstract class EdycjaFakturyLubCennika extends OknoRekorduZTabela {

	/**
	 * czy cenniki są z VAT
	 */
	public final boolean cenyTowarowZVat = TTKSeF.daneStale.get("cennik_z_vat").o();

	/**
	 * Etykieta nazw nabywcy
	 */
	protected final JLabel nazwaNabywcy;

	/**
	 * Etykieta nazw odbiorcy
	 */
	protected final JLabel nazwaOdbiorcy;

	/**
	 * Etykieta sumy netto
	 */
	protected final JLabel netto = new JLabel(" ", SwingConstants.RIGHT);

	/**
	 * Etykieta sumy brutto
	 */
	protected final JLabel brutto = new JLabel(" ", SwingConstants.RIGHT);

	/**
	 * Pole do wyboru czy cena uwzględnia VAT
	 */
	protected final PoleWylacznika poleVatWCenie;

	/**
	 * Pole z kodem nabywcy
	 */
	protected PoleZWyboremWielkoliterowe poleNabywca;

	/**
	 * Standardowa lista i dialog do pracy ze specyfikacją
	 *
	 * @param zrodlo
	 *            źródło ładowania specyfikacji
	 * @param rekord
	 *            bieżący rekord
	 */
	public EdycjaFakturyLubCennika(ZrodloSpecyfikacji zrodlo, Rekord rekord) {
		super(zrodlo, rekord);
		// A new record has id 0 and takes vat_w_cenie from the constant setting cennik_z_vat;
		// saved records keep their stored flag.
		PoleBazy vatWCenie = rekord.get("vat_w_cenie");
		if (rekord.id == 0) {
			vatWCenie.o(cenyTowarowZVat);
		}
		poleVatWCenie = new PoleWylacznika("VAT w cenie  ", true, vatWCenie, this);
		nazwaNabywcy = new JLabel(" ");
		nazwaOdbiorcy = new JLabel(" ");
		// The width is fixed at 512 and the height is kept from a label holding " ". Long buyer or
		// receiver names then do not resize the layout.
		Dimension rozmiar = nazwaNabywcy.getPreferredSize();
		rozmiar.width = 512;
		nazwaNabywcy.setPreferredSize(rozmiar);
		nazwaOdbiorcy.setPreferredSize(rozmiar);
	}

	/**
	 * Wykończenie dialogu
	 */
	@Override
	protected void wykonczenieDialogu() {
		dialog.setTitle(tytulDialogu(rekord.id == 0));
		// One alignment per table column, in column order; the widths below use the same
		// eight-column order.
		wyrownanieKolumn(new int[] { SwingConstants.RIGHT, SwingConstants.LEFT, SwingConstants.RIGHT, SwingConstants.RIGHT, SwingConstants.CENTER, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.LEFT });
		TableColumnModel kolumny = lista.getTableHeader().getColumnModel();
		// Numeric columns 2, 3 and 6 also get right-aligned headers so they line up with their
		// cells.
		kolumny.getColumn(2).setHeaderRenderer(new FormatNaglowkaListy(SwingConstants.RIGHT));
		kolumny.getColumn(3).setHeaderRenderer(new FormatNaglowkaListy(SwingConstants.RIGHT));
		kolumny.getColumn(6).setHeaderRenderer(new FormatNaglowkaListy(SwingConstants.RIGHT));
		odczytUkladuKolumn(new int[] { 30, 200, 100, 100, 100, 60, 100, 200 });
		przyciskiFakturyLubCennika();
		// Passing null takes the full branch of uklad, so items, headers and totals are loaded
		// before the window coordinates are read.
		uklad(null);
		odczytWspolrzednych();
	}

	/**
	 * Zapis rekordu
	 */
	@Override
	protected boolean zapis() {
		// The buyer code p2_nrkl is required. Returning false lets wydruk and dopisanieRekordu
		// stop before printing or adding items.
		if (rekord.get("p2_nrkl").t().isBlank()) {
			bladPola("Nabywca", "Pole nabywcy nie może być puste", poleNabywca);
			return false;
		} else {
			return super.zapis();
		}
	}

	/**
	 * Tytuł dialogu w zależności czy faktura czy cennik
	 */
	protected String tytulDialogu(boolean nowa) {
		return nowa ? "Nowa faktura" : "Edycja faktury";
	}

	/**
	 * Czy obsługujemy edycję faktury czy cennika
	 *
	 * @return true dla faktury, false dla cennika
	 */
	protected boolean edytowanaFaktura() {
		return true;
	}

	/**
	 * Tworzenie przycisków dla faktury lub cennika
	 */
	protected void przyciskiFakturyLubCennika() {
		przyciski("Edycja", new AbstractAction("Nowe") {

			@Override
			public void actionPerformed(ActionEvent z) {
				dopisanieRekordu();
			}
		}, new AbstractAction("Usuwanie") {

			@Override
			public void actionPerformed(ActionEvent z) {
				kasowanieRekordu();
			}
		}, new AbstractAction("Edycja") {

			@Override
			public void actionPerformed(ActionEvent z) {
				edycjaBiezacegoRekordu();
			}
		}, new AbstractAction("Wydruk") {

			@Override
			public void actionPerformed(ActionEvent z) {
				wydruk();
			}
		}, new AbstractAction("Ok") {

			@Override
			public void actionPerformed(ActionEvent z) {
				przyciskOk();
			}
		});
	}

	/**
	 * Kasowanie pozycji specyfikacji
	 */
	protected void kasowanieRekordu() {
		int usuwany = lista.getSelectedRow();
		// getSelectedRow gives -1 when no row is selected, and then nothing happens.
		if (usuwany != -1) {
			if (TTKSeF.pytanie(this, "Usuwanie pozycji specyfikacji", "Czy na pewno chcesz usunąć pozycję " + (usuwany + 1) + " specyfikacji?")) {
				try {
					// The index of the selected row is used directly in zrodlo.id, so that list
					// must follow the table's row order.
					TTKSeF.db.usuniecie("specyfikacja", zrodlo.id.get(usuwany));
					zrodlo.id.remove(usuwany);
					// Every item after the removed one is renumbered so nr_wiersza stays 1..n. For
					// example, deleting position 2 of 4 removes index 1, and the former positions
					// 3 and 4 get nr_wiersza 2 and 3.
					for (int i = usuwany; i < zrodlo.id.size(); i++) {
						TTKSeF.db.wykonanie("update specyfikacja set nr_wiersza = " + (i + 1) + " where id = " + zrodlo.id.get(i));
					}
					odswiezanieListy();
					przeliczenieBruttoNetto();
				} catch (Exception w) {
					// If a step fails, the steps already done stay in the database and only an
					// error is shown.
					TTKSeF.bladZWyjatkiem("Błąd usuwania", "Podczas usuwania pozycji specyfikacji wystąpił błąd.", w);
				}
			}
		}
	}

	/**
	 * Wydruk faktury
	 */
	protected void wydruk() {
		// Printing saves first, so a record with no buyer is never printed.
		if (zapis()) {
			Wydruk.wydruk(new WydrukFakturyLubCennika(new FakturaWpisana(rekord)));
		}
	}

	/**
	 * Dopisanie pozycji; nowy rekord faktury jest najpierw zapisywany
	 */
	@Override
	protected void dopisanieRekordu() {
		// A new header has no id that items could reference. It is saved first, and the source is
		// then pointed at its items. For example, an invoice saved with id 57 uses the filter "not
		// cennik and faktura_id = 57", ordered by nr_wiersza.
		if (rekord.id == 0) {
			if (zapis()) {
				zrodlo.zakres((edytowanaFaktura() ? "not cennik" : "cennik") + " and faktura_id = " + rekord.id, "nr_wiersza");
				dialog.setTitle(tytulDialogu(false));
				super.dopisanieRekordu();
			}
		} else {
			super.dopisanieRekordu();
		}
	}

	/**
	 * Edycja pozycji z przeliczeniem kwot
	 */
	@Override
	protected void edycjaRekordu(Rekord rekord) {
		super.edycjaRekordu(rekord);
		// Totals are rebuilt after each item edit because the item's price, quantity or rate may
		// have changed.
		przeliczenieBruttoNetto();
	}

	/**
	 * Zwraca konstruktor edycji specyfikacji
	 */
	@Override
	protected Supplier<Okno> tworzenieDialoguEdycji(Rekord rekord) {
		// The item editor is created only when the supplier is called, with this window passed to
		// it.
		return () -> {
			return new EdycjaSpecyfikacji(rekord, this);
		};
	}

	@Override
	public void uklad(PoleOkna pole) {
		// Changes to other fields are ignored. Only a full refresh or toggling VAT in price
		// reloads the list, the headers and the totals.
		if (pole == null || pole == poleVatWCenie) {
			zakresListy((edytowanaFaktura() ? "not cennik" : "cennik") + " and faktura_id = " + rekord.id, "nr_wiersza");
			super.uklad(pole);
			odswiezenieNaglowkow();
			przeliczenieBruttoNetto();
		}
	}

	/**
	 * Zamknięcie bez Ok; dla zapisanego rekordu działa jak Ok
	 */
	@Override
	protected void przyciskNic() {
		// Once the header has been saved, closing the window acts as Ok rather than discarding
		// changes.
		if (rekord.id == 0) {
			super.przyciskNic();
		} else {
			przyciskOk();
		}
	}

	/**
	 * Przeliczenie sum netto i brutto
	 */
	protected void przeliczenieBruttoNetto() {
		SumaZVat szv = new SumaZVat();
		try {
			for (long id : zrodlo.id) {
				Rekord r = new Rekord("specyfikacja", id);
				// Each item adds round(price × quantity) at its VAT rate. For example, 12.5 × 3 =
				// 37.5 rounds to 38. Whether the amounts include VAT comes from cenyTowarowZVat.
				szv.dod(Math.round(r.get("cena").k() * r.get("ilosc").r()), r.get("stawka_vat").l(), cenyTowarowZVat);
			}
		} catch (Exception w) {
		}
		netto.setText(TTKSeF.napisZKwoty(szv.suma.netto));
		brutto.setText(TTKSeF.napisZKwoty(szv.suma.brutto));
	}

	/**
	 * Wpisanie uwag odbiorcy, a gdy go brak - nabywcy, jeśli pole uwag jest puste
	 *
	 * @param uwagi
	 *            pole uwag
	 * @param zrodlo
	 *            źródło, do którego wpisujemy
	 */
	protected void wpisanieUwagZOdbiorcyLubNabywcy(PoleWielowierszowe uwagi, PoleBazy zrodlo) {
		// The notes are filled only when they are blank. The receiver p3_nrkl is used first and
		// the buyer p2_nrkl second. The client's uwagi are written into the given database field,
		// which is a parameter and not the zrodlo field. Any failure leaves the notes unchanged.
		try {
			String s = uwagi.getText();
			if (s.isBlank()) {
				PoleBazy p = rekord.get("p3_nrkl");
				if (!p.t().isBlank()) {
					Rekord r = new Rekord("klienci", "nr_klienta = " + p.wartoscSQL(), "uwagi");
					zrodlo.t(r.get("uwagi").t());
					uwagi.wyswietlenie();
				} else {
					p = rekord.get("p2_nrkl");
					if (!p.t().isBlank()) {
						Rekord r = new Rekord("klienci", "nr_klienta = " + p.wartoscSQL(), "uwagi");
						zrodlo.t(r.get("uwagi").t());
						uwagi.wyswietlenie();
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
