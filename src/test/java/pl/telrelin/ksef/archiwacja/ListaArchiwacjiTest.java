/*
 * Drives the archive list window as a user would, through the shared running program. Each test
 * opens the window from the main menu, presses buttons, answers the questions with odpowiedz and
 * waits for the background thread the action starts. ArchiwacjaTest reuses the static helpers
 * here, so their behaviour is part of that test as well: zapis returns the newest list entry and
 * otwarcie waits for the dialog. The tests check the archive folder, the list rows and the
 * program's own database after each action. Each closes the window with Koniec, so the next test
 * can open it again.
 */
package pl.telrelin.ksef.archiwacja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.czekanie;
import static pl.telrelin.ksef.Program.dialog;
import static pl.telrelin.ksef.Program.kliknij;
import static pl.telrelin.ksef.Program.komponenty;
import static pl.telrelin.ksef.Program.menu;
import static pl.telrelin.ksef.Program.naEdt;
import static pl.telrelin.ksef.Program.odpowiedz;

import java.awt.Window;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.kody.ListaKodowKlasyfikacyjnych;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.Postep;
import pl.telrelin.ksef.seryjne.ListaSeryjnych;

/** System -> Archiwacja: Zapis, Przerwij, Opis, Odczyt i Kasowanie w oknie otwartym z menu głównego. */
class ListaArchiwacjiTest {
  @BeforeAll
  static void uruchomienie() throws Exception {
    Program.start();
  }

  static ListaArchiwacji otwarcie() throws Exception {
    menu("Archiwacja");
    // menu returns at once because the window may be modal; dialog polls until it is showing.
    return dialog(ListaArchiwacji.class);
  }

  static List<Archiwacja> archiwacje(ListaArchiwacji l) {
    // wybor and the getLast call in zapis rely on the row index being equal to the position in
    // this list.
    return ((ZrodloArchiwacji) l.lista.getModel()).archiwacje;
  }

  /** Wątek akcji startuje po zamknięciu pytania; czekanie na jego koniec. */
  static void czekanieNaWatek(String nazwa) throws Exception {
    // An empty task on the event thread runs after the events already queued, including the answer
    // to the question, before the threads are listed.
    naEdt(() -> {});
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals(nazwa)) {
        // Waits up to 20 s for each thread with that name; when none exists, the method returns at
        // once.
        t.join(20000);
        assertFalse(t.isAlive(), "wątek " + nazwa + " nie skończył się (komunikat błędu?)");
      }
  }

  /** Zapis z pytaniem; wynikiem jest najnowsza archiwacja listy. */
  static Archiwacja zapis(ListaArchiwacji l) throws Exception {
    kliknij(l, "Zapis");
    assertTrue(odpowiedz("Tak").startsWith("Wyłączny dostęp"));
    czekanieNaWatek("thArchZ");
    return naEdt(() -> archiwacje(l).getLast());
  }

  static void wybor(ListaArchiwacji l, Archiwacja a) throws Exception {
    naEdt(() -> l.lista.setRowSelectionInterval(archiwacje(l).indexOf(a), archiwacje(l).indexOf(a)));
  }

  static List<Path> pliki() throws Exception {
    try (var s = Files.list(TTKSeF.opcje.katalog("katalog-archiwacji"))) {
      return s.sorted().toList();
    }
  }

  @Test
  void zapis() throws Exception {
    ListaArchiwacji l = otwarcie();
    List<Path> przed = pliki();
    Archiwacja a = zapis(l);
    List<Path> po = pliki();
    // Exactly one new file appears, and it is the one the list reports as newest.
    assertEquals(przed.size() + 1, po.size());
    assertFalse(przed.contains(a.plik));
    assertTrue(po.contains(a.plik));
    assertEquals(po.size(), naEdt(() -> l.lista.getRowCount()));
    // The new archive is selected, in the last row.
    assertEquals(po.size() - 1, naEdt(() -> l.lista.getSelectedRow()));
    // program pracuje dalej na swojej bazie
    assertEquals("1.2.0", new Rekord("stale", 1L).get("wersja").t());
    kliknij(l, "Koniec");
  }

  @Test
  void przerwanieZapisu() throws Exception {
    // kolejka w katalogu danych wstrzymuje zapis, aż test do niej zajrzy
    Path kolejka = TTKSeF.opcje.katalog("katalog-danych").resolve("kolejka");
    // mkfifo makes a named pipe; opening it for reading blocks until a writer opens the other end,
    // so archiving the data folder stops there.
    new ProcessBuilder("mkfifo", kolejka.toString()).start().waitFor();
    try {
      ListaArchiwacji l = otwarcie();
      List<Path> przed = pliki();
      kliknij(l, "Zapis");
      odpowiedz("Tak");
      kliknij(dialog(Postep.class), "Przerwij");
      assertEquals("Archiwacja bazy danych: Czy na pewno chcesz zatrzymać operację?", odpowiedz("Tak"));
      Thread t = new Thread(() -> {
        try {
          // Opening and closing the pipe for writing releases the blocked reader with end of file;
          // this runs on a daemon thread because the open itself may block.
          new FileOutputStream(kolejka.toFile()).close();
        } catch (Exception e) {
        }
      });
      t.setDaemon(true);
      t.start();
      czekanieNaWatek("thArchZ");
      // After the cancel, no file has been added and the row count is unchanged.
      assertEquals(przed, pliki());
      assertEquals(przed.size(), naEdt(() -> l.lista.getRowCount()));
      kliknij(l, "Koniec");
      czekanie(() -> l.isShowing() ? null : true);
      assertEquals("1.2.0", new Rekord("stale", 1L).get("wersja").t());
    } finally {
      // Removes the pipe so that later archives of the data folder do not block on it.
      Files.delete(kolejka);
    }
  }

  @Test
  void opis() throws Exception {
    ListaArchiwacji l = otwarcie();
    Archiwacja a = zapis(l);
    wybor(l, a);
    kliknij(l, "Opis");
    // The description prompt is a JOptionPane with a text field; the first JTextField is filled
    // before Ok is pressed.
    JTextField pole = czekanie(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog d && !komponenty(d, JOptionPane.class, p -> true).isEmpty())
          return komponenty(d, JTextField.class, p -> true).getFirst();
      return null;
    });
    naEdt(() -> pole.setText("przed zmianą cen"));
    assertTrue(odpowiedz("Ok").startsWith("Edycja opisu archiwacji: Opis archiwacji numer '" + a.numer() + "'"));
    // The table changes only after the dialog closes, so this polls until the kOpis column shows
    // the text.
    czekanie(() -> "przed zmianą cen".equals(l.lista.getValueAt(archiwacje(l).indexOf(a), ZrodloArchiwacji.kOpis)) ? true : null);
    kliknij(l, "Koniec");
    czekanie(() -> l.isShowing() ? null : true);
    // Reopening the window checks that the description survives beyond the table that was showing
    // it.
    ListaArchiwacji l2 = otwarcie();
    assertEquals("przed zmianą cen", naEdt(() -> {
      for (int i = 0; i < l2.lista.getRowCount(); i++)
        if (archiwacje(l2).get(i).plik.equals(a.plik))
          return l2.lista.getValueAt(i, ZrodloArchiwacji.kOpis);
      return null;
    }));
    kliknij(l2, "Koniec");
  }

  static int liczbaKlientow() {
    return TTKSeF.db.listaRekordow("klienci", null, null).size();
  }

  /**
   * True when any row of the main list has nr in column 0.
   */
  static Boolean pokazuje(ListaSeryjnych glowne, String nr) {
    for (int i = 0; i < glowne.zrodlo.getRowCount(); i++)
      if (nr.equals(glowne.zrodlo.getValueAt(i, 0)))
        return true;
    return false;
  }

  @Test
  void odczyt() throws Exception {
    ListaSeryjnych glowne = (ListaSeryjnych) TTKSeF.oknoProgramu;
    int klientow = liczbaKlientow();
    ListaArchiwacji l = otwarcie();
    Archiwacja pierwsza = zapis(l);
    kliknij(l, "Koniec");
    czekanie(() -> l.isShowing() ? null : true);
    // klient dodany między archiwacjami, widoczny w oknie głównym
    String nr = "ARCH" + System.nanoTime() % 100000000;
    Rekord k = new Rekord("klienci");
    k.get("nr_klienta").t(nr);
    k.get("nazwa").t("Klient spoza archiwacji");
    k.get("seryjny").o(true);
    k.zapis();
    assertEquals(klientow + 1, liczbaKlientow());
    // fokus wraca do okna głównego jak po kliknięciu w nie (Xvfb nie ma menedżera okien)
    naEdt(glowne::pokazanie);
    // The new client must appear in the main list before the archive is restored.
    czekanie(() -> pokazuje(glowne, nr) ? true : null);
    menu("Kody klasyfikacyjne");
    // An open ListaKodowKlasyfikacyjnych window lets the checks below confirm that restoring
    // closes it.
    czekanie(() -> Okno.okna.get(ListaKodowKlasyfikacyjnych.class));

    ListaArchiwacji l2 = otwarcie();
    // A newer archive, which holds the added client, is saved before the first one is chosen for
    // restoring.
    zapis(l2);
    wybor(l2, archiwacje(l2).stream().filter(a -> a.plik.equals(pierwsza.plik)).findFirst().get());
    kliknij(l2, "Odczyt");
    assertTrue(odpowiedz("Tak").startsWith("Wyłączny dostęp: Odtworzenie archiwacji"));
    czekanieNaWatek("thArchO");
    // The client count is back to the value it had at the first archive, and the other window is
    // gone.
    assertEquals(klientow, liczbaKlientow());
    assertEquals("1.2.0", TTKSeF.daneStale.get("wersja").t());
    assertNull(Okno.okna.get(ListaKodowKlasyfikacyjnych.class));
    kliknij(l2, "Koniec");
    czekanie(() -> l2.isShowing() ? null : true);
    naEdt(glowne::pokazanie);
    // After the main window refreshes, the added client's row has disappeared.
    czekanie(() -> pokazuje(glowne, nr) ? null : true);
  }

  @Test
  void kasowanie() throws Exception {
    ListaArchiwacji l = otwarcie();
    Archiwacja starsza = zapis(l);
    Archiwacja najnowsza = zapis(l);
    wybor(l, najnowsza);
    kliknij(l, "Kasowanie");
    // The newest archive cannot be deleted, and its file stays.
    assertEquals("Ostatnia archiwacja: Nie można kasować ostatniej archiwacji.", odpowiedz("nic"));
    assertTrue(Files.exists(najnowsza.plik));
    wybor(l, starsza);
    kliknij(l, "Kasowanie");
    assertTrue(odpowiedz("Tak").startsWith("Kasowanie archiwacji: Czy na pewno chcesz usunąć archiwację numer '" + starsza.numer() + "'"));
    // The deletion finishes after the answer, so this polls until the file is gone.
    czekanie(() -> Files.exists(starsza.plik) ? null : true);
    assertFalse(naEdt(() -> archiwacje(l).contains(starsza)));
    assertTrue(Files.exists(najnowsza.plik));
    kliknij(l, "Koniec");
    czekanie(() -> l.isShowing() ? null : true);
  }
}
