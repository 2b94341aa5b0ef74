/*
 * Collects the issue date, sale date, due date, payment form, notes and template source for a
 * batch of new serial invoices, then creates one invoice per chosen client. Confirming the dialog
 * runs zapis, which saves the dialog record and then calls noweFaktury. That method finds each
 * client's template (the latest price list, or the latest serial VAT invoice up to the sale date),
 * checks which clients already have serial invoices in the sale month and asks the user how to
 * proceed. The invoices are saved on a separate thread, so the dialog returns before they are all
 * written.
 */
package pl.telrelin.ksef.seryjne;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleCalkowiteBazy;
import pl.telrelin.ksef.baza.PoleDatyBazy;
import pl.telrelin.ksef.baza.PoleTekstoweBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.Postep;
import pl.telrelin.ksef.okna.pola.PoleDaty;
import pl.telrelin.ksef.okna.pola.PolePrzelacznika;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWyliczeniowe;
import pl.telrelin.ksef.pomoce.Kraje;

/**
 * Okno dodawania nowych faktur seryjnych dla wybranych klientów seryjnych.
 */
public class NoweSeryjne extends OknoRekordu {

	/**
	 * Client keys in the form matched by Faktura.klient and Faktura.warunekSQLKlienta; the dialog
	 * title and every count in noweFaktury start from this array's length.
	 */
	private final String[] klienci;

	public NoweSeryjne(String[] klienci) {
		// ostatnia_faktura starts at 1, so the switch opens on "ostatniej faktury"; 0 selects the
		// latest price list as the source.
		super(new Rekord("ostatnia_faktura", new PoleCalkowiteBazy(1), "data_wystawienia", new PoleDatyBazy(null),
				"forma_platnosci", new PoleCalkowiteBazy(TTKSeF.daneStale.get("forma_platnosci").l()), "termin",
				new PoleDatyBazy(null), "data_sprzedazy", new PoleDatyBazy(null), "uwagi", new PoleTekstoweBazy("")));
		this.klienci = klienci;

		// All three dates start from today, and the due date adds the configured transfer days, so
		// with 14 days the term falls 14 days after the issue date.
		LocalDate data = LocalDate.now();
		rekord.get("data_wystawienia").d(data);
		rekord.get("termin").d(data.plusDays(TTKSeF.daneStale.get("liczba_dni_przelewu").l()));
		rekord.get("data_sprzedazy").d(data);

		PanelSiatkowy p = new PanelSiatkowy();
		p.top(4).bottom(4);
		p.add(0, 0, new JLabel("Nowe faktury z"));
		p.add(2, 0, new JLabel("Data wystawienia"));
		p.add(2, 2, new JLabel("Płatność"));
		p.add(3, 2, new JLabel("Do dnia"));
		p.add(4, 0, new JLabel("Data sprzedaży"));
		p.add(5, 0, new JLabel("Uwagi"));
		p.gridwidth(4);
		p.add(0, 1, new PolePrzelacznika(new String[] { "ostatniego cennika", "ostatniej faktury" }, new int[] { 0, 1 }, BoxLayout.LINE_AXIS, rekord.get("ostatnia_faktura"), this));
		p.gridwidth(1).top(0).bottom(8);
		p.add(2, 1, new PoleDaty(rekord.get("data_wystawienia"), this));
		p.add(2, 3, new PoleWyliczeniowe(
				new String[] { Faktura.formy.get(Faktura.plGotowka), Faktura.formy.get(Faktura.plKarta), Faktura.formy.get(Faktura.plPrzelew) },
				new int[] { Faktura.plGotowka, Faktura.plKarta, Faktura.plPrzelew }, rekord.get("forma_platnosci"), this));
		p.add(3, 3, new PoleDaty(rekord.get("termin"), this));
		p.add(4, 1, new PoleDaty(rekord.get("data_sprzedazy"), this));

		// A 480-pixel rigid strut in column 4 fixes the minimum width of the grid.
		p.add(0, 4, Box.createRigidArea(new Dimension(480, 0)));
		p.gridwidth(4).fill(GridBagConstraints.HORIZONTAL);
		p.add(5, 1, new JScrollPane(new PoleWielowierszowe(3, rekord.get("uwagi"), this)));

		add(p, BorderLayout.NORTH);
	}

	@Override
	protected void wykonczenieDialogu() {
		// TTKSeF.jednostka picks the plural form that matches the client count.
		dialog.setTitle("Nowe faktury dla " + klienci.length + TTKSeF.jednostka(klienci.length, " klienta", " klientów", " klientów"));
		przyciski("Ok", "nic");
		odczytWspolrzednych();
	}

	@Override
	protected boolean zapis() {
		// Short-circuit: invoices are generated only when the base save succeeds, and a cancelled
		// question in noweFaktury also makes zapis return false.
		return super.zapis() && noweFaktury();
	}

	/**
	 * Per-client state: the template record, null when none was found, and whether the client
	 * still has no serial invoice in the sale month; brakWMiesiacu starts true and only the month
	 * scan clears it.
	 */
	private static class DaneNowej {

		Rekord wzorzec = null;
		boolean brakWMiesiacu = true;
	}

	private boolean noweFaktury() { // wywołanie z zapis()
		try {
			LocalDate wyst = rekord.get("data_wystawienia").d();
			LocalDate sprz = rekord.get("data_sprzedazy").d();
			LocalDate termin = rekord.get("termin").d();
			// Sale dates are compared in SQL as epoch-day numbers; lod and ldo bound the half-open
			// range from the first day of the sale month to the first day of the next month.
			long lsprz = sprz.toEpochDay();
			long lod = sprz.withDayOfMonth(1).toEpochDay(); // poczatek miesiaca
			long ldo = sprz.withDayOfMonth(1).plusMonths(1).toEpochDay(); // poczatek kolejnego miesiaca

			// A switch value of 0 means templates come from price lists; any other value means
			// previous invoices.
			boolean cennik = rekord.get("ostatnia_faktura").l() == 0;
			int brakWzorca = 0;
			Map<String, DaneNowej> dane = new HashMap<>();
			for (String klient: klienci) {
				var daneNowej = new DaneNowej();
				dane.put(klient, daneNowej);

				if (cennik) {
					// Ordering by update date, then id, with limit 1 gives at most the newest
					// price list; an empty result counts the client as lacking a template.
					List<Long> lc = TTKSeF.db.listaId("cenniki", Faktura.warunekSQLKlienta(klient), "data_aktualizacji desc, id desc limit 1");
					// Powinna być tylko jedna wartość lub pusta lista
					if (!lc.isEmpty())
						daneNowej.wzorzec = new Rekord("cenniki", lc.get(0));
					else ++brakWzorca;
				}
				else {
					// Only serial invoices of type 0 sold on or before the chosen sale date
					// qualify, newest first, so a later invoice is never taken as the template.
					List<Long> lc = TTKSeF.db.listaId("faktury", "seryjna and (data_sprzedazy <= " + lsprz + ") and (rodzaj_faktury = 0) and (" + Faktura.warunekSQLKlienta(
							klient) + ")", "data_sprzedazy desc, id desc limit 1");
					// Powinna być tylko jedna wartość lub pusta lista
					if (!lc.isEmpty())
						daneNowej.wzorzec = new Rekord("faktury", lc.get(0));
					else ++brakWzorca;
				}
			}

			int najwyzszyNumer = 0;
			// When no client has a template the month scan is skipped and najwyzszyNumer stays 0.
			if (brakWzorca < klienci.length) {
				// Scans every serial type-0 invoice of the sale month, not only those of the
				// chosen clients, so new numbers continue from the highest serial number used by
				// any client that month.
				for (Rekord fwm: TTKSeF.db.listaRekordow("faktury", "seryjna and (data_sprzedazy >= " + lod + ") and (data_sprzedazy < " + ldo +
						") and (rodzaj_faktury = 0)", null, "p2_nrkl", "p3_nrkl", "nr_faktury", "data_sprzedazy")) {
					String klient = Faktura.klient(fwm);
					if (dane.containsKey(klient))
						dane.get(klient).brakWMiesiacu = false;
					int numer = Faktura.seryjna(fwm);
					if (numer > najwyzszyNumer)
						najwyzszyNumer = numer;
				}
			}

			// Clients without a template are already counted in brakWzorca, so they are left out here.
			int klientowZFakturamiWMiesiacu = 0;
			for (DaneNowej daneNowej: dane.values())
				if (!daneNowej.brakWMiesiacu && daneNowej.wzorzec != null)
					++klientowZFakturamiWMiesiacu;

			// wszystkie stays true unless the user picks "Dla niemających".
			boolean wszystkie = true;
			if (klientowZFakturamiWMiesiacu > 0 || brakWzorca > 0) {
				var komunikat = new StringBuilder();
				if (brakWzorca > 0) {
					komunikat.append("\nDla ").append(brakWzorca).append(TTKSeF.jednostka(brakWzorca, " klienta", " klientów", " klientów")).append(
							" nie ma ").append(cennik ? "poprzedniego cennika" : "poprzedniej faktury").append(". Nowe faktury dla ").append(TTKSeF.jednostka(brakWzorca,
							"tego klienta", "tych klientów", "tych klientów")).append(" nie zostaną utworzone.\n");
				}
				if (klientowZFakturamiWMiesiacu > 0) {
					komunikat.append("\nDla ").append(klientowZFakturamiWMiesiacu).append(TTKSeF.jednostka(klientowZFakturamiWMiesiacu, " klienta", " klientów",
							" klientów")).append(" są już faktury wystawione w tym miesiącu. Czy utworzyć nowe faktury również dla ").append(TTKSeF.jednostka(
							klientowZFakturamiWMiesiacu, "niego", "nich", "nich")).append(", czy tylko dla niemających, czy też anulować?\n");

					komunikat.append("\n");
					// The buttons are indexed 0, 1 and 2 in the order given; choosing 0 keeps
					// wszystkie true.
					switch (TTKSeF.multipytanie(this, "Tworzenie nowych faktur", komunikat.toString(), "Dla wszystkich", "Dla niemających", "nic")) {
						// Closing the question or choosing "nic" drops the whole batch and returns
						// false, so no invoice is created.
						case JOptionPane.CLOSED_OPTION, 2 -> {
							return false;
						}
						case 1 -> wszystkie = false;
					}
				}
				else {
					// With only missing templates to report, an information message is shown
					// instead of the question.
					komunikat.append("\n");
					TTKSeF.informacja(this, "Tworzenie nowych faktur", komunikat.toString());
				}
			}

			// Tworzenie faktur
			int doUtworzenia = klienci.length - brakWzorca - (wszystkie ? 0 : klientowZFakturamiWMiesiacu);
			// doUtworzenia example: 5 clients, 1 without a template and 2 with invoices this month
			// under "Dla niemających" gives 5 - 1 - 2 = 2. The copies tworzycWszystkie and
			// nowyNumer are effectively final, so the lambda can capture them; wszystkie and
			// najwyzszyNumer are reassigned and cannot be captured.
			boolean tworzycWszystkie = wszystkie;
			int nowyNumer = najwyzszyNumer;
			// With nothing to create, no thread or progress window is started.
			if (doUtworzenia > 0) {
				new Thread(() -> {  // wątek będzie żył dopóki trwa tworzenie nowych faktur
					Postep postep = null;
					try {
						// Owned by the program window, because this dialog is disposed meanwhile and
						// would take a progress window that it owned with it.
						postep = new Postep(TTKSeF.oknoProgramu, "Tworzenie faktur", null, doUtworzenia);
						int utworzone = 0;
						// One invoice record and one line record are reused for every client, with
						// id set to 0L before each fill and save.
						Rekord faktura = new Rekord("faktury");
						Rekord spec = new Rekord("specyfikacja");
						String kod = TTKSeF.daneStale.get("domyslny_kod_faktury").t();
						String uwagi = rekord.get("uwagi").t();
						for (String klient: klienci) {
							DaneNowej daneNowej = dane.get(klient);
							// Skips clients without a template and, after "Dla niemających",
							// clients that already have a serial invoice in the sale month.
							if (daneNowej.wzorzec != null && (tworzycWszystkie || daneNowej.brakWMiesiacu)) {
								++utworzone;
								Rekord wz = daneNowej.wzorzec;
								faktura.id = 0L;
								faktura.get("kod_faktury").t(kod);
								faktura.get("p2_nrkl").t(wz.get("p2_nrkl").t());
								faktura.get("p3_nrkl").t(wz.get("p3_nrkl").t());
								faktura.get("kod_waluty").t(Kraje.walutaPolska);
								faktura.get("data_wystawienia").d(wyst);
								// utworzone is incremented first, so numbering starts one above
								// the month's highest: with highest 17, three invoices get 18, 19
								// and 20.
								faktura.get("nr_faktury").t(Faktura.numerSeryjnej(nowyNumer + utworzone, sprz));
								faktura.get("data_sprzedazy").d(sprz);
								faktura.get("rodzaj_faktury").l(Faktura.rodzajVat);
								faktura.get("klucz").t("Uwagi");
								// Blank dialog notes fall back to the template's notes, taken from
								// uwagi of a price list or wartosc of a previous invoice.
								faktura.get("wartosc").t(uwagi.isBlank() ? wz.get(cennik ? "uwagi" : "wartosc").t() : uwagi);

								faktura.get("vat_w_cenie").o(wz.get("vat_w_cenie").o());
								faktura.get("oznacznik_ksef").l(0);
								faktura.get("zaplacono").l(Faktura.zaplNic);
								faktura.get("termin").d(termin);
								faktura.get("forma_platnosci").l(rekord.get("forma_platnosci").l());
								faktura.get("seryjna").o(true);
								// faktura.id is read right after this save and becomes faktura_id
								// of the copied lines.
								faktura.zapis();
								// Copies only lines whose cennik flag matches the template source;
								// the copies are stored with cennik false under the new invoice.
								for (Rekord pozycja: TTKSeF.db.listaRekordow("specyfikacja", (cennik ? "cennik" : "not cennik") + " and faktura_id = " + wz.id, null)) {
									spec.id = 0L;
									spec.get("cennik").o(false);
									spec.get("faktura_id").i(faktura.id);
									spec.get("towar_id").i(pozycja.get("towar_id").i());
									spec.get("nr_wiersza").l(pozycja.get("nr_wiersza").l());
									spec.get("ilosc").r(pozycja.get("ilosc").r());
									spec.get("cena").k(pozycja.get("cena").k());
									spec.get("stawka_vat").l(pozycja.get("stawka_vat").l());
									spec.get("stan_przed").r(pozycja.get("stan_przed").r());
									spec.zapis();
								}
								postep.stan(utworzone, null);
							}
						}
						if (utworzone == 0)
							TTKSeF.blad(this, "Brak faktur do utworzenia", "Nie utworzono żadnej nowej faktury.");
					}
					catch (Exception wyjatekZadania) {
						// An exception ends the loop, so later clients get no invoice, and the
						// finally block still closes the progress window.
						TTKSeF.bladZWyjatkiem("Tworzenie faktury", "Błąd podczas zadania tworzenia faktury.", wyjatekZadania);
						return;
					}
					finally {
						if (postep != null)
							postep.koniec();
					}
				}, "thFak").start();
			}
		}
		catch (Exception wyjatek) {
			TTKSeF.bladZWyjatkiem("Tworzenie faktury", "Błąd podczas tworzenia faktury.", wyjatek);
		}
		// Reached after starting the thread and also after a reported exception; false comes only
		// from a cancelled question.
		return true;
	}
}
