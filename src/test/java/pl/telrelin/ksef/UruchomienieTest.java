/*
 * Runs the whole program in a separate JVM through Podproces, which confirms every message and
 * chooses the closing menu item. The test then inspects the exit code, the printed output, the ini
 * file and the SQLite database left in a temporary folder. One test starts the same folder three
 * times in a row, so each run sees what the previous one left behind. pomoc instead uses the
 * single in-process program from Program.start, and kasowanieStarychPlikowZostawiaKatalog calls a
 * static method directly.
 */
package pl.telrelin.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start na świeżym katalogu, zakończenie z zapisem ini, ponowny start bez restrukturyzacji, odmowa nowszych danych. */
class UruchomienieTest {
  @TempDir
  Path katalog;

  private record Wynik(int kod, String wyjscie) {}

  private Wynik uruchomienie() throws Exception {
    // Uses the same java binary and class path as the running test, so Podproces and the program
    // classes are found; stderr is merged into the output the assertions search.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
        Podproces.class.getName(), katalog.resolve("firma.ini").toString()).redirectErrorStream(true).start();
    // Podproces sleeps sixty seconds after choosing the closing item, so within this limit the
    // program has to end by itself.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "program się nie zakończył");
    return new Wynik(p.exitValue(), new String(p.getInputStream().readAllBytes()));
  }

  private String sql(String zapytanie) throws Exception {
    // Returns the first column of the first row, or null when there is no row, read straight from
    // the database file in the dane subfolder.
    try (var c = DriverManager.getConnection("jdbc:sqlite:" + katalog.resolve("dane/TTKSeF.sqlite")); var rs = c.createStatement().executeQuery(zapytanie)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Test
  void kasowanieStarychPlikowZostawiaKatalog() throws Exception {
    // katalog logs/ z samymi starymi plikami: pliki znikają, katalog zostaje na plik dziennika
    Path logs = Files.createDirectories(katalog.resolve("logs"));
    Path stary = Files.writeString(logs.resolve("2020-01-01_10.00.00_000"), "x");
    // Modification time zero makes the file as old as a file can be, so it falls outside any age
    // limit.
    Files.setLastModifiedTime(stary, java.nio.file.attribute.FileTime.fromMillis(0));
    TTKSeF.kasowanieStarychPlikowIKatalogow(logs, 64);
    assertFalse(Files.exists(stary));
    // Emptying the folder must not remove the folder itself.
    assertTrue(Files.isDirectory(logs));
  }

  @Test
  void pomoc() throws Exception {
    Program.start();
    Program.menu("O programie");
    String o = Program.odpowiedz("Ok");
    assertTrue(o.contains("Wersja programu <strong>1.2.10</strong>") && o.contains("Kompilacja <strong>2026-09-30 17:03:27</strong>"), o);
    // bez obsługi pulpitu (Xvfb) otwarcie adresu kończy się komunikatem z tym adresem
    if (!java.awt.Desktop.isDesktopSupported()) {
      Program.menu("Instrukcja");
      String s = Program.odpowiedz("nic");
      assertTrue(s.contains("http://www.przyklad.example/instr-ksef/Instr_ttKSeF.html"), s);
    }
  }

  @Test
  void startZakonczenieIPonownyStart() throws Exception {
    Wynik w = uruchomienie();
    assertEquals(0, w.kod(), w.wyjscie());
    assertTrue(w.wyjscie().contains("okno TTKSeF 1.2.10"), w.wyjscie());
    assertTrue(w.wyjscie().contains("komunikat Koniec programu"), w.wyjscie());
    // After the first run on an empty folder, the stale table holds data version 1.2.0, while the
    // window title shows program version 1.2.10.
    assertEquals("1.2.0", sql("select wersja from stale"));
    String ini = Files.readString(katalog.resolve("firma.ini"));
    // Closing the program stores the wsp:, kol: and sze: entries for ListaSeryjnych in the ini
    // file.
    assertTrue(ini.contains("wsp:pl.telrelin.ksef.seryjne.ListaSeryjnych="), ini);
    assertTrue(ini.contains("kol:pl.telrelin.ksef.seryjne.ListaSeryjnych="), ini);
    assertTrue(ini.contains("sze:pl.telrelin.ksef.seryjne.ListaSeryjnych="), ini);

    // drugi start na tych samych danych: bez restrukturyzacji
    long zmiana = Files.getLastModifiedTime(katalog.resolve("dane/TTKSeF.sqlite")).toMillis();
    w = uruchomienie();
    assertEquals(0, w.kod(), w.wyjscie());
    // An unchanged modification time shows that the second run did not write to the database file
    // at all.
    assertEquals(zmiana, Files.getLastModifiedTime(katalog.resolve("dane/TTKSeF.sqlite")).toMillis());

    // dane nowszego programu: komunikat i zakończenie z kodem 1
    try (var c = DriverManager.getConnection("jdbc:sqlite:" + katalog.resolve("dane/TTKSeF.sqlite"))) {
      // Marks the data as coming from version 1.3.0, above the program's own; the third run must
      // refuse it and exit with code 1.
      c.createStatement().executeUpdate("update stale set wersja = '1.3.0'");
    }
    w = uruchomienie();
    assertEquals(1, w.kod(), w.wyjscie());
    assertTrue(w.wyjscie().contains("komunikat Niezgodność wersji"), w.wyjscie());
  }
}
