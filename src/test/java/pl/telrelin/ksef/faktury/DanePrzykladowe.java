/*
 * Sets up data for the invoice, price list and serial tests by filling and saving Rekord objects
 * on the event thread through Program.naEdt, and gives the UI tests helpers for the later steps:
 * typing into a window field as a user would, waiting for a printed PDF, waiting for print threads
 * to end and reading a PDF's text. The waiting helpers hand Program.czekanie a check that returns
 * null until the awaited folder, file, state or text is there.
 */
package pl.telrelin.ksef.faktury;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.PoleOkna;

/** Pomoc testów faktur, cenników i seryjnych: dane zapisane klasą Rekord programu, wpisywanie w pola, odczyt PDF. */
public final class DanePrzykladowe {
  /** Dane stałe sprzedawcy z polskimi literami, dwoma rachunkami i stopką. */
  public static void daneStale() throws Exception {
    // Changes the shared seller record TTKSeF.daneStale in place and saves it, so later printouts
    // read these values.
    Program.naEdt(() -> {
      Rekord s = TTKSeF.daneStale;
      s.get("nip").t("5260250274");
      s.get("nazwa").t("Żółty Słoń Sp. z o.o.");
      s.get("adres_1").t("ul. Źródlana 5, 00-950 Łódź");
      s.get("nr_rachunku_1").t("PL61109010140000071219812874");
      s.get("nazwa_banku_1").t("Bank Śląski");
      s.get("nr_rachunku_2").t("PL27114020040000300201355387");
      s.get("nazwa_banku_2").t("Bank Pocztowy");
      s.get("stopka_faktury").t("Dziękujemy za zakupy – zapraszamy ponownie");
      s.zapis();
    });
  }

  /**
   * Creates and saves one client; clients made here share the tax number and address, while the
   * number, name, serial flag and notes derived from the number vary.
   */
  public static Rekord klient(String nr, String nazwa, boolean seryjny) throws Exception {
    return Program.naEdt(() -> {
      Rekord k = new Rekord("klienci");
      k.get("nr_klienta").t(nr);
      k.get("nip").t("1132853869");
      k.get("nazwa").t(nazwa);
      k.get("adres_1").t("ul. Wąska 3, 30-001 Kraków");
      k.get("uwagi").t("uwagi klienta " + nr);
      k.get("seryjny").o(seryjny);
      k.zapis();
      return k;
    });
  }

  /** Towar z ceną w groszach i kodem stawki VAT. */
  public static Rekord towar(String nazwa, long cena, int stawka) throws Exception {
    return Program.naEdt(() -> {
      Rekord t = new Rekord("towary");
      // The product code is the first three characters of the name upper-cased, e.g. "Śruba
      // żelazna" gives "ŚRU"; a name shorter than three characters makes substring throw.
      t.get("indeks").t(nazwa.substring(0, 3).toUpperCase());
      t.get("nazwa").t(nazwa);
      t.get("grupa").t("US");
      t.get("jednostka").t("szt");
      // The price is in grosze, so 1250 stands for 12,50.
      t.get("cena_sp_1").k(cena);
      t.get("stawka_vat").l(stawka);
      t.zapis();
      return t;
    });
  }

  /** Faktura (lub cennik dla tabeli "cenniki") klienta z pozycjami: towar, ilość, kolejno. */
  public static Rekord dokument(String tabela, String klient, String nr, LocalDate data, int rodzaj, Object... pozycje) throws Exception {
    return Program.naEdt(() -> {
      // The table name alone picks the layout: "cenniki" gets an update date and notes, any other
      // table gets the invoice fields, and the same flag marks each item as a price list item; nr
      // and rodzaj are used only for invoices.
      boolean cennik = tabela.equals("cenniki");
      Rekord f = new Rekord(tabela);
      f.get("p2_nrkl").t(klient);
      if (cennik) {
        f.get("data_aktualizacji").d(data);
        f.get("uwagi").t("uwagi cennika " + klient);
      } else {
        f.get("kod_faktury").t("SP");
        f.get("nr_faktury").t(nr);
        f.get("data_wystawienia").d(data);
        f.get("data_sprzedazy").d(data);
        f.get("rodzaj_faktury").l(rodzaj);
        f.get("klucz").t("Uwagi");
        f.get("wartosc").t("uwagi faktury " + nr);
        f.get("forma_platnosci").l(Faktura.plPrzelew);
        // Payment is by transfer, due 14 days after the document date.
        f.get("termin").d(data.plusDays(14));
        f.get("seryjna").o(true);
      }
      // Saved before the items so that f.id exists for their faktura_id.
      f.zapis();
      // pozycje alternate product record and quantity, so i steps by 2 and the row number is i / 2
      // + 1: pairs at 0, 2 and 4 become rows 1, 2 and 3; an odd count throws on pozycje[i + 1].
      for (int i = 0; i < pozycje.length; i += 2) {
        Rekord t = (Rekord) pozycje[i], s = new Rekord("specyfikacja");
        s.get("cennik").o(cennik);
        s.get("faktura_id").i(f.id);
        s.get("towar_id").i(t.id);
        s.get("nr_wiersza").l(i / 2 + 1);
        s.get("ilosc").r(((Number) pozycje[i + 1]).doubleValue());
        // The quantity is written as stan_przed too, while price and VAT rate come from the
        // product's first sale price and rate.
        s.get("stan_przed").r(((Number) pozycje[i + 1]).doubleValue());
        s.get("cena").k(t.get("cena_sp_1").k());
        s.get("stawka_vat").l(t.get("stawka_vat").l());
        s.zapis();
      }
      return f;
    });
  }

  /** Wpisanie tekstu w pole okna i wyjście z niego, jak przy przejściu do następnego pola. */
  public static void wpisz(JTextComponent pole, String tekst) throws Exception {
    Program.naEdt(() -> {
      pole.setText(tekst);
      ((PoleOkna) pole).wyjsc((Okno) SwingUtilities.getAncestorOfClass(Okno.class, pole), null);
    });
  }

  /** Czekanie na nowy plik PDF w podkatalogu wydruków, którego nazwa zawiera tekst. */
  public static Path pdf(String podkatalog, String wNazwie) throws Exception {
    // The folder is the given subfolder of the print folder named in the options.
    Path k = TTKSeF.opcje.katalog("katalog-wydrukow").resolve(podkatalog);
    return Program.czekanie(() -> {
      if (!Files.isDirectory(k))
        return null;
      try (Stream<Path> s = Files.list(k)) {
        // Any PDF whose name contains the text matches; with several the first listed is returned,
        // and Files.list promises no order.
        List<Path> l = s.filter(p -> p.getFileName().toString().contains(wNazwie) && p.toString().endsWith(".pdf")).toList();
        return l.isEmpty() ? null : l.getFirst();
      }
    });
  }

  /**
   * Czekanie na koniec wątków wydruku; komunikat o nieudanym otwarciu pliku w systemie (tu bez
   * programu do PDF) jest zamykany.
   */
  public static void koniecWydruku() throws Exception {
    Program.czekanie(() -> {
      // Each check clicks "nic" on any showing external program error dialog, posted with
      // invokeLater so the check does not wait for the click.
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w.isShowing() && w instanceof javax.swing.JDialog d && "Błąd zewnętrznego programu".equals(d.getTitle()))
          SwingUtilities.invokeLater(Program.komponenty(d, javax.swing.JButton.class, b -> "nic".equals(b.getText())).getFirst()::doClick);
      // Waiting ends, with true, once no thread named thPrint exists.
      return Thread.getAllStackTraces().keySet().stream().anyMatch(w -> w.getName().equals("thPrint")) ? null : true;
    });
  }

  /** Tekst całego PDF, gdy zapis pliku się skończył. */
  public static String tekst(Path pdf) throws Exception {
    return Program.czekanie(() -> {
      try (var d = Loader.loadPDF(pdf.toFile())) {
        return new PDFTextStripper().getText(d);
      } catch (java.io.IOException w) {
        return null;
      }
    });
  }
}
