/*
 * SerwerGus: a stand-in of the GUS REGON (BIR) service UslugaBIRzewnPubl for tests and tries.
 * It is NOT the real service: it knows only the few made-up companies of its register file and
 * only the four operations that pl.telrelin.ksef.pomoce.GUS uses: Zaloguj, DaneSzukaj,
 * DanePobierzPelnyRaport (PublDaneRaportPrawna) and Wyloguj. Written from the client code only:
 * src/main/java/pl/telrelin/ksef/pomoce/GUS.java and its caller klienci/EdycjaKlienta.java.
 * JDK only; listens on 127.0.0.1 only.
 *
 * Unknown key -> empty ZalogujResult; unknown/ended sid, unknown NIP or REGON -> empty Result (HTTP 200);
 * unknown operation or a body that is not XML -> SOAP 1.2 fault with HTTP 500.
 *
 * Start:  java stubs/gus/SerwerGus.java [port=8091] [register=stubs/gus/rejestr.txt]
 * Tests:  SerwerGus s = SerwerGus.start(0, path); s.adres(); ... s.stop();
 *
 * Register format (UTF-8 text, one entry a line; blank lines and lines starting with # are skipped):
 *   klucz=<user key>        a key that Zaloguj accepts (any number of such lines)
 *   NIP|REGON|Nazwa|Ulica|NrNieruchomosci|NrLokalu|KodPocztowy|Miejscowosc
 *                           one company; fields may be empty; dashes in NIP and KodPocztowy are dropped
 */
package gus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SerwerGus {

  static final String SCIEZKA = "/wsBIR/UslugaBIRzewnPubl.svc";
  static final String NS = "http://CIS/BIR/PUBL/2014/07";
  static final String AKCJA = NS + "/IUslugaBIRzewnPubl/";

  record Firma(String nip, String regon, String nazwa, String ulica, String nr, String lokal,
               String kod, String miasto) {}

  private final Set<String> klucze = new HashSet<>();
  private final Map<String, Firma> rejestr = new HashMap<>();     // NIP -> firma
  private final Map<String, Firma> wgRegon = new HashMap<>();     // REGON -> firma
  private final Set<String> sesje = ConcurrentHashMap.newKeySet();
  private final SecureRandom los = new SecureRandom();
  private final HttpServer serwer;

  private SerwerGus(int port, Path plik) throws IOException {
    wczytanie(plik);
    serwer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    serwer.createContext(SCIEZKA, this::obsluga);
    serwer.start();
  }

  /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
  public static SerwerGus start(int port, Path rejestr) throws IOException {
    return new SerwerGus(port, rejestr);
  }

  public int port() { return serwer.getAddress().getPort(); }

  /** The full service URL, e.g. http://127.0.0.1:8091/wsBIR/UslugaBIRzewnPubl.svc */
  public String adres() { return "http://127.0.0.1:" + port() + SCIEZKA; }

  public void stop() { serwer.stop(0); }

  public static void main(String[] a) throws Exception {
    int port = a.length > 0 ? Integer.parseInt(a[0]) : 8091;
    Path plik = Path.of(a.length > 1 ? a[1] : "stubs/gus/rejestr.txt");
    SerwerGus s = start(port, plik);
    System.out.println("SerwerGus (stand-in of GUS REGON, not the real service): " + s.adres()
      + "  register " + plik + ": " + s.rejestr.size() + " companies, " + s.klucze.size() + " key(s)");
  }

  private void wczytanie(Path plik) throws IOException {
    int nr = 0;
    for (String w : Files.readAllLines(plik, StandardCharsets.UTF_8)) {
      nr++;
      w = w.strip();
      if (w.isEmpty() || w.startsWith("#"))
        continue;
      if (w.startsWith("klucz=")) {
        klucze.add(w.substring(6).strip());
        continue;
      }
      String[] p = w.split("\\|", -1);
      if (p.length != 8)
        throw new IOException(plik + ":" + nr + ": expected 8 fields separated by |, got " + p.length);
      for (int i = 0; i < 8; i++)
        p[i] = p[i].strip();
      Firma f = new Firma(p[0].replace("-", ""), p[1], p[2], p[3], p[4], p[5], p[6].replace("-", ""), p[7]);
      rejestr.put(f.nip(), f);
      wgRegon.put(f.regon(), f);
    }
  }

  private void obsluga(HttpExchange x) throws IOException {
    try (x) {
      if (!"POST".equals(x.getRequestMethod())) {
        x.sendResponseHeaders(405, -1);
        return;
      }
      Document d;
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(x.getRequestBody().readAllBytes()));
      } catch (Exception w) {
        odpowiedz(x, 500, blad("Sender", "Request is not XML: " + w.getMessage()));
        return;
      }
      String op = operacja(d);
      String sid = x.getRequestHeaders().getFirst("sid");
      boolean zywa = sid != null && sesje.contains(sid);
      String wynik;
      switch (op) {
        case "Zaloguj" -> {
          wynik = "";
          if (klucze.contains(parametr(d, "pKluczUzytkownika"))) {
            wynik = nowySid();
            sesje.add(wynik);
          }
        }
        case "DaneSzukaj" -> {
          Firma f = zywa ? rejestr.get(parametr(d, "Nip").replace("-", "").replace(" ", "")) : null;
          wynik = f == null ? "" : dane(
            "Regon", f.regon(), "Nip", f.nip(), "Nazwa", f.nazwa(), "Ulica", f.ulica(),
            "KodPocztowy", f.kod(), "Miejscowosc", f.miasto());
        }
        case "DanePobierzPelnyRaport" -> {
          Firma f = zywa && "PublDaneRaportPrawna".equals(parametr(d, "pNazwaRaportu"))
            ? wgRegon.get(parametr(d, "pRegon")) : null;
          wynik = f == null ? "" : dane(
            "praw_nazwa", f.nazwa(),
            "praw_adSiedzUlica_Nazwa", f.ulica(),
            "praw_adSiedzNumerNieruchomosci", f.nr(),
            "praw_adSiedzNumerLokalu", f.lokal(),
            "praw_adSiedzMiejscowoscPoczty_Nazwa", f.miasto(),
            "praw_adSiedzKodPocztowy", f.kod());
        }
        case "Wyloguj" -> wynik = String.valueOf(sesje.remove(parametr(d, "pIdentyfikatorSesji")));
        default -> {
          odpowiedz(x, 500, blad("Sender", "Unknown operation: " + op));
          return;
        }
      }
      odpowiedz(x, 200, koperta(AKCJA + op + "Response",
        "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + esc(wynik)
          + "</" + op + "Result></" + op + "Response>"));
    }
  }

  /** The operation: local name of the first element in Body, else the end of wsa:Action. */
  private static String operacja(Document d) {
    NodeList b = d.getElementsByTagNameNS("*", "Body");
    if (b.getLength() > 0)
      for (Node n = b.item(0).getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element e)
          return e.getLocalName();
    String a = parametr(d, "Action");
    return a.substring(a.lastIndexOf('/') + 1);
  }

  /** Text of the first element with this local name (any namespace), or "". */
  private static String parametr(Document d, String nazwa) {
    NodeList l = d.getElementsByTagNameNS("*", nazwa);
    return l.getLength() == 0 ? "" : l.item(0).getTextContent().strip();
  }

  /** The inner document <root><dane>...</dane></root> from name, value pairs. */
  private static String dane(String... p) {
    StringBuilder s = new StringBuilder("<root><dane>");
    for (int i = 0; i < p.length; i += 2)
      s.append('<').append(p[i]).append('>').append(esc(p[i + 1])).append("</").append(p[i]).append('>');
    return s.append("</dane></root>").toString();
  }

  private String nowySid() {
    String znaki = "abcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < 20; i++)
      s.append(znaki.charAt(los.nextInt(znaki.length())));
    return s.toString();
  }

  private static String koperta(String akcja, String tresc) {
    return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
      + " xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
      + "<s:Header><a:Action s:mustUnderstand=\"1\">" + akcja + "</a:Action></s:Header>"
      + "<s:Body>" + tresc + "</s:Body></s:Envelope>";
  }

  private static String blad(String kod, String tekst) {
    return koperta("http://www.w3.org/2005/08/addressing/soap/fault",
      "<s:Fault><s:Code><s:Value>s:" + kod + "</s:Value></s:Code>"
      + "<s:Reason><s:Text xml:lang=\"en\">" + esc(tekst) + "</s:Text></s:Reason></s:Fault>");
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void odpowiedz(HttpExchange x, int status, String tekst) throws IOException {
    byte[] b = tekst.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
    x.sendResponseHeaders(status, b.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(b);
    }
  }
}
