/*
 * Sets up two profiles that invoice each other, downloads for one of them, and blanks the stored
 * XML. It then checks the counts in the Stan pobierania window before and after pressing its
 * "Pobieranie brakujących XML" button. The fields are read in component order: profile name,
 * sales, purchases, and rows without XML.
 */
package pl.telrelin.ksef.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.okna.Okno;

/** System -> Stan pobierania: liczby faktur sprzedaży, zakupu i bez XML, "Pobieranie brakujących XML". */
class StanPobieraniaTest {
  @Test
  void stanIPobieranieBrakujacychXml() throws Exception {
    Program.start();
    long n = System.currentTimeMillis() % 100_000_000L;
    // n has at most eight digits, so "77" or "78" plus the zero-padded value gives a ten-digit
    // NIP.
    String nipC = String.format("77%08d", n), nipD = String.format("78%08d", n);
    long profilC = DanePobranych.profil("STAN C " + n, nipC, 0), profilD = DanePobranych.profil("STAN D " + n, nipD, 0);
    DanePobranych.wysylka(nipC, List.of(DanePobranych.faktura("SC/1/" + n, nipD), DanePobranych.faktura("SC/2/" + n, nipD)), profilC);
    DanePobranych.wysylka(nipD, List.of(DanePobranych.faktura("SD/1/" + n, nipC)), profilD);
    DanePobranych.pobranie(profilC);
    // same metadane, bez XML (np. po nieudanym pobieraniu)
    TTKSeF.db.wykonanie("update pobrane set xml = '' where p1_nip = '" + nipC + "' or p2_nip = '" + nipC + "'");

    TTKSeF.daneStale.get("profil_ksef_id").i(profilC);
    Program.menu("Stan pobierania");
    StanPobierania s = Program.czekanie(() -> Okno.okna.get(StanPobierania.class) instanceof StanPobierania o && o.ramka.isShowing() ? o : null);
    List<JTextField> pola = Program.komponenty(s, JTextField.class, p -> true);
    // Field 3 stays empty until the window has filled in its counts.
    Program.czekanie(() -> pola.get(3).getText().isEmpty() ? null : s);
    // C sold 2 and bought 1, and all 3 lack XML.
    assertEquals(List.of("STAN C " + n, "2", "1", "3"), Program.naEdt(() -> pola.stream().map(JTextField::getText).toList()));
    Program.kliknij(s, "Pobieranie brakujących XML");
    JButton b = Program.komponenty(s, JButton.class, p -> p.getText().equals("Pobieranie brakujących XML")).getFirst();
    // Waits until the missing count reads "0" and the button is enabled.
    Program.czekanie(() -> pola.get(3).getText().equals("0") && b.isEnabled() ? s : null);
    // Fetching the missing XML leaves the sales and purchase counts unchanged.
    assertEquals(List.of("2", "1"), Program.naEdt(() -> List.of(pola.get(1).getText(), pola.get(2).getText())));
    assertEquals(0, TTKSeF.db.listaId("pobrane", "(p1_nip = '" + nipC + "' or p2_nip = '" + nipC + "') and xml = ''", null).size());
    Program.naEdt(() -> s.zamkniecie());
  }
}
