/*
 * Opens the classification-code list from the menu, adds a code and edits it through the dialog,
 * and checks the stored description. It also checks that the code field refuses a wrong length,
 * disallowed characters, and a code already present. Both tests share one program start and the
 * database state it leaves.
 */
package pl.telrelin.ksef.kody;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliteroweNZnakowe;

/** System -> Kody klasyfikacyjne: lista, Nowe, Edycja i odmowy pola kodu. */
class KodyKlasyfikacyjneTest {
  /**
   * Runs once for the class, so the K7 row added by one test is still present for the other.
   */
  @BeforeAll
  static void start() throws Exception {
    Program.start();
  }

  static ListaKodowKlasyfikacyjnych lista() throws Exception {
    menu("Kody klasyfikacyjne");
    return czekanie(() -> Okno.okna.get(ListaKodowKlasyfikacyjnych.class) instanceof ListaKodowKlasyfikacyjnych l && l.ramka.isShowing() ? l : null);
  }

  static JTextComponent pole(Okno d, Class<?> klasa) throws Exception {
    // Matches the exact class and takes the first such field in the dialog.
    return naEdt(() -> komponenty(d, JTextComponent.class, p -> p.getClass() == klasa).getFirst());
  }

  @Test
  void noweIEdycjaKodu() throws Exception {
    ListaKodowKlasyfikacyjnych l = lista();
    // SP already exists before anything is added; odmowyKodu later relies on it to provoke the
    // repeated-code refusal.
    assertTrue(naEdt(() -> l.zrodlo.id.contains(TTKSeF.db.rekord("kodyklas", "kod = 'SP'").id)));
    kliknij(l, "Nowe");
    EdycjaKodowKlasyfikacyjnych d = dialog(EdycjaKodowKlasyfikacyjnych.class);
    // Typed in lowercase, but the row is found as K7.
    wpisz(pole(d, PoleTekstoweWielkoliteroweNZnakowe.class), "k7");
    wpisz(pole(d, PoleTekstowe.class), "korekta siódma");
    kliknij(d, "Ok");
    czekanie(() -> d.isShowing() ? null : d);
    assertEquals("korekta siódma", TTKSeF.db.rekord("kodyklas", "kod = 'K7'").get("opis").t());

    // Edycja zaznaczonego (nowego) kodu
    kliknij(l, "Edycja");
    EdycjaKodowKlasyfikacyjnych e = dialog(EdycjaKodowKlasyfikacyjnych.class);
    JTextComponent kod = pole(e, PoleTekstoweWielkoliteroweNZnakowe.class);
    assertEquals("K7", naEdt(() -> kod.getText()));
    wpisz(pole(e, PoleTekstowe.class), "korekta 7");
    kliknij(e, "Ok");
    czekanie(() -> e.isShowing() ? null : e);
    assertEquals("korekta 7", TTKSeF.db.rekord("kodyklas", "kod = 'K7'").get("opis").t());
    // Exactly one K7 row shows that Ok in the edit dialog updated the existing row rather than
    // adding a second one.
    assertEquals(1, TTKSeF.db.listaId("kodyklas", "kod = 'K7'", null).size());
    naEdt(() -> l.zamkniecie());
  }

  @Test
  void odmowyKodu() throws Exception {
    ListaKodowKlasyfikacyjnych l = lista();
    kliknij(l, "Nowe");
    EdycjaKodowKlasyfikacyjnych d = dialog(EdycjaKodowKlasyfikacyjnych.class);
    JTextComponent kod = pole(d, PoleTekstoweWielkoliteroweNZnakowe.class);
    wpisz(kod, "S");
    // The refusal appears while typing, before Ok is pressed.
    assertTrue(odpowiedz("nic").contains("Pole musi liczyć dokładnie 2 znaki."));
    wpisz(kod, "Ś1");
    // "Ś1" has the right length of two, so the message is about allowed characters rather than
    // length.
    assertTrue(odpowiedz("nic").contains("Pole może zawierać wyłącznie wielkie litery i cyfry."));
    wpisz(kod, "sp");
    wpisz(pole(d, PoleTekstowe.class), "drugi SP");
    kliknij(d, "Ok");
    assertTrue(odpowiedz("nic").startsWith("Powtórzony kod: "));
    kliknij(d, "nic");
    odpowiedz("Tak");
    czekanie(() -> d.isShowing() ? null : d);
    // After leaving the dialog, SP still has a single row, so the refused entry was not saved.
    assertEquals(1, TTKSeF.db.listaId("kodyklas", "kod = 'SP'", null).size());
    naEdt(() -> l.zamkniecie());
  }
}
