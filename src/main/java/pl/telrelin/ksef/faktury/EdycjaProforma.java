/*
 * Editor for a proforma invoice. For a new record it fills in defaults: today's dates, the default
 * classification code, the proforma kind, no payment status and the default payment form. It then
 * builds one grid panel with the code, number and issue date, buyer and receiver pickers with name
 * labels, notes, the VAT-in-price switch and the net and gross totals. The buyer picker is stored
 * in poleNabywca so the base zapis can point at it when it is empty.
 */
package pl.telrelin.ksef.faktury;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.time.LocalDate;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.klienci.ListaKlientow;
import pl.telrelin.ksef.kody.ListaKodowKlasyfikacyjnych;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleDaty;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleZWyboremWielkoliterowe;

/**
 * Edycja faktury proforma
 *
 */
public class EdycjaProforma extends EdycjaFakturyLubCennika {

	/**
	 * Standardowa lista i dialog do pracy ze specyfikacją faktury proforma
	 *
	 * @param rekord
	 *            bieżący rekord
	 */
	public EdycjaProforma(Rekord rekord) {
		super(new ZrodloSpecyfikacji(rekord.get("vat_w_cenie")), rekord);
		// Defaults are set only for a new record (id 0); saved proformas keep their values.
		if (rekord.id == 0) {
			rekord.get("data_wystawienia").d(LocalDate.now());
			// The sale date is set even though no field in this panel edits it.
			rekord.get("data_sprzedazy").d(LocalDate.now());
			rekord.get("kod_faktury").t(TTKSeF.daneStale.get("domyslny_kod_faktury").t());
			rekord.get("rodzaj_faktury").l(Faktura.rodzajPro);
			rekord.get("klucz").t("Uwagi");
			rekord.get("oznacznik_ksef").l(0);
			rekord.get("zaplacono").l(Faktura.zaplNic);
			rekord.get("forma_platnosci").l(TTKSeF.daneStale.get("forma_platnosci").l());
		}
		PanelSiatkowy p = new PanelSiatkowy();
		p.gridwidth(1).weightx(0.0).fill(GridBagConstraints.NONE).top(8).bottom(0);
		p.add(0, 0, new JLabel("Kod faktury"));
		p.add(0, 3, new JLabel("Numer faktury"));
		p.add(0, 7, new JLabel("Kwoty"));

		p.add(1, 0, new JLabel("Data wystawienia"));

		p.add(4, 0, new JLabel("Nabywca"));
		p.add(5, 0, new JLabel("Odbiorca"));
		p.add(6, 0, new JLabel("Uwagi"));

		p.top(4).bottom(4);
		p.add(0, 4, new PoleTekstowe(40, rekord.get("nr_faktury"), this));

		p.top(8).bottom(0).fill(GridBagConstraints.HORIZONTAL);
		p.add(1, 7, new JLabel("Netto"));
		p.add(1, 8, netto);
		p.top(4).bottom(8);
		p.add(2, 7, new JLabel("Brutto"));
		p.add(2, 8, brutto);

		p.gridwidth(2).fill(GridBagConstraints.NONE).top(4).bottom(0);

		p.add(1, 5, poleVatWCenie);

		p.add(1, 1, new PoleDaty(rekord.get("data_wystawienia"), this));

		p.gridwidth(7).fill(GridBagConstraints.HORIZONTAL).top(8).bottom(0);
		p.add(4, 2, nazwaNabywcy);
		p.add(5, 2, nazwaOdbiorcy);

		p.gridwidth(1).fill(GridBagConstraints.NONE).top(4).bottom(4);
		p.add(0, 1, new PoleZWyboremWielkoliterowe(3, "kodyklas", "kod", false, rekord.get("kod_faktury"), this) {

			@Override
			public Rekord wybor(String kod) {
				return new ListaKodowKlasyfikacyjnych().wybor(kod, "Kod", okno);
			}
		});

		// The buyer's full name is shown beside the code with its line breaks joined by commas, so
		// "A\nB" shows as "A, B". It is empty when no client matches.
		poleNabywca = new PoleZWyboremWielkoliterowe(11, "klienci", "nr_klienta", false, rekord.get("p2_nrkl"), this) {

			@Override
			public Rekord wybor(String skrot) {
				return new ListaKlientow().wybor(skrot, "Skrót", okno);
			}

			@Override
			public void wyswietlenie() {
				super.wyswietlenie();
				EdycjaProforma.this.nazwaNabywcy.setText(wybor == null ? "" : wybor.get("nazwa").t().replace("\n", ", "));
			}
		};
		p.add(4, 1, poleNabywca);

		p.add(5, 1, new PoleZWyboremWielkoliterowe(11, "klienci", "nr_klienta", true, rekord.get("p3_nrkl"), this) {

			@Override
			public Rekord wybor(String skrot) {
				return new ListaKlientow().wybor(skrot, "Skrót", okno);
			}

			@Override
			public void wyswietlenie() {
				super.wyswietlenie();
				EdycjaProforma.this.nazwaOdbiorcy.setText(wybor == null ? "" : wybor.get("nazwa").t().replace("\n", ", "));
			}
		});

		p.gridwidth(8).fill(GridBagConstraints.HORIZONTAL).top(4).bottom(4);
		p.add(6, 1, new JScrollPane(new PoleWielowierszowe(3, rekord.get("wartosc"), this) {

			// On entering the notes of a new record, they are filled from the receiver's or
			// buyer's client notes if blank, before the field's own entry handling. zrodlo here is
			// the field's own database field.
			@Override
			public void wejscie() {
				if (rekord.id == 0) {
					EdycjaProforma.this.wpisanieUwagZOdbiorcyLubNabywcy(this, zrodlo);
				}
				super.wejscie();
			}
		}));
		// An invisible strut as wide as "000,000,000.00" in the totals font keeps the amount
		// column wide enough for large sums.
		p.gridwidth(1).add(0, 8, Box.createRigidArea(new Dimension(netto.getFontMetrics(netto.getFont()).stringWidth("000,000,000.00"), 0)));

		add(p, BorderLayout.NORTH);

	}

	@Override
	protected String tytulDialogu(boolean nowa) {
		return nowa ? "Nowa faktura proforma" : "Edycja faktury proforma";
	}

}
