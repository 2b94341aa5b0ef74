/*
 * Presents an invoice downloaded from KSeF, held as parsed XML plus a JSON metadata object,
 * through the Faktura interface. Most getters look up their element path under the XML root each
 * time they are called. The line-item array is the exception: it is built once in the constructor.
 * The inner Klient and Specyfikacja classes read through the enclosing instance's xml and klienci.
 * korektaTabelkiVat overwrites a caller's per-rate VAT summary with the totals declared in the
 * XML, and the metadata supplies the KSeF number, the file name and the QR input.
 */
package pl.telrelin.ksef.ksef;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.pomoce.Para;
import pl.telrelin.ksef.pomoce.SumaZVat;
import pl.telrelin.ksef.pomoce.VAT;
import pl.telrelin.ksef.pomoce.XML;

public class FakturaPobrana extends Faktura {
	protected final XML xml;
	private final JSONObject meta;
	protected FakturaPobrana.Specyfikacja[] specyfikacja;
	private final Map<String,String> klienci;
	
	/**
	 * klienci may be null, and Klient.nrKlienta allows for that; the line items are built last,
	 * after every field is assigned.
	 */
	public FakturaPobrana(JSONObject meta, XML xml, Map<String,String> klienci) {
		this.xml = xml;
		this.meta = meta;
		this.klienci = klienci;
		tworzenieSpecyfikacji(xml);
	}

	/**
	 * Builds one Specyfikacja per FaWiersz under Fa, in document order. It is overridable and runs
	 * from the constructor, so an override executes before any subclass fields are initialised.
	 */
	protected void tworzenieSpecyfikacji(XML xml) {
		List<Element> le = xml.ee(xml.e(xml.glowny(),"Fa"), "FaWiersz");
		specyfikacja = new FakturaPobrana.Specyfikacja[le.size()];
		int i = 0;
		for(Element e : le) {
			specyfikacja[i++] = new FakturaPobrana.Specyfikacja(e);
		}
	}
	
	/**
	 * Wraps one Podmiot element; every getter re-reads the element on each call.
	 */
	public class Klient extends Faktura.Klient {
		private final Element klient;		
		public Klient(Element klient) {
			this.klient = klient;			
		}
		@Override
		public String nrKlienta() {
			// The map is keyed by NIP, and both a missing map and an unknown NIP give an empty
			// short code.
			if (klienci == null)
				return "";
			String skrot = klienci.get(nip());
			return skrot == null ? "" : skrot;
		}
		@Override
		public String nip() {
			return xml.t(xml.e(klient,"DaneIdentyfikacyjne","NIP"));
		}
		@Override
		public String nazwa() {
			return xml.t(xml.e(klient,"DaneIdentyfikacyjne","Nazwa"));
		}
		@Override
		public String adres1() {
			return xml.t(xml.e(klient,"Adres","AdresL1"));
		}
		@Override
		public String email() {
			return xml.t(xml.e(klient,"DaneKontaktowe","Email"));
		}
		@Override
		public String telefon() {
			return xml.t(xml.e(klient,"DaneKontaktowe","Telefon"));
		}
	}
	
	@Override
	public FakturaPobrana.Klient sprzedawca() {
		// Podmiot1, Podmiot2 and Podmiot3 map to seller, buyer and third party; each getter
		// returns null when its element is absent.
		Element k = xml.e(xml.glowny(),"Podmiot1");
		return k == null ? null : new FakturaPobrana.Klient(k);
	}

	@Override
	public FakturaPobrana.Klient nabywca() {
		Element k = xml.e(xml.glowny(),"Podmiot2");
		return k == null ? null : new FakturaPobrana.Klient(k);
	}

	@Override
	public FakturaPobrana.Klient odbiorca() {
		Element k = xml.e(xml.glowny(),"Podmiot3");
		return k == null ? null : new FakturaPobrana.Klient(k);
	}
	
	public class Specyfikacja extends Faktura.Specyfikacja {
		protected final Element fw;
		
		public Specyfikacja(Element fw) {
			this.fw = fw;
		}

		@Override
		public int nrWiersza() {
			// Surrounding whitespace is stripped because parseInt would reject it; a missing or
			// non-numeric value throws NumberFormatException.
			return Integer.parseInt(xml.t(xml.e(fw,"NrWierszaFa")).strip());
		}

		@Override
		public double ilosc() {
			return Double.parseDouble(xml.t(xml.e(fw,"P_8B")));
		}
		
		@Override
		public boolean stanPrzed() {
			// Only the element's presence counts, not its content.
			return xml.e(fw,"StanPrzed") != null;
		}

		@Override
		public String gtu() {
			return xml.t(xml.e(fw,"GTU"));
		}

		@Override
		public String indeks() {
			return xml.t(xml.e(fw,"Indeks"));
		}

		@Override
		public String procedura() {
			return xml.t(xml.e(fw,"Procedura"));
		}

		@Override
		public String nazwa() {
			return xml.t(xml.e(fw,"P_7"));
		}
		
		@Override
		public int stawkaVat() {
			// The rate index is derived by VAT.zFA3 from the P_12 text.
			return VAT.zFA3(nazwaStawkiVat());
		}

		@Override
		public String nazwaStawkiVat() {
			// Any failure while reading P_12 yields an empty rate name instead of an exception.
			try {
				return xml.t(xml.e(fw,"P_12")).strip();				
			}
			catch(Exception e) {
				return "";
			}
		}

		@Override
		public double cena() {
			// P_9B is preferred and P_9A is the fallback, matching the P_9B test that vatWCenie
			// applies to the first row.
			Element e = xml.e(fw,"P_9B");
			if (e == null) {
				e = xml.e(fw,"P_9A");
			}
			return Double.parseDouble(xml.t(e));
		}

		@Override
		public double rabat() {
			// A missing P_10 means no discount.
			Element e = xml.e(fw,"P_10");
			return e == null ? 0 : Double.parseDouble(xml.t(e));
		}

		@Override
		public String jednostka() {
			return xml.t(xml.e(fw, "P_8A"));
		}
	}
	
	@Override
	public FakturaPobrana.Specyfikacja[] specyfikacja() {
		return specyfikacja;
	}

	@Override
	public void korektaTabelkiVat(SumaZVat stawki) {
		// Each rate's brutto is built as netto plus tax, with the W variant of P_14 preferred. All
		// amounts are in hundredths via kwotaZNapisuXML.
		Element fa = xml.e(xml.glowny(), "Fa");
		Element e = xml.e(fa, "P_13_1");
		stawki.dlaStawki[VAT.v23].netto = e == null ? 0 : kwotaZNapisuXML(xml.t(e));
		e = xml.e(fa, "P_14_1W");
		if (e == null) {
			e = xml.e(fa, "P_14_1");
		}
		// Example: P_13_1 "100.00" and P_14_1 "23.00" give netto 10000 and brutto 12300.
		stawki.dlaStawki[VAT.v23].brutto = stawki.dlaStawki[VAT.v23].netto + (e == null ? 0 : kwotaZNapisuXML(xml.t(e)));
		//Kwoty z P_13_2 i P_14_2 dzielimy między stawki v8 i v7 w proporcji ich dotychczasowego netto.
		double udzial8 = stawki.dlaStawki[VAT.v8].netto + stawki.dlaStawki[VAT.v7].netto == 0 ? 1.0 : 
			(1.0*stawki.dlaStawki[VAT.v8].netto / (stawki.dlaStawki[VAT.v8].netto + stawki.dlaStawki[VAT.v7].netto));
		// udzial8 was computed from the incoming v8 and v7 netto before they are overwritten here.
		// For example, 600 and 200 give 0.75, and two zeros give 1.0, sending everything to v8.
		e = xml.e(fa, "P_13_2");
		if (e != null) {
			long p = kwotaZNapisuXML(xml.t(e));
			stawki.dlaStawki[VAT.v8].netto = Math.round(p * udzial8);
			// v7 takes the remainder, not its own rounded share, so v8 + v7 always equals p
			// exactly. Example: p = 1000 gives 750 and 250.
			stawki.dlaStawki[VAT.v7].netto = p - stawki.dlaStawki[VAT.v8].netto;
		}
		else {
			// Without P_13_2 both netto values are zero, but P_14_2 tax is still split and added
			// below.
			stawki.dlaStawki[VAT.v8].netto = 0;
			stawki.dlaStawki[VAT.v7].netto = 0;
		}
		// brutto starts at netto so the split tax can be added on top.
		stawki.dlaStawki[VAT.v8].brutto = stawki.dlaStawki[VAT.v8].netto;
		stawki.dlaStawki[VAT.v7].brutto = stawki.dlaStawki[VAT.v7].netto;
		e = xml.e(fa, "P_14_2W");
		if (e == null) {
			e = xml.e(fa, "P_14_2");
		}
		if (e != null) {
			long p = kwotaZNapisuXML(xml.t(e));
			// The same ratio splits the tax amount, with the rounding remainder again going to
			// v7.
			long vat8 = Math.round(p*udzial8);
			stawki.dlaStawki[VAT.v8].brutto += vat8;
			stawki.dlaStawki[VAT.v7].brutto += p - vat8;
		}
		e = xml.e(fa, "P_13_3");
		// The 5% rate follows the same netto-plus-tax pattern as 23%.
		stawki.dlaStawki[VAT.v5].netto = e == null ? 0 : kwotaZNapisuXML(xml.t(e));
		e = xml.e(fa, "P_14_3W");
		if (e == null) {
			e = xml.e(fa, "P_14_3");
		}
		stawki.dlaStawki[VAT.v5].brutto = stawki.dlaStawki[VAT.v5].netto + (e == null ? 0 : kwotaZNapisuXML(xml.t(e)));
		// Pola P_13_6_1, P_13_6_2 i P_13_6_3 łączymy w jednej pozycji
		e = xml.e(fa, "P_13_6_1");
		Element e2 = xml.e(fa, "P_13_6_2");
		Element e3 = xml.e(fa, "P_13_6_3");
		// Example: P_13_6_1 "10.00" with the other two absent gives 1000.
		stawki.dlaStawki[VAT.v0].netto = (e == null ? 0 : kwotaZNapisuXML(xml.t(e))) +
				(e2 == null ? 0 : kwotaZNapisuXML(xml.t(e2))) + 
				(e3 == null ? 0 : kwotaZNapisuXML(xml.t(e3)));
		stawki.dlaStawki[VAT.v0].brutto = stawki.dlaStawki[VAT.v0].netto;
		e = xml.e(fa, "P_13_7");
		// Exempt sales carry no tax, so brutto equals netto.
		stawki.dlaStawki[VAT.vZw].netto = e == null ? 0 : kwotaZNapisuXML(xml.t(e));
		stawki.dlaStawki[VAT.vZw].brutto = stawki.dlaStawki[VAT.vZw].netto;
		// Any slot below VAT.liczba that this method does not set keeps its incoming values and
		// still enters the total.
		stawki.suma.netto = 0;
		stawki.suma.brutto = 0;
		// The total is rebuilt from the VAT.liczba slots of the real rates.
		for(int v = 0; v < VAT.liczba; v++) {
			stawki.suma.netto += stawki.dlaStawki[v].netto;
			stawki.suma.brutto += stawki.dlaStawki[v].brutto;
		}
	}

	@Override
	public String nazwaPliku() {
		// Seller NIP and invoice number come from the metadata, not the XML. getJSONObject and
		// getString throw JSONException when a key is missing.
		return TTKSeF.dataWNazwiePliku() + "_" + TTKSeF.znakiPlikowe(
				meta.getJSONObject("seller").getString("nip") + "_" + meta.getString("invoiceNumber"));
	}

	@Override
	public int rodzaj() {
		// Upper-casing makes the match case-insensitive, and any other or empty code counts as an
		// ordinary VAT invoice.
		return switch(xml.t(xml.e(xml.glowny(), "Fa", "RodzajFaktury")).toUpperCase()) {
		case "KOR", "KOR_ZAL", "KOR_ROZ" -> rodzajKor;
		case "ZAL" -> rodzajZal;
		default -> rodzajVat;
		};
	}

	@Override
	public boolean vatWCenie() {
		// With no line items there is no P_9B to test, so net pricing is assumed.
		if (specyfikacja.length == 0) {
			return false;
		}
		//O sposobie podania ceny decyduje pierwsza pozycja.
		return xml.e(specyfikacja[0].fw, "P_9B") != null;
	}
	
	@Override
	public boolean globalnyVatWCenie() {
		return vatWCenie();
	}
	
	@Override
	public BufferedImage qr() {
		try {
			// Any failure is reported through bladZWyjatkiem and turned into null, so callers must
			// accept a null image.
			return Ksef.qr(new Rekord("profile", TTKSeF.daneStale.get("profil_ksef_id").i()), meta, 1, 2);
		}
		catch(Exception w) {
			TTKSeF.bladZWyjatkiem("Kod QR", "Nieudane tworzenie kodu QR dla " + nrFaktury() + ".", w);
			return null;
		}
	}
	
	@Override
	public String nrFaktury() {
		return xml.t(xml.e(xml.glowny(), "Fa", "P_2"));
	}
	
	@Override
	public String przyczynaKorekty() {
		return xml.t(xml.e(xml.glowny(), "Fa", "PrzyczynaKorekty"));
	}
	
	@Override
	public String nrFakturyKorygowanej() {
		return xml.t(xml.e(xml.glowny(), "Fa", "DaneFaKorygowanej", "NrFaKorygowanej"));
	}
	
	@Override
	public String nrKsefFakturyKorygowanej() {
		return xml.t(xml.e(xml.glowny(), "Fa", "DaneFaKorygowanej", "NrKSeFFaKorygowanej"));
	}
	
	@Override
	public String nrKsef() {
		// Taken from the metadata rather than the XML; a missing key throws JSONException.
		return meta.getString("ksefNumber");
	}
	
	@Override
	public LocalDate dataWystawienia() {
		// dataZNapisuXML returns null when P_1 cannot be parsed.
		return dataZNapisuXML(xml.t(xml.e(xml.glowny(), "Fa", "P_1")));
	}
	
	@Override
	public LocalDate dataWystawieniaKorygowanej() {
		return dataZNapisuXML(xml.t(xml.e(xml.glowny(), "Fa", "DaneFaKorygowanej", "DataWystFaKorygowanej")));
	}
	
	@Override
	public LocalDate dataSprzedazy() {
		return dataZNapisuXML(xml.t(xml.e(xml.glowny(), "Fa", "P_6")));
	}
	
	@Override
	public int zaplacono() {
		Element platnosc = xml.e(xml.glowny(), "Fa", "Platnosc");
		// An explicit Zaplacono wins. Otherwise, no ZaplataCzesciowa means unpaid, and with
		// partial payments the marker chooses between fully and partly paid.
		if (xml.e(platnosc, "Zaplacono") != null) {
			return zaplCalosc;
		}
		// Marker 2 means the partial payments together paid the whole amount.
		return xml.e(platnosc, "ZaplataCzesciowa") == null ? zaplNic
				: "2".equals(xml.t(xml.e(platnosc, "ZnacznikZaplatyCzesciowej"))) ? zaplCalosc : zaplCzesc;
	}
	
	@Override
	public LocalDate terminPlatnosci() {
		return dataZNapisuXML(xml.t(xml.e(xml.glowny(), "Fa", "Platnosc", "TerminPlatnosci", "Termin")));
	}

	@Override
	public long zaplataCzesciowa() {
		long zc = 0;
		// Sums every partial payment in hundredths; for example, "100.50" and "49.50" give 15000.
		for(Element e : xml.ee(xml.e(xml.glowny(), "Fa", "Platnosc"), "ZaplataCzesciowa")) {
			zc += kwotaZNapisuXML(xml.t(xml.e(e, "KwotaZaplatyCzesciowej")));
		}
		return zc;
	}

	@Override
	public LocalDate dataZaplaty() {
		var platnosc = xml.e(xml.glowny(), "Fa", "Platnosc");
		// The first partial-payment date is preferred, and DataZaplaty is used only when it is
		// blank.
		String s = xml.t(xml.e(platnosc, "ZaplataCzesciowa", "DataZaplatyCzesciowej"));
		if (s.isBlank()) {
			s = xml.t(xml.e(platnosc, "DataZaplaty"));
		}		
		return dataZNapisuXML(s);
	}
	
	@Override
	public int formaPlatnosci() {
		try {
			// A missing or non-numeric form maps to plBrakFormyPlatnosci.
			return Integer.parseInt(xml.t(xml.e(xml.glowny(), "Fa", "Platnosc", "FormaPlatnosci")));
		}
		catch(Exception e) {
			return plBrakFormyPlatnosci;
		}
	}
	
	@Override
	public List<DodatkowyOpis> uwagi() {
		List<DodatkowyOpis> u = new ArrayList<>();
		for(Element dop : xml.ee(xml.e(xml.glowny(), "Fa"), "DodatkowyOpis")) {
			// A blank row number becomes 0, while any other non-numeric value throws.
			String nr = xml.t(xml.e(dop, "NrWiersza")).strip();
			u.add(new DodatkowyOpis(nr.isEmpty() ? 0 : Integer.parseInt(nr), xml.t(xml.e(dop, "Klucz")), xml.t(xml.e(dop, "Wartosc"))));
		}
		return u;
	}
	
	@Override
	public String nazwaBanku1() {
		// Only the first RachunekBankowy element is read here.
		var rb1 = xml.e(xml.glowny(), "Fa", "Platnosc", "RachunekBankowy");
		return rb1 == null ? "" : xml.t(xml.e(rb1, "NazwaBanku"));
	}
	
	@Override
	public String nrRachunku1() {
		var rb1 = xml.e(xml.glowny(), "Fa", "Platnosc", "RachunekBankowy");
		return rb1 == null ? "" : xml.t(xml.e(rb1, "NrRB"));
	}
	
	@Override
	public String nazwaBanku2() {
		List<Element> le = xml.ee(xml.e(xml.glowny(), "Fa", "Platnosc"), "RachunekBankowy");
		// The second account gives empty strings when fewer than two are present.
		return le.size() <= 1 ? "" : xml.t(xml.e(le.get(1), "NazwaBanku"));
	}
	
	@Override
	public String nrRachunku2() {
		List<Element> le = xml.ee(xml.e(xml.glowny(), "Fa", "Platnosc"), "RachunekBankowy");
		return le.size() <= 1 ? "" : xml.t(xml.e(le.get(1), "NrRB"));
	}

	@Override
	public String stopkaFaktury() {
		return xml.t(xml.e(xml.glowny(), "Stopka", "Informacje", "StopkaFaktury"));
	}
	
	@Override
	public boolean zalacznik() {
		return xml.e(xml.glowny(), "Zalacznik") != null;
	}
	
	private static long kwotaZNapisuXML(String s) {
		// Converts a decimal amount to hundredths, rounding away float error: "19.99" becomes
		// 1999. null gives 0, and non-numeric text throws NumberFormatException.
		return s == null ? 0 : Math.round(100.0 * Double.parseDouble(s));
	}
	
	private static LocalDate dataZNapisuXML(String s) {
		try {
			// Only ISO yyyy-MM-dd parses; null or any other text yields null.
			return LocalDate.parse(s);
		}
		catch(Exception e) {
			return null;
		}		
	}
	
}
