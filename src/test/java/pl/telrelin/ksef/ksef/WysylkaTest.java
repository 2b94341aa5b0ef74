/*
 * Checks invoice sending end to end. Shared fixtures create one EC profile, a customer and a
 * product once. Each test builds fresh invoices with unique numbers, sends them from the editor or
 * through Ksef.fakturaDoWysylki, and polls the database until the invoice reaches the expected
 * status. Seller data and the current profile live in shared constant data, so every test first
 * calls sprzedawca, and one test sets the profile to 0. Results are read from the invoice row
 * (KSeF number, session, UPO) and from the profile row (tokens).
 */
package pl.telrelin.ksef.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.EdycjaKorygujacej;
import pl.telrelin.ksef.faktury.EdycjaVat;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.faktury.ListaFaktur;
import pl.telrelin.ksef.okna.Okno;

/** Wysyłka faktur do zastępczego KSeF (stubs/ksef) uruchomionego przez Program.start(). */
class WysylkaTest {
  static final String NIP = "7770000005";
  /**
   * profil and towar are set once in dane and read by every test; licznik only grows, and numer
   * uses it to number invoices.
   */
  static long profil, towar;
  static int licznik;

  @BeforeAll
  static void dane() throws Exception {
    Program.start();
    Path[] p = ProfileKsefTest.para("Wysylka", "EC", "tajne");
    profil = profil("WYSYŁKA", NIP, 0, p, "tajne");
    Program.naEdt(() -> {
      Rekord k = new Rekord("klienci");
      k.get("nr_klienta").t("WYKLIENT");
      k.get("nip").t("5260250274");
      k.get("nazwa").t("Nabywca Testowy");
      k.get("adres_1").t("ul. Prosta 1, 00-001 Warszawa");
      // Every invoice's p2_nrkl refers to customer WYKLIENT, and the saved product id is kept for
      // the specification lines.
      k.zapis();
      Rekord t = new Rekord("towary");
      t.get("indeks").t("WYUSLUGA");
      t.get("nazwa").t("Usługa testowa");
      t.get("jednostka").t("szt");
      t.zapis();
      towar = t.id;
    });
  }

  static long profil(String nazwa, String nip, int srodowisko, Path[] p, String haslo) throws Exception {
    return Program.naEdt(() -> {
      Rekord r = new Rekord("profile");
      r.get("nazwa").t(nazwa);
      r.get("nip").t(nip);
      r.get("srodowisko").l(srodowisko);
      // Certificate and key pass through Ksef.odczytPlikuBeginEnd, the same form ProfileKsefTest
      // finds the dialog storing.
      r.get("certyfikat").t(Ksef.odczytPlikuBeginEnd(p[0].toString()));
      r.get("klucz").t(Ksef.odczytPlikuBeginEnd(p[1].toString()));
      r.get("haslo").t(haslo);
      r.zapis();
      return r.id;
    });
  }

  /** Sprzedawca z NIP-em profilu i bieżący profil. */
  static void sprzedawca(long idProfilu) throws Exception {
    Program.naEdt(() -> {
      // The seller NIP equals the profile NIP; the "OBCY NIP" case breaks this on purpose.
      TTKSeF.daneStale.get("nip").t(NIP);
      TTKSeF.daneStale.get("nazwa").t("Sprzedawca Testowy");
      TTKSeF.daneStale.get("adres_1").t("ul. Krzywa 2, 00-002 Warszawa");
      // An id of 0 leaves no current profile.
      TTKSeF.daneStale.get("profil_ksef_id").i(idProfilu);
      TTKSeF.daneStale.zapis();
    });
  }

  /** Zapisana faktura VAT z jednym wierszem. */
  static Rekord faktura(String numer) throws Exception {
    return Program.naEdt(() -> {
      Rekord f = new Rekord("faktury");
      f.get("kod_faktury").t("SP");
      f.get("nr_faktury").t(numer);
      f.get("p2_nrkl").t("WYKLIENT");
      f.get("kod_waluty").t("PLN");
      f.get("data_wystawienia").d(LocalDate.now());
      f.get("data_sprzedazy").d(LocalDate.now());
      f.get("termin").d(LocalDate.now().plusDays(14));
      f.get("forma_platnosci").l(Faktura.plPrzelew);
      f.zapis();
      Rekord s = new Rekord("specyfikacja");
      s.get("faktura_id").i(f.id);
      s.get("towar_id").i(towar);
      s.get("nr_wiersza").l(1);
      s.get("ilosc").r(2);
      s.get("cena").k(12_345);
      s.zapis();
      return f;
    });
  }

  static String numer() {
    // Counter plus the clock's milliseconds modulo 1 000 000, for example "WY-3/123456", so
    // numbers differ within a run and across runs.
    return "WY-" + ++licznik + "/" + System.currentTimeMillis() % 1_000_000;
  }

  /** Czekanie na stan wysyłki faktury w bazie. */
  static Rekord czekanieNaStan(long id, int stan) throws Exception {
    return Program.czekanie(() -> {
      // The record is re-read on every poll, so status changes written elsewhere are seen.
      Rekord r = new Rekord("faktury", id);
      return r.get("status").l() == stan ? r : null;
    });
  }

  static ListaFaktur listaFaktur() throws Exception {
    Program.menu("Faktury");
    return Program.czekanie(() -> (ListaFaktur) Okno.okna.get(ListaFaktur.class));
  }

  static void zaznaczenie(ListaFaktur lf, long id) throws Exception {
    Program.czekanie(() -> {
      // Selection is repeated until the list source contains the id, because a just-saved invoice
      // may not be listed yet.
      lf.zaznaczenie(id);
      return lf.zrodlo.id.contains(id) ? lf : null;
    });
  }

  @Test
  void wysylkaFakturyIKorektyZEdytora() throws Exception {
    sprzedawca(profil);
    Rekord f = faktura(numer());
    ListaFaktur lf = listaFaktur();
    zaznaczenie(lf, f.id);
    Program.kliknij(lf, "Edycja");
    EdycjaVat e = Program.dialog(EdycjaVat.class);
    Program.kliknij(e, "Wysyłka");
    Rekord w = czekanieNaStan(f.id, Faktura.ksWyslana);
    String nr = w.get("nr_ksef").t();
    // The expected format is the profile NIP, a dash, eight digits, a dash and word characters.
    assertTrue(nr.matches(NIP + "-\\d{8}-\\w+"), nr);
    assertFalse(w.get("sesja_ksef").t().isBlank());
    assertFalse(w.get("nr_w_sesji").t().isBlank());
    assertTrue(w.get("upo").t().startsWith("<") && w.get("upo").t().contains(nr), w.get("upo").t());
    // edytor pokazuje numer KSeF i jest zablokowany
    Program.czekanie(() -> Program.komponenty(e, JTextField.class, t -> t.getText().equals(nr)).isEmpty() ? null : e);
    assertFalse(Program.naEdt(() -> Program.komponenty(e, JButton.class, b -> b.getText().equals("Edycja")).getFirst().isEnabled()));
    Program.kliknij(e, "Ok");
    Program.czekanie(() -> e.isShowing() ? null : e);
    // Column 7 of the invoice list shows the KSeF number.
    assertEquals(nr, Program.naEdt(() -> lf.zrodlo.getValueAt(lf.zrodlo.id.indexOf(f.id), 7)));

    // korekta wysłanej faktury
    zaznaczenie(lf, f.id);
    Program.kliknij(lf, "Korekta");
    EdycjaKorygujacej k = Program.dialog(EdycjaKorygujacej.class);
    Program.kliknij(k, "Wysyłka");
    Rekord kw = czekanieNaStan(k.rekord.id, Faktura.ksWyslana);
    // The correction refers to the original's KSeF number while getting its own.
    assertEquals(nr, kw.get("nr_ksef_f_kor").t());
    assertTrue(kw.get("nr_ksef").t().matches(NIP + "-\\d{8}-\\w+"));
    assertTrue(kw.get("upo").t().contains(kw.get("nr_ksef").t()));
    Program.kliknij(k, "Ok");
    Program.czekanie(() -> k.isShowing() ? null : k);
    assertEquals(kw.get("nr_ksef").t(), Program.naEdt(() -> lf.zrodlo.getValueAt(lf.zrodlo.id.indexOf(k.rekord.id), 7)));
    Program.naEdt(() -> lf.zamkniecie());
  }

  /** Oznaczenie do wysłania, jak przed wywołaniem Ksef.fakturaDoWysylki w edytorze. */
  static Rekord doWysylki(Rekord f) throws Exception {
    // Runs on the calling thread, not through Program.naEdt as the other record helpers do.
    f.get("status").l(Faktura.ksKolejka);
    f.zapis();
    return f;
  }

  @Test
  void duplikat440IInnyKodStanu() throws Exception {
    sprzedawca(profil);
    Rekord f = faktura(numer());
    Ksef.fakturaDoWysylki(profil, doWysylki(f), null);
    String nr = czekanieNaStan(f.id, Faktura.ksWyslana).get("nr_ksef").t();
    assertFalse(nr.isBlank());
    // inne faktury o tym samym numerze: 440 i pytanie o przyjęcie numeru KSeF oryginału
    Rekord d1 = faktura(f.get("nr_faktury").t()), d2 = faktura(f.get("nr_faktury").t());
    Ksef.fakturaDoWysylki(profil, doWysylki(d1), null);
    // First duplicate: the question names the original's number, and answering "Tak" makes d1 take
    // that number.
    assertTrue(Program.odpowiedz("Tak").contains(nr));
    Rekord w = czekanieNaStan(d1.id, Faktura.ksWyslana);
    assertEquals(nr, w.get("nr_ksef").t());
    Ksef.fakturaDoWysylki(profil, doWysylki(d2), null);
    // Second duplicate: answering "Nie" leads to a "Duplikat faktury" message, status ksNic and an
    // empty number.
    assertTrue(Program.odpowiedz("Nie").startsWith("Duplikat faktury"));
    w = czekanieNaStan(d2.id, Faktura.ksNic);
    assertEquals("", w.get("nr_ksef").t());
    // inny kod (NIP sprzedawcy nie jest NIP-em profilu): komunikat błędu, faktura czeka na numer
    long obcy = profil("OBCY NIP", "7770000013", 0, ProfileKsefTest.para("Obcy", "EC", "tajne"), "tajne");
    Rekord o = faktura(numer());
    Ksef.fakturaDoWysylki(obcy, doWysylki(o), null);
    assertTrue(Program.odpowiedz("nic").startsWith("Nieudana wysyłka"));
    // The invoice stays at ksZgloszona instead of reaching ksWyslana.
    assertEquals(Faktura.ksZgloszona, new Rekord("faktury", o.id).get("status").l());
  }

  /** Wysłanie nowej faktury profilem i jego tokeny po wysyłce. */
  static Rekord tokenyPoWysylce(long idProfilu) throws Exception {
    Rekord f = faktura(numer());
    Ksef.fakturaDoWysylki(idProfilu, doWysylki(f), null);
    czekanieNaStan(f.id, Faktura.ksWyslana);
    // The profile is re-read after the send, so its token fields show any authorization done for
    // this send.
    return new Rekord("profile", idProfilu);
  }

  @Test
  void autoryzacjaTokenyPonownieOdswiezenieLubPelna() throws Exception {
    sprzedawca(profil);
    // A profile of its own, so tokens stored on the shared profile play no part.
    long p = profil("TOKENY", NIP, 0, ProfileKsefTest.para("Tokeny", "EC", "tajne"), "tajne");
    Rekord t0 = tokenyPoWysylce(p);
    assertFalse(t0.get("token_dostepu").t().isBlank());
    assertFalse(t0.get("token_odswiezania").t().isBlank());
    // ważny token dostępu: bez autoryzacji
    Rekord t1 = tokenyPoWysylce(p);
    assertEquals(t0.get("token_dostepu").t(), t1.get("token_dostepu").t());
    assertEquals(t0.get("token_odswiezania").t(), t1.get("token_odswiezania").t());
    // dostęp wygasa za mniej niż 4 minuty: odświeżenie tokenu dostępu
    t1.get("waznosc_dostepu").c(LocalDateTime.now().plusMinutes(1));
    t1.zapis();
    Rekord t2 = tokenyPoWysylce(p);
    assertNotEquals(t1.get("token_dostepu").t(), t2.get("token_dostepu").t());
    assertEquals(t1.get("token_odswiezania").t(), t2.get("token_odswiezania").t());
    // oba wygasają: pełna autoryzacja podpisanym wnioskiem
    t2.get("waznosc_dostepu").c(LocalDateTime.now().plusMinutes(1));
    t2.get("waznosc_odswiezania").c(LocalDateTime.now().plusMinutes(1));
    t2.zapis();
    Rekord t3 = tokenyPoWysylce(p);
    assertNotEquals(t2.get("token_dostepu").t(), t3.get("token_dostepu").t());
    assertNotEquals(t2.get("token_odswiezania").t(), t3.get("token_odswiezania").t());
  }

  @Test
  void wysylkaProfilemRsa() throws Exception {
    sprzedawca(profil);
    // A profile with an RSA key must also obtain an access token.
    assertFalse(tokenyPoWysylce(profil("RSA", NIP, 0, ProfileKsefTest.para("Rsa", "RSA", "tajne"), "tajne")).get("token_dostepu").t().isBlank());
  }

  @Test
  void bladBezProfiluIZatrzymanejUslugi() throws Exception {
    // With no current profile, sending from the editor ends with "Błąd wysyłania".
    sprzedawca(0);
    Rekord f = faktura(numer());
    ListaFaktur lf = listaFaktur();
    zaznaczenie(lf, f.id);
    Program.kliknij(lf, "Edycja");
    EdycjaVat e = Program.dialog(EdycjaVat.class);
    Program.kliknij(e, "Wysyłka");
    assertTrue(Program.odpowiedz("nic").startsWith("Błąd wysyłania"));
    Program.kliknij(e, "Ok");
    Program.czekanie(() -> e.isShowing() ? null : e);
    Program.naEdt(() -> lf.zamkniecie());
    // środowisko PROD wskazuje zatrzymaną usługę
    sprzedawca(profil);
    long z = profil("ZATRZYMANA", NIP, Ksef.Srodowiska.PROD.ordinal(), ProfileKsefTest.para("Zatrzymana", "EC", "tajne"), "tajne");
    Ksef.fakturaDoWysylki(z, doWysylki(faktura(numer())), null);
    assertTrue(Program.odpowiedz("nic").startsWith("Nieudana wysyłka"));
  }
}
