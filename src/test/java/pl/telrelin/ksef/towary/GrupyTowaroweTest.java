/*
 * Drives Towary -> Grupy towarowe through the UI and checks the grupytow table. It opens the list
 * from the menu and expects group US to be listed. It adds a group typed as "us", which must be
 * refused as a repeat, and retries with "m3". It then edits that group's description, reading the
 * row back after each save.
 */
package pl.telrelin.ksef.towary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliteroweNZnakowe;

/** Towary -> Grupy towarowe: lista z US, Nowe, odmowa powtórzonej grupy, Edycja. */
class GrupyTowaroweTest {
  static JTextComponent pole(Okno d, Class<?> klasa) throws Exception {
    // Compares the exact runtime class instead of using instanceof, so each lookup picks one field
    // type without matching its subclasses. getFirst throws if the dialog has no field of that
    // class.
    return naEdt(() -> komponenty(d, JTextComponent.class, p -> p.getClass() == klasa).getFirst());
  }

  @Test
  void noweIEdycjaGrupy() throws Exception {
    Program.start();
    menu("Grupy towarowe");
    ListaGrupTowarowych l = czekanie(() -> Okno.okna.get(ListaGrupTowarowych.class) instanceof ListaGrupTowarowych o && o.ramka.isShowing() ? o : null);
    assertTrue(naEdt(() -> l.zrodlo.id.contains(TTKSeF.db.rekord("grupytow", "grupa = 'US'").id)));
    kliknij(l, "Nowe");
    EdycjaGrupTowarowych d = dialog(EdycjaGrupTowarowych.class);
    wpisz(pole(d, PoleTekstoweWielkoliteroweNZnakowe.class), "us");
    wpisz(pole(d, PoleTekstowe.class), "materiały");
    kliknij(d, "Ok");
    // "us" must clash with the existing US group, so the first Ok gives this refusal and the
    // dialog stays open for a new code.
    assertTrue(odpowiedz("nic").startsWith("Powtórzona grupa: "));
    wpisz(pole(d, PoleTekstoweWielkoliteroweNZnakowe.class), "m3");
    kliknij(d, "Ok");
    // The lambda yields null while the dialog is still showing, so the test goes on only after the
    // save has closed it.
    czekanie(() -> d.isShowing() ? null : d);
    assertEquals("materiały", TTKSeF.db.rekord("grupytow", "grupa = 'M3'").get("opis").t());

    // Edycja is expected to open M3, the group just added, because the description read back below
    // is M3's.
    kliknij(l, "Edycja");
    EdycjaGrupTowarowych e = dialog(EdycjaGrupTowarowych.class);
    wpisz(pole(e, PoleTekstowe.class), "materiały budowlane");
    kliknij(e, "Ok");
    czekanie(() -> e.isShowing() ? null : e);
    assertEquals("materiały budowlane", TTKSeF.db.rekord("grupytow", "grupa = 'M3'").get("opis").t());
    naEdt(() -> l.zamkniecie());
  }
}
