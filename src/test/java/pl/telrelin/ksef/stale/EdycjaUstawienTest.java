/*
 * Tests the settings dialog. It fills the footer, payment days, default codes, payment form and
 * toggles, and picks a print folder through the file chooser behind the icon button. It then
 * checks row 1 of stale and the katalog-wydrukow option in TTKSeF.ini. The old row and option are
 * captured first and written back at the end, so later tests see the original settings.
 */
package pl.telrelin.ksef.stale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.okna.pola.PoleKatalogu;
import pl.telrelin.ksef.okna.pola.PoleLiczbowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliterowe;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.okna.pola.PoleWylacznika;
import pl.telrelin.ksef.okna.pola.PoleWyliczeniowe;

/** System -> Ustawienia: zapis tabeli stale i opcji katalog-wydrukow wybranej przyciskiem katalogu. */
class EdycjaUstawienTest {
  @Test
  void zapisUstawien() throws Exception {
    Program.start();
    // The folder is created beforehand so the chooser has an existing directory to select.
    Path wydruki = Files.createDirectories(Program.katalog.resolve("pdf/test"));
    Rekord przed = new Rekord("stale", 1L);
    String katalogPrzed = TTKSeF.opcje.tekst("katalog-wydrukow");
    menu("Ustawienia");
    EdycjaUstawien d = dialog(EdycjaUstawien.class);
    wpisz(naEdt(() -> komponenty(d, PoleWielowierszowe.class, p -> true)).getFirst(), "Dziękujemy za zakupy");
    wpisz(naEdt(() -> komponenty(d, PoleLiczbowe.class, p -> true)).getFirst(), "21");
    // Lowercase input is typed here, and the stored FK and TW show that these fields convert it to
    // uppercase.
    List<PoleTekstoweWielkoliterowe> kody = naEdt(() -> komponenty(d, PoleTekstoweWielkoliterowe.class, p -> true));
    wpisz(kody.get(0), "fk");
    wpisz(kody.get(1), "tw");
    // Index 0 of the payment-form list must be Faktura.plGotowka, as asserted after saving.
    naEdt(() -> komponenty(d, PoleWyliczeniowe.class, p -> true).getFirst().setSelectedIndex(0));
    List<PoleWylacznika> opcje = naEdt(() -> komponenty(d, PoleWylacznika.class, p -> true));
    // Each toggle is clicked once, so each flips. The check below compares the first five columns
    // with their negated old values.
    for (PoleWylacznika o : opcje)
      naEdt(() -> { o.doClick(); });
    // przycisk katalogu otwiera wybór katalogu
    JButton przycisk = naEdt(() -> komponenty(d, JButton.class, b -> b.getIcon() != null).getFirst());
    // The click is posted without waiting, because the chooser it opens is modal and blocks until
    // closed. The chooser is then found by scanning the dialogs being shown.
    SwingUtilities.invokeLater(() -> przycisk.dispatchEvent(new MouseEvent(przycisk, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    JFileChooser wybor = czekanie(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog j && !komponenty(j, JFileChooser.class, p -> true).isEmpty())
          return komponenty(j, JFileChooser.class, p -> true).getFirst();
      return null;
    });
    naEdt(() -> {
      wybor.setSelectedFile(wydruki.toFile());
      wybor.approveSelection();
    });
    JTextComponent katalog = naEdt(() -> komponenty(d, PoleKatalogu.class, p -> true).getFirst());
    // The field shows the path relative to the program folder, built with the platform separator.
    czekanie(() -> katalog.getText().equals(Path.of("pdf", "test").toString()) ? katalog : null);
    kliknij(d, "Ok");
    czekanie(() -> d.isShowing() ? null : d);

    Rekord r = new Rekord("stale", 1L);
    assertEquals("Dziękujemy za zakupy", r.get("stopka_faktury").t());
    assertEquals(21, r.get("liczba_dni_przelewu").l());
    assertEquals("FK", r.get("domyslny_kod_faktury").t());
    assertEquals("TW", r.get("domyslna_grupa_towarowa").t());
    assertEquals(Faktura.plGotowka, r.get("forma_platnosci").l());
    String[] pola = { "cennik_z_vat", "sprzedaz_od_netto", "druk_z_kopia", "wyswietlac_stawki_vat", "krotka_faktura_korygujaca", "stopka_faktury",
        "liczba_dni_przelewu", "domyslny_kod_faktury", "domyslna_grupa_towarowa", "forma_platnosci" };
    for (int i = 0; i < 5; i++)
      assertEquals(!przed.get(pola[i]).o(), r.get(pola[i]).o(), pola[i]);
    assertEquals(wydruki, TTKSeF.opcje.katalog("katalog-wydrukow"));
    assertTrue(Files.readString(Program.katalog.resolve("TTKSeF.ini")).contains("katalog-wydrukow=pdf"), "ini");

    // przywrócenie ustawień dla innych testów tego programu
    for (String p : pola) {
      r.put(p, przed.get(p).kopia());
      r.get(p).zmiana = true;
    }
    r.zapis();
    TTKSeF.daneStale = r;
    TTKSeF.opcje.zapis("katalog-wydrukow", katalogPrzed, true);
  }
}
