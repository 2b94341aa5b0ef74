/*
 * Exercises download rules: many invoices are sent to one buyer and then downloaded for the
 * buyer's profile. Each download test checks that every invoice arrived with its XML and that none
 * was fetched singly. Single fetches are detected by a temporary log handler, and counts come from
 * the "pobrane" table. A separate test gives WynikPobraniaXMLFaktury a fake 429 response and
 * checks the wait time it derives.
 */
package pl.telrelin.ksef.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;

/** Reguły pobierania: strony metadanych (hasMore), części paczki, paczka ucięta, czas oczekiwania po 429. */
class RegulyPobieraniaTest {
  static String n;

  @BeforeAll
  static void start() throws Exception {
    Program.start();
    // Up to eight digits of the clock. It pads NIPs to ten digits (for example "73" followed by
    // "00012345") and tags invoice numbers, so the log filter below only sees this run.
    n = Long.toString(System.currentTimeMillis() % 100_000_000L);
  }

  /** Pobranie z liczeniem faktur, których XML przyszedł osobno (nie w paczce). */
  private static List<String> pobranieZLiczeniemPojedynczych(long profil) throws Exception {
    List<String> pojedyncze = new ArrayList<>();
    Handler h = new Handler() {
      @Override public void publish(LogRecord r) {
        // Only "pobrana faktura " messages that mention this run's n are collected; an empty
        // result means no XML was fetched on its own.
        if (r.getMessage().startsWith("pobrana faktura ") && r.getMessage().contains(n))
          pojedyncze.add(r.getMessage());
      }
      @Override public void flush() {}
      @Override public void close() {}
    };
    TTKSeF.log.addHandler(h);
    try {
      DanePobranych.pobranie(profil);
    } finally {
      // Removed in finally, so the handler never stays on the shared logger, even if pobranie
      // throws.
      TTKSeF.log.removeHandler(h);
    }
    return pojedyncze;
  }

  private static int zXml(String nip) {
    // Counts the buyer's downloaded rows whose xml contains a <P_2> element.
    return TTKSeF.db.listaId("pobrane", "p2_nip = '" + nip + "' and xml like '%<P_2>%'", null).size();
  }

  @Test
  void stronyMetadanychICzesciPaczki() throws Exception {
    // 260 faktur zakupu: dwie strony po 250, paczka w trzech częściach po 100
    String nipS = String.format("73%08d", Long.parseLong(n)), nipN = String.format("74%08d", Long.parseLong(n));
    long[] sprzedawcy = new long[13];
    for (int i = 0; i < sprzedawcy.length; i++)
      sprzedawcy[i] = DanePobranych.profil("STRONY S" + i + " " + n, nipS, 0);
    List<Rekord> faktury = new ArrayList<>();
    for (int i = 0; i < 260; i++)
      faktury.add(DanePobranych.faktura("ST/" + i + "/" + n, nipN));
    DanePobranych.wysylka(nipS, faktury, sprzedawcy);
    List<String> pojedyncze = pobranieZLiczeniemPojedynczych(DanePobranych.profil("STRONY N " + n, nipN, 0));
    assertEquals(260, zXml(nipN));
    assertEquals(List.of(), pojedyncze);
  }

  @Test
  void paczkaUcietaCiagDalszyOdOstatniegoZapisu() throws Exception {
    // stand-in DEMO: 2 faktury w paczce, 1 w części; trzecia faktura jest w drugiej paczce
    String nipS = String.format("75%08d", Long.parseLong(n)), nipN = String.format("76%08d", Long.parseLong(n));
    List<Rekord> faktury = List.of(DanePobranych.faktura("UC/1/" + n, nipN), DanePobranych.faktura("UC/2/" + n, nipN), DanePobranych.faktura("UC/3/" + n, nipN));
    // Both profiles here use environment 1, where the other download test uses 0.
    DanePobranych.wysylka(nipS, faktury, DanePobranych.profil("UCIETA S " + n, nipS, 1));
    List<String> pojedyncze = pobranieZLiczeniemPojedynczych(DanePobranych.profil("UCIETA N " + n, nipN, 1));
    assertEquals(3, zXml(nipN));
    assertEquals(List.of(), pojedyncze);
  }

  private static WynikPobraniaXMLFaktury wynik(String szczegoly) {
    String tresc = "{\"status\":{\"code\":429,\"details\":[\"" + szczegoly + "\"]}}";
    // A dynamic proxy implements HttpResponse: statusCode gives kodLimitow, body gives JSON with
    // code 429 and the details text, and every other method returns null.
    @SuppressWarnings("unchecked") HttpResponse<String> o = (HttpResponse<String>) Proxy.newProxyInstance(HttpResponse.class.getClassLoader(),
        new Class<?>[] { HttpResponse.class }, (p, m, a) -> switch (m.getName()) {
          case "statusCode" -> WynikPobraniaXMLFaktury.kodLimitow;
          case "body" -> tresc;
          default -> null;
        });
    return new WynikPobraniaXMLFaktury(o);
  }

  @Test
  void czasOczekiwaniaPoPrzekroczeniuLimitu() {
    WynikPobraniaXMLFaktury w = wynik("Przekroczono limit 20 pobrań faktur na minutę. Spróbuj ponownie po 37 s.");
    assertEquals(WynikPobraniaXMLFaktury.kodLimitow, w.kod());
    assertTrue(w.limit().startsWith("Przekroczono limit 20"));
    // Each expected wait is the stated time plus one second, in milliseconds: 37 s gives 38_000, 2
    // min 30 s gives 151_000, 2 min gives 121_000, and with no time stated the result is 61_000.
    assertEquals(38_000, w.czas());
    assertEquals(151_000, wynik("Limit. Ponów po 2 min 30 s.").czas());
    assertEquals(121_000, wynik("Limit. Ponów po 2 min.").czas());
    assertEquals(61_000, wynik("Limit wyczerpany").czas());
  }
}
