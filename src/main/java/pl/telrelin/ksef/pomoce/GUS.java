/*
 * Fetches a company's name and registered address from the statistics office's SOAP search service
 * for a given tax number. The constructor runs the whole exchange in a fixed order. It logs in
 * with a user key to get a session id, searches by the number, requests the full report for the
 * REGON the search returned, then logs out. The session id travels in an HTTP sid header on the
 * search and report calls. Each reply's result fields are merged into one map, which nazwa and
 * adres read afterwards, preferring search fields over report fields.
 */
package pl.telrelin.ksef.pomoce;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;

import org.w3c.dom.Element;

import pl.telrelin.ksef.TTKSeF;

public class GUS {

  // opcja "gus" zastępuje adres usługi
  private static final String url = TTKSeF.opcje.tekst("gus", "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc");
  
  /**
   * Builds the login envelope carrying the user key; the service answers with a session id, which
   * analizaLogowania extracts.
   */
  private static String logowanie(String kluczUzytkownika) throws Exception {
    return new XML() {
      @Override
      public NowyElement g() {
        return
          n("soap:Envelope", 
             "xmlns:soap", "http://www.w3.org/2003/05/soap-envelope",
             "xmlns:ns", "http://CIS/BIR/PUBL/2014/07")
            .e(
              n("soap:Header", 
                "xmlns:wsa", "http://www.w3.org/2005/08/addressing")
               .e(
                  n("wsa:Action", "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/Zaloguj")
               )
               .e(
                  n("wsa:To", "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc")
               )
            )
            .e(
              n("soap:Body")
                .e(
                  n("ns:Zaloguj")
                    .e(     
                      n("ns:pKluczUzytkownika", kluczUzytkownika)
                    )
                )
            );
      }
    }.napis(false, -1);
  }
  
  /**
   * Builds the search envelope that looks an entity up by its tax number alone; its answer
   * supplies the Regon field the report call needs.
   */
  private static String wyszukiwanie(String nip) throws Exception {
    return new XML() {
      @Override
      public NowyElement g() {
        return
          n("soap:Envelope",
             "xmlns:soap", "http://www.w3.org/2003/05/soap-envelope",
             "xmlns:ns", "http://CIS/BIR/PUBL/2014/07",
             "xmlns:dat", "http://CIS/BIR/PUBL/2014/07/DataContract")
            .e(
              n("soap:Header", 
                "xmlns:wsa", "http://www.w3.org/2005/08/addressing")
              .e(
                 n("wsa:To",  "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc")
              )
              .e(
                n("wsa:Action", "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/DaneSzukaj")
              )
            )
            .e(
              n("soap:Body")
                .e( 
                  n("ns:DaneSzukaj")
                    .e(
                      n("ns:pParametryWyszukiwania").e(
                        n("dat:Nip", nip)
                      )
                    )
                )
            );
      }
    }.napis(false, -1);    
  }
  
  /**
   * Builds the full report request for one REGON, always asking for the report named
   * PublDaneRaportPrawna.
   */
  private static String raport(String regon) throws Exception {
    return new XML() {
      @Override
      public NowyElement g() {
        return
          n("soap:Envelope",
             "xmlns:soap", "http://www.w3.org/2003/05/soap-envelope",
             "xmlns:ns", "http://CIS/BIR/PUBL/2014/07")
            .e(
              n("soap:Header", 
                "xmlns:wsa", "http://www.w3.org/2005/08/addressing")
              .e(
                 n("wsa:To",  "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc")
              )
              .e(
                n("wsa:Action", "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/DanePobierzPelnyRaport")
              )
            )
            .e(
              n("soap:Body")
                .e( 
                  n("ns:DanePobierzPelnyRaport")
                    .e( n("ns:pRegon", regon))
                    .e( n("ns:pNazwaRaportu", "PublDaneRaportPrawna"))                    
                )
            );
      }
    }.napis(false, -1); 
  }
  
  /**
   * Builds the logout envelope; here the session id goes in the body, and the constructor sends
   * this call without the sid header.
   */
  private static String wylogowanie(String idSesji) throws Exception {
    return new XML() {
      @Override
      public NowyElement g() {
        return
          n("soap:Envelope",
             "xmlns:soap", "http://www.w3.org/2003/05/soap-envelope",
             "xmlns:ns", "http://CIS/BIR/PUBL/2014/07")
            .e(
              n("soap:Header", 
                "xmlns:wsa", "http://www.w3.org/2005/08/addressing")
              .e(
                 n("wsa:To",  "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc")
              )
              .e(
                n("wsa:Action", "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/Wyloguj")
              )
            )
            .e(
              n("soap:Body")
                .e( 
                  n("ns:Wyloguj")
                    .e( n("ns:pIdentyfikatorSesji", idSesji))
                )
            );
      }
    }.napis(false, -1); 
  }
 
  /**
   * Field name to text for every field the search and report results returned; a later reply
   * overwrites an equal key from an earlier one. It stays empty or partial when a step fails.
   */
  private final HashMap<String, String> dane;
  
  public GUS(String klucz, String nip) {
    // Hyphens are stripped, so 123-456-78-90 becomes 1234567890; a null nip throws here, before
    // the try, so it reaches the caller instead of bladZWyjatkiem.
    nip = nip.replace("-", "");
    dane = new HashMap<>();
    try {
      String sid = analizaLogowania(wywolanie(logowanie(klucz), null));
      // An empty session id means the key was not accepted.
      if (sid.isBlank())
        throw new RuntimeException("GUS nie przyjął klucza.");
      analizaWyniku("DaneSzukaj", wywolanie(wyszukiwanie(nip), sid));
      // Must follow the search, because the REGON comes from its result; if the search found
      // nothing, the map has no Regon and null is sent.
      analizaWyniku("DanePobierzPelnyRaport", wywolanie(raport(dane.get("Regon")), sid));
      // The logout reply is ignored, and if any earlier step throws, logout is skipped.
      wywolanie(wylogowanie(sid), null);
    }
    catch (Exception w) {
      // Every failure, including HTTP errors and the rejected key, is handed to bladZWyjatkiem and
      // not rethrown, so the object is still built with whatever fields were read.
      TTKSeF.bladZWyjatkiem("Błąd GUS", "Błąd pobierania danych z GUS.", w);
    }
  }
  
  public String nazwa() {
    // Search name first, report name second, empty string when neither has text.
    return niepuste(dane.get("Nazwa"), dane.get("praw_nazwa"));
  }
  
  public String adres() {
    // House and flat numbers are appended only when a street is known, so an address without a
    // street loses them.
    String ulica = niepuste(dane.get("Ulica"), dane.get("praw_adSiedzUlica_Nazwa"));
    if (!ulica.isBlank())
      ulica = polacz(
        ulica,
        " ",
        polacz(dane.get("praw_adSiedzNumerNieruchomosci"), "/", dane.get("praw_adSiedzNumerLokalu")) );
    String kod = niepuste(dane.get("KodPocztowy"), dane.get("praw_adSiedzKodPocztowy"));
    // A five-digit code such as 00950 gets its hyphen, giving 00-950; any other length is left as
    // it came.
    if (kod.length() == 5)
      kod = kod.substring(0, 2) + "-" + kod.substring(2);
    String miasto = niepuste(dane.get("Miejscowosc"), dane.get("praw_adSiedzMiejscowoscPoczty_Nazwa"));
    // Example: street Długa, number 5, flat 3, code 00950, town Warszawa gives Długa 5/3, a
    // newline, then 00-950 Warszawa; blank parts drop out together with their separators.
    return polacz(
      ulica, 
      "\n", 
      polacz(kod, " ", miasto));
  }
  
  /**
   * Returns the first argument that is non-null and not blank, else the second, else an empty
   * string, so callers never get null.
   */
  private String niepuste(String pierwsza, String druga) {
    if (pierwsza != null && !pierwsza.isBlank())
      return pierwsza;
    else if (druga != null && !druga.isBlank())
      return druga;
    else
      return "";
  }
  
  /**
   * Joins two parts with sep only when both have text; if one is null or blank the other is
   * returned alone, and two empty parts give an empty string, e.g. 5, /, null gives 5.
   */
  private String polacz(String lewa, String sep, String prawa) {
    if (lewa != null && !lewa.isBlank())
      if (prawa != null && !prawa.isBlank())
        return lewa + sep + prawa;
      else
        return lewa;
    else if (prawa != null && !prawa.isBlank())
      return prawa;
    else
      return "";
  }
  
  private String wywolanie(String soap, String sid) throws Exception {
    // A new client is created on every call; url can be replaced with the gus option, but the
    // wsa:To headers in the envelopes keep the fixed address.
    HttpRequest.Builder hrb = HttpRequest.newBuilder(new URI(url));
    // Only calls made inside a session pass a sid.
    if (sid != null)
      hrb.header("sid", sid);
    HttpResponse<String> odp = HttpClient
       .newHttpClient()
       .send(    
         hrb
           .header("Content-type", "application/soap+xml")
           .POST(HttpRequest.BodyPublishers.ofString(soap))
          .build(), 
         HttpResponse.BodyHandlers.ofString());
    // Any status other than 200 throws with the numeric code and its reason phrase; a code missing
    // from HTTP.komunikat shows as null.
    if (odp.statusCode() != HTTP.kodOk)    
      throw new RuntimeException("HTTP " + odp.statusCode() + " " + HTTP.komunikat.get(odp.statusCode()));
    return odp.body();
  }
  
  private String analizaLogowania(String odp) throws Exception {
    // Only the text from <s:Envelope through </s:Envelope> is parsed, 13 being the length of that
    // closing tag, so anything around the envelope in the body is skipped; a body without it makes
    // substring throw.
    XML xml = new XML(odp.substring(odp.indexOf("<s:Envelope"), odp.indexOf("</s:Envelope>") + 13));
    // The text of ZalogujResult is the session id; blank means the login failed.
    return xml.e(xml.glowny(), "Body", "ZalogujResponse", "ZalogujResult").getTextContent();
  }
  
  private void analizaWyniku(String operacja, String odp) throws Exception {
    XML koperta = new XML(odp.substring(odp.indexOf("<s:Envelope"), odp.indexOf("</s:Envelope>") + 13));
    // The Result element holds a second XML document as text, which is parsed again below.
    String wynik = koperta.e(koperta.glowny(), "Body", operacja + "Response", operacja + "Result").getTextContent();
    // A blank result, as when the search matches nothing, adds no fields.
    if (!wynik.isBlank()) {
      XML xmlDanych = new XML(wynik);
      // Each element listed under dane becomes one map entry keyed by its tag name, with its text
      // content as value; a repeated tag keeps the last value.
      for (Element pole : xmlDanych.ee(xmlDanych.e(xmlDanych.glowny(), "dane")))
        dane.put(pole.getTagName(), pole.getTextContent());
    }
  }
 
}
