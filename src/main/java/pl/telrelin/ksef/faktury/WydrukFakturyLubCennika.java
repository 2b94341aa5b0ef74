/*
 * Lays out an invoice (VAT, correcting, pro forma or advance) or a price list on top of the
 * drawing helpers of Wydruk. The constructor fixes the print kind from the Faktura and swaps the
 * gross/net column labels when the invoice shows gross prices. tresc then moves a shared vertical
 * cursor, pozycja, down the page through these blocks in order: the header block, the correction
 * data, the parties, general notes, the goods table, row notes, the bank accounts and the footer.
 * tabelkaTowarow first builds all row strings and measures column widths, and only then lays out
 * and draws the table with page breaks and a VAT summary. Most drawing calls depend on the current
 * font set by cz(...), so each font switch must come before the measurement or text it applies to.
 */
package pl.telrelin.ksef.faktury;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Set;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.pomoce.KwotaZVat;
import pl.telrelin.ksef.pomoce.SumaZVat;
import pl.telrelin.ksef.pomoce.VAT;
import pl.telrelin.ksef.pomoce.Wydruk;

public class WydrukFakturyLubCennika extends Wydruk {

	/**
	 * Source of every printed value. It is read only, never changed here.
	 */
	private final Faktura faktura;
	/**
	 * Chosen once in the constructor. It selects the title, the output folder, the header block,
	 * and whether the "Stan przed" column and the correction block appear.
	 */
	private final RodzajWydruku rodzaj;
	/**
	 * When true, the columns labelled net and gross swap their contents (see 446–447 and the VAT
	 * summary), to match the labels swapped in the constructor.
	 */
	private final boolean fakturowyVatWCenie;

	/**
	 * Column indices into naglowek and into each row array, in left-to-right table order; tab.x[k]
	 * and tab.x[k+1] are the borders of column k. kPrzed is the last column and is only shown on
	 * correcting invoices.
	 */
	private static final int kLp = 0;
	private static final int kGtu = 1;
	private static final int kIndeks = 2;
	private static final int kNazwa = 3;
	private static final int kCena = 4;
	private static final int kIlosc = 5;
	private static final int kJM = 6;
	private static final int kWartoscBN = 7;
	private static final int kProcentVat = 8;
	private static final int kKwotaVat = 9;
	private static final int kWartoscNB = 10;
	private static final int kPrzed = 11;

	private enum RodzajWydruku {
		faktura, korygujaca, proforma, zaliczkowa, cennik
	}

	/**
	 * Two header lines per column. It is an instance field, so the constructor and tabelkaTowarow
	 * can overwrite labels without affecting other printouts.
	 */
	private final String[][] naglowek = { { "", "Lp" }, // 0  kLp
			{ "", "GTU" }, // 1 kGtu
			{ "", "Indeks" }, // 2 kIndeks
			{ "Nazwa towaru", "lub usługi" }, // 3 kNazwa
			{ "Cena jedn.", "netto" }, // 4  kCena
			{ "", "Ilość" }, // 5 kIlosc
			{ "", "j.m." }, // 6 kJM
			{ "Wartość. sprz.", "netto" }, // 7 kWartoscBN
			{ "Podatek VAT", "%" }, // 8 kProcentVat
			{ "", "kwota" }, // 9 kKwotaVat
			{ "Wartość. sprz.", "brutto" }, // 10 kWartoscNB
			{ "Stan", "przed" }, };

	/**
	 * The cennik flag takes priority over the invoice kind, and unknown kind codes print as a
	 * plain invoice. With vatWCenie set, the price column reads "Cena jedn. brutto" and columns 7
	 * and 10 swap their second header lines.
	 */
	public WydrukFakturyLubCennika(final Faktura faktura) {
		this.faktura = faktura;
		rodzaj = faktura.cennik() ? RodzajWydruku.cennik
				: switch (faktura.rodzaj()) {
					case Faktura.rodzajVat -> RodzajWydruku.faktura;
					case Faktura.rodzajKor -> RodzajWydruku.korygujaca;
					case Faktura.rodzajPro -> RodzajWydruku.proforma;
					case Faktura.rodzajZal -> RodzajWydruku.zaliczkowa;
					default -> RodzajWydruku.faktura;
					};
		fakturowyVatWCenie = faktura.vatWCenie();
		if (fakturowyVatWCenie) {
			naglowek[kCena][1] = "brutto";
			naglowek[kWartoscBN][1] = "brutto";
			naglowek[kWartoscNB][1] = "netto";
		}
	}

		/**
		 * A price list gets a fixed title, and every other kind is titled with its invoice number.
		 */
		@Override
		protected String tytul() {
			return rodzaj == RodzajWydruku.cennik ? "Cennik" : "Faktura " + faktura.nrFaktury();
		}

		/**
		 * Returns a relative path made of a per-kind folder and the invoice file name, e.g.
		 * Proforma/<name>.pdf, using the platform separator. Plain, correcting and advance
		 * invoices share the Faktury folder.
		 */
		@Override
		protected String nazwaPliku() {
			final String s = switch (rodzaj) {
				case faktura, korygujaca, zaliczkowa -> "Faktury";
				case proforma -> "Proforma";
				case cennik -> "Cennik";
		};
			final Path katalog = Path.of(s);
			return katalog.resolve(faktura.nazwaPliku() + ".pdf").toString();
		}


	/**
	 * Draws the whole document top to bottom. Each block adds the height it used to pozycja, and
	 * side-by-side blocks restart from a saved start height and then continue from the lower of
	 * their ends.
	 */
	@Override
	protected void tresc() {
		// tabelkaTowarow declares throws Exception, so checked exceptions are wrapped into an
		// unchecked RuntimeException here.
		try {
			pozycja = gornyMargines;
			cz(Cz.tekst);
			pozycja += cz.wysokosc;
			// A point 37/60 of the way from the left to the right margin, where the right-hand
			// header text starts. With margins 40 and 640: (640*37+23*40)/60 = 410.
			final float prawaCzesc = (prawyMargines * 37f + 23f * lewyMargines) / 60f;
			// The QR image is placed at the left margin at the current height without advancing
			// pozycja, so the right-hand text runs beside it.
			final BufferedImage qr = faktura.qr();
			if (qr != null) {
				obrazek(lewyMargines, pozycja, qr);
			}
			switch (rodzaj) {
				case faktura, korygujaca, zaliczkowa -> {
					pozycja += doLewej(prawaCzesc, pozycja, "Numer faktury");
					cz(Cz.tekstG);
					pozycja += doLewej(prawaCzesc, pozycja, faktura.nrFaktury());
					cz(Cz.tekst);
					final String s = faktura.nrKsef();
					// With a KSeF number, the block prints the invoice kind and that number;
					// without one, it prints the sale-confirmation label instead.
					if (!s.isBlank()) {
						// Only the three invoice kinds reach this point, so default stands for
						// korygujaca alone.
						pozycja += doLewej(prawaCzesc, pozycja, switch(rodzaj) {
							case faktura -> "Faktura podstawowa";
							case zaliczkowa -> "Faktura zaliczkowa";
							default -> "Faktura korygująca";
					});
						cz(Cz.tekstG);
						pozycja += doLewej(prawaCzesc, pozycja, "Numer KSeF:");
						cz(Cz.tekst);
						pozycja += doLewej(prawaCzesc, pozycja, s);
					} else {
						pozycja += doLewej(prawaCzesc, pozycja, "Potwierdzenie transakcji sprzedaży");
					}
					pozycja += poleZWartoscia(prawaCzesc, pozycja,
							Cz.tekstG, "Data wystawienia:",
							Cz.tekst, TTKSeF.napisZDaty(faktura.dataWystawienia()));
					final LocalDate dataSprzedazy = faktura.dataSprzedazy();
					if (dataSprzedazy != null) {
						pozycja += poleZWartoscia(prawaCzesc, pozycja,
								Cz.tekstG, "Data sprzedaży:",
								Cz.tekst, TTKSeF.napisZDaty(dataSprzedazy));
					}
					switch (faktura.zaplacono()) {
						case Faktura.zaplNic -> {
							// nie zapłacono
							final LocalDate tp = faktura.terminPlatnosci();
							if (tp != null) {
								pozycja += poleZWartoscia(prawaCzesc, pozycja,
										Cz.tekstG, "Termin płatności:",
										Cz.tekst, TTKSeF.napisZDaty(tp));
							}
							// A form code missing from Faktura.formy yields null, and the payment
							// line is then skipped.
							final String fp = Faktura.formy.get(faktura.formaPlatnosci());
							if (fp != null) {
								pozycja += poleZWartoscia(prawaCzesc, pozycja,
										Cz.tekstG, "Płatność:",
										Cz.tekst, fp);
							}
						}
						// The advance and payment-date fields go in a middle column tracked by the
						// separate cursor p, while the due date and payment form advance pozycja
						// in the right column. Afterwards pozycja takes whichever column ended
						// lower.
						case Faktura.zaplCzesc -> {
							// zapłacono częściowo
							cz(Cz.tekstG);
							final float eZal = dlugosc("Zaliczka:");
							final float eDW = dlugosc("Data wpłaty:");
							cz(Cz.tekst);
							final String sZal = TTKSeF.napisZKwoty(faktura.zaplataCzesciowa());
							final String sDW = TTKSeF.napisZDaty(faktura.dataZaplaty());
							final float pZal = dlugosc(sZal);
							final float pDW = dlugosc(sDW);
							// Starts the middle block far enough left that the widest label plus
							// the widest value plus a "WW" gap still ends before prawaCzesc.
							final float srodkowaCzesc = prawaCzesc - Math.max(eZal, eDW) - Math.max(pZal, pDW) - dlugosc("WW");
							float p = pozycja;
							p += poleZWartoscia(srodkowaCzesc, pozycja,
									Cz.tekstG, "Zaliczka:",
									Cz.tekst, sZal);
							p += poleZWartoscia(srodkowaCzesc, p,
									Cz.tekstG, "Data wpłaty:",
									Cz.tekst, sDW);
							LocalDate tp = faktura.terminPlatnosci();
							if (tp != null) {
								pozycja += poleZWartoscia(prawaCzesc, pozycja,
										Cz.tekstG, "Termin płatności:",
										Cz.tekst, TTKSeF.napisZDaty(tp));
							}
							final int fp = faktura.formaPlatnosci();
							// Unlike the unpaid case, this branch guards the lookup with the
							// no-form code rather than a null check.
							if (fp != Faktura.plBrakFormyPlatnosci) {
								pozycja += poleZWartoscia(prawaCzesc, pozycja,
										Cz.tekstG, "Płatność:",
										Cz.tekst, Faktura.formy.get(fp));
							}
							if (p > pozycja) {
								pozycja = p;
							}
						}
						case Faktura.zaplCalosc -> {
							pozycja += poleZWartoscia(prawaCzesc, pozycja,
									Cz.tekstG, "Zapłacono",
									Cz.tekst, "");
							pozycja += poleZWartoscia(prawaCzesc, pozycja,
									Cz.tekstG, "Data zapłaty:",
									Cz.tekst, TTKSeF.napisZDaty(faktura.dataZaplaty()));
						}
						// Any other payment state prints no payment lines.
						default -> {
						}
					}
					// Leaves one blank line between the header block and what follows.
					pozycja += cz.wysokosc;
				}
				// A pro forma gets a centred title with its number and only an issue date, with no
				// payment block.
				case proforma -> {
					cz(Cz.tekstG);
					pozycja += naSrodku(lewyMargines, prawyMargines, pozycja, "PRO FORMA " + faktura.nrFaktury());
					pozycja += poleZWartoscia(prawaCzesc, pozycja,
							Cz.tekstG, "Data wystawienia:",
							Cz.tekst, TTKSeF.napisZDaty(faktura.dataWystawienia()));
				}
				// A price list is titled with the client's short name and dated by its last update
				// instead of an issue date.
				case cennik -> {
					cz(Cz.tekstG);
					final String s = faktura.skrotOdbiorcyLubNabywcy();
					pozycja += naSrodku(lewyMargines, prawyMargines, pozycja, "CENNIK " + s);
					pozycja += poleZWartoscia(prawaCzesc, pozycja,
							Cz.tekstG, "Data aktualizacji:",
							Cz.tekst, TTKSeF.napisZDaty(faktura.dataAktualizacji()));
				}
			}

			// Splits the page into two columns at the midpoint with one "m" width of gap on each
			// side. With margins 40 and 640 and an em of 8, the left column ends at 332 and the
			// right starts at 348.
			final float em = dlugosc("m");
			final float lk1 = lewyMargines;
			final float pk1 = (lewyMargines + prawyMargines) / 2f - em;
			final float lk2 = (lewyMargines + prawyMargines) / 2f + em;
			final float pk2 = prawyMargines;
			// The correction reason goes on the left, the corrected invoice's date and numbers on
			// the right, both starting at poczatekKorygowanej. Then pozycja resumes one line below
			// the lower of the two.
			if (rodzaj == RodzajWydruku.korygujaca) {
				final float poczatekKorygowanej = pozycja;
				cz(Cz.tekstG);
				pozycja += doLewej(lk1, pozycja, "Dane faktury korygowanej");
				cz(Cz.tekst);
				pozycja += wielowierszowo(lk1, pk1, pozycja,
						"Przyczyna korekty dla faktur korygujących: " + faktura.przyczynaKorekty());
				final float pozycjaLewa = pozycja;

				pozycja = poczatekKorygowanej;
				cz(Cz.tekstG);
				pozycja += doLewej(lk2, pozycja, "Dane identyfikacyjne faktury korygowanej");
				cz(Cz.tekst);
				pozycja += wielowierszowo(lk2, pk2, pozycja,
						"Data wystawienia faktury, której dotyczy faktura korygująca: " + TTKSeF.napisZDaty(faktura.dataWystawieniaKorygowanej()));
				pozycja += wielowierszowo(lk2, pk2, pozycja, "Numer faktury korygowanej: " + faktura.nrFakturyKorygowanej());
				pozycja += wielowierszowo(lk2, pk2, pozycja, "Numer KSeF faktury korygowanej: " + faktura.nrKsefFakturyKorygowanej());

				pozycja = Math.max(pozycja, pozycjaLewa) + cz.wysokosc;
			}
			// Seller on the left and buyer on the right, both starting at poczatekSprzedawcy.
			// koniecSprzedawcy ends up as the lower end plus one blank line.
			final float poczatekSprzedawcy = pozycja;
			cz(Cz.tekstG);
			pozycja += doLewej(lk1, pozycja, "Sprzedawca");
			cz(Cz.tekst);
			final Faktura.Klient sprzedawca = faktura.sprzedawca();
			pozycja += poleZWartoscia(lk1, pozycja, Cz.tekstG, "NIP:", Cz.tekst, sprzedawca.nip());
			pozycja += wielowierszowo(lk1, pk1, pozycja, sprzedawca.nazwa());
			pozycja += wielowierszowo(lk1, pk1, pozycja, sprzedawca.adres1());
			pozycja += daneKontaktowe(lk1, pozycja, sprzedawca.email(), sprzedawca.telefon());

			float koniecSprzedawcy = pozycja;

			pozycja = poczatekSprzedawcy;
			
			final Faktura.Klient nabywca = faktura.nabywca();
			cz(Cz.tekstG);
			pozycja += doLewej(lk2, pozycja, "Nabywca");
			cz(Cz.tekst);
			pozycja += poleZWartoscia(lk2, pozycja, Cz.tekstG, "NIP:", Cz.tekst, nabywca.nip());
			pozycja += wielowierszowo(lk2, pk2, pozycja, nabywca.nazwa());
			pozycja += wielowierszowo(lk2, pk2, pozycja, nabywca.adres1());
			pozycja += daneKontaktowe(lk2, pozycja, nabywca.email(), nabywca.telefon());
			String nrKlienta = nabywca.nrKlienta();
			if (!nrKlienta.isBlank()) {
				pozycja += poleZWartoscia(lk2, pozycja, Cz.tekstG, "Numer klienta:", Cz.tekst, nrKlienta);
			}
			if (pozycja > koniecSprzedawcy) {
				koniecSprzedawcy = pozycja;
			}
			koniecSprzedawcy += cz.wysokosc;

			pozycja = koniecSprzedawcy;
			final Faktura.Klient odbiorca = faktura.odbiorca();
			// The recipient is optional. Its NIP line spans the left column, then its name
			// continues on the left (plewa) while address, contacts and client number fill the
			// right, and pozycja ends at the lower of the two.
			if (odbiorca != null) {
				cz(Cz.tekstG);
				pozycja += doLewej(lk1, pozycja, "Odbiorca");
				cz(Cz.tekst);
				String nip = odbiorca.nip();
				// A blank NIP is printed as the text "brak identyfikatora" rather than an empty
				// field.
				if (nip.isBlank()) {
					nip = "brak identyfikatora";
				}
				pozycja += poleZWartoscia(lk1, pozycja, Cz.tekstG, "NIP:", Cz.tekst, nip);
				float plewa = pozycja;
				plewa += wielowierszowo(lk1, pk1, plewa, odbiorca.nazwa());
				pozycja += wielowierszowo(lk2, pk2, pozycja, odbiorca.adres1());
				pozycja += daneKontaktowe(lk2, pozycja, odbiorca.email(), odbiorca.telefon());
				nrKlienta = odbiorca.nrKlienta();
				if (!nrKlienta.isBlank()) {
					pozycja += poleZWartoscia(lk2, pozycja, Cz.tekstG, "Numer klienta:", Cz.tekst, nrKlienta);
				}
				if (plewa > pozycja) {
					pozycja = plewa;
				}
			}
			// Notes with row number 0 are general and print before the table. Notes tied to a row
			// print after it with a "[n]" prefix (see 306).
			for (Faktura.DodatkowyOpis uwagi : faktura.uwagi()) {
				if (uwagi.nrWiersza == 0) {
					cz(Cz.tekstG);
					final String tytulUwag = uwagi.klucz +": ";
					final float dlugoscTytulu = dlugosc(tytulUwag);
					final float du = dlugosc("    ");
					cz(Cz.tekst);
					// Measures the note with its first line narrowed by the bold title and later
					// lines indented by four spaces' width. If it does not fit, the page is broken
					// before the title is drawn, so title and text stay together.
					if (!jestMiejsce(pozycja, wysokoscTekstu(pk2 -lk1 - dlugoscTytulu, pk2 -lk1 - du, uwagi.wartosc), false)) {
						zmianaStrony();
					}
					cz(Cz.tekstG);
					// The title's height is not added, because the value starts on the same line
					// right after it.
					doLewej(lk1, pozycja, tytulUwag);
					cz(Cz.tekst);
					pozycja += wielowierszowo(lk1 +dlugoscTytulu, pk2, lk1 + du, pk2, pozycja, uwagi.wartosc);
				}
			}

			pozycja += cz.wysokosc / 2f;
			tabelkaTowarow();

			for (Faktura.DodatkowyOpis uwagi : faktura.uwagi()) {
				if (uwagi.nrWiersza != 0) {
					cz(Cz.tekstG);
					final String tytulUwag = "[" + uwagi.nrWiersza +"] " + uwagi.klucz +": ";
					final float dlugoscTytulu = dlugosc(tytulUwag);
					final float du = dlugosc("    ");
					cz(Cz.tekst);
					if (!jestMiejsce(pozycja, wysokoscTekstu(pk2 -lk1 - dlugoscTytulu, pk2 -lk1 - du, uwagi.wartosc), false)) {
						zmianaStrony();
					}
					cz(Cz.tekstG);
					doLewej(lk1, pozycja, tytulUwag);
					cz(Cz.tekst);
					pozycja += wielowierszowo(lk1 +dlugoscTytulu, pk2, lk1 + du, pk2, pozycja, uwagi.wartosc);
				}
			}

			pozycja += cz.wysokosc / 2f;
			
			// Bank accounts and the footer are only printed on invoices, not on price lists.
			if (rodzaj != RodzajWydruku.cennik) {
				// Labels get numbers only when both account numbers are present; a single account
				// is just "Konto"/"Bank".
				final boolean dwaKonta = !faktura.nrRachunku1().isBlank() && !faktura.nrRachunku2().isBlank();
				cz(Cz.tekstG);
				// The width of "Konto 99" in bold serves as the label width before both the
				// account number and the bank name.
				final float d = dlugosc("Konto 99");
				if (!faktura.nrRachunku1().isBlank()) {
					if (!jestMiejsce(pozycja, cz.wysokosc, false)) {
						zmianaStrony();
					}
					cz(Cz.tekstG);
					doLewej(lk1, pozycja, dwaKonta ? "Konto 1" : "Konto");
					doLewej(lk2, pozycja, dwaKonta ? "Bank 1" : "Bank");
					cz(Cz.tekst);
					doLewej(lk1 + d, pozycja, faktura.nrRachunku1());
					// Line breaks in the bank name are flattened so it prints on one line.
					pozycja += doLewej(lk2 + d, pozycja, faktura.nazwaBanku1().replace("\r", "").replace("\n", " "));
				}
				if (!faktura.nrRachunku2().isBlank()) {
					if (!jestMiejsce(pozycja, cz.wysokosc, false)) {
						zmianaStrony();
					}
					cz(Cz.tekstG);
					doLewej(lk1, pozycja, dwaKonta ? "Konto 2" : "Konto");
					doLewej(lk2, pozycja, dwaKonta ? "Bank 2" : "Bank");
					cz(Cz.tekst);
					doLewej(lk1 + d, pozycja, faktura.nrRachunku2());
					pozycja += doLewej(lk2 + d, pozycja, faktura.nazwaBanku2().replace("\r", "").replace("\n", " "));
				}

				cz(Cz.tekst);
				pozycja += cz.wysokosc;

				final String stopka = faktura.stopkaFaktury();
				// Reserves room for the footer plus two lines for the attachment note, so they
				// move to a new page together.
				if (!jestMiejsce(pozycja, wysokoscTekstu(pk2 -lk1, stopka) + (faktura.zalacznik() ? cz.wysokosc * 2f : 0f), false)) {
					zmianaStrony();
				}

				pozycja += wielowierszowo(lk1, pk2, pozycja, stopka);

				if (faktura.zalacznik()) {
					pozycja += cz.wysokosc;
					pozycja += doLewej(lk1, pozycja, "Faktura posiada załącznik.");
				}
			}

			pozycja += cz.wysokosc;
			reklamowka(lewyMargines, pozycja);
		} catch (Exception w) {
			throw new RuntimeException(w);
		}
	}

	/**
	 * Prints the contact heading, e-mail and phone, and returns the height used, which is 0 when
	 * both are blank. It restores the caller's font before returning.
	 */
	private float daneKontaktowe(final float x, final float y, final String email, final String telefon) {
		float p = y;
		if (!email.isBlank() || !telefon.isBlank()) {
			final Cz c = cz;
			cz(Cz.tekstG);
			p += doLewej(x, p, "Dane kontaktowe");
			cz(Cz.tekst);
			if (!email.isBlank()) {
				p += doLewej(x, p, email);
			}
			if (!telefon.isBlank()) {
				p += doLewej(x, p, "Telefon: " + telefon);
			}
			cz(c);
		}
		return p - y;
	}

	/**
	 * Works in phases: build row strings while summing values per VAT rate, grow column widths
	 * from rows, headers and bold totals, then lay out the columns. After that it draws the rows
	 * with page breaks, then the per-rate VAT summary, the total line and the boxed amount due.
	 */
	private void tabelkaTowarow() throws Exception {

		cz(Cz.tabela);
		final Tab tab = new Tab(naglowek.length);

		final Faktura.Specyfikacja[] specyfikacja = faktura.specyfikacja();
		final ArrayList<String[]> wiersze = new ArrayList<>(specyfikacja.length);
		final boolean globalnyVatWCenie = faktura.globalnyVatWCenie();
		final KwotaZVat wartoscTowaru = new KwotaZVat();
		final SumaZVat sumyTowarow = new SumaZVat();
		for (Faktura.Specyfikacja spec : specyfikacja) {
			// A quantity that throws leaves ilosc at 0 and blanks the quantity cell, so that row
			// is dropped unless this is a correcting invoice.
			double ilosc = 0;
			boolean jestIlosc = true;
			try {
				ilosc = spec.ilosc();
			} catch (Exception e) {
				jestIlosc = false;
			}
			// Zero-quantity rows are omitted, except on correcting invoices, where every row is
			// kept.
			if (ilosc != 0 || (rodzaj == RodzajWydruku.korygujaca)) {

			final String[] w = new String[naglowek.length];

			w[kLp] = Integer.toString(spec.nrWiersza());
			w[kGtu] = spec.gtu();
			w[kIndeks] = spec.indeks();
			w[kNazwa] = spec.nazwa();
			
			final double cenaZl = spec.cena();
			// The price in grosze, rounded, e.g. 12.34 zł gives 1234.
			final long cenaGr = Math.round(100 * cenaZl);
			
			// If the rate lookup throws, stawka stays vZw for the calculations and the rate text
			// comes from nazwaStawkiVat.
			int stawka = VAT.vZw;
			try {
				stawka = spec.stawkaVat();
				w[kProcentVat] = VAT.nazwy[stawka];
			} catch (Exception e) {
				w[kProcentVat] = spec.nazwaStawkiVat();
			}

			// globalnyVatWCenie says whether stored prices are gross and fakturowyVatWCenie
			// whether to display gross, giving four cases. Gross shown as gross or net as net is
			// printed unchanged; gross shown as net subtracts VAT.bvat; net shown as gross adds
			// VAT.vat.
			w[kCena] = TTKSeF.napisZKwoty(globalnyVatWCenie
					? (fakturowyVatWCenie ? cenaGr : cenaGr - VAT.bvat(cenaGr, stawka))
					: (fakturowyVatWCenie ? cenaGr + VAT.vat(cenaGr, stawka) : cenaGr));

			// The row value is price times quantity in grosze (12.50 × 3 gives 3750). The single
			// KwotaZVat object is refilled for each row.
			wartoscTowaru.wpis(Math.round(cenaZl * ilosc * 100), stawka, globalnyVatWCenie);
			// "Stan przed" rows of a correction are subtracted, so the sums give the change
			// between before and after.
			if (spec.stanPrzed()) {
				sumyTowarow.dod(-wartoscTowaru.netto, -wartoscTowaru.brutto, stawka);
			} else {
				sumyTowarow.dod(wartoscTowaru.netto, wartoscTowaru.brutto, stawka);
			}

			w[kPrzed] = spec.stanPrzed() ? "Tak" : "";
			w[kIlosc] = jestIlosc ? Faktura.napisZIlosciBezZer(ilosc) : "";
			w[kJM] = spec.jednostka();
			w[kKwotaVat] = stawka == VAT.vPusta ? "" : TTKSeF.napisZKwoty(wartoscTowaru.vat());
			w[kWartoscBN] = TTKSeF.napisZKwoty(fakturowyVatWCenie ? wartoscTowaru.brutto : wartoscTowaru.netto);
			w[kWartoscNB] = TTKSeF.napisZKwoty(fakturowyVatWCenie ? wartoscTowaru.netto : wartoscTowaru.brutto);

			// Columns grow to fit this row's text; the name column is skipped because it wraps
			// instead.
			for (int k = 0; k != w.length; k++) {
				if (k != kNazwa) {
					tab.sz(k, dlugosc(w[k]));
				}
			}
			wiersze.add(w);
			}
		}
		// If no row gave the GTU or index column any width, its header is emptied too, so the
		// column can stay zero-wide.
		if (tab.sz[kGtu] == 0f) {
			naglowek[kGtu][0] = "";
			naglowek[kGtu][1] = "";
		}
		if (tab.sz[kIndeks] == 0f) {
			naglowek[kIndeks][0] = "";
			naglowek[kIndeks][1] = "";
		}
		// The first header line of the two VAT columns is not measured per column, because
		// "Podatek VAT" spans both of them (see 602).
		for (int k = 0; k < naglowek.length; k++) {
			if (k != kProcentVat && k != kKwotaVat) {
				tab.sz(k, dlugosc(naglowek[k][0]));
			}
			tab.sz(k, dlugosc(naglowek[k][1]));
		}

		// Hides the "Stan przed" column outside correcting invoices.
		if (rodzaj != RodzajWydruku.korygujaca) {
			tab.sz[kPrzed] = 0f;
		}
		// Makes the two VAT columns together at least as wide as "Podatek VAT". If the header is
		// 60 wide and the % column 20, the amount column becomes at least 40.
		tab.sz(kKwotaVat, dlugosc(naglowek[kProcentVat][0]) - tab.sz[kProcentVat]);

		for (String[] wiersz : wiersze) {
			for (int k = 0; k != naglowek.length; k++) {
				if (k != kNazwa) {
					tab.sz(k, dlugosc(wiersz[k]));
				}
			}
		}
		// Totals are measured in the bold table font they are drawn in, and only after
		// korektaTabelkiVat has adjusted the sums.
		cz(Cz.tabelaG);
		faktura.korektaTabelkiVat(sumyTowarow);
		// korekta, by suma wartości netto i kwot VAT = wartość brutto
		tab.sz(kWartoscBN, dlugosc(TTKSeF.napisZKwoty(sumyTowarow.suma.netto)));
		tab.sz(kKwotaVat, dlugosc(TTKSeF.napisZKwoty(sumyTowarow.suma.vat())));
		tab.sz(kWartoscNB, dlugosc(TTKSeF.napisZKwoty(sumyTowarow.suma.brutto)));
		tab.pozycje(lewyMargines, prawyMargines, kNazwa);
		cz(Cz.tabela);

		// Columns in neither set, i.e. the "Stan przed" column, are centred.
		final Set<Integer> wyrownanieDoPrawej = Set.of(kLp, kCena, kIlosc, kWartoscBN, kKwotaVat, kWartoscNB);
		final Set<Integer> wyrownanieDoLewej = Set.of(kGtu, kIndeks, kJM, kProcentVat);

		pozycja += poczatekTabelkiTowarow(tab);
		float pTab = pozycja;

		for (int iw = 0; iw < wiersze.size(); iw++) {

			// A thin rule after every third row.
			if (iw > 0 && iw % 3 == 0) {
				gruboscLinii(0.25f);
				tab.poziome(pozycja);
				gruboscLinii(1);
			}
			
			final String[] w = wiersze.get(iw);
			// Row height comes from the wrapped name, and a row with an empty name still takes one
			// line.
			float wysokoscWiersza = wysokoscTekstu(tab.x[kNazwa + 1] - tab.x[kNazwa], w[kNazwa]);
			if (wysokoscWiersza == 0) {
				wysokoscWiersza = cz.wysokosc;
			}
			
			// When a row does not fit, the current page's frame is closed and the header is
			// repeated on a new page. pTab is reset so that vertical rules start below the new
			// header.
			if (!jestMiejsce(pozycja, wysokoscWiersza, false)) {
				koniecTabelkiTowarow(tab, pTab);
				zmianaStrony();
				pozycja += poczatekTabelkiTowarow(tab);
				pTab = pozycja;
			}
			for (int k = 0; k != naglowek.length; k++) {
				if (k == kNazwa) {
					wielowierszowo(tab.x[k], tab.x[k + 1], pozycja, w[k]);
				} else {
					if (wyrownanieDoPrawej.contains(k)) {
						doPrawej(tab.x[k + 1], pozycja, w[k]);
					} else if (wyrownanieDoLewej.contains(k)) {
						doLewej(tab.x[k], pozycja, w[k]);
					} else {
						naSrodku(tab.x[k], tab.x[k + 1], pozycja, w[k]);
					}
				}
			}
			pozycja += wysokoscWiersza;
		}
		koniecTabelkiTowarow(tab, pTab);
		
		// The summary block's height is a 3 mm reserve, plus one bold table line, plus one form
		// line, plus one line per rate with a nonzero net sum. The block is kept together on one
		// page.
		float wysokoscTabelki = punktyZMilimetrow(3); // rezerwa
		cz(Cz.tabelaG);
		wysokoscTabelki += cz.wysokosc;
		cz(Cz.formularzG);
		wysokoscTabelki += cz.wysokosc;
		cz(Cz.tabela);
		for (int v = 0; v != VAT.liczba; v++) {
			if (sumyTowarow.dlaStawki[v].netto != 0) {
				wysokoscTabelki += cz.wysokosc;
			}
		}
		if (!jestMiejsce(pozycja, wysokoscTabelki, false)) {
			zmianaStrony();
		}

		// Each rate line writes "w tym", then net (or gross) right-aligned at the VAT% column, the
		// rate name, the VAT amount if nonzero, and gross (or net) ending at the last column.
		final float pVat = pozycja;
		for (int v = 0; v != VAT.liczba; v++) {
			if (sumyTowarow.dlaStawki[v].netto != 0) {
				doPrawej(tab.x[kWartoscBN], pozycja, "w tym");
				doPrawej(tab.x[kProcentVat], pozycja, TTKSeF.napisZKwoty(fakturowyVatWCenie ? sumyTowarow.dlaStawki[v].brutto : sumyTowarow.dlaStawki[v].netto));
				doLewej(tab.x[kProcentVat], pozycja, VAT.nazwy[v]);

				final long vat = sumyTowarow.dlaStawki[v].vat();
				if (vat != 0) {
					doPrawej(tab.x[kWartoscNB], pozycja, TTKSeF.napisZKwoty(vat));
				}
				doPrawej(tab.x[kPrzed], pozycja, TTKSeF.napisZKwoty(fakturowyVatWCenie ? sumyTowarow.dlaStawki[v].netto : sumyTowarow.dlaStawki[v].brutto));
				pozycja += cz.wysokosc;
			}
		}

		// The total line has the same layout, with "X" in place of a rate name.
		doPrawej(tab.x[kWartoscBN], pozycja, "Razem");
		cz(Cz.tabelaG);
		doPrawej(tab.x[kProcentVat], pozycja, TTKSeF.napisZKwoty(fakturowyVatWCenie ? sumyTowarow.suma.brutto : sumyTowarow.suma.netto));
		cz(Cz.tabela);
		doLewej(tab.x[kProcentVat], pozycja, "X");
		cz(Cz.tabelaG);
		final long vat = sumyTowarow.suma.vat();
		if (vat != 0) {
			doPrawej(tab.x[kWartoscNB], pozycja, TTKSeF.napisZKwoty(vat));
		}
		pozycja += doPrawej(tab.x[kPrzed], pozycja, TTKSeF.napisZKwoty(fakturowyVatWCenie ? sumyTowarow.suma.netto : sumyTowarow.suma.brutto));
		cz(Cz.tabela);
		pozioma(tab.x[kIlosc], tab.x[tab.x.length - 1], pozycja);
		
		pionowa(tab.x[kWartoscBN], pVat, pozycja);
		pionowa(tab.x[kProcentVat], pVat, pozycja);
		pionowa(tab.x[kWartoscNB], pVat, pozycja);
		if (rodzaj == RodzajWydruku.korygujaca) {
			pionowa(tab.x[kPrzed], pVat, pozycja);
		}
		cz(Cz.formularzG);
		final String razem = "Kwota należności razem: " + TTKSeF.napisZKwoty(sumyTowarow.suma.brutto + sumyTowarow.dlaStawki[VAT.vPusta].brutto);
		pozycja += punktyZMilimetrow(1);
		pozycja += doPrawej(tab.x[kPrzed], pozycja, razem);
		// Boxes the amount-due text, measured in the form font that is still current.
		prostokat(tab.x[kPrzed] - dlugosc(razem), pozycja - cz.wysokosc, tab.x[kPrzed], pozycja);
		cz(Cz.tekst);
		pozycja += cz.wysokosc;
	}

	/**
	 * Draws the two-line header at pozycja and returns its height, two lines. "Podatek VAT" is
	 * centred across both VAT columns, so the rule between them spans only the lower line. The
	 * "Stan przed" header appears only on correcting invoices.
	 */
	private float poczatekTabelkiTowarow(final Tab tab) {
		float p = pozycja;
		tab.poziome(p);
		for (int k = 0; k != naglowek.length; k++) {
			if (k != kPrzed || rodzaj == RodzajWydruku.korygujaca) {
				if (k == kProcentVat) {
					naSrodku(tab.x[k], tab.x[k + 2], p, naglowek[k][0]);
				} else {
					naSrodku(tab.x[k], tab.x[k + 1], p, naglowek[k][0]);
				}
				naSrodku(tab.x[k], tab.x[k + 1], p + cz.wysokosc, naglowek[k][1]);
			}
		}
		tab.pionowe(p, p + cz.wysokosc * 2f, kKwotaVat);
		pionowa(tab.x[kKwotaVat], p + cz.wysokosc, p + cz.wysokosc * 2f);
		p += cz.wysokosc * 2f;
		tab.poziome(p);
		return p - pozycja;
	}

	/**
	 * Closes the table on the current page: vertical rules for the listed columns from pTab down
	 * to pozycja, and a bottom rule from the quantity column to the right edge.
	 */
	private void koniecTabelkiTowarow(final Tab tab, final float pTab) {
		tab.pionowe(pTab, pozycja, kLp, kGtu, kIndeks, kNazwa, kCena, kJM, kKwotaVat);
		pozioma(tab.x[kIlosc], tab.x[tab.x.length - 1], pozycja);
	}
}
