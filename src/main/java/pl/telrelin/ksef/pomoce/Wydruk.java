package pl.telrelin.ksef.pomoce;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import pl.telrelin.ksef.TTKSeF;

/**
 * Abstrakcyjna wspólna klasa drukowania do pliku pdf. Uruchomienie poprzez utworzenie podklasy i wykonanie wydruk(obiekt).
 * <p>Obiekt klasy to pojedynczy wydruk.</p>
 * <p>Działanie jest w wątku, oczekiwanie w wydruk nie następuje.</p>
 * <p>Metody:</p>
 * <dl>
 *  <dt><code>poczatek</code></dt><dd>otwarcie pliku i strony pdf</dd>
 *  <dt><code>tresc</code></dt><dd>zawartość drukowana na konkretnej strukturze</dd>
 *  <dt><code>koniec</code></dt><dd>stopka ostatniej strony, zamknięcie strony i zapis pliku pdf</dd>
 * </dl>
 * <p>Ustawione przed <code>tresc</code>, używane w <code>tresc</code>/<code>stopka</code>/<code>koniec</code>:</p>
 * <dl>
 *  <dt><code>strona</code></dt>
 *  <dd>aktualnie drukowana strona</dd>
 *  <dt><code>pozycja</code></dt>
 *  <dd>wysokość, od której można drukować</dd>
 *  <dt><code>lewyMargines</code></dt>
 *  <dd>współrzędna pozioma skraju lewego obszaru zadrukowywanego</dd>
 *  <dt><code>prawyMargines</code></dt>
 *  <dd>współrzędna pozioma skraju prawego obszaru zadrukowywanego</dd>
 *  <dt><code>gornyMargines</code></dt>
 *  <dd>współrzędna pionowa skraju górnego obszaru zadrukowywanego</dd>
 *  <dt><code>dolnyMargines</code></dt>
 *  <dd>współrzędna pionowa skraju dolnego obszaru zadrukowywanego</dd>
 *  <dt><code>szerokoscStrony</code></dt>
 *  <dd>szerokość strony (A4)</dd>
 *  <dt><code>wysokoscStrony</code></dt>
 *  <dd>wysokość strony (A4)</dd>
 *  <dt><code>numerStrony</code></dt>
 *  <dd>numer bieżącej strony</dd>
 * </dl>
 */
public abstract class Wydruk {
	/** zwraca tytuł wydruku (info PDF) */
	protected abstract String tytul();
	/** zwraca nazwę pliku wydruku */
	protected abstract String nazwaPliku();
	/** ustawienie stron, stref itp potrzebnych w tresc */
	protected void poczatek() {
		try {
			dokument = new PDDocument();
			// Set before nowaStrona so the first header gets pierwsza true.
			numerStrony = 1;
			nowaStrona(Cz.tekst);
			cz(Cz.tekst);
		} catch (Exception w) {
			// Checked exceptions are wrapped so drawing code needs no throws clause; calosc
			// reports them.
			throw new RuntimeException("otwieranie PDF: "+ TTKSeF.wyjatek(null, w));
		}
	}
	/** rysowanie nagłówka, zwraca jego wysokość */
	protected float naglowek(boolean pierwsza) { return 0; }
	/** rysowanie treści */
	protected abstract void tresc();
	/** zwraca wysokość stopki na dole strony */
	protected float wysokoscStopki(boolean ostatnia) { return 0; }
	/** stopka na dole strony */
	protected void stopka(boolean ostatnia) { }
	/** stopka i zakończenie */
	protected void koniec(String plik) {
		try {
			stopka(true);
			// The page stream must be closed before the document is saved.
			strona.close();
			var inf = dokument.getDocumentInformation();
			inf.setTitle(tytul());
			inf.setCreator("ExampleSoft");
			dokument.save(plik);
			dokument.close();
			TTKSeF.log.fine("zapis wydruku "+plik);
		} catch(Exception w) {
			throw new RuntimeException("zamykanie PDF: "+ TTKSeF.wyjatek(null, w));
		}
	}

	/// rysowanie

	/** rysowanie prostokata o współrzędnych wierzchołków */
	protected void prostokat(float x0, float y0, float x1, float y1) {
		try {
			// y1 is the lower edge in top-down coordinates, so it must exceed y0 for a positive
			// height.
			strona.addRect(x0,wysokoscStrony-y1,x1-x0,y1-y0);
			strona.stroke();
		} catch (Exception w) {
			throw new RuntimeException("prostokat w PDF: "+ TTKSeF.wyjatek(null, w));
		}
	}
	/** rysowanie poziomej od pkt różnych współrzędnych x do drugiej tej samej y */
	protected void pozioma(float x0, float x1, float y) { linia(x0,y,x1,y); }
	/** rysowanie pionowej od pkt tej samej współrzędnej x do drugiej różnej y */
	protected void pionowa(float x, float y0, float y1) { linia(x,y0,x,y1); }
	/** rysowanie linii między wskazanymi punktami */
	private void linia(float x0, float y0, float x1, float y1) {
		try {
			strona.moveTo(x0,wysokoscStrony-y0);
			strona.lineTo(x1,wysokoscStrony-y1);
			strona.stroke();
		} catch (Exception w) {
			throw new RuntimeException("linia w PDF: "+ TTKSeF.wyjatek(null, w));
		}
	}
	/** ustawienie grubości linii */
	protected void gruboscLinii(float g) throws Exception { strona.setLineWidth(g * 0.5f); }

	/// tekst

	/** wypisanie tekstu od lewej */
	protected float doLewej(float x, float y, String s) {
		try {
			strona.beginText();
			// y is the top of the row and counts downward from the page top. The baseline goes
			// gora below it, x is shifted by margines, and the value is flipped for PDF's
			// bottom-up axis.
			strona.newLineAtOffset(x+cz.margines,wysokoscStrony-y-cz.gora);
			strona.showText(s.replace('\t',' '));
			strona.endText();
		} catch(Exception w) {
			throw new RuntimeException("tekst w PDF '"+s+"': "+ TTKSeF.wyjatek(null, w));
		}
		// Returns the row height so callers can advance y.
		return cz.wysokosc;
	}
	/** wypisanie tekstu od prawej */
	protected float doPrawej(float x, float y, String s) { return doLewej(x - dlugosc(s),y, s); }
	/** wypisanie tekstu po środku */
	protected float naSrodku(float x0, float x1, float y, String s) { return doLewej((x0+x1-dlugosc(s))/2,y,s); }
	/** wypisanie pary klucz wartość poziomo */
	protected float poleZWartoscia(float x, float y, Cz gruba, String klucz, Cz zwykla, String wartosc) {
		var c = cz;        // zapamiętanie obecnej czcionki
		cz(gruba);         // czcionka grubych
		doLewej(x, y, klucz);
		// The key width is measured while the bold font is still current.
		x += dlugosc(klucz);
		cz(zwykla);
		doLewej(x, y, wartosc);
		cz(c);             // odtworzenie czcionki
		// Returns the key font's height, not the value font's.
		return gruba.wysokosc;
	}
	/** wypisanie wielowierszowego tekstu */
	protected float wielowierszowo(float x0, float x1, float y, String s) {
		float yk = y;
		var z = new Zawijanie(x1-x0, s);
		for(var t: z) yk += doLewej(x0, yk, t);
		return yk-y;
	}
	/** wypisanie wielowierszowego tekstu, różne pierwszy i następne */
	protected float wielowierszowo(float xp0, float xp1, float x0, float x1, float y, String s) {
		float yk = y;
		var z = new Zawijanie(xp1-xp0, s);
		if (z.hasNext()) {
			yk += doLewej(xp0,yk,z.next());
			// Later rows use the second width, since next() reads sz on every call.
			z.szerokosc(x1-x0);
			for(var t: z) yk += doLewej(x0, yk, t);
		}
		return yk-y;
	}
	/** obliczenie wysokości tekstu zawijanego do wskazanej szerokości */
	protected float wysokoscTekstu(float dx, String s) {
		float y = 0;
		for (var s2 : new Zawijanie(dx, s)) y += cz.wysokosc;
		return y;
	}
	/** obliczenie wysokości tekstu zawijanego, różne szerokości pierwszego i następnych wierszy */
	protected float wysokoscTekstu(float dxp, float dx, String s) {
		// Mirrors the drawing loop, so measure with the same font that will print the text.
		float y = 0;
		var z = new Zawijanie(dxp, s);
		if (z.hasNext()) {
			y += cz.wysokosc;
			z.next();
			z.szerokosc(dx);
			for (var s2: z) y += cz.wysokosc;
		}
		return y;
	}

	/** sprawdzenie, czy od wskazanej pozycji jest miejsce na ile przed stopką */
	protected boolean jestMiejsce(float pozycja, float ile, boolean ostatnia) {
		// Includes the footer height; the content must end strictly above dolnyMargines.
		return pozycja+ile+wysokoscStopki(ostatnia) < dolnyMargines;
	}

	/// tworzenie stron

	/** zamknięcie bieżącej strony ze stopką i otwarcie nowej z nagłówkiem, z zachowaniem obecnej czcionki */
	protected void zmianaStrony() {
		try {
			var c = cz;
			stopka(false);
			strona.close();
			// Incremented before nowaStrona so the header is not told it is the first page.
			numerStrony++;
			nowaStrona(c);
		} catch(Exception w) {
			throw new RuntimeException("zmiana strony w PDF: "+ TTKSeF.wyjatek(null, w));
		}
	}

	/// szerokość tekstu
	/** zwraca szerokość tekstu dla obecnej czcionki*/
	protected float dlugosc(String s) { return cz.dlugosc(czttf,s); }

	/// nowa strona

	private void nowaStrona(Cz czps) {
		try {
			var str = new PDPage(PDRectangle.A4);
			dokument.addPage(str);
			strona = new PDPageContentStream(dokument,str);
			gruboscLinii(1.0f);
			pozycja = gornyMargines;
			// A new content stream has no font yet, so it is set before the header and restored
			// after it in case the header switched fonts.
			cz(czps);
			naglowek(numerStrony==1);
			cz(czps);
		} catch(Exception w) {
			throw new RuntimeException("nowa strona w PDF: "+ TTKSeF.wyjatek(null, w));
		}
	}

	/// reklamówka
	/** wyświetlanie wierszowej reklamówki */
	protected float reklamowka(float x, float y) {
		var czas = LocalDateTime.now();
		var s = "Koniec wydruku wykonanego programem "+TTKSeF.klasaProgramu.getSimpleName()
			+" dnia "+TTKSeF.napisZDaty(czas.toLocalDate())
			+" o godzinie "+TTKSeF.napisZGodziny(czas.toLocalTime())+".";
		var c = cz;       // zapamiętanie czcionki
		cz(Cz.malaP); doLewej(x, y, s); cz(c);
		return Cz.malaP.wysokosc;
	}

	/// wstawianie obrazka
	protected float obrazek(float x, float y, BufferedImage obrazek) {
		try {
			var o = LosslessFactory.createFromImage(dokument,obrazek);
			float wys = o.getHeight();
			// Image pixels are taken as points. y is the top edge, and drawing starts from the
			// image's bottom-left corner.
			strona.drawImage(o,x,wysokoscStrony-y-wys);
			return wys;
		} catch(Exception w) {
			throw new RuntimeException("obrazek w PDF: "+ TTKSeF.wyjatek(null, w));
		}
	}

	/// wewnętrzne bazowe

	/** bieżąca czcionka */
	protected Cz cz;

	/** ustawienie bieżącej czcionki, ładowanej do dokumentu przy pierwszym użyciu */
	protected void cz(Cz cz) {
		try {
			czttf = ttf.get(cz.nazwa);
			if (czttf == null) {
				// Each font file is loaded once per document and embedded whole, without
				// subsetting; later calls reuse the map entry.
				czttf = PDType0Font.load(dokument,getClass().getResourceAsStream("/"+cz.nazwa+".ttf"),false);
				ttf.put(cz.nazwa,czttf);
			}
			// Recomputed on every switch because the metrics live in the shared enum constant.
			cz.wielkosci(czttf);
			strona.setFont(czttf,cz.wielkosc);
		} catch(Exception w) {
			throw new RuntimeException("ustawienie czcionki w PDF "+cz.nazwa+": "+ TTKSeF.wyjatek(null, w));
		}
		// Assigned only after the stream accepted the font, so cz and czttf stay paired.
		this.cz = cz;
	}

	/** zwraca punkty z wysokości jednego milimetra (wyznaczone 1:72 z cali) */
	protected static float punktyZMilimetrow(float mm) { return (float)(mm/0.35277777777777777777); }

	/** wydruk wszystkich czcionek z podanym tekstem, zwraca zajętą wysokość */
	protected float testowyWydrukCzcionek(float x, float y, String tekst) {
		var biezaca = cz;
		float yb = y;
		for (var c : Cz.values()) {
			var s = c.toString()+": "+tekst;
			cz(c);
			yb += doLewej(x, yb, s);
		}
		cz(biezaca);
		return yb-y;
	}

	/** czcionki ładowane z zasobu /nazwa.ttf */
	protected enum Cz {
		tytul("tahoma",16), podtytul("tahoma",14),
		tekst("times",12), tekstG("timesbd",12),
		formularz("times",12), formularzG("timesbd",12),
		tabela("times",10), tabelaG("timesbd",10),
		mala("times",8), malaP("timesi",8),
		malutka("times",6);
		private Cz(String nazwa, int wielkosc) { this.nazwa = nazwa; this.wielkosc = wielkosc; }
		private final String nazwa;
		private final int wielkosc;
		/**
		 * Enum constants are shared by every Wydruk, so these fields hold the metrics from the
		 * last cz() call for that constant.
		 */
		public float wysokosc;    // wysokość wiersza
		private float gora;       // odległość od linii bazowej do góry liter
		private float margines;   // margines lewy i prawy
		/** ustawia wymiary obecnej czcionki */
		public void wielkosci(PDFont ttf) {
			try {
				var b = ttf.getBoundingBox();
				// Bounding-box values are in thousandths of the font size. Example: size 12, box
				// top 900, bottom -300 gives gora 10.8, wysokosc 14.4, margines 1.8.
				final float w = wielkosc/1000f;
				gora = b.getUpperRightY()*w;
				wysokosc = gora-b.getLowerLeftY()*w;
				margines = (wysokosc-gora)/2;
			} catch(Exception w) {
				throw new RuntimeException("wielkosci czcionki w PDF "+nazwa+": "+ TTKSeF.wyjatek(null, w));
			}
		}
		/** zwraca szerokość napisu aktualnej czcionki */
		public float dlugosc(PDFont ttf, String s) {
			try {
				float d = ttf.getStringWidth(s.replace('\t',' '));
				// Nonempty text gets margines on both sides. Empty text measures 0, so it adds no
				// padding.
				return d==0 ? 0 : (float)(2*margines+d/1000.0*wielkosc);
			} catch(Exception w) {
				throw new RuntimeException("długość czcionki w PDF "+nazwa+" dla '"+s+"': "+ TTKSeF.wyjatek(null, w));
			}
		}
	}

	protected class Tab {
		public Tab(float x0, float x1, float[] sz, int wyrownanie) {
			n = sz.length;
			x = new float[n+1];
			// The array is kept, not copied, so sz() also changes the caller's array.
			this.sz = sz;
			pozycje(x0,x1,wyrownanie);
		}
		public Tab(int n) {
			this.n = n;
			x = new float[n+1];
			// Widths start at 0 and only grow through sz(); pozycje must be called afterwards.
			sz = new float[n];
		}
		public int n;
		public float[] sz;
		public float[] x;
		public void sz(int k, float d) { if (d > sz[k]) sz[k] = d; }
		/**
		 * These values must stay negative, since nonnegative values mean a column index.
		 */
		public static final int doLewej = -1;
		public static final int doPrawej = -2;
		public static final int naSrodku = -3;
		public static final int poRowno = -4;
		/** wyznaczenie pozycji kolumn; wyrownanie równe numerowi kolumny rozciąga tę kolumnę */
		public void pozycje(float x0, float x1, int wyrownanie) {
			float s = 0;
			for(var si: sz) s += si;
			// A nonnegative wyrownanie is a column index; like doLewej and poRowno, it starts at
			// x0.
			float x = switch(wyrownanie) {
				case naSrodku -> (x1+x0-s)/2; default -> x0;
				case doPrawej -> x1-s; case doLewej -> x0;
			};
			// With poRowno every column is scaled by one factor. Example: x0 0, x1 100, widths
			// {20,30} give x {0,40,100}; wyrownanie 1 instead gives {0,20,100}.
			float w = wyrownanie == poRowno ? (x1-x0)/s : 1;
			for(int i=0; i<n; i++) {
				this.x[i] = x;
				if (i == wyrownanie) x += (sz[i]+x1-x0-s)*w;
				else x += sz[i]*w;
			}
			this.x[n] = x;
		}
		public void poziome(float... y) { for(var yi: y) pozioma(x[0],x[n],yi); }
		public void pionowe(float y0, float y1, int... wyjatki) {
			// Boundary indices run from 0 to n; an index listed in wyjatki gets no line.
			for(int ix=0; ix!=x.length; ix++) {
				int iw = 0; while (iw!=wyjatki.length && ix!=wyjatki[iw]) iw++;
				if (iw == wyjatki.length) pionowa(x[ix],y0,y1);
			}
		}
	}

	protected class Zawijanie implements Iterator<String>, Iterable<String> {
		String[] wiersze; int biezacy;
		float sz;
		public Zawijanie(float sz, String s) {
			// lines() splits on \n, \r and \r\n. An empty string gives no rows, so nothing is
			// printed and the height is 0.
			wiersze = s.lines().toArray(String[]::new);
			biezacy = 0;
			this.sz = sz;
		}
		public void szerokosc(float sz) { this.sz = sz; }
		@Override public boolean hasNext() { return biezacy < wiersze.length; }
		@Override public String next() {
			String s = wiersze[biezacy];
			int n = s.length();
			// n never drops below 1, so each call consumes at least one character even when that
			// character is wider than sz. An empty source line comes back as an empty row.
			String t = s.substring(0,n);
			while (n>1 && dlugosc(t)>sz) t = s.substring(0,--n);
			if (n==s.length()) biezacy++;
			else { // brak miejsca dla całego wiersza
				// Looks for a space only inside the prefix that fits. The space itself goes into
				// neither part.
				int k = n-1;
				while (k>=0 && s.charAt(k)!=' ') k--;
				if (k>=0) { t = s.substring(0,k); s = s.substring(k+1); } // podział na ostatniej spacji
				else { // słowo dłuższe niż wiersz, dzielone
					s = s.substring(n);
				}
				// The remainder replaces the source line, so rows are consumed once. iterator()
				// returns this, so a second for-each pass yields nothing.
				wiersze[biezacy] = s;
			}
			return t;
		}
		@Override public void remove() { }
		@Override public Iterator<String> iterator() { return this; }
	}

	// zmienne instancji wydruku
	private PDDocument dokument;
	protected PDPageContentStream strona;
	private final float szerokoscStrony, wysokoscStrony;
	protected float gornyMargines, dolnyMargines, lewyMargines, prawyMargines;
	protected int numerStrony;
	/** czcionki ttf ładowane do dokumentu PDF, wg nazwy */
	private final Map<String, PDFont> ttf;
	private PDFont czttf; // ttf tej cz
	protected float pozycja; // bieżąca pozycja pionowa

	// tworzenie

	/** start drukowania, asynchronicznie */
	public static void wydruk(Wydruk wydruk) {
		// Returns at once. Errors are reported from calosc on the print thread, not thrown to the
		// caller.
		new Thread(wydruk::calosc,"thPrint").start();
	}

	/** wykonanie całego wydruku, zapis i otwarcie pliku */
	private void calosc() {
		try {
			poczatek();
			tresc();
			var katalog = TTKSeF.opcje.katalog("katalog-wydrukow");
			var plikWydruku = katalog.resolve(nazwaPliku());
			// nazwaPliku may contain subdirectories, which are created before saving.
			Files.createDirectories(plikWydruku.getParent());
			String plik = plikWydruku.toAbsolutePath().toString();
			koniec(plik);
			TTKSeF.otwarciePlikuWSystemie(plik);
		} catch (Exception w) {
			// A failed print still releases its page stream and document (either may be null).
			IOUtils.closeQuietly(strona);
			IOUtils.closeQuietly(dokument);
			TTKSeF.bladZWyjatkiem("Błąd wydruku","Błąd podczas wydruku.",w);
		}
	}
	/** tworzy obiekt wydruku */
	public Wydruk() {
		TTKSeF.log.fine("tworzenie wydruku "+getClass().getName());
		ttf = new HashMap<>();
		// Page size is A4 in points. Margins sit 1 point from each edge and can be changed by
		// subclasses before poczatek.
		szerokoscStrony = punktyZMilimetrow(210);
		wysokoscStrony = punktyZMilimetrow(297);
		lewyMargines = 1;
		prawyMargines = szerokoscStrony-1;
		gornyMargines = 1;
		dolnyMargines = wysokoscStrony-1;
	}
}
