/*
 * Prints three documents of one customer by selecting them in the invoice list and pressing
 * Wydruk: a VAT invoice, its correction and a proforma. It then checks the text of each PDF and
 * whether its first page carries an image. First, on the EDT, the invoice gets a KSeF number, a
 * downloaded-metadata row for that number is saved, and a new profile is made current. The
 * correction is linked to the invoice, and its rows are changed by SQL. The proforma is then
 * printed a second time from its own edit dialog, and the saved profile id is written back at the
 * end.
 */
package pl.telrelin.ksef.faktury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import java.time.LocalDate;

import org.apache.pdfbox.Loader;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.pomoce.VAT;

/** Faktury -> Faktury, Wydruk zaznaczonych: faktura z kodem QR, korekta i proforma w PDF. */
class WydrukTest {
  /**
   * Counts the XObject names in the first page's resources. A text-only page gives 0, so the
   * invoice's QR code shows up as exactly 1.
   */
  private static int obrazow(java.nio.file.Path pdf) throws Exception {
    try (var d = Loader.loadPDF(pdf.toFile())) {
      int n = 0;
      for (var x : d.getPage(0).getResources().getXObjectNames())
        n++;
      return n;
    }
  }

  @Test
  void wydrukZaznaczonychZListyFaktur() throws Exception {
    start();
    DanePrzykladowe.daneStale();
    DanePrzykladowe.klient("WYD1", "Nabywca Żaneta Ćwik", false);
    // Prices are given in grosze: 4550 prints as 45,50 and 199 as 1,99.
    Rekord t1 = DanePrzykladowe.towar("Młotek ciesielski", 4550, VAT.v23), t2 = DanePrzykladowe.towar("Gwóźdź żebrowany", 199, VAT.v8);
    LocalDate d = LocalDate.of(2025, 3, 4);
    Rekord f = DanePrzykladowe.dokument("faktury", "WYD1", "SP-71/2025", d, Faktura.rodzajVat, t1, 2, t2, 10);
    Rekord k = DanePrzykladowe.dokument("faktury", "WYD1", "-SP-71/2025", d.plusDays(3), Faktura.rodzajKor, t1, 2, t2, 10);
    // The proforma's quantities 1 and 3 give 45,50 + 23% = 55,965 → 55,97 and 5,97 + 8% = 6,4476 →
    // 6,45 gross, which together make the asserted 62,42.
    Rekord p = DanePrzykladowe.dokument("faktury", "WYD1", "PF-71", d, Faktura.rodzajPro, t1, 1, t2, 3);
    String nrKsef = "5260250274-20250304-0100A0B0C0D0-E1";
    // Read before the EDT block replaces the current profile, so the last line can restore it for
    // later tests.
    long profil = TTKSeF.daneStale.get("profil_ksef_id").i();
    naEdt(() -> {
      // numer KSeF znany z tabeli pobrane (metadane) i bieżący profil: kod QR na wydruku
      f.get("nr_ksef").t(nrKsef);
      f.zapis();
      Rekord pr = new Rekord("profile");
      pr.get("nazwa").t("wydruk");
      pr.zapis();
      TTKSeF.daneStale.get("profil_ksef_id").i(pr.id);
      TTKSeF.daneStale.zapis();
      Rekord pb = new Rekord("pobrane");
      pb.get("nr_ksef").t(nrKsef);
      pb.get("meta").t("{\"seller\":{\"nip\":\"5260250274\"},\"issueDate\":\"2025-03-04\",\"invoiceHash\":\"mKy6h2ZGqS3vZ4k0oQb6yZ9cF1a0p2Xo3u8M7dNqRk0=\"}");
      pb.zapis();
      // korekta: zwrot 1 z 2 młotków
      k.get("nr_f_kor").t("SP-71/2025");
      k.get("data_f_kor").d(d);
      k.get("nr_ksef_f_kor").t(nrKsef);
      k.zapis();
      // Only rows with cennik false are touched: the hammer row drops to 1 and the nail row to 0.
      // The other rows of the correction keep the quantities they were created with.
      TTKSeF.db.wykonanie("update specyfikacja set ilosc = 1 where not cennik and nr_wiersza = 1 and faktura_id = " + k.id);
      TTKSeF.db.wykonanie("update specyfikacja set ilosc = 0 where not cennik and nr_wiersza = 2 and faktura_id = " + k.id);
    });

    menu("Faktury");
    ListaFaktur lf = czekanie(() -> (ListaFaktur) Okno.okna.get(ListaFaktur.class));
    czekanie(() -> lf.zrodlo.id.contains(p.id) ? lf : null); // zakres listy ustawiany po otrzymaniu fokusu
    naEdt(() -> {
      lf.lista.clearSelection();
      for (Rekord r : new Rekord[] { f, k, p }) {
        int i = lf.zrodlo.id.indexOf(r.id);
        lf.lista.addRowSelectionInterval(i, i);
      }
    });
    kliknij(lf, "Wydruk");
    // Files are found by parts of their names, with the slash of the invoice number appearing as
    // an underscore.
    var pf = DanePrzykladowe.pdf("Faktury", "_WYD1_SP-71_2025_");
    var pk = DanePrzykladowe.pdf("Faktury", "_WYD1_-SP-71_2025_");
    var pp = DanePrzykladowe.pdf("Proforma", "_WYD1_PF-71_");
    DanePrzykladowe.koniecWydruku();

    String t = DanePrzykladowe.tekst(pf);
    // Hammer: 2 × 45,50 = 91,00 net, 23% = 20,93, 111,93 gross. Nails: 10 × 1,99 = 19,90, 8% =
    // 1,592 → 1,59, 21,49 gross. Totals are 110,90 net + 22,52 VAT = 133,42, and the due date is
    // 14 days after issue.
    for (String s : new String[] { "Numer faktury", "SP-71/2025", "Numer KSeF:", nrKsef, "Data wystawienia: 4.03.2025", "Termin płatności: 18.03.2025",
        "Płatność: przelew", "Żółty Słoń Sp. z o.o.", "ul. Źródlana 5, 00-950 Łódź", "Nabywca Żaneta Ćwik", "Uwagi: uwagi faktury SP-71/2025",
        "1 MŁO Młotek ciesielski 45,50 2 szt 91,00 23% 20,93 111,93", "2 GWÓ Gwóźdź żebrowany 1,99 10 szt 19,90 8% 1,59 21,49",
        "Razem 110,90 X 22,52 133,42", "Kwota należności razem: 133,42", "PL61109010140000071219812874", "Bank Śląski",
        "PL27114020040000300201355387", "Bank Pocztowy", "Dziękujemy za zakupy – zapraszamy ponownie" })
      assertTrue(t.contains(s), s + "\n" + t);
    assertEquals(1, obrazow(pf), "kod QR");

    // The correction holds the invoice's KSeF number only in nr_ksef_f_kor, not in its own
    // nr_ksef, so no image is expected.
    assertEquals(0, obrazow(pk), "korekta bez numeru KSeF, bez kodu QR");
    t = DanePrzykladowe.tekst(pk);
    // The expected -55,96 equals the hammer row after the change minus before it: 55,97 − 111,93.
    for (String s : new String[] { "Dane faktury korygowanej", "Numer faktury korygowanej: SP-71/2025", nrKsef,
        "1 MŁO Młotek ciesielski 45,50 2 szt 91,00 23% 20,93 111,93 Tak", "1 MŁO Młotek ciesielski 45,50 1 szt 45,50 23% 10,47 55,97",
        "Kwota należności razem: -55,96" })
      assertTrue(t.contains(s), s + "\n" + t);

    t = DanePrzykladowe.tekst(pp);
    for (String s : new String[] { "PRO FORMA PF-71", "Kwota należności razem: 62,42" })
      assertTrue(t.contains(s), s + "\n" + t);

    // przycisk edytora: Wydruk z okna proformy
    java.nio.file.Files.delete(pp);
    naEdt(() -> lf.zaznaczenie(p.id));
    kliknij(lf, "Edycja");
    EdycjaProforma ep = dialog(EdycjaProforma.class);
    kliknij(ep, "Wydruk");
    pp = DanePrzykladowe.pdf("Proforma", "_WYD1_PF-71_");
    DanePrzykladowe.koniecWydruku();
    assertTrue(DanePrzykladowe.tekst(pp).contains("PRO FORMA PF-71"));
    kliknij(ep, "Ok");
    // The supplier gives null while the dialog is showing and the dialog itself once it has
    // closed.
    czekanie(() -> ep.isShowing() ? null : ep);
    naEdt(lf::zamkniecie);
    // Puts back the profile id read at the start, so the profile made for this test stays no
    // longer current.
    naEdt(() -> { TTKSeF.daneStale.get("profil_ksef_id").i(profil); TTKSeF.daneStale.zapis(); });
  }
}
