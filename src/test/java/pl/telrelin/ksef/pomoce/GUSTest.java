package pl.telrelin.ksef.pomoce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static pl.telrelin.ksef.Program.*;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.klienci.EdycjaKlienta;
import pl.telrelin.ksef.klienci.ListaKlientow;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.PoleNIP;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWLCMP;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszoweNiepuste;

/** Dane z GUS (zastępcza usługa stubs/gus): przycisk w edycji klienta i reguły nazwy i adresu. */
class GUSTest {
  static final String KLUCZ = "5e4d3c2b1a0f9e8d7c6b";

  @BeforeAll
  static void uruchomienie() throws Exception {
    start();
  }

  /** Klucz do GUS w danych stałych, zapisany tak jak robi to Ok w Dane stałe. */
  private static void klucz(String klucz) throws Exception {
    Rekord stale = new Rekord("stale", 1L);
    stale.get("klucz_do_gus").t(klucz);
    stale.zapis();
    TTKSeF.daneStale = stale;
  }

  /** Naciśnięcie przycisku w wątku zdarzeń i czekanie na koniec wątku thGus, który on uruchamia. */
  private static void daneZGus(EdycjaKlienta ek) throws Exception {
    naEdt(() -> komponenty(ek, AbstractButton.class, b -> b.getText().equals("Dane z GUS")).getFirst().doClick());
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("thGus"))
        t.join(20000);
  }

  /** GUS w osobnym wątku, bo komunikat błędu jest oknem modalnym, które go wstrzymuje. */
  private static Thread watek(GUS[] g, String klucz, String nip) {
    Thread t = new Thread(() -> g[0] = new GUS(klucz, nip));
    t.start();
    return t;
  }

  /** Dane dla NIP, gdy nie było komunikatu błędu. */
  private static GUS bezBledu(String klucz, String nip) throws Exception {
    GUS[] g = new GUS[1];
    Thread t = watek(g, klucz, nip);
    t.join(10000);
    if (t.isAlive())
      fail(odpowiedz("nic"));
    return g[0];
  }

  /** Tytuł i treść komunikatu błędu, zamkniętego przyciskiem "nic"; dane pozostają puste. */
  private static String blad(String klucz) throws Exception {
    GUS[] g = new GUS[1];
    Thread t = watek(g, klucz, "5271000003");
    String komunikat = odpowiedz("nic");
    t.join(10000);
    assertEquals("", g[0].nazwa() + g[0].adres());
    return komunikat;
  }

  @Test
  void daneZGusWNowymKliencie() throws Exception {
    klucz(KLUCZ);
    try {
      menu("Klienci");
      ListaKlientow lk = czekanie(() -> (ListaKlientow) Okno.okna.get(ListaKlientow.class));
      kliknij(lk.ramka, "Nowe");
      EdycjaKlienta ek = dialog(EdycjaKlienta.class);
      JTextArea nazwa = komponenty(ek, PoleWielowierszoweNiepuste.class, p -> true).getFirst();
      JTextArea adres = komponenty(ek, PoleWielowierszowe.class, p -> !(p instanceof PoleWielowierszoweNiepuste)).getFirst();
      naEdt(() -> {
        var skrot = komponenty(ek, PoleTekstoweWLCMP.class, p -> true).getFirst();
        skrot.setText("GUSTEST");
        skrot.zapisanie();
        var nip = komponenty(ek, PoleNIP.class, p -> true).getFirst();
        nip.setText("527-100-00-03");
        nip.zapisanie();
      });
      // przycisk (jak pola) zmieniany tylko w wątku zdarzeń
      boolean[] pozaEdt = { false };
      naEdt(() -> komponenty(ek, AbstractButton.class, b -> b.getText().equals("Dane z GUS")).getFirst()
          .addPropertyChangeListener("enabled", z -> pozaEdt[0] |= !javax.swing.SwingUtilities.isEventDispatchThread()));
      daneZGus(ek);
      assertFalse(pozaEdt[0]);
      assertEquals("ZMYŚLONA HANDLOWA SPÓŁKA Z OGRANICZONĄ ODPOWIEDZIALNOŚCIĄ", naEdt(() -> nazwa.getText()));
      assertEquals("Polna 5/2\n00-950 Warszawa", naEdt(() -> adres.getText()));
      // NIP spoza rejestru zostawia pola
      naEdt(() -> komponenty(ek, PoleNIP.class, p -> true).getFirst().setText("1111111111"));
      daneZGus(ek);
      assertEquals("Polna 5/2\n00-950 Warszawa", naEdt(() -> adres.getText()));
      naEdt(() -> komponenty(ek, PoleNIP.class, p -> true).getFirst().setText("527-100-00-03"));
      kliknij(ek, "Ok");
      czekanie(() -> ek.dialog.isShowing() ? null : ek);
      try (var c = DriverManager.getConnection("jdbc:sqlite:" + Program.katalog.resolve("dane/TTKSeF.sqlite"));
          var z = c.prepareStatement("select nip, nazwa, adres_1 from klienci where nr_klienta = ?")) {
        z.setString(1, "GUSTEST");
        var r = z.executeQuery();
        assertTrue(r.next());
        assertEquals("527-100-00-03|ZMYŚLONA HANDLOWA SPÓŁKA Z OGRANICZONĄ ODPOWIEDZIALNOŚCIĄ|Polna 5/2\n00-950 Warszawa",
            r.getString(1) + "|" + r.getString(2) + "|" + r.getString(3));
      }

      // bez klucza nie ma przycisku
      klucz("");
      kliknij(lk.ramka, "Nowe");
      EdycjaKlienta bez = dialog(EdycjaKlienta.class);
      assertTrue(naEdt(() -> komponenty(bez, AbstractButton.class, b -> b.getText().equals("Dane z GUS")).isEmpty()));
      kliknij(bez, "nic");
      odpowiedz("Tak");
      naEdt(() -> lk.zamkniecie());
    } finally {
      klucz("");
    }
  }

  @Test
  void adresZRaportu() throws Exception {
    // bez lokalu nie ma ukośnika, kod dostaje myślnik
    GUS g = bezBledu(KLUCZ, "6762000013");
    assertEquals("TESTOWE BIURO RACHUNKOWE KOWALSKI & SYN SPÓŁKA JAWNA", g.nazwa());
    assertEquals("Długa 12\n31-147 Kraków", g.adres());
    // znaki XML w nazwie, numer z literą i lokal
    g = bezBledu(KLUCZ, "851-300-00-21");
    assertEquals("\"ŁÓDKA\" <PRÓBNA> SPÓŁDZIELNIA RYBACKA", g.nazwa());
    assertEquals("Portowa 7A/14\n70-602 Szczecin", g.adres());
    // bez ulicy numer jest pomijany
    assertEquals("43-300 Kozia Wólka", bezBledu(KLUCZ, "9544000034").adres());
  }

  @Test
  @SuppressWarnings("unchecked")
  void polaWyszukiwaniaIRaportu() throws Exception {
    // pola wpisane wprost do danych GUS, jak po odpowiedziach usługi
    var pole = GUS.class.getDeclaredField("dane");
    pole.setAccessible(true);
    GUS g = bezBledu(KLUCZ, "0000000000");
    Map<String, String> dane = (Map<String, String>) pole.get(g);
    // same pola raportu
    dane.putAll(Map.of("praw_nazwa", "RAPORT SP. Z O.O.", "praw_adSiedzUlica_Nazwa", "Krótka", "praw_adSiedzNumerNieruchomosci", "3",
        "praw_adSiedzMiejscowoscPoczty_Nazwa", "Opole", "praw_adSiedzKodPocztowy", "45001"));
    assertEquals("RAPORT SP. Z O.O.", g.nazwa());
    assertEquals("Krótka 3\n45-001 Opole", g.adres());
    // pola wyszukiwania mają pierwszeństwo, puste (tylko spacje) ustępują polom raportu
    dane.putAll(Map.of("Nazwa", "SZUKANA S.A.", "Ulica", "Szeroka", "KodPocztowy", "   ", "Miejscowosc", "Nysa"));
    assertEquals("SZUKANA S.A.", g.nazwa());
    assertEquals("Szeroka 3\n45-001 Nysa", g.adres());
    // kod innej długości zostaje bez zmian
    dane.put("KodPocztowy", "45-002");
    assertEquals("Szeroka 3\n45-002 Nysa", g.adres());
  }

  @Test
  void pustyWynikWyszukiwania() throws Exception {
    // NIP spoza rejestru: pusty wynik bez komunikatu błędu
    GUS g = bezBledu(KLUCZ, "1111111111");
    assertEquals("", g.nazwa());
    assertEquals("", g.adres());
  }

  @Test
  void bladGus() throws Exception {
    assertTrue(blad("0123456789abcdef0123").startsWith("Błąd GUS: "));
    int port = serwerGus.port();
    serwerGus.stop();
    try {
      assertTrue(blad(KLUCZ).startsWith("Błąd GUS: "));
    } finally {
      serwerGus = gus.SerwerGus.start(port, Path.of("stubs/gus/rejestr.txt"));
    }
    assertEquals("Długa 12\n31-147 Kraków", bezBledu(KLUCZ, "6762000013").adres());
  }
}
