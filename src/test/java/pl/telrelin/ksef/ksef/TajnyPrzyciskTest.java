/*
 * Checks the hidden TEST button in two JVMs. In the test JVM the button must be absent, while a
 * child process running this class's main must show it, press it and exit. The child reports
 * through standard output, which the parent reads once the process ends. The parent expects an end
 * within 90 s, exit code 0, and three marker lines.
 */
package pl.telrelin.ksef.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;

/** Ukryty przycisk TEST głównego okna: przy tajne-menu innym niż "*" pobiera faktury profilu 2 i wypisuje zwrotne. */
class TajnyPrzyciskTest {
  @TempDir
  Path katalog;

  private static boolean przycisk() throws Exception {
    return !Program.naEdt(() -> Program.komponenty(TTKSeF.oknoProgramu.ramka, JButton.class, b -> b.getText().contains("TEST")).isEmpty());
  }

  /** Program w osobnym procesie: ini z tajne-menu i własnym stand-in, profile 1 i 2, przycisk TEST, zakończenie pracy. */
  public static void main(String[] a) throws Exception {
    CountDownLatch koniec = new CountDownLatch(1);
    // An autoflushing standard output that releases the latch when the line "zwrotna testowa
    // koniec" is printed.
    System.setOut(new PrintStream(System.out, true) {
      @Override public void println(String s) {
        super.println(s);
        if (s.equals("zwrotna testowa koniec"))
          koniec.countDown();
      }
    });
    // a[0] is the ini path. The ini turns on tajne-menu and points ksef-test at a server started
    // here, before TTKSeF.main reads the same arguments.
    java.nio.file.Files.write(Path.of(a[0]), java.util.List.of("tajne-menu=tak", "ksef-test=" + ksef.SerwerKsef.start(0).adres()));
    TTKSeF.main(a);
    DanePobranych.profil("PIERWSZY", "7900000001", 0);
    DanePobranych.profil("DRUGI", "7900000002", 0);
    System.out.println("przycisk " + przycisk());
    Program.kliknij(TTKSeF.oknoProgramu, "~~~~~~~~  TEST - nie naciskaj, jeśli nie wiesz po co  ~~~~~~~~");
    // Waits at most 60 s for the end marker before closing the program through its menu.
    koniec.await(60, TimeUnit.SECONDS);
    Program.menu("Zakończenie pracy");
    // Keeps main from returning; the process must still end within the parent's 90-second wait.
    Thread.sleep(60000);
  }

  @Test
  void przyciskTestPobieraDlaProfilu2() throws Exception {
    Program.start();
    assertFalse(przycisk(), "przy tajne-menu=* nie ma przycisku TEST");
    // Starts the same java binary with the same classpath, and merges standard error into the
    // output that is checked.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
        TajnyPrzyciskTest.class.getName(), katalog.resolve("test.ini").toString()).redirectErrorStream(true).start();
    assertTrue(p.waitFor(90, TimeUnit.SECONDS), "program się nie zakończył");
    String wyjscie = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.exitValue(), wyjscie);
    assertTrue(wyjscie.contains("przycisk true\n") && wyjscie.contains("zwrotna testowa przybyloFaktur\n") && wyjscie.contains("zwrotna testowa koniec\n"), wyjscie);
  }
}
