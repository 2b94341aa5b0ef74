/*
 * SerwerKsef: a stand-in of the KSeF API (v2) for tests and tries. It is NOT the real service of the
 * Ministry of Finance: it answers only the calls that pl.telrelin.ksef.ksef.Ksef makes, with few of the
 * real checks (the XAdES signature is not verified), computes every answer from what it is sent, and
 * keeps its state (challenges, tokens, sessions, invoices, exports) in memory only while it runs.
 *
 * Start:  java -cp "target/lib/*" stubs/ksef/SerwerKsef.java [port]      (default port 8090)
 * Tests:  SerwerKsef s = SerwerKsef.start(0); ... s.adres() ... s.stop();
 *
 * Settings (system properties, read at start):
 *   ksef.fakturWCzesci   invoices per export part (one ZIP each), default 100
 *   ksef.fakturWPaczce   invoices per export package; more makes isTruncated=true, default 1000 (min 2)
 *   ksef.limitPobran     single downloads (GET invoices/ksef/{nr}) per minute and NIP, 0 = no limit (default)
 *   ksef.waznoscDostepu  access token validity in seconds, default 900
 */
package ksef;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SerwerKsef {
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String NS_AUTH = "http://ksef.mf.gov.pl/auth/token/2.0";
	private static final SecureRandom los = new SecureRandom();

	// ---- stan (pod blokadą this) ----

	static final class Token {
		String wartosc, rodzaj, nip, ref; // rodzaj: auth, dostep, odswiezanie
		Instant waznyDo;
		boolean wykupiony;
	}

	static final class Uwierzytelnienie {
		String ref, nip, opis;
		int kod, zapytan;
		Instant poczatek;
	}

	static final class Sesja {
		String ref, nip;
		SecretKey klucz;
		byte[] iv;
		Instant otwarcie, waznaDo, zamkniecie;
		final Map<String, FakturaSesji> faktury = new LinkedHashMap<>();
	}

	/** An invoice as sent in a session, with its processing result. */
	static final class FakturaSesji {
		String ref, opis;
		int kod, zapytan;
		Instant czas;
		Faktura faktura;   // przyjęta (kod 200)
		Faktura oryginal;  // kod 440: faktura wcześniej przyjęta
	}

	/** An accepted invoice with what the metadata and downloads need. */
	static final class Faktura {
		String nrKsef, sesja, skrot, nrFaktury, dataWystawienia, rodzaj, waluta;
		String nipSprzedawcy, nazwaSprzedawcy, typNabywcy, idNabywcy, nazwaNabywcy, nipUpowaznionego;
		List<String> nipyPodmiotu3 = new ArrayList<>();
		BigDecimal brutto, netto = BigDecimal.ZERO;
		byte[] xml;
		Instant przyjecie, zapis;
	}

	static final class Eksport {
		String ref, nip;
		int zapytan, liczbaFaktur;
		final List<byte[]> czesci = new ArrayList<>();
		boolean ucieta;
		Instant ostatniZapis;
	}

	private final Map<String, Instant> wyzwania = new HashMap<>(); // wydane, jeszcze nieużyte
	private final Map<String, Token> tokeny = new HashMap<>();
	private final Map<String, Uwierzytelnienie> uwierzytelnienia = new HashMap<>();
	private final Map<String, Sesja> sesje = new HashMap<>();
	private final Map<String, Faktura> faktury = new LinkedHashMap<>(); // według numeru KSeF
	private final Map<String, Eksport> eksporty = new HashMap<>();
	private final Map<String, Deque<Instant>> pobrania = new HashMap<>(); // limit pobrań według NIP
	private Instant ostatniZapis = Instant.EPOCH;

	private final int fakturWCzesci = Integer.getInteger("ksef.fakturWCzesci", 100);
	private final int fakturWPaczce = Math.max(2, Integer.getInteger("ksef.fakturWPaczce", 1000));
	private final int limitPobran = Integer.getInteger("ksef.limitPobran", 0);
	private final Duration waznoscDostepu = Duration.ofSeconds(Integer.getInteger("ksef.waznoscDostepu", 900));
	private final Duration waznoscOdswiezania = Duration.ofDays(7), waznoscAuth = Duration.ofMinutes(15),
			waznoscWyzwania = Duration.ofMinutes(10), waznoscSesji = Duration.ofHours(12);

	private final KeyPair kluczeRsa;
	private final X509Certificate certyfikat;
	private final String idKlucza;
	private final HttpServer serwer;
	private final ExecutorService watki;

	// ---- uruchomienie ----

	public static void main(String[] a) throws Exception {
		SerwerKsef s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8090);
		System.out.println("SerwerKsef (stand-in KSeF API, not the real service) " + s.adres());
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
	public static SerwerKsef start(int port) throws Exception {
		return new SerwerKsef(port);
	}

	private SerwerKsef(int port) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		kluczeRsa = kpg.generateKeyPair();
		Instant od = Instant.now().minus(Duration.ofDays(1)).truncatedTo(ChronoUnit.SECONDS);
		X500Name nazwa = new X500Name("CN=KSeF stand-in,O=Test,C=PL");
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(nazwa, new BigInteger(64, los), Date.from(od),
				Date.from(od.plus(Duration.ofDays(730))), nazwa, kluczeRsa.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
		certyfikat = new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kluczeRsa.getPrivate())));
		idKlucza = HexFormat.of().formatHex(skrot(kluczeRsa.getPublic().getEncoded()), 0, 8);

		serwer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		serwer.createContext("/v2/", this::obsluga);
		watki = Executors.newCachedThreadPool();
		serwer.setExecutor(watki);
		serwer.start();
	}

	public int port() {
		return serwer.getAddress().getPort();
	}

	/** Base address as the client uses it, e.g. http://127.0.0.1:8090/v2/ */
	public String adres() {
		return "http://127.0.0.1:" + port() + "/v2/";
	}

	public void stop() {
		serwer.stop(0);
		watki.shutdownNow();
	}

	// ---- HTTP ----

	/** An answer: status, content type and body (empty body = no body). */
	record Odpowiedz(int kod, String typ, byte[] tresc) {}

	/** An error answered as {"status":{code, description, details}} with the given HTTP code. */
	@SuppressWarnings("serial")
	static final class Blad extends RuntimeException {
		final int kod;

		Blad(int kod, String opis) {
			super(opis);
			this.kod = kod;
		}
	}

	private void obsluga(HttpExchange he) throws IOException {
		Odpowiedz o;
		try (he) {
			try {
				String sciezka = he.getRequestURI().getPath().substring("/v2/".length());
				Map<String, String> parametry = new HashMap<>();
				String q = he.getRequestURI().getRawQuery();
				if (q != null)
					for (String p : q.split("&")) {
						int i = p.indexOf('=');
						if (i > 0)
							parametry.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
									URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
					}
				byte[] tresc = he.getRequestBody().readAllBytes();
				String autoryzacja = he.getRequestHeaders().getFirst("Authorization");
				String bearer = autoryzacja != null && autoryzacja.startsWith("Bearer ") ? autoryzacja.substring(7).trim() : null;
				synchronized (this) {
					o = wywolanie(he.getRequestMethod(), sciezka, parametry, tresc, bearer);
				}
			} catch (Blad b) {
				o = blad(b.kod, b.getMessage());
			} catch (JSONException | IllegalArgumentException | java.time.DateTimeException w) {
				o = blad(400, "błędne żądanie: " + w.getMessage());
			} catch (Exception w) {
				w.printStackTrace();
				o = blad(500, "błąd stand-in: " + w);
			}
			if (o.typ != null)
				he.getResponseHeaders().set("Content-Type", o.typ);
			he.sendResponseHeaders(o.kod, o.tresc.length == 0 ? -1 : o.tresc.length);
			if (o.tresc.length > 0)
				he.getResponseBody().write(o.tresc);
		}
	}

	/** Does the path (split on '/') match the pattern, where "*" is any one segment? */
	private static boolean jest(String[] c, String... wzor) {
		if (c.length != wzor.length)
			return false;
		for (int i = 0; i < c.length; i++)
			if (!wzor[i].equals("*") && !wzor[i].equals(c[i]))
				return false;
		return true;
	}

	private Odpowiedz wywolanie(String metoda, String sciezka, Map<String, String> q, byte[] tresc, String bearer) throws Exception {
		String[] c = sciezka.split("/");
		boolean get = metoda.equals("GET"), post = metoda.equals("POST");
		if (get && jest(c, "security", "public-key-certificates"))
			return certyfikaty();
		if (post && jest(c, "auth", "challenge"))
			return wyzwanie();
		if (post && jest(c, "auth", "xades-signature"))
			return podpisanyWniosek(tresc);
		if (post && jest(c, "auth", "token", "redeem"))
			return wykupienieTokenow(bearer);
		if (post && jest(c, "auth", "token", "refresh"))
			return odswiezenieTokenu(bearer);
		if (get && jest(c, "auth", "*"))
			return stanUwierzytelnienia(c[1], bearer);
		if (post && jest(c, "sessions", "online"))
			return otwarcieSesji(token(bearer), new JSONObject(tekst(tresc)));
		if (post && jest(c, "sessions", "online", "*", "invoices"))
			return wyslanieFaktury(sesja(c[2], token(bearer)), new JSONObject(tekst(tresc)));
		if (post && jest(c, "sessions", "online", "*", "close"))
			return zamkniecieSesji(sesja(c[2], token(bearer)));
		if (get && jest(c, "sessions", "*", "invoices", "*"))
			return stanFaktury(sesja(c[1], token(bearer)), c[3]);
		if (get && jest(c, "sessions", "*", "invoices", "ksef", "*", "upo"))
			return upo(sesja(c[1], token(bearer)), c[4]);
		if (get && jest(c, "upo", "*", "*")) { // adres upoDownloadUrl, bez autoryzacji
			Sesja s = sesje.get(c[1]);
			if (s == null)
				throw new Blad(404, "nieznana sesja " + c[1]);
			return upo(s, c[2]);
		}
		if (post && jest(c, "invoices", "query", "metadata"))
			return metadane(token(bearer), q, new JSONObject(tekst(tresc)));
		if (post && jest(c, "invoices", "exports"))
			return eksport(token(bearer), new JSONObject(tekst(tresc)));
		if (get && jest(c, "invoices", "exports", "*"))
			return stanEksportu(token(bearer), c[2]);
		if (get && jest(c, "czesci", "*", "*")) // adres części paczki, bez autoryzacji
			return czescEksportu(c[1], Integer.parseInt(c[2]));
		if (get && jest(c, "invoices", "ksef", "*"))
			return pobranieFaktury(token(bearer), c[2]);
		throw new Blad(404, "nieznane wywołanie " + metoda + " /v2/" + sciezka);
	}

	// ---- 1. klucz publiczny ----

	private Odpowiedz certyfikaty() throws Exception {
		JSONObject k = new JSONObject().put("certificate", Base64.getEncoder().encodeToString(certyfikat.getEncoded()))
				.put("validFrom", czas(certyfikat.getNotBefore().toInstant())).put("validTo", czas(certyfikat.getNotAfter().toInstant()))
				.put("usage", new JSONArray().put("KsefTokenEncryption").put("SymmetricKeyEncryption")).put("publicKeyId", idKlucza);
		return json(200, new JSONArray().put(k));
	}

	// ---- 2-6. uwierzytelnianie ----

	private Odpowiedz wyzwanie() {
		Instant t = teraz();
		String w = dzien(t) + "-CR-" + hex(16);
		wyzwania.put(w, t);
		return json(200, new JSONObject().put("challenge", w).put("timestamp", czas(t)));
	}

	/** XAdES sign-in: checks the challenge, the NIP and that a signature with a certificate is there. */
	private Odpowiedz podpisanyWniosek(byte[] tresc) throws Exception {
		Element g;
		try {
			g = dom(tresc).getDocumentElement();
		} catch (Exception w) {
			throw new Blad(400, "niepoprawny XML wniosku: " + w.getMessage());
		}
		if (!"AuthTokenRequest".equals(g.getLocalName()) || !NS_AUTH.equals(g.getNamespaceURI()))
			throw new Blad(400, "oczekiwano AuthTokenRequest w przestrzeni " + NS_AUTH);
		String wyzwanie = tekst(element(g, "Challenge"));
		Instant wydane = wyzwania.remove(wyzwanie); // jednorazowe
		if (wydane == null)
			throw new Blad(400, "wyzwanie nieznane lub już użyte: " + wyzwanie);
		if (wydane.plus(waznoscWyzwania).isBefore(Instant.now()))
			throw new Blad(400, "wyzwanie wygasło: " + wyzwanie);
		String nip = tekst(element(g, "ContextIdentifier", "Nip"));
		if (!nip.matches("[0-9]{10}"))
			throw new Blad(400, "brak NIP kontekstu w ContextIdentifier/Nip");

		Uwierzytelnienie u = new Uwierzytelnienie();
		u.ref = numerReferencyjny("AU");
		u.nip = nip;
		u.poczatek = teraz();
		u.kod = 200;
		u.opis = "Uwierzytelnianie zakończone sukcesem";
		// the signature is not verified: only its presence with a signing certificate
		NodeList podpisy = g.getElementsByTagNameNS(DS, "Signature");
		NodeList certy = podpisy.getLength() == 0 ? null : ((Element) podpisy.item(0)).getElementsByTagNameNS(DS, "X509Certificate");
		if (certy == null || certy.getLength() == 0) {
			u.kod = 400;
			u.opis = "Uwierzytelnianie zakończone niepowodzeniem: brak podpisu ds:Signature z certyfikatem X509Certificate";
		} else
			try {
				CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certy.item(0).getTextContent().trim())));
			} catch (Exception w) {
				u.kod = 400;
				u.opis = "Uwierzytelnianie zakończone niepowodzeniem: nieczytelny certyfikat podpisu";
			}
		uwierzytelnienia.put(u.ref, u);
		Token t = nowyToken("auth", nip, u.ref, waznoscAuth);
		return json(202, new JSONObject().put("referenceNumber", u.ref).put("authenticationToken", opisTokenu(t)));
	}

	private Odpowiedz stanUwierzytelnienia(String ref, String bearer) {
		Token t = token(bearer, "auth");
		Uwierzytelnienie u = uwierzytelnienia.get(ref);
		if (u == null || !ref.equals(t.ref))
			throw new Blad(404, "nieznane uwierzytelnianie " + ref);
		// the first ask says "in progress", as the real service may
		JSONObject status = u.zapytan++ == 0 ? stan(100, "Uwierzytelnianie w toku") : stan(u.kod, u.opis);
		return json(200, new JSONObject().put("startDate", czas(u.poczatek)).put("authenticationMethod", "QualifiedSignature").put("status", status));
	}

	private Odpowiedz wykupienieTokenow(String bearer) {
		Token t = token(bearer, "auth");
		Uwierzytelnienie u = uwierzytelnienia.get(t.ref);
		if (u.kod != 200)
			throw new Blad(400, "uwierzytelnianie nieudane: " + u.opis);
		if (t.wykupiony)
			throw new Blad(400, "tokeny tego uwierzytelniania zostały już pobrane");
		t.wykupiony = true;
		Token dostep = nowyToken("dostep", t.nip, t.ref, waznoscDostepu), odswiezanie = nowyToken("odswiezanie", t.nip, t.ref, waznoscOdswiezania);
		return json(200, new JSONObject().put("accessToken", opisTokenu(dostep)).put("refreshToken", opisTokenu(odswiezanie)));
	}

	private Odpowiedz odswiezenieTokenu(String bearer) {
		Token o = token(bearer, "odswiezanie");
		return json(200, new JSONObject().put("accessToken", opisTokenu(nowyToken("dostep", o.nip, o.ref, waznoscDostepu))));
	}

	private Token nowyToken(String rodzaj, String nip, String ref, Duration waznosc) {
		Token t = new Token();
		t.wartosc = Base64.getUrlEncoder().withoutPadding().encodeToString(losowe(32));
		t.rodzaj = rodzaj;
		t.nip = nip;
		t.ref = ref;
		t.waznyDo = teraz().plus(waznosc);
		tokeny.put(t.wartosc, t);
		return t;
	}

	private static JSONObject opisTokenu(Token t) {
		return new JSONObject().put("token", t.wartosc).put("validUntil", czas(t.waznyDo));
	}

	/** The valid token of that kind from the Bearer header, or 401. */
	private Token token(String bearer, String rodzaj) {
		Token t = bearer == null ? null : tokeny.get(bearer);
		if (t == null || !t.rodzaj.equals(rodzaj))
			throw new Blad(401, "brak lub niewłaściwy token (" + rodzaj + ")");
		if (t.waznyDo.isBefore(Instant.now()))
			throw new Blad(401, "token wygasł " + czas(t.waznyDo));
		return t;
	}

	private Token token(String bearer) {
		return token(bearer, "dostep");
	}

	// ---- 7-12. sesja interaktywna, faktury, UPO ----

	private Odpowiedz otwarcieSesji(Token t, JSONObject j) throws Exception {
		JSONObject fc = j.getJSONObject("formCode");
		if (!"FA (3)".equals(fc.getString("systemCode")))
			throw new Blad(400, "obsługiwany jest tylko formularz FA (3), nie " + fc.getString("systemCode"));
		JSONObject sz = j.getJSONObject("encryption");
		Sesja s = new Sesja();
		s.klucz = kluczSymetryczny(sz.getString("encryptedSymmetricKey"));
		s.iv = wektor(sz.getString("initializationVector"));
		s.ref = numerReferencyjny("SO");
		s.nip = t.nip;
		s.otwarcie = teraz();
		s.waznaDo = s.otwarcie.plus(waznoscSesji);
		sesje.put(s.ref, s);
		return json(201, new JSONObject().put("referenceNumber", s.ref).put("validUntil", czas(s.waznaDo)));
	}

	/** Session of the token's NIP, or 404. */
	private Sesja sesja(String ref, Token t) {
		Sesja s = sesje.get(ref);
		if (s == null || !s.nip.equals(t.nip))
			throw new Blad(404, "nieznana sesja " + ref);
		return s;
	}

	private Odpowiedz wyslanieFaktury(Sesja s, JSONObject j) throws Exception {
		if (s.zamkniecie != null || s.waznaDo.isBefore(Instant.now()))
			throw new Blad(400, "sesja " + s.ref + " jest zamknięta lub wygasła");
		byte[] szyfr = Base64.getDecoder().decode(j.getString("encryptedInvoiceContent"));
		if (szyfr.length != j.getLong("encryptedInvoiceSize") || !base64(skrot(szyfr)).equals(j.getString("encryptedInvoiceHash")))
			throw new Blad(400, "rozmiar lub skrót zaszyfrowanej faktury nie zgadza się z encryptedInvoiceSize/encryptedInvoiceHash");
		byte[] xml;
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, s.klucz, new IvParameterSpec(s.iv));
			xml = aes.doFinal(szyfr);
		} catch (Exception w) {
			throw new Blad(400, "nie da się odszyfrować faktury kluczem sesji: " + w);
		}
		if (xml.length != j.getLong("invoiceSize") || !base64(skrot(xml)).equals(j.getString("invoiceHash")))
			throw new Blad(400, "rozmiar lub skrót faktury po odszyfrowaniu nie zgadza się z invoiceSize/invoiceHash");

		FakturaSesji fs = new FakturaSesji();
		fs.ref = numerReferencyjny("EE");
		fs.czas = teraz();
		s.faktury.put(fs.ref, fs);
		try {
			Faktura f = fakturaZXml(xml);
			if (!f.nipSprzedawcy.equals(s.nip))
				throw new Blad(410, "NIP sprzedawcy " + f.nipSprzedawcy + " nie jest NIP-em kontekstu " + s.nip);
			Faktura org = faktury.values().stream()
					.filter(x -> x.nipSprzedawcy.equals(f.nipSprzedawcy) && x.nrFaktury.equals(f.nrFaktury)).findFirst().orElse(null);
			if (org != null) {
				fs.kod = 440;
				fs.opis = "Duplikat faktury";
				fs.oryginal = org;
			} else {
				f.przyjecie = fs.czas;
				f.zapis = czasZapisu();
				f.nrKsef = f.nipSprzedawcy + "-" + dzien(f.zapis) + "-" + hex(6);
				f.sesja = s.ref;
				faktury.put(f.nrKsef, f);
				fs.kod = 200;
				fs.opis = "Sukces";
				fs.faktura = f;
			}
		} catch (Blad b) {
			fs.kod = b.kod;
			fs.opis = b.getMessage();
		}
		return json(202, new JSONObject().put("referenceNumber", fs.ref));
	}

	private Odpowiedz zamkniecieSesji(Sesja s) {
		if (s.zamkniecie != null)
			throw new Blad(400, "sesja " + s.ref + " jest już zamknięta");
		s.zamkniecie = teraz();
		return new Odpowiedz(204, null, new byte[0]);
	}

	private Odpowiedz stanFaktury(Sesja s, String ref) {
		FakturaSesji fs = s.faktury.get(ref);
		if (fs == null)
			throw new Blad(404, "nieznana faktura " + ref + " w sesji " + s.ref);
		JSONObject j = new JSONObject().put("referenceNumber", fs.ref).put("ordinalNumber", new ArrayList<>(s.faktury.keySet()).indexOf(ref) + 1)
				.put("invoicingDate", czas(fs.czas));
		if (fs.zapytan++ == 0) // pierwsze pytanie: w trakcie przetwarzania
			return json(200, j.put("status", stan(150, "Trwa przetwarzanie")));
		JSONObject status = stan(fs.kod, fs.opis);
		if (fs.kod == 200) {
			Faktura f = fs.faktura;
			j.put("invoiceNumber", f.nrFaktury).put("ksefNumber", f.nrKsef).put("invoiceHash", f.skrot)
					.put("permanentStorageDate", czas(f.zapis)).put("upoDownloadUrl", adres() + "upo/" + s.ref + "/" + f.nrKsef);
		} else if (fs.kod == 440)
			status.put("details", new JSONArray().put("Duplikat faktury. Faktura o numerze KSeF: " + fs.oryginal.nrKsef + " została już prawidłowo przesłana do systemu w sesji: " + fs.oryginal.sesja + "."))
					.put("extensions", new JSONObject().put("originalKsefNumber", fs.oryginal.nrKsef).put("originalSessionReferenceNumber", fs.oryginal.sesja));
		return json(200, j.put("status", status));
	}

	/** UPO of an invoice accepted in this session (made from the session and the invoice). */
	private Odpowiedz upo(Sesja s, String nrKsef) {
		Faktura f = faktury.get(nrKsef);
		if (f == null || !f.sesja.equals(s.ref))
			throw new Blad(404, "brak faktury " + nrKsef + " w sesji " + s.ref);
		String upo = """
				<?xml version="1.0" encoding="UTF-8"?>
				<Potwierdzenie xmlns="urn:stand-in:ksef:upo">
				  <NazwaPodmiotuPrzyjmujacego>KSeF stand-in (nie jest usługą Ministerstwa Finansów)</NazwaPodmiotuPrzyjmujacego>
				  <NumerReferencyjnySesji>%s</NumerReferencyjnySesji>
				  <Uwierzytelnienie><IdKontekstu><Nip>%s</Nip></IdKontekstu></Uwierzytelnienie>
				  <DataOtwarciaSesji>%s</DataOtwarciaSesji>
				  <Dokument>
				    <NipSprzedawcy>%s</NipSprzedawcy>
				    <NumerKSeFDokumentu>%s</NumerKSeFDokumentu>
				    <NumerFaktury>%s</NumerFaktury>
				    <DataWystawieniaFaktury>%s</DataWystawieniaFaktury>
				    <DataPrzeslaniaDokumentu>%s</DataPrzeslaniaDokumentu>
				    <DataNadaniaNumeruKSeF>%s</DataNadaniaNumeruKSeF>
				    <SkrotDokumentu>%s</SkrotDokumentu>
				    <KodFormularza kodSystemowy="FA (3)">FA</KodFormularza>
				  </Dokument>
				</Potwierdzenie>
				""".formatted(esc(s.ref), esc(s.nip), czas(s.otwarcie), esc(f.nipSprzedawcy), esc(f.nrKsef), esc(f.nrFaktury),
				esc(f.dataWystawienia), czas(f.przyjecie), czas(f.zapis), f.skrot);
		return new Odpowiedz(200, "application/xml; charset=UTF-8", upo.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the FA(3) fields that the metadata need; a missing one gives status 450. */
	private static Faktura fakturaZXml(byte[] xml) {
		Element g;
		try {
			g = dom(xml).getDocumentElement();
		} catch (Exception w) {
			throw new Blad(450, "Błąd weryfikacji semantyki dokumentu faktury: niepoprawny XML (" + w.getMessage() + ")");
		}
		if (!"Faktura".equals(g.getLocalName()))
			throw new Blad(450, "Błąd weryfikacji semantyki dokumentu faktury: element główny " + g.getLocalName() + " zamiast Faktura");
		Faktura f = new Faktura();
		f.xml = xml;
		f.skrot = base64(skrot(xml));
		f.nipSprzedawcy = tekst(element(g, "Podmiot1", "DaneIdentyfikacyjne", "NIP"));
		f.nazwaSprzedawcy = tekst(element(g, "Podmiot1", "DaneIdentyfikacyjne", "Nazwa"));
		Element d2 = element(g, "Podmiot2", "DaneIdentyfikacyjne");
		f.nazwaNabywcy = tekst(element(d2, "Nazwa"));
		if (element(d2, "NIP") != null) {
			f.typNabywcy = "Nip";
			f.idNabywcy = tekst(element(d2, "NIP"));
		} else if (element(d2, "NrVatUE") != null) {
			f.typNabywcy = "VatUe";
			f.idNabywcy = tekst(element(d2, "KodUE")) + tekst(element(d2, "NrVatUE"));
		} else if (element(d2, "NrID") != null) {
			f.typNabywcy = "Other";
			f.idNabywcy = tekst(element(d2, "NrID"));
		} else
			f.typNabywcy = "None";
		for (Element p3 : dzieci(g, "Podmiot3")) {
			String nip = tekst(element(p3, "DaneIdentyfikacyjne", "NIP"));
			if (!nip.isEmpty())
				f.nipyPodmiotu3.add(nip);
		}
		f.nipUpowaznionego = tekst(element(g, "PodmiotUpowazniony", "DaneIdentyfikacyjne", "NIP"));
		Element fa = element(g, "Fa");
		f.waluta = tekst(element(fa, "KodWaluty"));
		f.dataWystawienia = tekst(element(fa, "P_1"));
		f.nrFaktury = tekst(element(fa, "P_2"));
		f.rodzaj = tekst(element(fa, "RodzajFaktury"));
		String p15 = tekst(element(fa, "P_15"));
		List<String> brak = new ArrayList<>();
		// Only the listed fields are checked, and the XML is not validated against the FA(3)
		// schema as the real service does. An invoice the real service would reject can therefore
		// be accepted here with code 200.
		if (!f.nipSprzedawcy.matches("[0-9]{10}"))
			brak.add("Podmiot1/DaneIdentyfikacyjne/NIP");
		for (String[] p : new String[][] { { "KodWaluty", f.waluta }, { "P_1", f.dataWystawienia }, { "P_2", f.nrFaktury },
				{ "RodzajFaktury", f.rodzaj }, { "P_15", p15 } })
			if (p[1].isEmpty())
				brak.add("Fa/" + p[0]);
		if (!brak.isEmpty())
			throw new Blad(450, "Błąd weryfikacji semantyki dokumentu faktury: brak " + String.join(", ", brak));
		try {
			LocalDate.parse(f.dataWystawienia);
			f.brutto = new BigDecimal(p15);
			for (Element e : dzieci(fa, null))
				if (e.getLocalName().startsWith("P_13_"))
					f.netto = f.netto.add(new BigDecimal(tekst(e)));
		} catch (Exception w) {
			throw new Blad(450, "Błąd weryfikacji semantyki dokumentu faktury: " + w.getMessage());
		}
		return f;
	}

	// ---- 13. metadane ----

	/** Invoices of the NIP as the given subject, stored within the PermanentStorage range, oldest first. */
	private List<Faktura> wybor(String nip, JSONObject filtry) {
		String podmiot = filtry.getString("subjectType");
		JSONObject zakres = filtry.getJSONObject("dateRange");
		if (!"PermanentStorage".equals(zakres.getString("dateType")))
			throw new Blad(400, "obsługiwany jest tylko dateType PermanentStorage");
		Instant od = Instant.parse(zakres.getString("from"));
		Instant doCzasu = zakres.has("to") && !zakres.isNull("to") ? Instant.parse(zakres.getString("to")) : Instant.now();
		List<Faktura> w = new ArrayList<>();
		for (Faktura f : faktury.values()) {
			boolean podmiotu = switch (podmiot) {
				case "Subject1" -> f.nipSprzedawcy.equals(nip);
				case "Subject2" -> "Nip".equals(f.typNabywcy) && f.idNabywcy.equals(nip);
				case "Subject3" -> f.nipyPodmiotu3.contains(nip);
				case "SubjectAuthorized" -> f.nipUpowaznionego.equals(nip);
				default -> throw new Blad(400, "nieznany subjectType " + podmiot);
			};
			if (podmiotu && !f.zapis.isBefore(od) && !f.zapis.isAfter(doCzasu))
				w.add(f);
		}
		w.sort((a, b) -> a.zapis.compareTo(b.zapis));
		return w;
	}

	private Odpowiedz metadane(Token t, Map<String, String> q, JSONObject j) {
		int strona = Integer.parseInt(q.getOrDefault("pageOffset", "0")), rozmiar = Integer.parseInt(q.getOrDefault("pageSize", "10"));
		if (strona < 0 || rozmiar < 1 || rozmiar > 250)
			throw new Blad(400, "pageOffset >= 0, pageSize 1..250");
		List<Faktura> w = wybor(t.nip, j);
		JSONArray lista = new JSONArray();
		long poczatek = (long) strona * rozmiar;
		for (long i = poczatek; i < Math.min(w.size(), poczatek + rozmiar); i++)
			lista.put(metadaneFaktury(w.get((int) i)));
		return json(200, new JSONObject().put("invoices", lista).put("hasMore", poczatek + rozmiar < w.size()).put("isTruncated", false));
	}

	private static JSONObject metadaneFaktury(Faktura f) {
		JSONObject id = new JSONObject().put("type", f.typNabywcy);
		if (f.idNabywcy != null)
			id.put("value", f.idNabywcy);
		return new JSONObject().put("ksefNumber", f.nrKsef).put("invoiceNumber", f.nrFaktury).put("invoicingDate", czas(f.przyjecie))
				.put("acquisitionDate", czas(f.zapis)).put("permanentStorageDate", czas(f.zapis)).put("issueDate", f.dataWystawienia)
				.put("invoiceType", typFaktury(f.rodzaj)).put("currency", f.waluta).put("grossAmount", f.brutto).put("netAmount", f.netto)
				.put("invoiceHash", f.skrot).put("seller", new JSONObject().put("nip", f.nipSprzedawcy).put("name", f.nazwaSprzedawcy))
				.put("buyer", new JSONObject().put("identifier", id).put("name", f.nazwaNabywcy))
				.put("formCode", new JSONObject().put("systemCode", "FA (3)").put("schemaVersion", "1-0E").put("value", "FA"));
	}

	/** RodzajFaktury of FA(3) as the metadata type (VAT -> Vat, KOR_ZAL -> KorZal). */
	private static String typFaktury(String rodzaj) {
		StringBuilder b = new StringBuilder();
		for (String c : rodzaj.split("_"))
			if (!c.isEmpty())
				b.append(c.charAt(0)).append(c.substring(1).toLowerCase());
		return b.toString();
	}

	// ---- 14-16. eksport paczki ----

	private Odpowiedz eksport(Token t, JSONObject j) throws Exception {
		JSONObject sz = j.getJSONObject("encryption");
		if (sz.has("publicKeyId") && !idKlucza.equals(sz.getString("publicKeyId")))
			throw new Blad(400, "nieznany publicKeyId " + sz.getString("publicKeyId"));
		SecretKey klucz = kluczSymetryczny(sz.getString("encryptedSymmetricKey"));
		byte[] iv = wektor(sz.getString("initializationVector"));
		List<Faktura> w = wybor(t.nip, j.getJSONObject("filters"));
		Eksport e = new Eksport();
		e.ref = numerReferencyjny("EX");
		e.nip = t.nip;
		e.ucieta = w.size() > fakturWPaczce;
		if (e.ucieta)
			w = w.subList(0, fakturWPaczce);
		e.liczbaFaktur = w.size();
		e.ostatniZapis = w.isEmpty() ? null : w.getLast().zapis;
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		for (int i = 0; i < w.size(); i += fakturWCzesci) {
			ByteArrayOutputStream bajty = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bajty)) {
				for (Faktura f : w.subList(i, Math.min(w.size(), i + fakturWCzesci))) {
					zip.putNextEntry(new ZipEntry(f.nrKsef + ".xml"));
					zip.write(f.xml);
					zip.closeEntry();
				}
			}
			aes.init(Cipher.ENCRYPT_MODE, klucz, new IvParameterSpec(iv));
			e.czesci.add(aes.doFinal(bajty.toByteArray()));
		}
		eksporty.put(e.ref, e);
		return json(201, new JSONObject().put("referenceNumber", e.ref));
	}

	private Odpowiedz stanEksportu(Token t, String ref) {
		Eksport e = eksporty.get(ref);
		if (e == null || !e.nip.equals(t.nip))
			throw new Blad(404, "nieznany eksport " + ref);
		if (e.zapytan++ == 0)
			return json(200, new JSONObject().put("status", stan(100, "Eksport w toku")));
		JSONArray czesci = new JSONArray();
		for (int i = 0; i < e.czesci.size(); i++)
			czesci.put(new JSONObject().put("ordinalNumber", i + 1).put("partName", e.ref + "-" + (i + 1) + ".zip.aes").put("method", "GET")
					.put("url", adres() + "czesci/" + e.ref + "/" + (i + 1)).put("encryptedPartSize", e.czesci.get(i).length)
					.put("encryptedPartHash", base64(skrot(e.czesci.get(i)))));
		JSONObject paczka = new JSONObject().put("invoiceCount", e.liczbaFaktur).put("parts", czesci).put("isTruncated", e.ucieta);
		if (e.ostatniZapis != null)
			paczka.put("lastPermanentStorageDate", czas(e.ostatniZapis));
		return json(200, new JSONObject().put("status", stan(200, "Eksport zakończony sukcesem")).put("package", paczka));
	}

	private Odpowiedz czescEksportu(String ref, int nr) {
		Eksport e = eksporty.get(ref);
		if (e == null || nr < 1 || nr > e.czesci.size())
			throw new Blad(404, "nieznana część " + nr + " eksportu " + ref);
		return new Odpowiedz(200, "application/octet-stream", e.czesci.get(nr - 1));
	}

	// ---- 17. pobranie jednej faktury ----

	private Odpowiedz pobranieFaktury(Token t, String nrKsef) {
		if (limitPobran > 0) {
			Deque<Instant> d = pobrania.computeIfAbsent(t.nip, k -> new ArrayDeque<>());
			Instant teraz = Instant.now();
			while (!d.isEmpty() && !d.peekFirst().plusSeconds(60).isAfter(teraz))
				d.pollFirst();
			if (d.size() >= limitPobran) {
				long s = Math.max(1, Duration.between(teraz, d.peekFirst().plusSeconds(60)).toSeconds() + 1);
				return json(429, new JSONObject().put("status", stan(429, "Too Many Requests").put("details", new JSONArray()
						.put("Przekroczono limit " + limitPobran + " pobrań faktur na minutę. Spróbuj ponownie po " + s + " s."))));
			}
			d.addLast(teraz);
		}
		Faktura f = faktury.get(nrKsef);
		if (f == null || !(f.nipSprzedawcy.equals(t.nip) || ("Nip".equals(f.typNabywcy) && f.idNabywcy.equals(t.nip))
				|| f.nipyPodmiotu3.contains(t.nip) || f.nipUpowaznionego.equals(t.nip)))
			throw new Blad(404, "brak faktury " + nrKsef + " dostępnej dla NIP " + t.nip);
		return new Odpowiedz(200, "application/xml; charset=UTF-8", f.xml);
	}

	// ---- pomoce ----

	/** RSA-OAEP (SHA-256, MGF1 SHA-256) unwrapping of the client's AES-256 key. */
	private SecretKey kluczSymetryczny(String zaszyfrowany) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			rsa.init(Cipher.DECRYPT_MODE, kluczeRsa.getPrivate(),
					new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			byte[] k = rsa.doFinal(Base64.getDecoder().decode(zaszyfrowany));
			if (k.length != 32)
				throw new IllegalArgumentException("klucz ma " + k.length + " bajtów zamiast 32");
			return new SecretKeySpec(k, "AES");
		} catch (Exception w) {
			throw new Blad(400, "nie da się odszyfrować klucza symetrycznego: " + w.getMessage());
		}
	}

	private static byte[] wektor(String b64) {
		byte[] iv = Base64.getDecoder().decode(b64);
		if (iv.length != 16)
			throw new Blad(400, "initializationVector ma " + iv.length + " bajtów zamiast 16");
		return iv;
	}

	/** Storage times are unique (to the millisecond), so that a truncated export always moves on. */
	private Instant czasZapisu() {
		Instant t = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		if (!t.isAfter(ostatniZapis))
			t = ostatniZapis.plusMillis(1);
		return ostatniZapis = t;
	}

	private static Instant teraz() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS);
	}

	/** ISO-8601 in UTC with seconds and Z (milliseconds only when there are any). */
	private static String czas(Instant t) {
		return DateTimeFormatter.ISO_INSTANT.format(t.truncatedTo(ChronoUnit.MILLIS));
	}

	/** yyyyMMdd of the UTC day. */
	private static String dzien(Instant t) {
		return LocalDate.ofInstant(t, ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private static String numerReferencyjny(String rodzaj) {
		return dzien(Instant.now()) + "-" + rodzaj + "-" + hex(5) + "-" + hex(5) + "-" + hex(1);
	}

	private static JSONObject stan(int kod, String opis) {
		return new JSONObject().put("code", kod).put("description", opis);
	}

	private static Odpowiedz blad(int kod, String opis) {
		return json(kod, new JSONObject().put("status", stan(kod, opis).put("details", new JSONArray().put(opis))));
	}

	private static Odpowiedz json(int kod, Object o) {
		return new Odpowiedz(kod, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Document dom(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** Direct child elements by local name (all when null). */
	private static List<Element> dzieci(Element e, String nazwa) {
		List<Element> w = new ArrayList<>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element d && (nazwa == null || nazwa.equals(d.getLocalName())))
					w.add(d);
		return w;
	}

	/** First element along the path of local names, or null. */
	private static Element element(Element e, String... sciezka) {
		for (String s : sciezka) {
			List<Element> d = dzieci(e, s);
			e = d.isEmpty() ? null : d.getFirst();
		}
		return e;
	}

	private static String tekst(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static String tekst(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] skrot(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(b);
		} catch (Exception w) {
			throw new IllegalStateException(w);
		}
	}

	private static String base64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static byte[] losowe(int n) {
		byte[] b = new byte[n];
		los.nextBytes(b);
		return b;
	}

	private static String hex(int bajtow) {
		return HexFormat.of().withUpperCase().formatHex(losowe(bajtow));
	}
}
