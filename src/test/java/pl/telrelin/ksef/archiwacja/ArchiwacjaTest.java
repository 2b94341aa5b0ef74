/*
 * Tests the archive file format by archiving a folder with Archiwacja.zapisArchiwacji and reading
 * the bytes back by hand, then through Archiwacja, zmianaOpisu and odczytArchiwacji. It also
 * checks that a changed signature and a file too large for an int are refused, and how archives
 * are named and numbered within a month. All tests share one running program from Program.start.
 * Several tests check afterwards that its database still reports 1.2.0, so a failed archive must
 * leave the live data alone. Files for the numbering test go into the program's real archive
 * folder and are removed in finally.
 */
package pl.telrelin.ksef.archiwacja;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.kliknij;
import static pl.telrelin.ksef.Program.odpowiedz;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;

/** Plik archiwacji: format odczytany z powrotem, odmowa obcej sygnatury, nazwa i numer w miesiącu. */
class ArchiwacjaTest {
  @TempDir
  Path tmp;

  @BeforeAll
  static void uruchomienie() throws Exception {
    Program.start();
  }

  /** Katalog z dwoma plikami, większy od bufora 1 MB, i jego archiwacja. */
  private Path archiwacja(byte[] duzy) throws Exception {
    // Callers supply the content of baza.sqlite; the second file has a non-ASCII name and text so
    // that UTF-8 handling is exercised.
    Path dane = Files.createDirectories(tmp.resolve("dane"));
    Files.write(dane.resolve("baza.sqlite"), duzy);
    Files.writeString(dane.resolve("żółw.txt"), "zażółć gęślą jaźń");
    Path plik = tmp.resolve(Archiwacja.nazwa(2025, 2, 7));
    Archiwacja.zapisArchiwacji(null, dane, plik);
    return plik;
  }

  @Test
  void formatPlikuOdczytanyZPowrotem() throws Exception {
    byte[] duzy = new byte[3_000_000];
    new Random(5).nextBytes(duzy);
    Path plik = archiwacja(duzy);
    byte[] zaw = Files.readAllBytes(plik);
    // The first four bytes are the plain signature TTJF, outside the compressed part.
    assertArrayEquals("TTJF".getBytes(), java.util.Arrays.copyOf(zaw, 4));
    // za sygnaturą skompresowany strumień: całość, a dla plików długość i nazwa, wielkość, zawartość
    try (var fis = new FileInputStream(plik.toFile())) {
      fis.skipNBytes(4);
      // The rest is a zlib stream, read by InflaterInputStream; DataInputStream reads its ints
      // big-endian.
      var is = new DataInputStream(new InflaterInputStream(fis));
      // The first int is the total content size: 3,000,000 plus the 26 UTF-8 bytes of the text (17
      // characters, 9 of them two bytes long), so 3,000,026.
      assertEquals(duzy.length + "zażółć gęślą jaźń".getBytes("UTF-8").length, is.readInt());
      // Each of the two entries holds a name length, the name, a data length and the data; the
      // checks go by name, so either order passes.
      for (int i = 0; i < 2; i++) {
        String nazwa = new String(is.readNBytes(is.readInt()), "UTF-8");
        byte[] dane = is.readNBytes(is.readInt());
        if (nazwa.equals("baza.sqlite"))
          assertArrayEquals(duzy, dane);
        else
          assertEquals("żółw.txt zażółć gęślą jaźń", nazwa + " " + new String(dane, "UTF-8"));
      }
    }
    // The header read back gives the program version 1.2.10 that wrote the archive, an empty
    // description, the whole file size and a time within a minute of now.
    Archiwacja a = new Archiwacja(plik);
    assertEquals("1.2.10", a.wersja);
    assertEquals("", a.opis);
    assertEquals(zaw.length, a.wielkosc);
    assertTrue(Duration.between(a.czas, LocalDateTime.now()).abs().getSeconds() < 60, a.czas.toString());

    // opis dłuższy, potem krótszy: zakończenie przepisane, wersja i czas bez zmian
    Archiwacja.zmianaOpisu(plik, "pełna kopia przed rokiem");
    Archiwacja.zmianaOpisu(plik, "kopia ż");
    Archiwacja b = new Archiwacja(plik);
    assertEquals("kopia ż", b.opis);
    // The size is the original plus exactly the 8 UTF-8 bytes of 'kopia ż', so nothing of the
    // earlier longer description is left.
    assertEquals(zaw.length + "kopia ż".getBytes("UTF-8").length, b.wielkosc);
    assertEquals(a.wersja + a.czas, b.wersja + b.czas);

    // odczyt zastępuje zawartość katalogu plikami archiwacji
    Path cel = Files.createDirectories(tmp.resolve("cel"));
    Files.writeString(cel.resolve("stary.txt"), "x");
    // Restoring into a folder that holds stary.txt leaves only the two archived files there.
    Archiwacja.odczytArchiwacji(null, plik, cel);
    try (var s = Files.list(cel)) {
      assertEquals(List.of("baza.sqlite", "żółw.txt"), s.map(p -> p.getFileName().toString()).sorted().toList());
    }
    assertArrayEquals(duzy, Files.readAllBytes(cel.resolve("baza.sqlite")));
    assertEquals("zażółć gęślą jaźń", Files.readString(cel.resolve("żółw.txt")));
    assertEquals("1.2.0", TTKSeF.daneStale.get("wersja").t());
  }

  @Test
  void odmowaInnejSygnatury() throws Exception {
    Path dobry = archiwacja(new byte[10]);
    Path obcy = tmp.resolve(Archiwacja.nazwa(2025, 2, 8));
    byte[] b = Files.readAllBytes(dobry);
    // Changing the fourth byte turns the signature TTJF into TTJX.
    b[3] = 'X';
    Files.write(obcy, b);
    assertThrows(RuntimeException.class, () -> new Archiwacja(obcy));
    // odczyt odmawia, zanim skasuje cokolwiek w katalogu
    Path cel = Files.createDirectories(tmp.resolve("cel"));
    Files.writeString(cel.resolve("stary.txt"), "x");
    assertThrows(RuntimeException.class, () -> Archiwacja.odczytArchiwacji(null, obcy, cel));
    assertEquals("x", Files.readString(cel.resolve("stary.txt")));
    assertEquals("1.2.0", TTKSeF.daneStale.get("wersja").t());
    // lista pomija plik z obcą sygnaturą
    ZrodloArchiwacji z = new ZrodloArchiwacji(tmp);
    assertEquals(List.of(dobry), z.archiwacje.stream().map(a -> a.plik).toList());
  }

  @Test
  void odmowaPonad2GB() throws Exception {
    // plik rzadki: 4 GB i 1000 bajtów, wielkość poza zakresem int
    Path dane = Files.createDirectories(tmp.resolve("dane"));
    try (var f = new java.io.RandomAccessFile(dane.resolve("baza.sqlite").toFile(), "rw")) {
      // (4 << 30) + 1000 = 4,294,968,296 bytes, above Integer.MAX_VALUE; a sparse file uses little
      // real disk space.
      f.setLength((4L << 30) + 1000);
    }
    Path plik = tmp.resolve(Archiwacja.nazwa(2025, 2, 9));
    // The refusal surfaces as ArithmeticException, and no partial archive file may remain.
    assertThrows(ArithmeticException.class, () -> Archiwacja.zapisArchiwacji(null, dane, plik));
    assertFalse(Files.exists(plik));
    assertEquals("1.2.0", TTKSeF.daneStale.get("wersja").t());
  }

  @Test
  void nazwaINumerWMiesiacu() throws Exception {
    // The month is counted from zero: month 2 of 2025 gives 2503 and month 11 of 2026 gives 2612;
    // the number takes three digits, up to 999.
    assertEquals("ttXeF2503007", Archiwacja.nazwa(2025, 2, 7));
    assertEquals("ttXeF2612999", Archiwacja.nazwa(2026, 11, 999));
    Path wzor = archiwacja(new byte[10]);
    Archiwacja a = new Archiwacja(wzor);
    // numer() shows the same fields as year-month_number, with the month again shifted by one:
    // 25-03_007.
    assertEquals("2025 2 7 25-03_007", a.rok + " " + a.miesiac + " " + a.numer + " " + a.numer());

    // nowy numer: o jeden większy od najwyższego z bieżącego miesiąca; inne miesiące się nie liczą
    Path kat = TTKSeF.opcje.katalog("katalog-archiwacji");
    int r = TTKSeF.biezacyRok, m = TTKSeF.biezacyMiesiac;
    Path p41 = Files.copy(wzor, kat.resolve(Archiwacja.nazwa(r, m, 41)));
    // Number 90 is higher but belongs to the same month a year earlier, so it must not raise the
    // next number.
    Path inny = Files.copy(wzor, kat.resolve(Archiwacja.nazwa(r - 1, m, 90)));
    Path p42 = kat.resolve(Archiwacja.nazwa(r, m, 42));
    try {
      ListaArchiwacji l = ListaArchiwacjiTest.otwarcie();
      // The highest number in the current month is 41, so the new archive takes 42.
      assertEquals(p42, ListaArchiwacjiTest.zapis(l).plik);
      kliknij(l, "Koniec");
      // numer 999 jest ostatni możliwy
      Files.move(p41, kat.resolve(Archiwacja.nazwa(r, m, 999)));
      ListaArchiwacji l2 = ListaArchiwacjiTest.otwarcie();
      kliknij(l2, "Zapis");
      odpowiedz("Tak");
      // With 999 taken, Zapis is refused with a message after the confirmation.
      assertTrue(odpowiedz("nic").startsWith("Za dużo archiwacji"));
      kliknij(l2, "Koniec");
    } finally {
      // Restores the shared archive folder for other tests; deleteIfExists covers 41 after it was
      // moved and 42 if it was never made.
      for (Path p : List.of(p41, inny, p42, kat.resolve(Archiwacja.nazwa(r, m, 999))))
        Files.deleteIfExists(p);
    }
  }
}
