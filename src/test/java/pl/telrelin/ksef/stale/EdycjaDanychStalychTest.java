/*
 * Tests the fixed-data dialog opened from the System menu. Values typed into each kind of field
 * are saved to row 1 of table stale and shown again on reopening. The dialog refuses to save
 * incomplete bank or address data, and the kontrola checks of the field classes are run directly.
 * Fields are found by exact class, so a PoleWielowierszowe lookup does not also return a
 * PoleWielowierszoweNiepuste.
 */
package pl.telrelin.ksef.stale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import java.util.List;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleTekstoweBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.pola.*;

/** System -> Dane stałe: zapis wiersza 1 tabeli stale, odmowy kontroli dialogu i kontrole pól (konto, NIP, e-mail, klucz do GUS). */
class EdycjaDanychStalychTest {
  @BeforeAll
  static void start() throws Exception {
    // This method is itself named start, so the program's start is called by its full name to
    // avoid calling itself.
    pl.telrelin.ksef.Program.start();
  }

  /** Pola dialogu danej klasy (dokładnie), w kolejności układu. */
  static List<JTextComponent> pola(EdycjaDanychStalych d, Class<?> klasa) throws Exception {
    // The comparison is getClass() == klasa rather than instanceof, so subclasses of the given
    // class are not returned.
    return naEdt(() -> komponenty(d, JTextComponent.class, p -> p.getClass() == klasa));
  }

  @Test
  void zapisDanychStalych() throws Exception {
    menu("Dane stałe");
    EdycjaDanychStalych d = dialog(EdycjaDanychStalych.class);
    wpisz(pola(d, PoleNIP.class).getFirst(), "526-000-12-46");
    wpisz(pola(d, PoleWielowierszoweNiepuste.class).getFirst(), "Firma Testowa\nSp. z o.o.");
    wpisz(pola(d, PoleWielowierszowe.class).getFirst(), "ul. Polna 3\n00-950 Warszawa");
    wpisz(pola(d, PoleEmail.class).getFirst(), "biuro@testowa.example");
    wpisz(pola(d, PoleTekstoweZDlugoscia.class).getFirst(), "221234567");
    List<JTextComponent> konta = pola(d, PoleKonta.class), banki = pola(d, PoleTekstowe.class);
    wpisz(konta.get(0), "61 1090 1014 0000 0712 1981 2874");
    wpisz(banki.get(0), "Bank Pierwszy");
    // The second account is typed in compact form with a PL prefix. It is saved as 26 digits,
    // grouped as two and then fours, as the read-back shows.
    wpisz(konta.get(1), "PL77102010260000000012345678");
    wpisz(banki.get(1), "Bank Drugi");
    wpisz(pola(d, PoleKluczaDoGUS.class).getFirst(), "5e4d3c2b1a0f9e8d7c6b");
    kliknij(d, "Ok");
    czekanie(() -> d.isShowing() ? null : d);

    // A fresh Rekord reads the saved row from the database, while the daneStale check confirms
    // that the in-memory copy was replaced as well.
    Rekord r = new Rekord("stale", 1L);
    assertEquals("526-000-12-46", r.get("nip").t());
    assertEquals("Firma Testowa\nSp. z o.o.", r.get("nazwa").t());
    assertEquals("ul. Polna 3\n00-950 Warszawa", r.get("adres_1").t());
    assertEquals("biuro@testowa.example", r.get("email").t());
    assertEquals("221234567", r.get("telefon").t());
    assertEquals("61 1090 1014 0000 0712 1981 2874", r.get("nr_rachunku_1").t());
    assertEquals("Bank Pierwszy", r.get("nazwa_banku_1").t());
    assertEquals("77 1020 1026 0000 0000 1234 5678", r.get("nr_rachunku_2").t());
    assertEquals("Bank Drugi", r.get("nazwa_banku_2").t());
    assertEquals("5e4d3c2b1a0f9e8d7c6b", r.get("klucz_do_gus").t());
    assertEquals("Firma Testowa\nSp. z o.o.", TTKSeF.daneStale.get("nazwa").t());

    // ponowne otwarcie pokazuje zapisane wartości
    menu("Dane stałe");
    EdycjaDanychStalych d2 = dialog(EdycjaDanychStalych.class);
    assertEquals("77 1020 1026 0000 0000 1234 5678", pola(d2, PoleKonta.class).get(1).getText());
    assertEquals("ul. Polna 3\n00-950 Warszawa", pola(d2, PoleWielowierszowe.class).getFirst().getText());
    kliknij(d2, "nic");
    czekanie(() -> d2.isShowing() ? null : d2);
  }

  @Test
  void odmowyDanychStalych() throws Exception {
    // The stored name is kept so the end of the test can confirm that cancelling left the row
    // unchanged.
    String nazwa = new Rekord("stale", 1L).get("nazwa").t();
    menu("Dane stałe");
    EdycjaDanychStalych d = dialog(EdycjaDanychStalych.class);
    List<JTextComponent> konta = pola(d, PoleKonta.class), banki = pola(d, PoleTekstowe.class);
    wpisz(pola(d, PoleNIP.class).getFirst(), "526-000-12-46");
    // A name of only spaces counts as empty. The error appears as soon as the value is entered,
    // before Ok is pressed.
    wpisz(pola(d, PoleWielowierszoweNiepuste.class).getFirst(), " ");
    assertEquals("Błąd wartości: Pole nie może być puste.", odpowiedz("nic"));
    wpisz(pola(d, PoleWielowierszoweNiepuste.class).getFirst(), "Odmowy");
    // This number differs from the accepted one only in its last digit and fails the checksum.
    wpisz(konta.get(0), "61109010140000071219812875");
    assertTrue(odpowiedz("nic").contains("nie zgadza się suma kontrolna"));
    wpisz(konta.get(0), "61109010140000071219812874");
    // A key one character short of 20 is rejected.
    wpisz(pola(d, PoleKluczaDoGUS.class).getFirst(), "5e4d3c2b1a0f9e8d7c6");
    assertTrue(odpowiedz("nic").contains("Klucz do GUS musi mieć długość 20 znaków"));
    // An empty key is accepted, so the dialog-level checks on Ok are reached.
    wpisz(pola(d, PoleKluczaDoGUS.class).getFirst(), "");
    // These bank checks run only on Ok: an account needs a bank name, and a bank name needs an
    // account.
    wpisz(banki.get(0), "");
    kliknij(d, "Ok");
    assertTrue(odpowiedz("nic").startsWith("Brak nazwy banku: "));
    wpisz(banki.get(0), "Bank");
    wpisz(konta.get(1), "");
    wpisz(banki.get(1), "Bank bez konta");
    kliknij(d, "Ok");
    assertTrue(odpowiedz("nic").startsWith("Brak numeru rachunku: "));
    wpisz(banki.get(1), "");
    wpisz(pola(d, PoleWielowierszowe.class).getFirst(), "");
    kliknij(d, "Ok");
    assertEquals("Brak adresu: Adres podatnika musi być wypełniony.", odpowiedz("nic"));
    // Closing with nic asks for confirmation, and Tak discards the edits.
    kliknij(d, "nic");
    odpowiedz("Tak");
    czekanie(() -> d.isShowing() ? null : d);
    assertEquals(nazwa, new Rekord("stale", 1L).get("nazwa").t());
  }

  /** Kontrole pól: numer konta (długość, cyfry, 26 cyfr, PL, konto zagraniczne), NIP, e-mail, klucz do GUS. */
  @Test
  void kontrolePol() throws Exception {
    naEdt(() -> {
      PoleKonta k = new PoleKonta(new PoleTekstoweBazy(""), null);
      // Each row gives the input, the expected kontrola message or null, and the expected
      // reformatted text or null. An empty number passes and stays empty. A pl prefix is dropped
      // and the digits grouped, and a foreign number keeps its country letters in groups of four.
      String[][] konta = { { "", null, "" }, { "6110901014", "Numer konta jest za krótki.", null },
          { "61109010140000071219812A74", "Numer konta powinien się składać wyłącznie z cyfr.", null },
          { "611090101400000712198128740", "Numer konta powinien składać się z 26 cyfr.", null },
          { "pl 61109010140000071219812874", null, "61 1090 1014 0000 0712 1981 2874" },
          { "de89370400440532013000", null, "DE89 3704 0044 0532 0130 00" } };
      for (String[] t : konta) {
        k.setText(t[0]);
        assertEquals(t[1], k.kontrola(), t[0]);
        if (t[2] != null)
          assertEquals(t[2], k.getText());
      }
      PoleNIP n = new PoleNIP(new PoleTekstoweBazy(""), null);
      PoleEmail e = new PoleEmail(64, new PoleTekstoweBazy(""), null);
      PoleKluczaDoGUS g = new PoleKluczaDoGUS(new PoleTekstoweBazy(""), null);
      // Only whether kontrola returns null is compared, so the second column merely marks an
      // expected error.
      for (String[] t : new String[][] { { "", "n" }, { "526 000", "n" }, { "526-000-12-46", null } }) {
        n.setText(t[0]);
        assertEquals(t[1] == null, n.kontrola() == null, t[0]);
      }
      for (String[] t : new String[][] { { "", null }, { "a@b.pl", null }, { "a b@c.pl", "e" }, { "a@b@c", "e" }, { "ab.pl", "e" } }) {
        e.setText(t[0]);
        assertEquals(t[1] == null, e.kontrola() == null, t[0]);
      }
      // The key check accepts an empty key and uppercase letters. It rejects a g as the last
      // character and a 21-character key.
      for (String[] t : new String[][] { { "", null }, { "5E4D3C2B1A0F9E8D7C6B", null }, { "5e4d3c2b1a0f9e8d7c6g", "g" }, { "5e4d3c2b1a0f9e8d7c6b0", "g" } }) {
        g.setText(t[0]);
        assertEquals(t[1] == null, g.kontrola() == null, t[0]);
      }
    });
  }
}
