/*
 * Tests downloading invoices from the KSeF server for two profiles whose NIPs differ only in their
 * first two digits. In setup, A sends two invoices to B and B sends one to A. The tests then
 * download through the Pobrane window, count rows under each filter, and check the columns filled
 * from metadata. They also print, save XML and copy to the clipboard, and they check the printed
 * QR code pixel by pixel. The fields set in setup are read by every test, and the tests also leave
 * downloaded rows in the same database for each other.
 */
package pl.telrelin.ksef.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.RootPaneContainer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.nayuki.qrcodegen.QrCode;
import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.faktury.FakturaWpisana;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.pomoce.XML;

/** Faktury -> Pobrane: pobieranie faktur dwóch profili wysyłających sobie nawzajem, lista z filtrem, wydruk, XML, schowek. */
class PobieranieTest {
  /**
   * n is the current time in milliseconds modulo 100 000 000. It makes names, invoice numbers and
   * NIPs differ between runs.
   */
  static String n, nipA, nipB;
  static long profilA, profilB;
  static Rekord fakturaA;

  @BeforeAll
  static void dane() throws Exception {
    Program.start();
    n = Long.toString(System.currentTimeMillis() % 100_000_000L);
    // Two digits plus n padded to eight give a ten-digit NIP; for example, n = 12345 gives
    // 7100012345 and 7200012345.
    nipA = String.format("71%08d", Long.parseLong(n));
    nipB = String.format("72%08d", Long.parseLong(n));
    profilA = DanePobranych.profil("POBIERANIE A " + n, nipA, 0);
    profilB = DanePobranych.profil("POBIERANIE B " + n, nipB, 0);
    fakturaA = DanePobranych.faktura("PA/1/" + n, nipB);
    // A sends PA/1 and PA/2 to B, and B sends PB/1 to A. Each wysylka call waits until its
    // invoices reach the sent status.
    DanePobranych.wysylka(nipA, List.of(fakturaA, DanePobranych.faktura("PA/2/" + n, nipB)), profilA);
    DanePobranych.wysylka(nipB, List.of(DanePobranych.faktura("PB/1/" + n, nipA)), profilB);
  }

  /** Faktury -> Pobrane, "Pobieranie faktur" z zakresem dat proponowanym przez okno (odmowa większego) i czekanie na koniec pobierania. */
  static ListaPobranych pobranie(long profil) throws Exception {
    // Changed only in memory here, without zapis, which is enough for the window to download as
    // this profile.
    TTKSeF.daneStale.get("profil_ksef_id").i(profil);
    Program.menu("Pobrane");
    ListaPobranych l = Program.czekanie(() -> Okno.okna.get(ListaPobranych.class) instanceof ListaPobranych o && o.ramka.isShowing() ? o : null);
    Program.kliknij(l, "Pobieranie faktur");
    PytanieODaty d = Program.dialog(PytanieODaty.class);
    // The start date the dialog proposes is kept so it can be put back after the refusal.
    LocalDate od = d.dataOd.getDate();
    // zakres ponad 3 miesiące: okno odmawia, potem proponowany zakres
    Program.naEdt(() -> d.dataOd.setDate(LocalDate.now().minusMonths(3).minusDays(1)));
    Program.kliknij(d, "Ok");
    assertEquals("Zakres dat: Zakres dat nie może być większy od 3 miesięcy ani mniejszy od zera.", Program.odpowiedz("nic"));
    Program.naEdt(() -> d.dataOd.setDate(od));
    Program.kliknij(d, "Ok");
    JButton b = Program.komponenty(l, JButton.class, p -> "Pobieranie faktur".equals(p.getText())).getFirst();
    // First waits until the button turns disabled while downloading, then polls for up to 600 ×
    // 100 ms = 60 s until it is enabled again.
    Program.czekanie(() -> b.isEnabled() ? null : b); // do zwrotnej "koniec"
    for (int i = 0; i < 600 && !Program.naEdt(() -> b.isEnabled()); i++)
      Thread.sleep(100);
    return l;
  }

  /** Liczba wierszy listy pobranych przy wybranym filtrze. */
  private static int wierszy(ListaPobranych l, String filtr) throws Exception {
    // The filter is picked by its label, and the count is read on the EDT afterwards.
    Program.kliknij(l, filtr);
    return Program.naEdt(() -> l.lista.getRowCount());
  }

  @Test
  void pobieranieFakturObuStron() throws Exception {
    ListaPobranych l = pobranie(profilA);
    // A sees three invoices: PA/1 and PA/2 as sales and PB/1 as its only purchase.
    assertEquals(3, wierszy(l, "wszystkie"));
    assertEquals(2, wierszy(l, "sprzedażowe"));
    assertEquals(1, wierszy(l, "zakupowe"));
    // kolumny z metadanych; nabywca znany jako klient: jego numer zamiast NIP
    assertEquals(List.of("PB/1/" + n, LocalDate.now().toString(), "Vat", "", nipB, "K" + nipA, "Nabywca " + nipA, "123,00", "100,00"),
        Program.naEdt(() -> IntStream.of(ZrodloPobranych.kNumer, ZrodloPobranych.kData, ZrodloPobranych.kTyp, ZrodloPobranych.kWaluta, ZrodloPobranych.kNip1,
            ZrodloPobranych.kID2, ZrodloPobranych.kNazwa2, ZrodloPobranych.kBrutto, ZrodloPobranych.kNetto).mapToObj(k -> l.zrodlo.getValueAt(0, k)).toList()));
    // Every row downloaded for A's NIP has its XML filled.
    assertEquals(0, TTKSeF.db.listaId("pobrane", "(p1_nip = '" + nipA + "' or p2_nip = '" + nipA + "') and (xml is null or xml = '')", null).size());
    // druga strona widzi te same faktury odwrotnie, kolejne pobieranie dopisuje tylko nowe
    DanePobranych.wysylka(nipB, List.of(DanePobranych.faktura("PB/2/" + n, nipA)), profilB);
    pobranie(profilB);
    assertEquals(2, wierszy(l, "zakupowe"));
    assertEquals(2, wierszy(l, "sprzedażowe"));
    assertEquals(4, wierszy(l, "wszystkie"));
    // Four rows for both NIPs together means invoices downloaded by both profiles are stored once,
    // not once per profile.
    assertEquals(4, TTKSeF.db.listaId("pobrane", "p1_nip in ('" + nipA + "', '" + nipB + "')", null).size());
    Program.naEdt(() -> l.zamkniecie());
  }

  @Test
  void wydrukZapisXmlIDoSchowka() throws Exception {
    ListaPobranych l = pobranie(profilB);
    // faktura bez XML, której KSeF nie zna: komunikat odpowiedzi, potem błąd wydruku z numerem faktury
    Rekord z = new Rekord("pobrane", "nr_faktury = " + Baza.napisSQL("PA/2/" + n));
    String nrKsef = z.get("nr_ksef").t(), xmlZ = z.get("xml").t();
    z.get("nr_ksef").t("X");
    z.get("xml").t("");
    z.zapis();
    Program.naEdt(() -> l.zaznaczenie(z.id));
    Program.kliknij(l, "Wydruk");
    // Two messages follow: first the fetch error for X, then the print error naming the invoice
    // number.
    assertTrue(Program.odpowiedz("nic").startsWith("Błąd pobierania z KSeF: Nieznana odpowiedź przy pobieraniu XML dla faktury X."));
    String blad = Program.odpowiedz("nic");
    assertTrue(blad.startsWith("Nieudany wydruk faktury: ") && blad.contains("nieudane pobieranie PA/2/" + n), blad);
    z.get("nr_ksef").t(nrKsef);
    z.get("xml").t(xmlZ);
    z.zapis();
    // brak XML: wydruk pobiera tę jedną fakturę
    Rekord r = new Rekord("pobrane", "nr_faktury = " + Baza.napisSQL("PA/1/" + n));
    String xml = r.get("xml").t();
    // With its XML cleared, printing PA/1 has to download it again. The following assertion shows
    // the downloaded XML is stored back unchanged.
    r.get("xml").t("");
    r.zapis();
    Program.naEdt(() -> l.zaznaczenie(r.id));
    Path wydruki = TTKSeF.opcje.katalog("katalog-wydrukow"), xmle = TTKSeF.opcje.katalog("katalog-xml");
    Program.kliknij(l, "Wydruk");
    // Polled because obrazZPdf gives null until the file exists and can be read with an image in
    // it.
    BufferedImage obraz = Program.czekanie(() -> obrazZPdf(plik(wydruki, nipA + "_PA")));
    otwarciePliku();
    assertEquals(xml, new Rekord("pobrane", r.id).get("xml").t());
    // kod QR z adresem QR stand-in: NIP sprzedawcy, data wystawienia, skrót XML
    String adres = Program.serwerKsef.adres().replace("/v2/", "/invoice/") + nipA + "/" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "/"
        + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(xml.getBytes(StandardCharsets.UTF_8)));
    kodQr(adres, obraz);
    // własna faktura wysłana: wydruk ma ten sam kod QR
    kodQr(adres, new FakturaWpisana(new Rekord("faktury", fakturaA.id)).qr());

    Program.kliknij(l, "Zapis XML");
    Path x = Program.czekanie(() -> plik(xmle, nipA + "_PA"));
    otwarciePliku();
    String zapisany = Files.readString(x);
    // The saved file is indented, with Podmiot1 two spaces in on a new line, and it holds the
    // invoice number in P_2.
    assertTrue(zapisany.contains("\n  <Podmiot1>") && zapisany.contains("<P_2>PA/1/" + n + "</P_2>"), zapisany);

    Program.kliknij(l, "Do schowka");
    // The clipboard choices open as a menu, so every window is searched for a showing item
    // labelled numer KSeF.
    JMenuItem mi = Program.czekanie(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof RootPaneContainer k)
          for (JMenuItem m : Program.komponenty(k.getRootPane(), JMenuItem.class, m -> m.isShowing() && m.getText().equals("numer KSeF")))
            return m;
      return null;
    });
    Program.naEdt(() -> mi.doClick());
    assertEquals(r.get("nr_ksef").t(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    Program.naEdt(() -> l.zamkniecie());
  }

  @Test
  void zaplataCzesciowaDoPelnej() {
    // znacznik 2: zapłaty częściowe pokryły całą kwotę, faktura zapłacona
    String x = "<Faktura><Fa><Platnosc><ZnacznikZaplatyCzesciowej>%s</ZnacznikZaplatyCzesciowej><ZaplataCzesciowa/></Platnosc></Fa></Faktura>";
    // Marker 1 gives partial payment and marker 2 full payment. Only the XML argument is filled,
    // and zaplacono still returns a result from it.
    assertEquals(List.of(Faktura.zaplCzesc, Faktura.zaplCalosc), Stream.of("1", "2").map(z -> new FakturaPobrana(null, new XML(String.format(x, z)), null).zaplacono()).toList());
  }

  /** Bez obsługi pulpitu (Xvfb) program zgłasza, że nie otworzy zapisanego pliku: zamknięcie komunikatu. */
  private static void otwarciePliku() throws Exception {
    if (!Desktop.isDesktopSupported())
      assertTrue(Program.odpowiedz("nic").startsWith("Błąd zewnętrznego programu: "));
  }

  private static Path plik(Path katalog, String czesc) throws Exception {
    // Returns null while the directory does not exist yet, so callers keep polling instead of
    // failing.
    if (!Files.isDirectory(katalog))
      return null;
    try (Stream<Path> s = Files.walk(katalog)) {
      // Searches subdirectories too and takes the first file whose name contains the given part.
      return s.filter(p -> p.getFileName().toString().contains(czesc)).findFirst().orElse(null);
    }
  }

  /** Pierwszy obraz pierwszej strony zapisanego PDF albo null. */
  private static BufferedImage obrazZPdf(Path pdf) {
    // Any failure, such as a null path, a half-written file or a first XObject that is not an
    // image, ends in null so the polling caller tries again.
    try (PDDocument d = Loader.loadPDF(pdf.toFile())) {
      var zasoby = d.getPage(0).getResources();
      return ((PDImageXObject) zasoby.getXObject(zasoby.getXObjectNames().iterator().next())).getImage();
    } catch (Exception w) {
      return null;
    }
  }

  /** Obraz to kod QR tego adresu (moduł 2 piksele, margines 1 moduł). */
  private static void kodQr(String adres, BufferedImage obraz) {
    // The same text and error-correction level must be used as in the printout, or the module
    // pattern differs.
    QrCode qr = QrCode.encodeText(adres, QrCode.Ecc.MEDIUM);
    // Each module is 2 pixels and the margin is one module on each side; for example, size 33
    // gives (33 + 2) × 2 = 70 pixels.
    assertEquals((qr.size + 2) * 2, obraz.getWidth());
    // Each module is sampled at its top-left pixel after the 2-pixel margin. A pixel that is black
    // after dropping alpha counts as a dark module.
    for (int y = 0; y < qr.size; y++)
      for (int x = 0; x < qr.size; x++)
        assertEquals(qr.getModule(x, y), (obraz.getRGB(x * 2 + 2, y * 2 + 2) & 0xffffff) == 0, "moduł " + x + "," + y);
  }
}
