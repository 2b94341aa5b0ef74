/*
 * Editor for a corrective invoice, built on EdycjaFaktury with a correction-specific item source.
 * On initialisation it finds the corrected invoice by its KSeF number, copies its header fields
 * and saves the record. It then duplicates that invoice's items under the new id, keeping each
 * original quantity in stan_przed. The table has one extra column at index 4, whose cell and
 * header appearance the source adjusts. There are no add or delete buttons, and the totals are
 * shown with the opposite sign.
 */
package pl.telrelin.ksef.faktury;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.FormatKomorkiListy;
import pl.telrelin.ksef.okna.FormatNaglowkaListy;
import pl.telrelin.ksef.pomoce.SumaZVat;

/**
 * Korygowanie faktury, z wczytaniem faktury korygowanej
 */
public class EdycjaKorygujacej extends EdycjaFaktury {

	/**
	 * Tworzymy nową korygującą
	 * 
	 * @param rekord
	 *            rekord faktury korygującej
	 */
	public EdycjaKorygujacej(Rekord rekord) {
		// The item source is given the record's vat_w_cenie field.
		super(new ZrodloSpecyfikacjiKorygujacej(rekord.get("vat_w_cenie")), rekord);
	}

	/**
	 * @return tytuł dialogu
	 */
	@Override
	protected String tytulDialogu(boolean nowa) {
		return nowa ? "Nowa faktura korygująca" : "Edycja faktury korygującej";
	}

	/**
	 * Wykończenie dialogu
	 */
	@Override
	protected void wykonczenieDialogu() {
		dialog.setTitle(tytulDialogu(rekord.id == 0));
		// Nine alignments, one more than the base window: a right-aligned column inserted at index
		// 4 shifts the later columns by one.
		wyrownanieKolumn(new int[] { SwingConstants.RIGHT, SwingConstants.LEFT, SwingConstants.RIGHT, SwingConstants.RIGHT, SwingConstants.RIGHT, SwingConstants.CENTER, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.LEFT });
		TableColumnModel kolumny = lista.getTableHeader().getColumnModel();
		kolumny.getColumn(2).setHeaderRenderer(new FormatNaglowkaListy(SwingConstants.RIGHT));
		kolumny.getColumn(3).setHeaderRenderer(new FormatNaglowkaListy(SwingConstants.RIGHT));
		// After the standard right alignment, the source's wyglad adjusts each header and cell
		// label of column 4 by row and column.
		kolumny.getColumn(4).setHeaderRenderer(new FormatNaglowkaListy(SwingConstants.RIGHT) {

			@Override
			protected void wyglad(int wiersz, int kolumna, boolean zaznaczony, boolean aktywny, JLabel komponent) {
				super.wyglad(wiersz, kolumna, zaznaczony, aktywny, komponent);
				EdycjaKorygujacej.this.zrodlo.wyglad(wiersz, kolumna, zaznaczony, aktywny, komponent);
			}
		});
		kolumny.getColumn(7).setHeaderRenderer(new FormatNaglowkaListy(SwingConstants.RIGHT));
		lista.getColumnModel().getColumn(4).setCellRenderer(new FormatKomorkiListy(SwingConstants.RIGHT) {

			@Override
			protected void wyglad(int wiersz, int kolumna, boolean zaznaczony, boolean aktywny, JLabel komponent) {
				super.wyglad(wiersz, kolumna, zaznaczony, aktywny, komponent);
				EdycjaKorygujacej.this.zrodlo.wyglad(wiersz, kolumna, zaznaczony, aktywny, komponent);
			}
		});
		// Nine widths, matching the nine alignments above.
		odczytUkladuKolumn(new int[] { 30, 200, 100, 100, 100, 100, 60, 100, 200 });
		przyciskiFakturyLubCennika();
		uklad(null);
		odczytWspolrzednych();
	}

	/**
	 * Tworzenie przycisków dla faktury lub cennika
	 */
	@Override
	protected void przyciskiFakturyLubCennika() {
		// Edit is the first action, so przyciski[0] is the Edit button used below.
		JButton[] przyciski = przyciski("Edycja", new AbstractAction("Edycja") {

			@Override
			public void actionPerformed(ActionEvent z) {
				edycjaBiezacegoRekordu();
			}
		}, new AbstractAction("Wysyłka") {

			@Override
			public void actionPerformed(ActionEvent z) {
				wysylka();
			}
		}, new AbstractAction("Wydruk") {

			@Override
			public void actionPerformed(ActionEvent z) {
				wydruk();
			}
		}, new AbstractAction("Zapis XML") {

			@Override
			public void actionPerformed(ActionEvent z) {
				zapisXml();
			}
		}, new AbstractAction("Ok") {

			@Override
			public void actionPerformed(ActionEvent z) {
				przyciskOk();
			}
		});
		// The Edit button follows the window's editability flag, so items cannot be edited while
		// the record is read-only.
		zmianyEdytowalnych.add(e -> {
			przyciski[0].setEnabled(e);
		});
	}

	/**
	 * Inicjacja rekordów faktury, numer faktury korygowanej
	 */
	@Override
	protected void inicjacjaPolFaktury() {
		// The base initialisation runs first, and the fields below then overwrite its values with
		// those of the corrected invoice.
		super.inicjacjaPolFaktury();
		try {
			// The corrected invoice is the one whose nr_ksef equals this record's nr_ksef_f_kor.
			Rekord korygowana = new Rekord("faktury", "nr_ksef = " + Baza.napisSQL(rekord.get("nr_ksef_f_kor").t()));
			rekord.get("kod_faktury").t(korygowana.get("kod_faktury").t());
			rekord.get("p2_nrkl").t(korygowana.get("p2_nrkl").t());
			rekord.get("p3_nrkl").t(korygowana.get("p3_nrkl").t());
			rekord.get("kod_waluty").t(korygowana.get("kod_waluty").t());
			// The number is the corrected one with a minus sign in front, for example "FV/12"
			// becomes "-FV/12".
			rekord.get("nr_faktury").t("-" + korygowana.get("nr_faktury").t());
			rekord.get("klucz").t(korygowana.get("klucz").t());
			rekord.get("wartosc").t(korygowana.get("wartosc").t());
			rekord.get("vat_w_cenie").o(korygowana.get("vat_w_cenie").o());
			rekord.get("seryjna").o(korygowana.get("seryjna").o());
			rekord.get("status").l(Faktura.ksNic);
			rekord.get("data_f_kor").d(korygowana.get("data_wystawienia").d());
			rekord.get("nr_f_kor").t(korygowana.get("nr_faktury").t());
			// The record is saved before the items are copied so that rekord.id exists for their
			// faktura_id.
			rekord.zapis();
			// Only invoice items (not cennik) of the corrected invoice are copied, with their row
			// numbers kept.
			List<Rekord> specyfikacja = TTKSeF.db.listaRekordow("specyfikacja", "not cennik and faktura_id = " + korygowana.id, null);
			for (Rekord spec : specyfikacja) {
				Rekord nowy = new Rekord("specyfikacja");
				nowy.get("cennik").o(spec.get("cennik").o());
				nowy.get("faktura_id").i(rekord.id);
				nowy.get("towar_id").i(spec.get("towar_id").i());
				nowy.get("nr_wiersza").l(spec.get("nr_wiersza").l());
				nowy.get("ilosc").r(spec.get("ilosc").r());
				nowy.get("cena").k(spec.get("cena").k());
				nowy.get("stawka_vat").l(spec.get("stawka_vat").l());
				// stan_przed records the original quantity, so each copied item starts with ilosc
				// equal to its state before correction.
				nowy.get("stan_przed").r(spec.get("ilosc").r());
				nowy.zapis();
			}
		} catch (Exception w) {
			// Records saved before a failure stay in place, and the message names the KSeF number
			// that was sought.
			TTKSeF.bladZWyjatkiem("Faktura korygująca", "Nie udało się utworzyć faktury korygującej dla '" + rekord.get("nr_ksef_f_kor").t() + "'.", w);
		}
	}

	/**
	 * Numer faktury korygującej nie jest edytowalny
	 */
	@Override
	protected void numerKorygujacejBlokowany() {
		poleNumer.setEditable(false);
	}

	/**
	 * Przeliczenie sum netto i brutto - ujemne kwoty
	 */
	@Override
	protected void przeliczenieBruttoNetto() {
		SumaZVat szv = new SumaZVat();
		try {
			for (long id : zrodlo.id) {
				Rekord r = new Rekord("specyfikacja", id);
				// The sums are negated when shown, so a line of 2 × 10 gives −20 and VAT rounds as on
				// the invoice list and in the XML.
				szv.dod(Math.round(r.get("cena").k() * r.get("ilosc").r()), r.get("stawka_vat").l(), cenyTowarowZVat);
			}
		} catch (Exception w) {
		}
		// Negation makes, for example, a net sum of 20 display as −20.
		netto.setText(TTKSeF.napisZKwoty(-szv.suma.netto));
		brutto.setText(TTKSeF.napisZKwoty(-szv.suma.brutto));
	}

}
