/*
 * Drives the customers window through its UI. Helpers open the list, fill the new-customer dialog
 * field by field, and wait for it to close; the tests then read the saved rows from the database.
 * One test adds a serial and a non-serial customer, changes the country, tries ordering and
 * search, and checks that the main window lists the serial customer but not the other. The second
 * test checks refusal of a repeated short code and of a missing address. Each test starts the
 * program itself and closes the list at the end.
 */
package pl.telrelin.ksef.klienci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.*;

/** Klienci -> Klienci: Nowe (z odmowami powtórzonego skrótu i pustego adresu), Edycja, kolejność i wyszukiwanie, klient seryjny w głównym oknie. */
class KlienciTest {
  /**
   * Compares the exact class, so a field whose class is a subclass of klasa is not counted. The
   * index i counts among matching fields in the order komponenty returns them.
   */
  static JTextComponent pole(Okno d, Class<?> klasa, int i) throws Exception {
    return naEdt(() -> komponenty(d, JTextComponent.class, p -> p.getClass() == klasa).get(i));
  }

  static ListaKlientow lista() throws Exception {
    menu("Klienci");
    // The window found in Okno.okna is returned only once its frame is showing, so callers never
    // get a list that is still opening.
    return czekanie(() -> Okno.okna.get(ListaKlientow.class) instanceof ListaKlientow o && o.ramka.isShowing() ? o : null);
  }

  static void nowy(ListaKlientow l, String skrot, String nip, String nazwa, boolean seryjny) throws Exception {
    kliknij(l, "Nowe");
    EdycjaKlienta d = dialog(EdycjaKlienta.class);
    // Fields are picked by class and index. For PoleWielowierszowe, index 0 is the address and
    // index 1 the notes, as the saved adres_1 and uwagi show.
    wpisz(pole(d, PoleTekstoweWLCMP.class, 0), skrot);
    wpisz(pole(d, PoleNIP.class, 0), nip);
    wpisz(pole(d, PoleWielowierszoweNiepuste.class, 0), nazwa);
    wpisz(pole(d, PoleWielowierszowe.class, 0), "ul. Długa 5\n80-001 Gdańsk");
    wpisz(pole(d, PoleEmail.class, 0), skrot.toLowerCase() + "@firma.example");
    wpisz(pole(d, PoleTekstowe.class, 0), "58 300 00 00");
    wpisz(pole(d, PoleWielowierszowe.class, 1), "płaci w terminie");
    // KL-BETA, whose toggle is never clicked, is saved as serial, so the toggle starts switched on
    // and one click stores the customer as non-serial.
    if (!seryjny)
      naEdt(() -> komponenty(d, PoleWylacznika.class, p -> true).getFirst().doClick());
    kliknij(d, "Ok");
    // Waits until the dialog has closed after Ok, meaning the row has been saved before the caller
    // queries it.
    czekanie(() -> d.isShowing() ? null : d);
  }

  @Test
  void noweEdycjaKolejnoscISeryjni() throws Exception {
    Program.start();
    ListaKlientow l = lista();
    nowy(l, "KL-BETA", "5260001246", "Beta Sp. z o.o.", true);
    nowy(l, "KL-ALFA", "1130000000", "Zakład Alfa", false);
    Rekord r = TTKSeF.db.rekord("klienci", "nr_klienta = 'KL-BETA'");
    assertEquals("5260001246", r.get("nip").t());
    assertEquals("Beta Sp. z o.o.", r.get("nazwa").t());
    assertEquals("ul. Długa 5\n80-001 Gdańsk", r.get("adres_1").t());
    // Neither country code is typed in nowy, yet both are saved as PL.
    assertEquals("PL", r.get("kod_ue").t());
    assertEquals("PL", r.get("kod_kraju").t());
    assertEquals("kl-beta@firma.example", r.get("email").t());
    assertEquals("58 300 00 00", r.get("telefon").t());
    assertEquals("płaci w terminie", r.get("uwagi").t());
    assertTrue(r.get("seryjny").o());
    assertFalse(TTKSeF.db.rekord("klienci", "nr_klienta = 'KL-ALFA'").get("seryjny").o());

    // Edycja: klient z Niemiec
    naEdt(() -> l.zaznaczenie(r.id));
    kliknij(l, "Edycja");
    EdycjaKlienta e = dialog(EdycjaKlienta.class);
    // The menu and the uppercase field are changed together, and both kod_ue and kod_kraju come
    // out as DE even though "de" was typed in lowercase.
    naEdt(() -> komponenty(e, PoleZMenu.class, p -> true).getFirst().setSelectedItem("DE - Niemcy"));
    wpisz(pole(e, PoleTekstoweWielkoliterowe.class, 0), "de");
    kliknij(e, "Ok");
    czekanie(() -> e.isShowing() ? null : e);
    Rekord de = TTKSeF.db.rekord("klienci", "id = " + r.id);
    assertEquals("DE", de.get("kod_ue").t());
    assertEquals("DE", de.get("kod_kraju").t());

    // kolejność wg NIP i nazwy, wyszukiwanie
    JTextField szukaj = naEdt(() -> komponenty(l, JTextField.class, p -> true).getLast());
    naEdt(() -> komponenty(l, JRadioButton.class, p -> p.getText().equals("NIP")).getFirst().doClick());
    naEdt(() -> szukaj.setText("113"));
    // Column 1 holds the short code. Typing into the search box moves the selection, and "113" is
    // the start of KL-ALFA's NIP only.
    assertEquals("KL-ALFA", naEdt(() -> l.lista.getValueAt(l.lista.getSelectedRow(), 1)));
    naEdt(() -> komponenty(l, JRadioButton.class, p -> p.getText().equals("nazwa")).getFirst().doClick());
    // Lowercase "beta" finds "Beta Sp. z o.o.", so the name search does not depend on letter case.
    naEdt(() -> szukaj.setText("beta"));
    assertEquals("KL-BETA", naEdt(() -> l.lista.getValueAt(l.lista.getSelectedRow(), 1)));
    naEdt(() -> l.zamkniecie());

    // klient seryjny w głównym oknie (odświeżanym przy powrocie do niego)
    naEdt(() -> TTKSeF.oknoProgramu.pokazanie());
    // The main window is cast to OknoListy to reach its table. Rows are read through the model,
    // and the wait lasts until KL-BETA appears after the list refreshes.
    JTable glowna = ((pl.telrelin.ksef.okna.OknoListy) TTKSeF.oknoProgramu).lista;
    List<String> skroty = czekanie(() -> {
      List<String> s = new java.util.ArrayList<>();
      for (int i = 0; i < glowna.getRowCount(); i++)
        s.add(String.valueOf(glowna.getModel().getValueAt(i, 0)));
      return s.contains("KL-BETA") ? s : null;
    });
    // KL-ALFA was saved as non-serial, so it must not be listed there.
    assertFalse(skroty.contains("KL-ALFA"));
  }

  @Test
  void odmowyKlienta() throws Exception {
    Program.start();
    ListaKlientow l = lista();
    nowy(l, "KL-DUBEL", "1234567890", "Pierwszy", false);
    kliknij(l, "Nowe");
    EdycjaKlienta d = dialog(EdycjaKlienta.class);
    // The lowercase short code clashes with KL-DUBEL, which the message quotes in capitals.
    wpisz(pole(d, PoleTekstoweWLCMP.class, 0), "kl-dubel");
    wpisz(pole(d, PoleNIP.class, 0), "1234567890");
    wpisz(pole(d, PoleWielowierszoweNiepuste.class, 0), "Drugi");
    kliknij(d, "Ok");
    assertEquals("Powtórzony skrót: Klient ze skrótem 'KL-DUBEL' już istnieje.", odpowiedz("nic"));
    wpisz(pole(d, PoleTekstoweWLCMP.class, 0), "KL-DRUGI");
    kliknij(d, "Ok");
    // With a new short code the next refusal is the missing address, since this dialog never fills
    // the address field.
    assertTrue(odpowiedz("nic").startsWith("Brak adresu: "));
    // The dialog is left through the nic button, and the follow-up question is answered Tak. The
    // dialog closes, and no KL-DRUGI row exists afterwards.
    kliknij(d, "nic");
    odpowiedz("Tak");
    czekanie(() -> d.isShowing() ? null : d);
    assertFalse(TTKSeF.db.istnieje("klienci", "nr_klienta = 'KL-DRUGI'"));
    naEdt(() -> l.zamkniecie());
  }
}
