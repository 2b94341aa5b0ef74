/*
 * Builds the table of serial clients: one row per client, sorted by client number, with columns
 * for the short name, company, price list and a sliding window of months summarising each month's
 * serial invoices. odczytDanych reloads all data and moves the global current month and year to
 * the newest sale month found. getValueAt, getColumnName, dymek and wyglad then map columns to
 * months through miesiacZKolumny, so they depend on the month that odczytDanych last set.
 */
package pl.telrelin.ksef.seryjne;

import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.okna.ZrodloTabeli;

/**
 * Źródło danych i opis widoku tabeli prezentującej klientów seryjnych i znajdujące
 * się w kolumnach listy miesięcy z informacją o wystawionych fakturach
 * i wybrane cenniki.
 */
public class ZrodloSeryjnych extends AbstractTableModel {

	/**
	 * Klienci seryjni, uzupełnieni o listy ich faktur i cenników.
	 */
	private KlientSeryjny[] klienci = new KlientSeryjny[0];

	/**
	 * Column 3, beside it, only marks clients with more than one price list.
	 */
	public static final int kolumnaCennika = 2;

	/**
	 * Time in milliseconds before which a repeated load error is not shown again.
	 */
	private long nastepneWyswietlenieBledu = 0;

	/**
	 * Ponowne odczytanie listy klientów seryjnych.
	 */
	public void odczytDanych() {
		try {
			Map<String, KlientSeryjny> kli = new TreeMap<>();
			for (Rekord k: TTKSeF.db.listaRekordow("klienci", "seryjny", null, "nr_klienta", "nazwa"))
				kli.put(k.get("nr_klienta").t(), new KlientSeryjny(k));

			YearMonth maks = null;
			// Invoices arrive newest first. The first dated invoice of a listed client fixes maks,
			// and reading stops at the first month not after maks minus miesiace.length months, so
			// with 12 months and maks in March it stops at the previous year's March.
			for (Rekord f: TTKSeF.db.listaRekordow("faktury", "seryjna and rodzaj_faktury = 0", "data_sprzedazy desc", "data_sprzedazy", "p2_nrkl", "p3_nrkl", "nr_ksef")) {
				String klient = Faktura.klient(f);
				if (kli.containsKey(klient)) {
					LocalDate d = f.get("data_sprzedazy").d();
					if (d != null) {
						YearMonth mr = YearMonth.from(d);
						if (maks == null)
							maks = mr;
						else if (!mr.isAfter(maks.minusMonths(TTKSeF.miesiace.length)))
							break;
						kli.get(klient).faktura(d, f);
					}
				}
			}

			for (Rekord c: TTKSeF.db.listaRekordow("cenniki", null, null, "p2_nrkl", "p3_nrkl", "data_aktualizacji")) {
				String klient = Faktura.klient(c);
				if (kli.containsKey(klient))
					kli.get(klient).cennik(c);
			}

			// Filling the array in TreeMap order keeps the rows sorted by client number.
			klienci = new KlientSeryjny[kli.size()];
			int i = 0;
			for (KlientSeryjny ks: kli.values()) {
				ks.wartosciOstatnichFaktur(TTKSeF.daneStale.get("cennik_z_vat").o());
				klienci[i++] = ks;
			}
			// With no invoice at all, the window ends at the program's start month; biezacyMiesiac
			// is 0-based.
			if (maks == null) {
				TTKSeF.biezacyMiesiac = TTKSeF.czasStartu.getMonthValue() - 1;
				TTKSeF.biezacyRok = TTKSeF.czasStartu.getYear();
			}
			else {
				TTKSeF.biezacyMiesiac = maks.getMonthValue() - 1;
				TTKSeF.biezacyRok = maks.getYear();
			}
			fireTableDataChanged();
		}
		catch (Exception w) {
			// Error dialogs are limited to one per 8 seconds, and on failure klienci keeps its
			// previous rows.
			if (System.currentTimeMillis() > nastepneWyswietlenieBledu) {
				TTKSeF.bladZWyjatkiem("Klienci seryjni", "Nie udało się pobrać listy klientów seryjnych.", w);
				nastepneWyswietlenieBledu = System.currentTimeMillis() + 8000;
			}
		}
	}

	@Override
	public int getRowCount() {
		return klienci.length;
	}

	@Override
	public int getColumnCount() {
		// Columns 0 to 3 hold the name, company, price list and its marker, followed by one
		// text-and-marker pair per month; with 12 months that is 2 + 2 * 13 = 28 columns.
		return 2 + 2 * (TTKSeF.miesiace.length + 1);
	}

	/**
	 * Podpowiedź dla komórki podanej jako pozycja po transformacji ekran-model
	 */
	protected String dymek(int wiersz, int kolumna) {
		// Returns null for columns without a hint and for counts of one or fewer.
		if (kolumna == 3) {
			if (klienci[wiersz].cenniki.liczba > 1)
				return TTKSeF.jednostka(klienci[wiersz].cenniki.liczba, "", "są " + klienci[wiersz].cenniki.liczba + " cenniki",
						"jest " + klienci[wiersz].cenniki.liczba + " cenników");
		}
		else if (kolumna > 2 && kolumna % 2 == 0) {
			int m = miesiacZKolumny(kolumna);
			if (klienci[wiersz].faktury[m].liczbaBezKsef > 0)
				return "nie wszystkie faktury są wysłane";
			if (klienci[wiersz].faktury[m].liczba > 0)
				return "wszystkie faktury są wysłane";
		}
		else if (kolumna > 3 && kolumna % 2 != 0) {
			int m = miesiacZKolumny(kolumna);
			if (klienci[wiersz].faktury[m].liczba > 1)
				return TTKSeF.jednostka(klienci[wiersz].faktury[m].liczba, "", "są " + klienci[wiersz].faktury[m].liczba + " faktury",
						"jest " + klienci[wiersz].faktury[m].liczba + " faktur") + " w " + TTKSeF.miesiacach[m];
		}
		return null;
	}

	private int miesiacZKolumny(int kolumna) {
		// Both columns of a pair share kolumna / 2, so columns 4 and 5 map to the month after
		// biezacyMiesiac, wrapping past December, and the last pair maps to biezacyMiesiac; with
		// 12 months and biezacyMiesiac 2, column 4 gives (2 + 1 + 2 - 2) % 12 = 3.
		return (TTKSeF.biezacyMiesiac + 1 + kolumna / 2 - 2) % TTKSeF.miesiace.length;
	}

	@Override
	public Object getValueAt(int wiersz, int kolumna) {
		String tekst;
		switch (kolumna) {
			case 0 -> tekst = klienci[wiersz].skrot;
			case 1 -> tekst = klienci[wiersz].firma;
			case kolumnaCennika -> tekst = klienci[wiersz].cenniki.tekst();
			case 3 -> tekst = klienci[wiersz].cenniki.liczba > 1 ? "●" : "";
			// Even month columns show the invoice summary, and odd ones show a dot when the month
			// has more than one invoice.
			default -> tekst =
					kolumna % 2 == 0 ? klienci[wiersz].faktury[miesiacZKolumny(kolumna)].tekst() : klienci[wiersz].faktury[miesiacZKolumny(kolumna)].liczba > 1 ? "●" : "";
		}
		return tekst;
	}

	public void wyglad(int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka) {
		// Cells whose month counts invoices in liczbaBezKsef are drawn black (white when selected
		// or current); all others are drawn green.
		komorka.setForeground(klienci[wiersz].faktury[miesiacZKolumny(kolumna)].liczbaBezKsef > 0 ?
				(zaznaczone || biezace ? ZrodloTabeli.kolorBialy : ZrodloTabeli.kolorCzarny) :
				(zaznaczone || biezace ? ZrodloTabeli.kolorJasnozielony : ZrodloTabeli.kolorCiemnozielony));
	}

	@Override
	public String getColumnName(int kolumna) {
		String nazwa;
		switch (kolumna) {
			// When the current month index is 11 (December), the header is that year alone;
			// otherwise it is the previous and current year joined by a slash.
			case 0 -> nazwa = TTKSeF.biezacyMiesiac == Month.DECEMBER.getValue() - 1 ?
					Integer.toString(TTKSeF.biezacyRok) : (TTKSeF.biezacyRok - 1 + "/" + TTKSeF.biezacyRok);
			case 1 -> nazwa = "Firma";
			case kolumnaCennika -> nazwa = "Cennik";
			case 3 -> nazwa = "";
			default -> nazwa = kolumna % 2 == 0 ? Integer.toString(miesiacZKolumny(kolumna) + 1) : "";
		}
		return nazwa;
	}
}
