/*
 * Checks that Opcje carries option values through its ini file and that the version and
 * secret-menu helpers work on numbers and flags. The first test sets options in memory without
 * saving each one, saves once with zapisPlikuIni, then reads the same file with a second instance.
 * The second test uses only static methods.
 */
package pl.telrelin.ksef;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpcjeTest {
  @TempDir
  Path katalog;

  @Test
  void zapisIOdczytPlikuIni() throws Exception {
    // The Opcje constructor takes the program name from TTKSeF.klasaProgramu, so that field must
    // be set before construction; it makes o.program equal TTKSeF.
    TTKSeF.klasaProgramu = TTKSeF.class;
    String ini = katalog.resolve("firma2.ini").toString();
    Opcje o = new Opcje(new String[] { ini });
    assertEquals("TTKSeF", o.program);
    // The file does not exist yet, so katalog-danych falls back to the built-in default dane,
    // resolved against the ini file's folder.
    assertEquals(katalog.resolve("dane"), o.katalog("katalog-danych"));
    assertNull(o.tekst("brak"));
    o.zapisListy("wsp:Okno", false, 10, 20, 300, 400);
    o.zapis("katalog-wydrukow", "pdf", false);
    // The value itself contains '='; reading splits each line at the first '=' only, so a=b comes
    // back whole.
    o.zapis("kompozycja", "a=b", false);
    o.zapisPlikuIni();

    Opcje o2 = new Opcje(new String[] { ini });
    // The list was saved as 10,20,300,400, the same length as the four defaults, so the saved
    // values are returned.
    assertArrayEquals(new int[] { 10, 20, 300, 400 }, o2.lista("wsp:Okno", 1, 2, 3, 4));
    // zapisana lista innej długości niż domyślna nie jest brana
    assertArrayEquals(new int[] { 1, 2 }, o2.lista("wsp:Okno", 1, 2));
    assertEquals(katalog.resolve("pdf"), o2.katalog("katalog-wydrukow"));
    // A key that is no option is used as a path, and resolving an absolute path ignores the base
    // folder.
    assertEquals(Path.of("/inny/katalog"), o2.katalog("/inny/katalog"));
    assertEquals("a=b", o2.tekst("kompozycja"));
  }

  @Test
  void wersjeIHaslo() {
    // Each part takes 16 bits, the first shifted by 32: 1<<32 | 2<<16 | 10 = 0x1_0002_000A.
    assertEquals(0x1_0002_000AL, Opcje.wersjaZNapisu("1.2.10"));
    assertEquals("1.2.10", Opcje.napisZWersji(Opcje.wersjaZNapisu("1.2.10")));
    assertEquals(0, Opcje.wersjaZNapisu("0.0.0"));
    // porównanie liczb, nie napisów: 1.2.10 jest nowsza od 1.2.9 i starsza od 1.10.0
    assertTrue(Opcje.wersjaZNapisu("1.2.10") > Opcje.wersjaZNapisu("1.2.9"));
    assertTrue(Opcje.wersjaZNapisu("1.10.0") > Opcje.wersjaZNapisu("1.2.10"));
    assertFalse(Opcje.haslo("*"));
    assertTrue(Opcje.haslo("cokolwiek"));
  }
}
