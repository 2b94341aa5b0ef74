/*
 * Runs the client side of the KSeF e-invoicing API for one profile record at a time. It sends
 * outgoing invoices on a background thread per profile and downloads invoice metadata and XML into
 * "pobrane" rows. It also signs the login challenge with XAdES and renders invoice verification QR
 * images. Every API call first goes through autoryzacja, which keeps access and refresh tokens,
 * their expiry times and the server's public-key certificate cached in the profile record, saved
 * with zapis. The two static maps are shared between threads, and every access to them in this
 * class synchronizes on the map object itself.
 */
package pl.telrelin.ksef.ksef;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;
import eu.europa.esig.dss.xml.utils.DOMDocument;

import io.nayuki.qrcodegen.QrCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.w3c.dom.Element;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.pomoce.HTTP;
import pl.telrelin.ksef.pomoce.XML;

/**
 * Komunikacja z KSeF. Wątek do wysyłki faktur, autoryzacja, wysyłanie i pobieranie metadanych faktur. Generowanie kodu QR.
 */
public class Ksef
	{

	/** sesje wysyłki faktur według identyfikatorów profili. */
	public static final Map<Long, Ksef> sesjeWysylania;

	/** liczniki trwających pobierań faktur według identyfikatorów profili. */
	public static final Map<Long, Integer> sesjePobierania;

	/**
	 * Progress signals passed to download callbacks along with the profile id: przybyloFaktur
	 * after each metadata page, zmienioneWartosci after each saved XML or export part, and koniec
	 * when a download run ends.
	 */
	public enum OdpowiedzZwrotnej
		{
		przybyloFaktur, zmienioneWartosci, koniec
		}

	/**
	 * Either appends the invoice to the running send session of this profile or creates one and
	 * starts its thread. The whole check-and-create runs under the lock on sesjeWysylania. wysylka
	 * removes a session only under the same lock and only once its list is empty. So a new invoice
	 * either joins a list the running thread will still drain, or it starts a fresh session.
	 */
	public static void fakturaDoWysylki(long profilId, Rekord faktura, Consumer<Rekord> ksefWpisany)
		{
		TTKSeF.log.info("faktura do wysylki " + faktura.get("nr_faktury").t());
		synchronized (sesjeWysylania)
			{
			if (sesjeWysylania.containsKey(profilId))
				{
				sesjeWysylania.get(profilId).faktury.add(faktura);
				}
			else
				{
				Rekord profil;
				try
					{
					// Any failure to load the profile row becomes a RuntimeException with a fixed
					// message, and the original exception is not attached.
					profil = new Rekord("profile", profilId);
					}
				catch (Exception w)
					{
					throw new RuntimeException("brak domyślnego profilu KSeF");
					}
				// The thread name combines the profile id with the current millisecond so that log
				// lines from different runs can be told apart.
				String nazwa = "thKsefW-" + profilId + "-" + System.currentTimeMillis();
				TTKSeF.log.fine("wątek ksef wysyłania " + nazwa);
				Ksef sesja = new Ksef(profil, faktura);
				// The session is registered before its thread starts, so a caller waiting on the
				// lock finds it and appends instead of starting a second sender for the same
				// profile.
				sesjeWysylania.put(profilId, sesja);
				sesja.watek = new Thread(() ->
					{
					sesja.wysylka(ksefWpisany);
					TTKSeF.log.fine("koniec wątku " + nazwa);
					}, nazwa);
				sesja.watek.start();
				}
			}
		}

	/**
	 * Mutable date pair filled by pobieranieMetadanych. It starts inverted (dataOd holds the
	 * requested end, dataDo the requested start) so that the first stored date widens it in both
	 * directions.
	 */
	static class ZakresDat
		{
		LocalDateTime dataOd;
		LocalDateTime dataDo;
		}

	/**
	 * Pobieranie metadanych i treści faktur do bazy z KSeF w osobnym wątku.
	 * 
	 * @param profilId identyfikator wierszu profilu.
	 * @param dataOd data początkowa sprawdzanego zakresu.
	 * @param dataDo data końcowa.
	 * @param pobrane funkcja zwrotna.
	 */
	public static void pobieraniePaczkiFaktur(long profilId, LocalDateTime dataOd, LocalDateTime dataDo, BiConsumer<OdpowiedzZwrotnej, Long> pobrane)
		{
		TTKSeF.log.info("pobieranie metadanych i paczki faktur od " + dataOd + " do " + dataDo);
		Rekord profil;
		try
			{
			profil = new Rekord("profile", profilId);
			}
		catch (Exception w)
			{
			throw new RuntimeException("brak domyślnego profilu KSeF");
			}
		Ksef sesja = new Ksef(profil);
		String nazwa = "thKsefM-" + profilId + "-" + System.currentTimeMillis();
		TTKSeF.log.fine("wątek ksef pobierania paczki " + nazwa);
		// Order matters: authorize, collect metadata (which narrows the range to the storage dates
		// of rows still lacking XML), export packages for that range only, then fetch any
		// still-missing XML one by one.
		sesja.watek = new Thread(() ->
			{
			try
				{
				sesja.autoryzacja();
				ZakresDat zd = sesja.pobieranieMetadanych(dataOd, dataDo, pobrane);
				// If no row without XML was seen, the range stays inverted, dataOd lies after
				// dataDo, and the package export is skipped entirely.
				if (!zd.dataOd.isAfter(zd.dataDo))
					sesja.pobieraniePaczkiXmlFaktur(zd.dataOd, zd.dataDo.plusSeconds(1L), pobrane);
				sesja.pobieranieXmlFaktur(pobrane);
				}
			catch (Exception w)
				{
				TTKSeF.bladZWyjatkiem("Nieudane pobieranie", "Nie udało się pobieranie paczki faktur.", w);
				}
			finally
				{
				// The koniec signal is in finally, so the listener hears it even when
				// authorization or a download step throws.
				zwrotna(pobrane, OdpowiedzZwrotnej.koniec, sesja.profil.id);
				TTKSeF.log.fine("koniec wątku " + nazwa);
				}
			}, nazwa);
		sesja.watek.start();
		}

	/**
	 * Pobieranie do bazy tylko treści XML nieznanych faktur, które metadane są pobrane z Ksef.
	 * 
	 * @param profilId identyfikator wierszu profilu.
	 * @param xmlPobrane funkcja zwrotna.
	 */
	public static void pobieranieSamychXML(long profilId, BiConsumer<OdpowiedzZwrotnej, Long> xmlPobrane)
		{
		TTKSeF.log.info("pobieranie samych XML");
		Rekord profil;
		try
			{
			profil = new Rekord("profile", profilId);
			}
		catch (Exception w)
			{
			throw new RuntimeException("brak domyślnego profilu KSeF");
			}
		Ksef sesja = new Ksef(profil);
		String nazwa = "thKsefM-" + profilId + "-" + System.currentTimeMillis();
		TTKSeF.log.fine("wątek ksef pobierania samych xml " + nazwa);
		// Here koniec is sent only when authorization and the download finish without an
		// exception; on failure the error is just logged, with no dialog.
		sesja.watek = new Thread(() ->
			{
			try
				{
				sesja.autoryzacja();
				sesja.pobieranieXmlFaktur(xmlPobrane);
				zwrotna(xmlPobrane, OdpowiedzZwrotnej.koniec, sesja.profil.id);
				TTKSeF.log.fine("koniec wątku " + nazwa);
				}
			catch (Exception w)
				{
				TTKSeF.log.severe("nieudane pobieranie XML faktur " + w);
				}
			}, nazwa);
		sesja.watek.start();
		}

	/**
	 * Pobieranie do bazy jednej faktury. Błędy są pokazywane w oknach dialogowych.
	 * 
	 * @param profilId identyfikator wierszu profilu.
	 * @param id identyfikator wierszu faktury.
	 */
	public static void pobieranieJednejFaktury(long profilId, long id)
		{
		TTKSeF.log.info("pobieranie xml faktury " + id);
		Rekord profil;
		try
			{
			// to jest poza sprawdzaniem kolejki, więc nie trzeba zliczać użycia
			profil = new Rekord("profile", profilId);
			}
		catch (Exception w)
			{
			throw new RuntimeException("brak domyślnego profilu KSeF");
			}
		// Runs on the caller's thread with no background thread. Errors inside
		// pobieranieXmlJednejFaktury already show their own dialogs, so this catch only logs.
		Ksef sesja = new Ksef(profil);
		try
			{
			sesja.pobieranieXmlJednejFaktury(id);
			}
		catch (Exception w)
			{
			TTKSeF.log.severe("nieudane pobieranie jednej faktury " + w);
			}
		}

	public static BufferedImage qr(Rekord profil, JSONObject meta, int krawedz, int kwadrat)
		{
		// The profile's "srodowisko" value indexes Srodowiska (0 TEST, 1 DEMO, 2 PROD). The hash
		// is re-encoded from standard to URL-safe Base64 without padding. Example: a 32-byte
		// SHA-256 is 44 characters with one "=" in standard form and 43 characters here, with "+"
		// and "/" turned into "-" and "_".
		String url = Srodowiska.values()[profil.get("srodowisko").l()].qrUrl() + meta.getJSONObject("seller").getString("nip") + "/"
				+ LocalDate.parse(meta.getString("issueDate")).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "/"
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(meta.getString("invoiceHash")));
		QrCode qr = QrCode.encodeText(url, QrCode.Ecc.MEDIUM);
		// The image side is (modules + 2·krawedz)·kwadrat pixels. Example: a 29-module code with
		// krawedz 4 and kwadrat 5 gives (29 + 8)·5 = 185 pixels.
		BufferedImage o = new BufferedImage((qr.size + krawedz * 2) * kwadrat, (qr.size + krawedz * 2) * kwadrat, BufferedImage.TYPE_INT_RGB);
		// Each pixel maps to module (x/kwadrat − krawedz). Pixels in the border map to negative or
		// too-large coordinates, for which the qrcodegen getModule returns false, so they are
		// painted white.
		for (int y = 0; y < o.getHeight(); y++)
			for (int x = 0; x < o.getWidth(); x++)
				o.setRGB(x, y, qr.getModule(x / kwadrat - krawedz, y / kwadrat - krawedz) ? 0x000000 : 0xffffff);
		return o;
		}

	/** Faktura wybrana dzięki kolejce. */
	public Rekord faktura = null;

	/** Wątek sesji Ksef. */
	public Thread watek;

	/**
	 * Profile row shared by all steps of the session. Tokens, their expiry times and the KSeF
	 * public certificate are written back into it, so other sessions of the same profile reuse
	 * them.
	 */
	private final Rekord profil;
	/**
	 * Base API address of the profile's environment. Every endpoint path is appended to it
	 * directly, so it must end with "/".
	 */
	private final String url;

	/**
	 * Invoices waiting for this send session. It is guarded by the lock on sesjeWysylania because
	 * fakturaDoWysylki appends to it from other threads, and it is null in download sessions.
	 */
	private final LinkedList<Rekord> faktury;

	/**
	 * Send session seeded with its first invoice, so the thread's loop has work as soon as it
	 * starts.
	 */
	public Ksef(Rekord profil, Rekord faktura)
		{
		this.profil = profil;
		faktury = new LinkedList<>();
		url = Srodowiska.values()[profil.get("srodowisko").l()].url;
		faktury.add(faktura);
		TTKSeF.log.finer("utworzenie sesji " + profil.get("nazwa").t() + " dla faktury " + faktura.get("nr_faktury").t());
		}

	/**
	 * Download or single-fetch session. faktury stays null, so wysylka must not be run on it.
	 */
	public Ksef(Rekord profil)
		{
		this.profil = profil;
		this.faktury = null;
		url = Srodowiska.values()[profil.get("srodowisko").l()].url;
		TTKSeF.log.finer("utworzenie sesji " + profil.get("nazwa").t());
		}

	/**
	 * Drains the queue one invoice at a time, driving each through its status states. ksKolejka is
	 * sent and becomes ksZgloszona. ksZgloszona is polled until it gets ksNumer. ksNumer fetches
	 * the receipt and becomes ksUpo, and ksUpo is marked ksWyslana. The inner loop stops at
	 * ksWyslana or ksNic, or when the invoice is put back in the queue.
	 */
	private void wysylka(Consumer<Rekord> ksefWpisany)
		{
		while (!faktury.isEmpty())
			{
			synchronized (sesjeWysylania)
				{
				// Taken under the lock because other threads may be appending at the same moment.
				faktura = faktury.poll();
				}
			String numer = faktura.get("nr_faktury").t();
			TTKSeF.log.fine("początek wysyłki " + numer);
			try
				{
				// Authorization runs before each invoice, so a long queue renews tokens once they
				// come within four minutes of expiry.
				autoryzacja();
				boolean dalej = true;
				do
					{
					switch (faktura.get("status").l())
						{
						case Faktura.ksKolejka -> wyslanieFaktury();
						case Faktura.ksZgloszona ->
							{
							// Backoff between status polls. Sleeps are 100, 200, 400, 800, 1600,
							// 3200 and 6400 ms; after the last one czas becomes 12800 and polling
							// stops. That is 7 polls over about 12.7 s.
							long czas = 100L;
							do
								{
								try
									{
									Thread.sleep(czas);
									}
								catch (Exception e)
									{
									}
								pobranieNumeru(ksefWpisany);
								czas *= 2;
								}
							while (faktura.get("status").l() == Faktura.ksZgloszona && czas < 10_000L);
							// Still without a KSeF number after all polls: the invoice goes back
							// to the tail and the inner loop ends. The outer loop then moves on,
							// or takes the same invoice again with a fresh backoff if it is the
							// only one. Because the list is not empty, the session stays
							// registered.
							if (faktura.get("status").l() == Faktura.ksZgloszona)
								{
								synchronized (sesjeWysylania)
									{
									faktury.add(faktura); // zakolejkowanie z powrotem
									}
								dalej = false;
								}
							}
						case Faktura.ksNumer -> pobranieUpo();
						case Faktura.ksUpo ->
							{
							// ksUpo only means the receipt is stored; this step turns it into the
							// final ksWyslana state.
							faktura.get("status").l(Faktura.ksWyslana);
							faktura.zapis();
							}
						}
					}
				while (dalej && faktura.get("status").l() != Faktura.ksWyslana && faktura.get("status").l() != Faktura.ksNic); // statusy końcowe
				}
			catch (Exception w)
				{
				// A failure shows a dialog and leaves the invoice with whatever status was last
				// saved. It is not put back in the queue, and the loop continues with the next
				// invoice.
				TTKSeF.bladZWyjatkiem("Nieudana wysyłka", "Wysyłka faktury '" + numer + "' się nie powiodła.", w);
				}
			finally
				{
				// Cleared so that code reading the public field sees no invoice in progress
				// between iterations.
				faktura = null;
				}
			synchronized (sesjeWysylania)
				{
				// The check and the removal run under the same lock as fakturaDoWysylki. A session
				// is dropped only when nothing is left to send.
				if (faktury.isEmpty())
					sesjeWysylania.remove(profil.id); // zamknięcie sesji
				}
			}
		TTKSeF.log.fine("zamknięcie wątku " + Thread.currentThread().getName() + " dla profilu " + profil.id);
		}

	private void autoryzacja() throws Exception
		{
		TTKSeF.log.finer("autoryzacja");
		// Tokens that expire within the next four minutes count as expired, so a request started
		// now does not run into an expiry partway through.
		LocalDateTime zaMoment = LocalDateTime.now().plusMinutes(4);
		LocalDateTime waznoscDostepu = profil.get("waznosc_dostepu").c();
		// A missing access expiry also forces renewal. A still-valid refresh token allows the
		// cheaper refresh; otherwise the full signed challenge is run.
		if (waznoscDostepu == null || waznoscDostepu.isBefore(zaMoment))
			{
			LocalDateTime waznoscOdswiezania = profil.get("waznosc_odswiezania").c();
			if (waznoscOdswiezania != null && !waznoscOdswiezania.isBefore(zaMoment))
				odswiezenieAutoryzacji();
			else
				autoryzacjaWlasciwa();
			}
		}

	private String kluczPublicznyKsef(Rekord profil) throws Exception
		{
		// Cached certificate, re-downloaded when it is blank or expires within four minutes.
		String kpk = profil.get("klucz_publiczny").t();
		if (kpk == null || kpk.isBlank() || profil.get("waznosc_publicznego").c().isBefore(LocalDateTime.now().plusMinutes(4)))
			{
			TTKSeF.log.fine("pobranie klucza publicznego KSeF");
			HttpResponse<String> hres = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(new URI(url + "security/public-key-certificates")).header("Accept", "application/json").GET().build(),
					BodyHandlers.ofString());
			if (hres.statusCode() != HTTP.kodOk)
				HTTP.bladWyniku(hres);
			JSONArray ja = new JSONArray(hres.body());
			kpk = null;
			// Only certificates with the SymmetricKeyEncryption usage whose validFrom has already
			// passed are taken. Each match overwrites and saves the previous one, so when several
			// match, the last in the array is kept.
			for (Object o1 : ja)
				if (o1 instanceof JSONObject jo1)
					for (Object o2 : jo1.getJSONArray("usage"))
						{
						if ("SymmetricKeyEncryption".equals(o2) && czasZHttp(jo1.getString("validFrom")).isBefore(LocalDateTime.now()))
							{
							kpk = jo1.getString("certificate");
							profil.get("klucz_publiczny").t(kpk);
							profil.get("waznosc_publicznego").c(czasZHttp(jo1.getString("validTo")));
							profil.get("id_publicznego").t(jo1.getString("publicKeyId"));
							profil.zapis();
							}
						}
			// No suitable certificate: the exception carries the whole server list, indented by
			// two spaces, for diagnosis.
			if (kpk == null)
				throw new RuntimeException("brak pobranego klucza " + ja.toString(2));
			TTKSeF.log.finest("klucz publiczny KSeF " + kpk.length());
			}
		return kpk;
		}

	private void autoryzacjaWlasciwa() throws Exception
		{
		// Full login, step one: the server issues a challenge string that has to be embedded in a
		// signed request.
		HttpResponse<String> hres = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(url + "auth/challenge"))
				.header("Accept", "application/json").POST(HttpRequest.BodyPublishers.noBody()).build(), BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodOk)
			HTTP.bladWyniku(hres);
		String tokenChallenge = new JSONObject(hres.body()).getString("challenge");
		TTKSeF.log.finest("challenge " + tokenChallenge);
		// Builds the AuthTokenRequest document: the challenge, the profile NIP as context, and the
		// certificateSubject identifier type, all in the auth token namespace.
		XML xmlAutoryzacji = new XML()
			{
			@Override
			public NowyElement g()
				{
				return n("AuthTokenRequest", "xmlns", "http://ksef.mf.gov.pl/auth/token/2.0").e(n("Challenge", tokenChallenge))
						.e(n("ContextIdentifier").e(n("Nip", profil.get("nip").t()))).e(n("SubjectIdentifierType", "certificateSubject"));
				}
			};
		// The profile holds the certificate as Base64 DER and the private key as Base64 encrypted
		// PKCS#8, protected by the "haslo" password.
		String xmlPodpisany = podpisanieXml(xmlAutoryzacji, Base64.getDecoder().decode(profil.get("certyfikat").t()),
				Base64.getDecoder().decode(profil.get("klucz").t()), profil.get("haslo").t());
		// The signed XML is posted with verifyCertificateChain=false. A 202 reply carries a
		// reference number and a temporary authentication token used only for the status check and
		// the redeem call.
		hres = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(new URI(url + "auth/xades-signature" + HTTP.parametryUrl("verifyCertificateChain", "false")))
						.header("Accept", "application/json").header("Content-Type", "application/xml")
						.POST(HttpRequest.BodyPublishers.ofString(xmlPodpisany)).build(),
				BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodAccepted)
			HTTP.bladWyniku(hres);
		JSONObject jo = new JSONObject(hres.body());
		String numerRef = jo.getString("referenceNumber");
		String tAutoryzacji = jo.getJSONObject("authenticationToken").getString("token");
		String cAutoryzacji = jo.getJSONObject("authenticationToken").getString("validUntil");
		TTKSeF.log.finer("numer refrencyjny autoryzacji " + numerRef);
		TTKSeF.log.finer("token autoryzacji " + cAutoryzacji);

		// sprawdzanie, dopóki uwierzytelnianie jest w toku (kod 100)
		int kod;
		// Login runs asynchronously on the server, so its status is checked every 200 ms for as
		// long as the code is 100.
		do
			{
			Thread.sleep(200);
			hres = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(new URI(url + "auth/" + numerRef)).header("Accept", "application/json")
							.header("Authorization", "Bearer " + tAutoryzacji).GET().build(),
					BodyHandlers.ofString());
			if (hres.statusCode() != HTTP.kodOk)
				HTTP.bladWyniku(hres);
			jo = new JSONObject(hres.body());
			kod = jo.getJSONObject("status").getInt("code");
			TTKSeF.log.finest("sprawdzanie autoryzacji " + kod);
			}
		while (kod == 100);
		// Any final code other than 200 aborts the login, with the full status JSON in the
		// message.
		if (kod != 200)
			throw new RuntimeException("błąd uwierzytelniania\n" + jo.toString(2));

		// pobieranie tokenów
		hres = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(new URI(url + "auth/token/redeem")).header("Accept", "application/json")
						.header("Authorization", "Bearer " + tAutoryzacji).POST(HttpRequest.BodyPublishers.noBody()).build(),
				BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodOk)
			HTTP.bladWyniku(hres);
		// The redeem step returns the long-lived pair: an access token for API calls and a refresh
		// token for odswiezenieAutoryzacji. Both are saved with their expiry times converted to
		// local time.
		jo = new JSONObject(hres.body());
		JSONObject dostep = jo.getJSONObject("accessToken"), odswiezanie = jo.getJSONObject("refreshToken");
		LocalDateTime waznoscDostepu = czasZHttp(dostep.getString("validUntil")), waznoscOdswiezania = czasZHttp(odswiezanie.getString("validUntil"));
		profil.get("token_dostepu").t(dostep.getString("token"));
		profil.get("waznosc_dostepu").c(waznoscDostepu);
		profil.get("token_odswiezania").t(odswiezanie.getString("token"));
		profil.get("waznosc_odswiezania").c(waznoscOdswiezania);
		profil.zapis();
		TTKSeF.log.finest("dostep " + waznoscDostepu + ", odswiezanie " + waznoscOdswiezania);
		}

	private void odswiezenieAutoryzacji() throws Exception
		{
		TTKSeF.log.finer("odswiezenie");
		// The refresh token is sent as the bearer token. Only the access token and its expiry are
		// replaced, so once the refresh token itself nears expiry autoryzacja falls back to the
		// full login.
		HttpResponse<String> hres = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(new URI(url + "auth/token/refresh")).header("Accept", "application/json")
						.header("Authorization", "Bearer " + profil.get("token_odswiezania").t()).POST(HttpRequest.BodyPublishers.noBody()).build(),
				BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodOk)
			HTTP.bladWyniku(hres);
		JSONObject jo = new JSONObject(hres.body());
		JSONObject dostep = jo.getJSONObject("accessToken");
		LocalDateTime waznoscDostepu = czasZHttp(dostep.getString("validUntil"));
		profil.get("token_dostepu").t(dostep.getString("token"));
		profil.get("waznosc_dostepu").c(waznoscDostepu);
		profil.zapis();
		TTKSeF.log.finest("dostep " + waznoscDostepu);
		}

	private void wyslanieFaktury() throws Exception
		{
		TTKSeF.log.finer("otwarcie sesji " + faktura.get("nr_faktury").t());
		// The invoice XML is built first because the session-open request needs its form code: the
		// kodSystemowy and wersjaSchemy attributes plus the text of Naglowek/KodFormularza.
		XML xfaktura = Faktura.xmlFA3(faktura);
		Element xkf = xfaktura.e(xfaktura.glowny(), "Naglowek", "KodFormularza");

		// szyfrowanie klucza symetrycznego
		TTKSeF.log.finer("szyfrowanie klucza symetrycznego");
		// A new 256-bit AES key for this invoice. It is sent to the server wrapped with RSA-OAEP
		// (SHA-256, MGF1-SHA-256) under the KSeF public key. The same key and IV declared when
		// opening the session must encrypt the invoice, or the server cannot read it.
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256);
		SecretKey symk = kg.generateKey();
		Cipher szRsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(kluczPublicznyKsef(profil)));
		PublicKey pubk = CertificateFactory.getInstance("X.509").generateCertificate(bais).getPublicKey();
		bais.close();
		szRsa.init(Cipher.ENCRYPT_MODE, pubk,
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		byte[] zaszyfrowanyKlucz = szRsa.doFinal(symk.getEncoded());
		// 16 bytes is the AES block size, which CBC mode requires for the IV.
		byte[] wektorIni = new byte[16];
		new SecureRandom().nextBytes(wektorIni);

		// otwieranie sesji
		String tresc = new JSONStringer().object().key("formCode").object().key("systemCode").value(xkf.getAttribute("kodSystemowy")).key("schemaVersion")
				.value(xkf.getAttribute("wersjaSchemy")).key("value").value(xkf.getTextContent()).endObject().key("encryption").object()
				.key("encryptedSymmetricKey").value(Base64.getEncoder().encodeToString(zaszyfrowanyKlucz)).key("initializationVector")
				.value(Base64.getEncoder().encodeToString(wektorIni)).endObject().endObject().toString();
		// Opening an online session must return 201. Its reference number is saved on the invoice
		// right away, so later status and receipt calls can find the session even if a following
		// step fails.
		HttpResponse<String> hres = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(url + "sessions/online"))
				.header("Accept", "application/json").header("Content-Type", "application/json")
				.header("Authorization", "Bearer " + profil.get("token_dostepu").t()).POST(HttpRequest.BodyPublishers.ofString(tresc)).build(),
				BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodCreated)
			HTTP.bladWyniku(hres);
		JSONObject jo = new JSONObject(hres.body());
		String numerRef = jo.getString("referenceNumber");
		faktura.get("sesja_ksef").t(numerRef);
		faktura.zapis();
		TTKSeF.log.finest("otwarcie sesji " + numerRef + " " + czasZHttp(jo.getString("validUntil")));

		// szyfrowanie faktury
		TTKSeF.log.finer("szyfrowanie faktury");
		// The hash and size in the request are computed on this exact byte array, so the bytes
		// encrypted and the bytes hashed must be identical.
		byte[] bfaktura = xfaktura.napis(true, -1).getBytes(StandardCharsets.UTF_8);
		Cipher szAes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		szAes.init(Cipher.ENCRYPT_MODE, symk, new IvParameterSpec(wektorIni));
		// PKCS5 padding rounds up to the next multiple of 16 and always adds at least one byte.
		// Example: 1000 bytes encrypt to 1008, and 1008 bytes to 1024.
		byte[] zaszyfrowana = szAes.doFinal(bfaktura);

		// wysłanie faktury
		TTKSeF.log.finer("wysyłanie faktury");
		tresc = new JSONStringer().object().key("invoiceHash")
				.value(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bfaktura))).key("invoiceSize").value(bfaktura.length)
				.key("encryptedInvoiceHash")
				.value(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(zaszyfrowana))).key("encryptedInvoiceSize")
				.value(zaszyfrowana.length).key("encryptedInvoiceContent").value(Base64.getEncoder().encodeToString(zaszyfrowana)).key("offlineMode")
				.value(false).endObject().toString();
		hres = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(new URI(url + "sessions/online/" + faktura.get("sesja_ksef").t() + "/invoices")).header("Accept", "application/json")
						.header("Content-Type", "application/json").header("Authorization", "Bearer " + profil.get("token_dostepu").t())
						.POST(HttpRequest.BodyPublishers.ofString(tresc)).build(),
				BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodAccepted)
			HTTP.bladWyniku(hres);
		jo = new JSONObject(hres.body());
		faktura.get("nr_w_sesji").t(jo.getString("referenceNumber"));
		// The submitted status is saved before the session is closed. If the close fails, the
		// invoice is already marked ksZgloszona, and a later pass through wysylka polls for its
		// number instead of sending it again.
		faktura.get("status").l(Faktura.ksZgloszona); // status wysłania
		faktura.zapis();
		TTKSeF.log.finest("wysłanie faktury " + numerRef);

		// zamknięcie sesji
		TTKSeF.log.finer("zamkniecie sesji " + faktura.get("nr_faktury").t());
		// Closing must return 204; the invoice's own processing continues on the server and is
		// followed through pobranieNumeru.
		hres = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(url + "sessions/online/" + faktura.get("sesja_ksef").t() + "/close"))
				.header("Accept", "application/json").header("Authorization", "Bearer " + profil.get("token_dostepu").t())
				.POST(HttpRequest.BodyPublishers.noBody()).build(), BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodNoContent)
			HTTP.bladWyniku(hres);
		TTKSeF.log.finest("zamknięcie sesji");
		}

	private void pobranieNumeru(Consumer<Rekord> ksefWpisany) throws Exception
		{
		TTKSeF.log.finer("pobranie numeru KSeF " + faktura.get("nr_faktury").t());
		HttpResponse<String> hres = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(new URI(url + "sessions/" + faktura.get("sesja_ksef").t() + "/invoices/" + faktura.get("nr_w_sesji").t()))
						.header("Authorization", "Bearer " + profil.get("token_dostepu").t()).header("Accept", "application/json").GET().build(),
				BodyHandlers.ofString());
		if (hres.statusCode() != HTTP.kodOk)
			HTTP.bladWyniku(hres);
		JSONObject jo = new JSONObject(hres.body());
		// Code 200 means a number was assigned and 150 means still processing; in that case
		// nothing changes and the backoff in wysylka goes on. Code 440 reports a duplicate, and
		// every other code throws with the server's description.
		int kod = jo.getJSONObject("status").getInt("code");
		if (kod == 200)
			{
			String numerKsef = jo.getString("ksefNumber");
			faktura.get("nr_ksef").t(numerKsef);
			// The "upo" field holds the receipt download address for now; pobranieUpo later
			// replaces it with the receipt XML.
			faktura.get("upo").t(jo.getString("upoDownloadUrl"));
			faktura.get("status").l(Faktura.ksNumer); // status nadania KSeF
			faktura.zapis();
			zwrotna(ksefWpisany, faktura);
			TTKSeF.log.finest("numer KSeF " + numerKsef);
			}
		else if (kod == 150)
			TTKSeF.log.fine("oczekiwanie na KSeF");
		else if (kod == 440)
			{
			// For a duplicate, the server reports the KSeF number and session of the invoice that
			// was accepted earlier.
			JSONObject ext = jo.getJSONObject("status").getJSONObject("extensions");
			String numerKsef = ext.getString("originalKsefNumber"), sesjaKsef = ext.getString("originalSessionReferenceNumber");
			// The status is saved as ksNic before asking the user, so the invoice leaves the send
			// loop and is ready to be sent again if the answer is no.
			faktura.get("status").l(Faktura.ksNic); // do ponowienia wysyłki
			faktura.zapis();
			TTKSeF.log.info("numer KSeF duplikatu " + numerKsef + ", numer sesji " + sesjaKsef);
			if (TTKSeF.pytanie(null, "Duplikat faktury",
					"Faktura o tym numerze '" + faktura.get("nr_faktury").t() + "' została już wysłana do KSeF i otrzymała numer '" + numerKsef
							+ "'. Czy oznaczyć tę fakturę jako wysłaną, zakładając, że w KSeF jest dokładnie ta sama faktura?"))
				{
				// On a yes, the earlier KSeF number is adopted and the invoice goes straight to
				// ksWyslana without fetching a receipt.
				faktura.get("nr_ksef").t(numerKsef);
				faktura.get("status").l(Faktura.ksWyslana);
				faktura.zapis();
				zwrotna(ksefWpisany, faktura);
				TTKSeF.log.finest("numer KSeF duplikatu " + numerKsef);
				}
			}
		else
			throw new RuntimeException("błąd wysyłania: " + jo.getJSONObject("status").getString("description"));
		}

	private void pobranieUpo() throws Exception
		{
		TTKSeF.log.finer("pobranie UPO " + faktura.get("nr_faktury").t());
		String upoUrl = faktura.get("upo").t();
		// First try the stored address directly, with no bearer token. A non-200 reply is only
		// logged, and the status check below then falls back to the session endpoint.
		if (upoUrl.startsWith("http"))
			{
			HttpResponse<String> hres = HttpClient.newHttpClient()
					.send(HttpRequest.newBuilder(new URI(upoUrl)).header("Accept", "application/xml").GET().build(), BodyHandlers.ofString());
			if (hres.statusCode() != HTTP.kodOk) // ewentualnie skonfigurować cookies
				TTKSeF.log.severe("zły adres UPO " + upoUrl + " " + hres.body());
			else
				{
				String upo = hres.body();
				faktura.get("upo").t(upo);
				faktura.get("status").l(Faktura.ksUpo);
				faktura.zapis();
				TTKSeF.log.finest("upo z URL " + upo.length());
				}
			}
		// Also reached when "upo" holds no address starting with "http": the receipt is then
		// fetched from the session endpoint with the access token, and that reply must be 200.
		if (faktura.get("status").l() != Faktura.ksUpo)
			{ // mógł być błąd w powyższym
			HttpResponse<String> hres = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(new URI(url + "sessions/" + faktura.get("sesja_ksef").t() + "/invoices/ksef/" + faktura.get("nr_ksef").t() + "/upo"))
							.header("Authorization", "Bearer " + profil.get("token_dostepu").t()).header("Accept", "application/xml").GET().build(),
					BodyHandlers.ofString());
			if (hres.statusCode() != HTTP.kodOk)
				HTTP.bladWyniku(hres);
			String upo = hres.body();
			faktura.get("upo").t(upo);
			faktura.get("status").l(Faktura.ksUpo);
			faktura.zapis();
			TTKSeF.log.finest("upo z sesji " + upo.length());
			}
		}

	/**
	 * Pages through metadata for each of the four subject types, storing each invoice and widening
	 * zd to the storage dates of rows still without XML. An exception shows a dialog, and the
	 * range gathered up to that point is still returned.
	 */
	private ZakresDat pobieranieMetadanych(LocalDateTime dataOd, LocalDateTime dataDo, BiConsumer<OdpowiedzZwrotnej, Long> metaPobrane)
		{
		ZakresDat zd = new ZakresDat();
		zd.dataOd = dataDo;
		zd.dataDo = dataOd;
		try
			{
			TTKSeF.log.finer("pobieranie metadanych faktur od " + dataOd + " do " + dataDo);
			for (String st : new String[] { "Subject1", "Subject2", "Subject3", "SubjectAuthorized" })
				{
				// Filtering is always by permanent storage date, the same date type
				// metadaneFaktury uses to widen the range.
				String dt = "PermanentStorage";
				TTKSeF.log.finest("pobieranie " + st + " " + dt);
				// Page index, starting at 0 and increased by one per page; each page holds up to
				// 250 invoices.
				int strona = 0;
				JSONObject jo;
				do
					{
					try
						{
						// A 200 ms pause before every request; an interrupted sleep is ignored.
						Thread.sleep(200);
						}
					catch (Exception e)
						{
						}
					String tresc = new JSONStringer().object().key("subjectType").value(st).key("dateRange").object().key("dateType").value(dt)
							.key("from").value(httpZCzasu(dataOd)).key("to").value(httpZCzasu(dataDo)).endObject().endObject().toString();
					HttpResponse<String> hres = HttpClient.newHttpClient()
							.send(HttpRequest
									.newBuilder(new URI(url + "invoices/query/metadata" + HTTP.parametryUrl("pageOffset", Integer.toString(strona), "pageSize", "250")))
									.header("Authorization", "Bearer " + profil.get("token_dostepu").t()).header("Accept", "application/json")
									.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(tresc)).build(),
									BodyHandlers.ofString());
					if (hres.statusCode() != HTTP.kodOk)
						HTTP.bladWyniku(hres);
					jo = new JSONObject(hres.body());
					JSONArray metadane = jo.getJSONArray("invoices");
					TTKSeF.log.finest("strona " + strona + ", faktur " + metadane.length());
					for (Object o : metadane)
						if (o instanceof JSONObject jmeta)
							metadaneFaktury(jmeta, zd);
					// Sent after every page, including an empty one, so a listener can refresh its
					// list while the download is still running.
					zwrotna(metaPobrane, OdpowiedzZwrotnej.przybyloFaktur, profil.id);
					strona++;
					}
				while (jo.getBoolean("hasMore"));
				}
			}
		catch (Exception w)
			{
			TTKSeF.bladZWyjatkiem("Nieudane pobieranie", "Pobieranie metadanych faktur się nie powiodło.", w);
			}
		return zd;
		}

	/**
	 * Upserts one "pobrane" row keyed by KSeF number, escaped through Baza.napisSQL. Any failure
	 * is rethrown, which ends the whole metadata pass in pobieranieMetadanych.
	 */
	private void metadaneFaktury(JSONObject jmeta, ZakresDat zd)
		{
		try
			{
			String nrKsef = jmeta.getString("ksefNumber");
			// Only rows that are new or still have blank XML widen the range, so the later export
			// skips periods whose invoices are already complete.
			Rekord r = TTKSeF.db.rekord("pobrane", "nr_ksef = " + Baza.napisSQL(nrKsef));
			// zakres dat poszerzany tylko dla faktur bez pobranej treści XML
			if (r == null || r.get("xml").t().isBlank())
				{
				LocalDateTime d = czasZHttp(jmeta.getString("permanentStorageDate"));
				if (d.isBefore(zd.dataOd))
					zd.dataOd = d;
				if (d.isAfter(zd.dataDo))
					zd.dataDo = d;
				}
			// A row that already exists is updated in place, so running the metadata download
			// again does not create duplicates.
			if (r == null)
				r = new Rekord("pobrane");
			fakturaZMetadanych(r, jmeta);
			r.zapis();
			TTKSeF.log.fine("pobrane metadane faktury " + jmeta.getString("invoiceNumber") + " " + nrKsef);
			}
		catch (Exception w)
			{
			throw new RuntimeException("metadane faktury " + w);
			}
		}

	/**
	 * Copies metadata onto a row without saving it; the caller saves. The full metadata JSON goes
	 * to "meta" and keeps the seller NIP, issue date and hash keys that qr reads.
	 */
	private static void fakturaZMetadanych(Rekord faktura, JSONObject meta)
		{
		faktura.get("nr_faktury").t(meta.getString("invoiceNumber"));
		faktura.get("nr_ksef").t(meta.getString("ksefNumber"));
		faktura.get("czas").c(czasZHttp(meta.getString("invoicingDate")));
		faktura.get("czas_wpisu").c(czasZHttp(meta.getString("permanentStorageDate")));
		faktura.get("p1_nip").t(meta.getJSONObject("seller").getString("nip"));
		JSONObject nab = meta.getJSONObject("buyer").getJSONObject("identifier");
		// p2_nip is set only when the buyer identifier has a value; otherwise the field is left
		// untouched, and zapisXmlFaktury may fill it later from the XML.
		if (nab.has("value")) // identyfikator nabywcy może nie mieć wartości
			faktura.get("p2_nip").t(nab.getString("value"));
		faktura.get("meta").t(meta.toString());
		}

	/**
	 * Requests encrypted export packages per subject type and saves each contained invoice XML
	 * onto its row. Any exception ends all remaining types and shows one dialog.
	 */
	private void pobieraniePaczkiXmlFaktur(LocalDateTime dataOd, LocalDateTime dataDo, BiConsumer<OdpowiedzZwrotnej, Long> pobrane)
		{
		try
			{
			// The certificate is parsed once and reused for every export. idPublicznego comes from
			// the same kluczPublicznyKsef call, so the key id sent matches the key used.
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(kluczPublicznyKsef(profil)));
			PublicKey kluczPubliczny = CertificateFactory.getInstance("X.509").generateCertificate(bais).getPublicKey();
			bais.close();
			String idPublicznego = profil.get("id_publicznego").t();
			TTKSeF.log.info("pobieranie paczek faktur od " + dataOd + " do " + dataDo); //NON-NLS
			for (String st : new String[] { "Subject1", "Subject2", "Subject3", "SubjectAuthorized" })
				{
				String dt = "PermanentStorage";
				// Each subject type starts from the requested date; only its own truncated exports
				// move it.
				LocalDateTime dataOdTypu = dataOd;
				boolean ucieta;
				do
					{
					TTKSeF.log.finer("generowanie paczki " + st + " " + dt);

					// Each export request gets a new AES key and IV, because the server encrypts
					// that export's parts with the key sent in this request.
					KeyGenerator kg = KeyGenerator.getInstance("AES");
					kg.init(256);
					SecretKey kluczSymetryczny = kg.generateKey();
					Cipher szRsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"); // throws NoSuchPaddingException,
																																											// NoSuchAlgorithmException
					szRsa.init(Cipher.ENCRYPT_MODE, kluczPubliczny,
							new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
					String zaszyfrowanyKluczSymetryczny = Base64.getEncoder().encodeToString(szRsa.doFinal(kluczSymetryczny.getEncoded()));

					byte[] wektorInicjacyjny = new byte[16];
					new SecureRandom().nextBytes(wektorInicjacyjny);

					// wysłanie zapytania do serwera
					String tresc = new JSONStringer().object().key("encryption").object().key("encryptedSymmetricKey").value(zaszyfrowanyKluczSymetryczny)
							.key("initializationVector").value(Base64.getEncoder().encodeToString(wektorInicjacyjny)).key("publicKeyId").value(idPublicznego)
							.endObject().key("filters").object().key("subjectType").value(st).key("dateRange").object().key("dateType").value(dt).key("from")
							.value(httpZCzasu(dataOdTypu)).key("to").value(httpZCzasu(dataDo)).endObject().endObject().endObject().toString();
					// Creating an export must return 201; its reference number is then polled once
					// per second while the status code is 100.
					HttpResponse<String> hres = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(url + "invoices/exports"))
							.header("Authorization", "Bearer " + profil.get("token_dostepu").t())
							.header("Accept", "application/json").header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(tresc)).build(), BodyHandlers.ofString());
					TTKSeF.log.fine("generowanie paczki " + hres.statusCode());
					if (hres.statusCode() != HTTP.kodCreated)
						HTTP.bladWyniku(hres);

					String numer = new JSONObject(hres.body()).getString("referenceNumber");

					JSONObject jTresc;
					int kodOdpowiedzi;
					TTKSeF.log.finest("sprawdzanie odpowiedzi paczki");
					do
						{
						try
							{
							Thread.sleep(1_000);
							}
						catch (Exception e)
							{
							} // co sekundę
						hres = HttpClient.newHttpClient()
								.send(HttpRequest.newBuilder(new URI(url + "invoices/exports/" + numer))
										.header("Authorization", "Bearer " + profil.get("token_dostepu").t())
										.header("Accept", "application/json").GET().build(),
										BodyHandlers.ofString());
						TTKSeF.log.finest("odpowiedź paczki " + hres.statusCode());
						if (hres.statusCode() != HTTP.kodOk)
							HTTP.bladWyniku(hres);
						jTresc = new JSONObject(hres.body());
						kodOdpowiedzi = jTresc.getJSONObject("status").getInt("code");
						}
					while (kodOdpowiedzi == 100);

					// A final code other than 200 is handed to HTTP.bladWyniku together with the
					// last status response.
					if (kodOdpowiedzi != 200)
						HTTP.bladWyniku(hres);

					JSONObject jPakiet = jTresc.getJSONObject("package");
					JSONArray jCzesci = jPakiet.getJSONArray("parts");
					int liczbaCzesci = jCzesci.length();
					TTKSeF.log.finer("liczba części paczki " + liczbaCzesci);
					for (int i = 0; i < liczbaCzesci; i++)
						{
						JSONObject jCzesc = jCzesci.getJSONObject(i);
						// Each part has its own address and is downloaded with no bearer token;
						// any non-200 reply throws with the address, status, message text and body
						// length.
						String adresPaczki = jCzesc.getString("url");
						TTKSeF.log.finer("pobieranie paczki " + i);
						HttpResponse<byte[]> hrba = HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI(adresPaczki)).GET().build(),
								BodyHandlers.ofByteArray());
						TTKSeF.log.finer("pobieranie paczki " + i + " " + hrba.statusCode());
						if (hrba.statusCode() != HTTP.kodOk)
							throw new RuntimeException(hrba.request().uri().toString() + " " + hrba.statusCode() + " "
									+ HTTP.komunikat.get(hrba.statusCode()) + " (" + hrba.body().length + ")"); // włączyć fragment uri być może

						byte[] paczka = hrba.body();
						TTKSeF.log.finer("odszyfrowanie paczki " + i + " " + paczka.length); // NON-NLS

						// odszyfrowanie
						Cipher szAes = Cipher.getInstance("AES/CBC/PKCS5Padding");
						// Decrypted with the same key and IV that were sent when this export was
						// requested.
						szAes.init(Cipher.DECRYPT_MODE, kluczSymetryczny, new IvParameterSpec(wektorInicjacyjny));
						byte[] odszyfrowana = szAes.doFinal(paczka);
						TTKSeF.log.finer("paczka odszyfrowana " + i + " " + odszyfrowana.length); // NON-NLS

						// rozpakowanie
						TTKSeF.log.finer("rozpakowanie paczki " + i + " "); // NON-NLS
						// Each ".xml" entry is named after its KSeF number; entries with other
						// extensions are skipped.
						ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(odszyfrowana));
						ZipEntry poz = zip.getNextEntry();
						while (poz != null)
							{
							String nazwa = poz.getName();
							if (nazwa.endsWith(".xml")) // NON-NLS
								{
								// Removing the four characters of ".xml" leaves the KSeF number,
								// so an entry "X.xml" is stored on the row whose nr_ksef is "X".
								String nrKsef = nazwa.substring(0, nazwa.length() - 4);
								TTKSeF.log.finer("faktura z paczki " + nrKsef);
								try
									{
									// A failure to load or save one row is logged, and the
									// remaining entries of the part still go through.
									zapisXmlFaktury(new Rekord("pobrane", "nr_ksef = " + Baza.napisSQL(nrKsef)), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
									}
								catch (Exception w)
									{
									TTKSeF.log.severe("nieudany zapis faktury z paczki " + nrKsef + " " + w);
									}
								}
							poz = zip.getNextEntry();
							}
						// Sent once per part, after all of that part's entries.
						zwrotna(pobrane, OdpowiedzZwrotnej.zmienioneWartosci, profil.id);
						} // for części
					ucieta = jPakiet.getBoolean("isTruncated");
					if (ucieta)
						{
						// A truncated export is continued with a new request starting at the last
						// storage date it covered. Only this subject type's start moves, and a row
						// that shows up in both exports is just written again.
						dataOdTypu = czasZHttp(jPakiet.getString("lastPermanentStorageDate"));
						TTKSeF.log.fine("kolejna paczka od " + dataOdTypu);
						}
					}
				while (ucieta);
				TTKSeF.log.info("paczki faktur pobrane " + st + " " + dt); //NON-NLS
				}
			}
		catch (Exception w)
			{
			TTKSeF.bladZWyjatkiem("Nieudane pobieranie", "Pobieranie paczki faktur się nie powiodło.", w);
			}
		}

	private void pobieranieXmlFaktur(BiConsumer<OdpowiedzZwrotnej, Long> xmlWpisany)
		{
		// Takes only rows of this profile's NIP whose XML is null or empty, so a run resumes where
		// an earlier one stopped.
		List<Long> lid = TTKSeF.db.listaId("pobrane", "(" + Faktura.warunekSQLProfilu(profil.get("nip").t()) + ") and (xml is null or xml = '')", null);
		synchronized (sesjePobierania)
			{
			// A per-profile counter rather than a flag, so overlapping downloads for the same
			// profile each add one and take one away when they finish.
			sesjePobierania.put(profil.id, sesjePobierania.getOrDefault(profil.id, 0) + 1);
			}
		for (long id : lid)
			{
			String nrKsef = null;
			try
				{
				Rekord pob = new Rekord("pobrane", id);
				nrKsef = pob.get("nr_ksef").t();
				// pętla ze względu na ewentualne błędy
				int n = 8;
				// Each invoice gets a retry budget of 8. Success sets it to 0, a 401 costs 2 after
				// re-authorizing, a 406 costs 4, a rate limit costs 1 after the server's wait, and
				// any other reply costs 2 after 500 ms. Example: repeated 401s allow 4 attempts,
				// and repeated rate limits allow 8.
				do
					{
					WynikPobraniaXMLFaktury wynik = new WynikPobraniaXMLFaktury(HttpClient.newHttpClient().send(
							HttpRequest.newBuilder(new URI(url + "invoices/ksef/" + nrKsef)).header("Accept", "application/xml")
									.header("Authorization", "Bearer " + profil.get("token_dostepu").t()).GET().build(),
							BodyHandlers.ofString()));
					switch (wynik.kod())
						{
						case HTTP.kodOk ->
							{
							zapisXmlFaktury(pob, wynik.tresc());
							TTKSeF.log.finer("pobrana faktura " + pob.get("nr_faktury").t() + " " + nrKsef);
							zwrotna(xmlWpisany, OdpowiedzZwrotnej.zmienioneWartosci, profil.id);
							n = 0; // wyjście z pętli
							}
						case HTTP.kodUnauthorized ->
							{
							TTKSeF.log.fine("powtórna autoryzacja " + nrKsef);
							autoryzacja();
							n -= 2;
							}
						case HTTP.kodNotAcceptable ->
							{
							TTKSeF.log.severe("nieakceptowalne pobieranie XML " + nrKsef);
							n -= 4;
							}
						case WynikPobraniaXMLFaktury.kodLimitow ->
							{
							int czas = wynik.czas();
							TTKSeF.log.finer("oczekiwanie na pobieranie " + nrKsef + " " + czas);
							try
								{
								Thread.sleep(czas);
								}
							catch (Exception e)
								{
								}
							n--;
							}
						default ->
							{
							TTKSeF.log.severe("nieznana odpowiedź pobierania XML " + profil.id + " " + nrKsef + " " + wynik.kod() + " " + wynik.tresc());
							try
								{
								Thread.sleep(500);
								}
							catch (Exception e)
								{
								}
							n -= 2;
							}
						}
					}
				while (n > 0);
				}
			catch (Exception w)
				{
				// Errors are handled per invoice, so one failing row is logged and the loop
				// continues with the next id.
				TTKSeF.log.severe("błąd pobierania XML " + id + " " + nrKsef + " " + w.getMessage());
				}
			}
		synchronized (sesjePobierania)
			{
			// The decrement runs after all ids, since every exception inside the loop is caught
			// there.
			sesjePobierania.put(profil.id, sesjePobierania.getOrDefault(profil.id, 0) - 1);
			}
		}

	/**
	 * Pobieranie XML do bazy jednej faktury. Błędy są pokazywane w oknach dialogowych.
	 * 
	 * @param id identyfikator wierszu faktury.
	 */
	public void pobieranieXmlJednejFaktury(long id)
		{
		// A single attempt with no retry: each outcome other than success is shown in a dialog and
		// logged, and nothing is re-authorized on a 401.
		try
			{
			autoryzacja();
			Rekord pob = new Rekord("pobrane", id);
			String nrKsef = pob.get("nr_ksef").t();
			WynikPobraniaXMLFaktury wynik = new WynikPobraniaXMLFaktury(HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(new URI(url + "invoices/ksef/" + nrKsef)).header("Accept", "application/xml")
							.header("Authorization", "Bearer " + profil.get("token_dostepu").t()).GET().build(),
					BodyHandlers.ofString()));
			switch (wynik.kod())
				{
				case HTTP.kodOk ->
					{
					zapisXmlFaktury(pob, wynik.tresc());
					TTKSeF.log.finer("pobrana faktura " + pob.get("nr_faktury").t() + " " + nrKsef);
					}
				case HTTP.kodUnauthorized ->
					{
					TTKSeF.blad(null, "Błąd pobierania z KSeF", "Nieudana autoryzacja przy pobieraniu XML dla faktury " + nrKsef + ".");
					TTKSeF.log.severe("niedziałająca autoryzacja przy pobieraniu XML " + profil.id + " " + nrKsef);
					}
				case HTTP.kodNotAcceptable ->
					{
					TTKSeF.blad(null, "Błąd pobierania z KSeF", "Nieakceptowalne żądanie pobieranie XML dla faktury " + nrKsef + ".");
					TTKSeF.log.severe("nieakceptowalne pobieranie XML " + profil.id + " " + nrKsef);
					}
				case WynikPobraniaXMLFaktury.kodLimitow ->
					{
					TTKSeF.blad(null, "Błąd pobierania z KSeF", "Dla faktury " + nrKsef + " serwer przesłał komunikat:\n" + wynik.limit());
					TTKSeF.log.info("limit przekroczony przy pobieraniu XML " + profil.id + " " + nrKsef);
					}
				default ->
					{
					TTKSeF.blad(null, "Błąd pobierania z KSeF", "Nieznana odpowiedź przy pobieraniu XML dla faktury " + nrKsef + ".\n" + wynik.tresc());
					TTKSeF.log.severe("nieznana odpowiedź pobierania XML " + profil.id + " " + nrKsef + " " + wynik.kod() + " " + wynik.tresc());
					}
				}
			}
		catch (Exception w)
			{
			TTKSeF.blad(null, "Błąd pobierania z KSeF", "Nieznany błąd przy pobieraniu XML w profilu " + profil.get("nazwa").t());
			TTKSeF.log.severe("błąd pobierania XML " + id + " " + w.getMessage());
			}
		}

	/**
	 * Podpisanie XML kluczem certyfikatu profilowym. BASELINE_B, XAdES.
	 */
	private String podpisanieXml(XML xml, byte[] cert, byte[] klucz, String haslo) throws Exception
		{
		TTKSeF.log.finest("podpisanie xml");
		// The certificate must be DER; Base64 is decoded by the caller.
		ByteArrayInputStream bais = new ByteArrayInputStream(cert);
		X509Certificate sgc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
		bais.close();
		TTKSeF.log.fine("certyfikat " + sgc.getSubjectX500Principal()); // NON-NLS

		// The key is encrypted PKCS#8. Its PBE algorithm is read from the data itself and the
		// password derives the decryption key; the resulting key spec names the key algorithm for
		// KeyFactory.
		EncryptedPrivateKeyInfo eprki = new EncryptedPrivateKeyInfo(klucz);
		PKCS8EncodedKeySpec spec = eprki.getKeySpec(SecretKeyFactory.getInstance(eprki.getAlgName()).generateSecret(new PBEKeySpec(haslo.toCharArray())));
		PrivateKey prk = KeyFactory.getInstance(spec.getAlgorithm()).generatePrivate(spec);

		XAdESSignatureParameters xsgp = new XAdESSignatureParameters();
		// Enveloped means the signature is placed inside the signed document root.
		xsgp.setSignaturePackaging(SignaturePackaging.ENVELOPED);
		// poziom BASELINE_B, bez TSP, OCSP, CRL
		xsgp.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		xsgp.setEn319132(false); // daje wersję XAdES oznaczającą, że nie uwzględnia standardu ETSI

		// algorytmy:
		EncryptionAlgorithm eal;
		SignatureAlgorithm sal;
		DigestAlgorithm dal;

		// RSA:
		if (paraRsa(sgc, prk))
			{
			eal = EncryptionAlgorithm.RSA;
			sal = SignatureAlgorithm.RSA_SHA256;
			dal = DigestAlgorithm.SHA256;
			}
		else if (paraEcdsa(sgc, prk))
			{
			eal = EncryptionAlgorithm.ECDSA;
			// For EC keys the digest follows the curve's field size. A 256-bit field gives SHA-256
			// and 384 gives SHA-384, while larger ones such as a 521-bit field fall to SHA-512.
			int fieldSize = ((ECPublicKey) sgc.getPublicKey()).getParams().getCurve().getField().getFieldSize();
			if (fieldSize <= 256)
				{
				sal = SignatureAlgorithm.ECDSA_SHA256;
				dal = DigestAlgorithm.SHA256;
				}
			else if (fieldSize <= 384)
				{
				sal = SignatureAlgorithm.ECDSA_SHA384;
				dal = DigestAlgorithm.SHA384;
				}
			else
				{
				sal = SignatureAlgorithm.ECDSA_SHA512;
				dal = DigestAlgorithm.SHA512;
				}
			}
		else
			throw new IllegalArgumentException(
					"Encoding data are incorrect: \nCertificate signatureAlg: " + sgc.getSigAlgName() + "\nPublicKey signatureAlg: "
							+ sgc.getPublicKey().getAlgorithm() + "\nPrivateKey signatureAlg: " + prk.getAlgorithm());
		xsgp.setEncryptionAlgorithm(eal);
		xsgp.setDigestAlgorithm(dal);
		// The signing-certificate digest in the signed properties uses the same algorithm as the
		// document digest.
		xsgp.setSigningCertificateDigestMethod(dal);
		xsgp.setSigningCertificate(new CertificateToken(sgc));
		// The signature is computed over the root element of the XML built by the caller.
		DSSDocument dd = new DOMDocument(xml.glowny());
		XAdESService xsv = new XAdESService(new CommonCertificateVerifier());

		// DSS signs through a token, so the decrypted key and a one-certificate chain are placed
		// in an in-memory PKCS#12 store with a null password. The store is serialized and reopened
		// as a Pkcs12SignatureToken.
		KeyStore kst = KeyStore.getInstance("PKCS12");
		kst.load(null, null);
		Certificate[] chain = { sgc };
		final String CUSTOM_KEYSTORE_ALIAS = "alias";
		kst.setKeyEntry(CUSTOM_KEYSTORE_ALIAS, prk, null, chain);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		kst.store(baos, null);
		Pkcs12SignatureToken p12st = new Pkcs12SignatureToken(baos.toByteArray(), // bez hasła
				new KeyStore.PasswordProtection(null));
		baos = new ByteArrayOutputStream();
		// Two phases: getDataToSign produces the bytes covered by the signature, the token signs
		// them with the chosen algorithm, and signDocument embeds the signature value into the
		// document.
		xsv.signDocument(dd, xsgp, p12st.sign(xsv.getDataToSign(dd, xsgp), sal,
				new KSPrivateKeyEntry(CUSTOM_KEYSTORE_ALIAS, (KeyStore.PrivateKeyEntry) kst.getEntry(CUSTOM_KEYSTORE_ALIAS, new KeyStore.PasswordProtection(null)))))
				.writeTo(baos);
		p12st.close();
		return baos.toString();
		}

	/**
	 * Środowisko (serwery) KSeF; kolejność odpowiada wartości pola "srodowisko" profilu.
	 */
	public enum Srodowiska
		{
		/**
		 * Declaration order gives the ordinals 0, 1 and 2 stored in the profile's "srodowisko"
		 * field, so reordering these constants changes which server existing profiles use.
		 */
		TEST("https://api-test.ksef.mf.gov.pl/v2/"), DEMO("https://api-demo.ksef.mf.gov.pl/v2/"), PROD("https://api.ksef.mf.gov.pl/v2/");
		public final String url;

		/** opcja ksef-test, ksef-demo lub ksef-prod zastępuje adres środowiska */
		Srodowiska(String url)
			{
			// Options named "ksef-test", "ksef-demo" or "ksef-prod" replace the default address.
			// Their values are read once when the enum is first used, so the options must be
			// loaded before that.
			this.url = TTKSeF.opcje.tekst("ksef-" + name().toLowerCase(), url);
			}

		String qrUrl()
			{
			// Derives the QR host by replacing "//api" with "//qr" and dropping "/v2", then
			// appends "invoice/". An override address without those substrings only gets the
			// suffix.
			return url.replace("//api", "//qr").replace("/v2", "") + "invoice/";
			}
		}

	private static void zapisXmlFaktury(Rekord faktura, String xml) throws Exception
		{
		// Besides storing the XML, fills p2_nip and p3_nip from the NIP under Podmiot2 and
		// Podmiot3 DaneIdentyfikacyjne, but only where they are blank. The XML is parsed at most
		// once, and only if one of them is needed.
		faktura.get("xml").t(xml);
		XML x = null;
		PoleBazy p = faktura.get("p2_nip");
		if (p.t().isBlank())
			{
			x = new XML(xml);
			p.t(x.t(x.e(x.glowny(), "Podmiot2", "DaneIdentyfikacyjne", "NIP")));
			}
		p = faktura.get("p3_nip");
		if (p.t().isBlank())
			{
			if (x == null)
				x = new XML(xml);
			p.t(x.t(x.e(x.glowny(), "Podmiot3", "DaneIdentyfikacyjne", "NIP")));
			}
		faktura.zapis();
		}

	/**
	 * Pobieranie klucza czy certyfikatu z pliku w formacie PEM.
	 * 
	 * @param plik nazwa pliku z nagłówkami "-----BEGIN .... -----" i stopką.
	 * @return treść w formacie base64 bez nagłówków i nowej linii.
	 */
	public static String odczytPlikuBeginEnd(String plik) throws Exception
		{
		// The pattern removes "-----BEGIN …-----" and "-----END …-----" lines (uppercase letters
		// and spaces only) plus CR/LF line breaks. What remains is the Base64 body on one line,
		// the form the profile stores.
		return Files.readString(Path.of(plik)).replaceAll("-----[A-Z ]+-----|\r?\n", ""); // NON-NLS
		}

	/**
	 * @return pole RDN certyfikatu jako napis, np. "CN=Test Nazwa,O=Przykład,C=PL".
	 */
	public static String opisCertyfikatu(X509Certificate cert)
		{
		return cert.getSubjectX500Principal().getName("RFC1779");
		}

	public static X509Certificate certyfikatZBase64(String cert) throws Exception
		{
		// Expects Base64 of a DER certificate, as produced by odczytPlikuBeginEnd.
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(cert));
		X509Certificate xc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
		bais.close();
		return xc;
		}

	public static PrivateKey kluczPrywatnyZBase64(String klucz, String haslo) throws Exception
		{
		// Expects Base64 of an encrypted PKCS#8 key, decrypted the same way as in podpisanieXml.
		EncryptedPrivateKeyInfo eprki = new EncryptedPrivateKeyInfo(Base64.getDecoder().decode(klucz));
		PKCS8EncodedKeySpec spec = eprki.getKeySpec(SecretKeyFactory.getInstance(eprki.getAlgName()).generateSecret(new PBEKeySpec(haslo.toCharArray())));
		return KeyFactory.getInstance(spec.getAlgorithm()).generatePrivate(spec);
		}

	/**
	 * @return czy certyfikat i klucz prywatny nadają się do podpisu cyfrowego ECDSA.
	 */
	public static boolean paraEcdsa(X509Certificate xc, PrivateKey prk)
		{
		// A null certificate or key gives false instead of an exception.
		return xc != null && prk != null && xc.getPublicKey() instanceof ECPublicKey && prk instanceof ECPrivateKey;
		}

	/**
	 * @return czy certyfikat i klucz prywatny nadają się do podpisu cyfrowego RSA.
	 */
	public static boolean paraRsa(X509Certificate xc, PrivateKey prk)
		{
		// A null certificate or key gives false; together with paraEcdsa this decides the
		// algorithm family in podpisanieXml.
		return xc != null && prk != null && xc.getPublicKey() instanceof RSAPublicKey && prk instanceof RSAPrivateKey;
		}

	/** Konwersja czasu z odpowiedzi HTTP na czas w domyślnej strefie. */
	public static LocalDateTime czasZHttp(String odpowiedzHttp)
		{
		// The zone is dropped after conversion to wall-clock time in the system zone. Example:
		// 10:00Z becomes 11:00 in a UTC+1 zone.
		return LocalDateTime.ofInstant(Instant.parse(odpowiedzHttp), ZoneId.systemDefault());
		}

	/** W UTC. */
	private String httpZCzasu(LocalDateTime czas)
		{
		// Inverse of czasZHttp: local time is read in the system zone and printed as a UTC instant
		// ending in "Z", the form the query filters send.
		return czas.atZone(ZoneId.systemDefault()).toInstant().toString();
		}

	static <T> void zwrotna(Consumer<T> funkcjaZwrotna, T argument)
		{
		// A null callback is allowed, and exceptions thrown by the callback are swallowed, so a
		// listener cannot stop sending or downloading.
		if (funkcjaZwrotna != null)
			try
				{
				funkcjaZwrotna.accept(argument);
				}
			catch (Exception e)
				{
				} // NOSONAR
			}

	static <T, R> void zwrotna(BiConsumer<T, R> funkcjaZwrotna, T a1, R a2)
		{
		if (funkcjaZwrotna != null)
			try
				{
				// Same rule as the one-argument form: null is ignored and exceptions from the
				// listener are dropped.
				funkcjaZwrotna.accept(a1, a2);
				}
			catch (Exception e)
				{
				} // NOSONAR
			}

	static
		{
		// Plain HashMaps, not safe for concurrent use by themselves; every access in this class
		// synchronizes on the map instance.
		sesjeWysylania = new HashMap<>();
		sesjePobierania = new HashMap<>();
		}

	}
