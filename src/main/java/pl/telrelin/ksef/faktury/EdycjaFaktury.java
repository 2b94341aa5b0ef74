/*
 * Lays out the common invoice form on the inherited editor that also serves price lists, and keeps
 * the rules tying its fields together; subclasses supply numerKorygujacejBlokowany. The
 * constructor fills defaults for a new record, builds the grid of fields bound to record columns,
 * and registers in zmianyEdytowalnych the fields locked once the invoice leaves status ksNic.
 * uklad derives the paid state from the payment form and enables the payment fields from it. zapis
 * validates payment and date fields before the inherited save; zapisXml and wysylka save first,
 * then write an FA3 XML file or hand the invoice to Ksef.fakturaDoWysylki.
 */
package pl.telrelin.ksef.faktury;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.klienci.ListaKlientow;
import pl.telrelin.ksef.kody.ListaKodowKlasyfikacyjnych;
import pl.telrelin.ksef.ksef.Ksef;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleDaty;
import pl.telrelin.ksef.okna.pola.PoleKwoty;
import pl.telrelin.ksef.okna.pola.PoleOkna;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWyliczeniowe;
import pl.telrelin.ksef.okna.pola.PoleZWyboremWielkoliterowe;

public abstract class EdycjaFaktury  extends EdycjaFakturyLubCennika {
	final PoleZWyboremWielkoliterowe poleKod;
	final PoleTekstowe poleNumer;
	final PoleWyliczeniowe poleZaplacono;
	final PoleWyliczeniowe poleFormyPlatnosci;
	final PoleDaty poleDataWystawienia;
	final PoleDaty poleDataSprzedazy;
	final PoleDaty poleDataZaplaty;
	final PoleKwoty poleZaliczka;
	final PoleTekstowe poleNrKsef;
	/**
	 * Setters for fields editable only while status is ksNic; uklad(null) calls each with that
	 * condition. Payment date and advance are left out because uklad enables them from the paid
	 * state, and the notes box is toggled through setEditable.
	 */
	List<Consumer<Boolean>> zmianyEdytowalnych;

	public EdycjaFaktury(ZrodloSpecyfikacji zrodlo, Rekord rekord) {
		super(zrodlo, rekord);
		// Defaults go into the record before any field is built, so each field shows them at once;
		// stored invoices keep their values.
		if (rekord.id == 0) inicjacjaPolFaktury();
		PanelSiatkowy p = new PanelSiatkowy();
		zmianyEdytowalnych = new ArrayList<>();
		p.gridwidth(1).weightx(0).fill(GridBagConstraints.NONE).top(8).bottom(0);
		p.add(0, 0, new JLabel("Kod faktury"));
		p.add(0, 2, new JLabel("Numer faktury"));
		p.add(0, 6, new JLabel("KSeF"));
		p.add(1, 2, new JLabel("Płatność"));
		p.add(2, 2, new JLabel("Do dnia"));
		p.add(1, 4, new JLabel("Zapłacono"));
		p.add(2, 4, new JLabel("Zaliczka"));
		p.add(4, 0, new JLabel("Nabywca"));
		p.add(5, 0, new JLabel("Odbiorca"));
		p.add(6, 0, new JLabel("Uwagi"));
		p.top(8).bottom(0);
		p.add(1, 0, new JLabel("Data wystawienia"));
		p.add(3, 0, new JLabel("Data sprzedaży"));
		p.top(4).bottom(4);
		p.add(3, 4, new JLabel("Data zapłaty"));
		p.gridwidth(3);
		poleNumer = new PoleTekstowe(32, rekord.get("nr_faktury"), this);
		p.add(0, 3, poleNumer);
		// Called only after poleNumer is assigned, so the subclass can reach the number field
		// here.
		numerKorygujacejBlokowany();
		p.gridwidth(2);
		poleNrKsef = new PoleTekstowe(30, rekord.get("nr_ksef"), this);
		// Display-only; wysylka refreshes it through wyswietlenie as a send progresses or is
		// undone.
		poleNrKsef.setEditable(false);
		p.add(0, 7, poleNrKsef);
		p.gridwidth(1).top(4).bottom(4);
		poleFormyPlatnosci =
				new PoleWyliczeniowe(new String[]{Faktura.formy.get(Faktura.plGotowka), Faktura.formy.get(Faktura.plKarta), Faktura.formy.get(Faktura.plPrzelew)},
						new int[]{Faktura.plGotowka, Faktura.plKarta, Faktura.plPrzelew}, rekord.get("forma_platnosci"), this);
		zmianyEdytowalnych.add(poleFormyPlatnosci::setEnabled);
		p.add(1, 3, poleFormyPlatnosci);
		poleZaplacono =
				new PoleWyliczeniowe(new String[]{Faktura.zaplaty.get(Faktura.zaplNic), Faktura.zaplaty.get(Faktura.zaplCzesc), Faktura.zaplaty.get(Faktura.zaplCalosc)},
						new int[]{Faktura.zaplNic, Faktura.zaplCzesc, Faktura.zaplCalosc}, rekord.get("zaplacono"), this);
		zmianyEdytowalnych.add(poleZaplacono::setEnabled);
		p.add(1, 5, poleZaplacono);
		p.top(8).bottom(0).fill(GridBagConstraints.HORIZONTAL);
		p.add(1, 7, new JLabel("Netto")); // prawa kolumna
		p.add(1, 8, netto); // prawa kolumna
		p.top(0).bottom(8);
		p.add(2, 7, new JLabel("Brutto")); // prawa kolumna
		p.add(2, 8, brutto); // prawa kolumna
		p.fill(GridBagConstraints.NONE).top(4).bottom(4);
		zmianyEdytowalnych.add(poleVatWCenie::setEnabled);
		p.add(1, 6, poleVatWCenie);
		p.fill(GridBagConstraints.NONE).top(4).bottom(4);
		poleDataWystawienia = new PoleDaty(rekord.get("data_wystawienia"), this);
		zmianyEdytowalnych.add(poleDataWystawienia::setEnabled);
		p.add(1, 1, poleDataWystawienia);
		poleDataSprzedazy = new PoleDaty(rekord.get("data_sprzedazy"), this);
		zmianyEdytowalnych.add(poleDataSprzedazy::setEnabled);
		p.add(3, 1, poleDataSprzedazy);
		p.gridwidth(1).top(8).bottom(0);
		PoleDaty poleTermin = new PoleDaty(rekord.get("termin"), this);
		zmianyEdytowalnych.add(poleTermin::setEnabled);
		p.add(2, 3, poleTermin);
		p.top(0).bottom(8);
		poleDataZaplaty = new PoleDaty(rekord.get("data_zaplaty"), this);
		p.add(3, 5, poleDataZaplaty);
		p.gridwidth(7).fill(GridBagConstraints.HORIZONTAL).top(8).bottom(0);
		p.add(4, 2, nazwaNabywcy);
		p.add(5, 2, nazwaOdbiorcy);
		p.gridwidth(1).fill(GridBagConstraints.NONE).top(4).bottom(4);
		poleKod = new PoleZWyboremWielkoliterowe(3, "kodyklas", "kod", false, rekord.get("kod_faktury"), this) {
			@Override
			public Rekord wybor(String kod) {
				return new ListaKodowKlasyfikacyjnych().wybor(kod, "Kod", okno);
			}
		};
		zmianyEdytowalnych.add(poleKod::setEnabled);
		p.add(0, 1, poleKod);
		poleNabywca = new PoleZWyboremWielkoliterowe(11, "klienci", "nr_klienta", false, rekord.get("p2_nrkl"), this) {
			@Override
			public Rekord wybor(String pref) {
				return new ListaKlientow().wybor(pref, "Skrót", okno);
			}

			@Override
			public void wyswietlenie() {
				super.wyswietlenie();
				nazwaNabywcy.setText(wybor == null ? "" : wybor.get("nazwa").t().replace("\n", ", "));
			}

			@Override
			public String kontrola() {
				String w = super.kontrola();
				// One more rule after the inherited checks pass: the chosen buyer must have a
				// non-blank NIP, otherwise this message is the error.
				if (w == null && wybor.get("nip").t().isBlank()) return "NIP nabywcy nie może być pusty";
				return w;
			}
		};
		zmianyEdytowalnych.add(e -> poleNabywca.setEnabled(e));
		p.add(4, 1, poleNabywca);
		PoleZWyboremWielkoliterowe poleOdbiorca =
				new PoleZWyboremWielkoliterowe(11, "klienci", "nr_klienta", true, rekord.get("p3_nrkl"), this) {
					@Override
					public Rekord wybor(String pref) {
						return new ListaKlientow().wybor(pref, "Skrót", okno);
					}

					@Override
					public void wyswietlenie() {
						super.wyswietlenie();
						nazwaOdbiorcy.setText(wybor == null ? "" : wybor.get("nazwa").t().replace("\n", ", "));
					}
				};
		zmianyEdytowalnych.add(poleOdbiorca::setEnabled);
		p.add(5, 1, poleOdbiorca);
		poleZaliczka = new PoleKwoty(rekord.get("zaplata_cz"), this);
		p.add(2, 5, poleZaliczka);
		p.gridwidth(8).fill(GridBagConstraints.HORIZONTAL).top(4).bottom(4);
		PoleWielowierszowe poleUwagi = new PoleWielowierszowe(3, rekord.get("wartosc"), this) {
			@Override
			public void wejscie() {
				if (rekord.id == 0) {
					wpisanieUwagZOdbiorcyLubNabywcy(this, this.zrodlo);
				}
				super.wejscie();
			}
		};
		zmianyEdytowalnych.add(poleUwagi::setEditable);
		p.add(6, 1, new JScrollPane(poleUwagi));

		p.gridwidth(1);
		FontMetrics f = netto.getFontMetrics(netto.getFont());
		// Reserves the width of 000,000,000.00 in the amount font for the amounts column, with
		// zero height so no row grows.
		p.add(0, 8, Box.createRigidArea(new Dimension(f.stringWidth("000,000,000.00"), 0)));
		add(p, BorderLayout.NORTH);
	}

	/**
	 * Fills a new invoice: issue and sale dates are today, nothing is paid, and due date and
	 * payment form come from the stored constants, e.g. 14 in liczba_dni_przelewu gives a due date
	 * 14 days from today.
	 */
	protected void inicjacjaPolFaktury() {
		rekord.get("data_wystawienia").d(LocalDate.now());
		rekord.get("data_sprzedazy").d(LocalDate.now());
		rekord.get("oznacznik_ksef").l(0);
		rekord.get("zaplacono").l(Faktura.zaplNic);
		rekord.get("termin").d(LocalDate.now().plusDays(TTKSeF.daneStale.get("liczba_dni_przelewu").l()));
		rekord.get("forma_platnosci").l(TTKSeF.daneStale.get("forma_platnosci").l());
	}

	protected abstract void numerKorygujacejBlokowany();

	@Override
	public void uklad(PoleOkna pole) {
		super.uklad(pole);
		if (pole == null) {
			boolean e = rekord.get("status").l() == Faktura.ksNic;
			for (Consumer<Boolean> zmiana : zmianyEdytowalnych) {
				zmiana.accept(e);
			}
		}
		if (pole == null || pole == poleFormyPlatnosci) {
			// Cash or card means paid in full on the sale date; transfer resets to unpaid. This
			// also runs on each full refresh, so these values are re-derived from the payment form
			// every time; other form values change nothing.
			switch (poleFormyPlatnosci.zrodlo.l()) {
				case Faktura.plGotowka, Faktura.plKarta -> {
					poleZaplacono.zrodlo.l(Faktura.zaplCalosc);
					poleDataZaplaty.zrodlo.d(poleDataSprzedazy.zrodlo.d());
					poleZaplacono.wyswietlenie();
					poleDataZaplaty.wyswietlenie();
				}
				case Faktura.plPrzelew -> {
					poleZaplacono.zrodlo.l(Faktura.zaplNic);
					poleZaplacono.wyswietlenie();
				}
			}
		}
		if (pole == null || pole == poleZaplacono || pole == poleFormyPlatnosci) {
			boolean e = rekord.get("status").l() == Faktura.ksNic;
			// Example: partial payment on an editable invoice enables date and advance; full
			// payment enables only the date; unpaid disables both whatever the status.
			switch (poleZaplacono.zrodlo.l()) {
				case Faktura.zaplNic -> {
					poleDataZaplaty.setEnabled(false);
					poleZaliczka.setEnabled(false);
				}
				case Faktura.zaplCzesc -> {
					poleDataZaplaty.setEnabled(e);
					poleZaliczka.setEnabled(e);
				}
				case Faktura.zaplCalosc -> {
					poleDataZaplaty.setEnabled(e);
					poleZaliczka.setEnabled(false);
				}
			}
		}
	}

	@Override
	protected boolean zapis() {
		// Checks stop at the first failure, which bladPola reports with its field, and nothing is
		// saved.
		if (rekord.get("zaplacono").l() == Faktura.zaplCzesc && rekord.get("zaplata_cz").k() == 0) {
			bladPola("Zaliczka", "Przy zapłacie częściowej wartość zaliczki nie może być zerowa.", poleZaliczka);
			return false;
		}
		if (rekord.get("zaplacono").l() != Faktura.zaplNic && rekord.get("data_zaplaty").d() == null) {
			bladPola("Data zapłaty", "Data zapłaty nie może być pusta.", poleDataZaplaty);
			return false;
		}
		if (rekord.get("data_wystawienia").d() == null) {
			bladPola("Brak daty wystawienia", "Data wystawienia nie może być pusta.", poleDataWystawienia);
			return false;
		}
		PoleBazy numer = rekord.get("nr_faktury"), dsp = rekord.get("data_sprzedazy");
		// Recomputed only when its inputs could have changed: a new record, or a changed number or
		// sale date; true when Faktura.seryjna returns nonzero.
		if (rekord.id == 0 || numer.zmiana || dsp.zmiana) {
			rekord.get("seryjna").o(Faktura.seryjna(numer.t(), dsp.d()) != 0);
		}
		return super.zapis();
	}

	protected void zapisXml() {
		// Nothing is written unless the save succeeds, so the XML is built from the just-saved
		// record.
		if (zapis()) {
			try {
				// Name: the date prefix, an underscore, then seller NIP and invoice number joined
				// by an underscore and passed through znakiPlikowe, plus .xml; any failure while
				// building, writing or opening is reported in one message.
				Path plik = TTKSeF.opcje.katalog("katalog-xml").resolve(TTKSeF.dataWNazwiePliku() + "_" +
						TTKSeF.znakiPlikowe(TTKSeF.daneStale.get("nip").t() + "_" + rekord.get("nr_faktury").t()) + ".xml");
				Files.createDirectories(plik.getParent());
				Faktura.xmlFA3(rekord).zapis(plik, true, 2);
				TTKSeF.otwarciePlikuWSystemie(plik.toAbsolutePath().toString());
			} catch (Exception w) {
				TTKSeF.bladZWyjatkiem("Nieudane tworzenie XML", "Nie udało się utworzyć pliku XML z faktury.", w);
			}
		}
	}

	protected void wysylka() {
		// Only VAT and corrective invoices pass, and one already marked ksWyslana is refused
		// before any save.
		if (!Set.of(Faktura.rodzajVat, Faktura.rodzajKor).contains(rekord.get("rodzaj_faktury").l())) {
			TTKSeF.blad(this, "Inna faktura", "Można wysyłać tylko faktury VAT i faktury korygujące.");
		} else if (rekord.get("status").l() == Faktura.ksWyslana) {
			TTKSeF.blad(this, "Faktura wysłana", "Ta faktura została już wysłana.");
		} else if (zapis()) {
			int stan = rekord.get("status").l();
			// An unsent invoice is queued directly; any other status means a send is under way and
			// the user chooses what to do.
			if (stan == Faktura.ksNic) {
				stan = Faktura.ksKolejka;
			} else {
				String s = "Faktura '" + rekord.get("nr_faktury").t() + "' " +
						(stan == Faktura.ksWyslana ? "została już wysłana do KSeF"
								: "jest obecnie w trakcie wysyłania do KSeF");
				s += ". Powtórna próba może zaburzyć proces wysyłania i stan zatwierdzonych faktur, " +
						"jednak jeśli wysłanie zostało przerwane, to należy je wznowić od miejsca zatrzymania.";
				// Answer indexes follow the option order: 0 resume, 1 from the start, 2 mark
				// unsent, 3 nothing. Resume has no case, so stan keeps the current status and the
				// block below hands the invoice over again with it.
				switch (TTKSeF.multipytanie(this, "Wysyłka", s, "Wznowić przerwane wysyłanie", "Wysłać od początku",
						"Tylko oznaczyć jako niewysłaną", "nic")) {
					case JOptionPane.CLOSED_OPTION, 3 -> {
						stan = Faktura.ksNic;
					}
					case 1 -> {
						stan = Faktura.ksKolejka;
					}
					// Marks the invoice unsent and clears nr_ksef. A failure to save this is
					// reported.
					case 2 -> {            // tylko oznaczenie jako niewysłanej
						// Setting stan to ksNic keeps the block below from queuing the invoice.
						stan = Faktura.ksNic;
						rekord.get("status").l(Faktura.ksNic);
						rekord.get("nr_ksef").t("");
						try {
							rekord.zapis();
						} catch (Exception w) {
							TTKSeF.bladZWyjatkiem("Błąd zapisu", "Nie udało się zapisać faktury oznaczonej jako niewysłana.", w);
						}
						poleNrKsef.wyswietlenie();
						uklad(null);
					}
				}
			}
			// The status is saved before the hand-off, and uklad(null) then locks the editable
			// fields. The callback refreshes the KSeF number and layout only when the changed
			// record is this same object.
			if (stan != Faktura.ksNic) {
				try {
					rekord.get("status").l(stan);
					rekord.zapis();
					uklad(null);
					Ksef.fakturaDoWysylki(TTKSeF.daneStale.get("profil_ksef_id").i(), rekord, zmieniony -> {
						if (zmieniony == rekord) {
							poleNrKsef.wyswietlenie();
							uklad(null);
						}
					});
				} catch (Exception w) {
					TTKSeF.bladZWyjatkiem("Błąd wysyłania", "Błąd podczas inicjacji wysyłania faktury.", w);
				}
			}
		}
	}
}
