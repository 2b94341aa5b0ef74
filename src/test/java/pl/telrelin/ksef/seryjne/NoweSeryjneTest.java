/*
 * Drives creation of series invoices end to end. It seeds goods, series customers, invoices and
 * price lists through DanePrzykladowe, selects rows in the main ListaSeryjnych window, and fills
 * the NoweSeryjne dialog. It then reads the created invoices back from the faktury table. Creation
 * runs in a thread named thFak, so each scenario waits for that thread to end before querying. The
 * RRMM-NNN numbering is also checked directly through Faktura.numerSeryjnej and Faktura.seryjna.
 */
package pl.telrelin.ksef.seryjne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.DanePrzykladowe;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.okna.pola.PoleDaty;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.pomoce.VAT;

/** Okno programu, "Nowe faktury" dla zaznaczonych klientów seryjnych. */
class NoweSeryjneTest {
  /**
   * The program window is cast to the series list, so a different window type fails here with
   * ClassCastException.
   */
  private static ListaSeryjnych okno() {
    return (ListaSeryjnych) TTKSeF.oknoProgramu;
  }

  /** Zaznaczenie klientów w oknie programu i otwarcie dialogu "Nowe faktury" z datą sprzedaży i uwagami. */
  private static NoweSeryjne dialogNowych(LocalDate sprzedaz, String uwagi, String... klienci) throws Exception {
    ListaSeryjnych o = okno();
    // The model is reloaded first so that customers just added by the seeding calls have rows.
    // Column 0, matched against the customer codes, then decides which rows are selected.
    naEdt(() -> {
      o.zrodlo.odczytDanych();
      o.lista.clearSelection();
      for (int i = 0; i < o.zrodlo.getRowCount(); i++)
        if (List.of(klienci).contains(o.zrodlo.getValueAt(i, 0)))
          o.lista.addRowSelectionInterval(i, i);
    });
    kliknij(o, "Nowe faktury");
    NoweSeryjne ns = dialog(NoweSeryjne.class);
    // The date field is chosen by identity with the record's data_sprzedazy field, so only the
    // sale date is set. zapisanie pushes the typed date into the record.
    PoleDaty d = komponenty(ns, PoleDaty.class, p -> p.zrodlo == ns.rekord.get("data_sprzedazy")).getFirst();
    naEdt(() -> { d.setDate(sprzedaz); d.zapisanie(); });
    // The first multi-line field holds the remarks. An empty string leaves them blank, and the new
    // invoice then takes its remarks from the template.
    DanePrzykladowe.wpisz(komponenty(ns, PoleWielowierszowe.class, p -> true).getFirst(), uwagi);
    return ns;
  }

  /** Faktury seryjne klienta w miesiącu daty, po numerze. */
  private static List<Rekord> faktury(String klient, LocalDate miesiac) {
    // Sale dates are stored as epoch days. The month window therefore runs from the day count of
    // the first of the month up to, but not including, the first of the next month. Ordering by
    // nr_faktury lists the invoices in number order.
    return TTKSeF.db.listaRekordow("faktury", "seryjna and p2_nrkl = '" + klient + "' and data_sprzedazy >= " + miesiac.withDayOfMonth(1).toEpochDay()
        + " and data_sprzedazy < " + miesiac.withDayOfMonth(1).plusMonths(1).toEpochDay(), "nr_faktury");
  }

  private static void koniecTworzenia() throws Exception {
    // czekanie keeps polling while the lambda returns null, as its other uses show. Null is
    // returned as long as any live thread is named thFak.
    czekanie(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(w -> w.getName().equals("thFak")) ? null : true);
  }

  @Test
  void noweFakturyZOstatniejFakturyIZCennika() throws Exception {
    start();
    // Prices are in grosze: 8000 is 80,00 at 23% VAT and 2500 is 25,00 at 8% VAT.
    Rekord t1 = DanePrzykladowe.towar("Abonament łącza", 8000, VAT.v23), t2 = DanePrzykladowe.towar("Opłata serwisowa", 2500, VAT.v8);
    DanePrzykladowe.klient("SERA", "Seryjny Ąćę A", true);
    DanePrzykladowe.klient("SERB", "Seryjny Óśź B", true);
    LocalDate kwiecien = LocalDate.of(2040, 4, 10), maj = LocalDate.of(2040, 5, 12);
    DanePrzykladowe.dokument("faktury", "SERA", "4004-001", kwiecien, Faktura.rodzajVat, t1, 1, t2, 2);
    DanePrzykladowe.dokument("faktury", "SERB", "4004-002", kwiecien, Faktura.rodzajVat, t1, 3);
    DanePrzykladowe.dokument("cenniki", "SERA", null, kwiecien, 0, t2, 4);
    DanePrzykladowe.dokument("cenniki", "SERB", null, kwiecien, 0, t1, 1, t2, 1);

    // z ostatniej faktury (domyślnie), uwagi z dialogu
    NoweSeryjne ns = dialogNowych(maj, "Za maj 2040", "SERA", "SERB");
    // By default the new invoices are copied from each customer's last invoice.
    kliknij(ns, "Ok");
    koniecTworzenia();
    List<Rekord> a = faktury("SERA", maj), b = faktury("SERB", maj);
    assertEquals(1, a.size());
    assertEquals(1, b.size());
    // With no series invoice yet in the sale month, numbering starts at 001 and rises by one per
    // created invoice in row order.
    assertEquals("4005-001", a.getFirst().get("nr_faktury").t());
    assertEquals("4005-002", b.getFirst().get("nr_faktury").t());
    // The dialog's remarks are stored in the invoice's wartosc column.
    assertEquals("Za maj 2040", a.getFirst().get("wartosc").t());
    // 15240 is one subscription, 8000 plus 23% (9840), and two service fees, 5000 plus 8% (5400).
    assertEquals(15240, Faktura.wartosc(a.getFirst().id, false, false));
    // Both lines of the template invoice are copied as specification rows that are not price-list
    // rows.
    assertEquals(2, TTKSeF.db.listaId("specyfikacja", "not cennik and faktura_id = " + a.getFirst().id, null).size());

    // kolumna maja w oknie programu pokazuje wartości nowych faktur
    naEdt(() -> okno().zrodlo.odczytDanych());
    // Columns 26 and 24 are read by index. Their headers show the month numbers 5 and 4, and
    // 152,40 is 15240 grosze with a decimal comma.
    List<String> wartosci = new ArrayList<>();
    naEdt(() -> {
      for (int i = 0; i < okno().zrodlo.getRowCount(); i++)
        if (okno().zrodlo.getValueAt(i, 0).toString().startsWith("SER"))
          wartosci.add(okno().zrodlo.getColumnName(26) + ":" + okno().zrodlo.getValueAt(i, 26) + " " + okno().zrodlo.getColumnName(24) + ":"
              + okno().zrodlo.getValueAt(i, 24));
    });
    assertEquals(List.of("5:152,40 4:152,40", "5:295,20 4:295,20"), wartosci);

    // z ostatniego cennika, bez uwag (uwagi cennika), dla wszystkich, choć mają już fakturę w maju
    ns = dialogNowych(maj, "", "SERA", "SERB");
    // Both customers already have an invoice this month, so Ok asks a question. The answer Dla
    // wszystkich creates the invoices anyway.
    kliknij(ns, "ostatniego cennika");
    kliknij(ns, "Ok");
    String pytanie = odpowiedz("Dla wszystkich");
    assertTrue(pytanie.startsWith("Tworzenie nowych faktur: \nDla 2 klientów są już faktury wystawione w tym miesiącu."), pytanie);
    koniecTworzenia();
    a = faktury("SERA", maj);
    assertEquals(2, a.size());
    // Numbering continues after the highest number already used in the month, so these follow 002
    // as 003 and 004.
    assertEquals("4005-003", a.get(1).get("nr_faktury").t());
    // With empty dialog remarks the remarks come from the price list. 10800 is four service fees
    // of 2500 plus 8%.
    assertEquals("uwagi cennika SERA", a.get(1).get("wartosc").t());
    assertEquals(10800, Faktura.wartosc(a.get(1).id, false, false));
    assertEquals("4005-004", faktury("SERB", maj).get(1).get("nr_faktury").t());
  }

  @Test
  void numerRRMMNNN() {
    // The number is a two-digit year, a two-digit month, a hyphen and the sequence padded to three
    // digits.
    assertEquals("2503-007", Faktura.numerSeryjnej(7, LocalDate.of(2025, 3, 31)));
    assertEquals("3912-120", Faktura.numerSeryjnej(120, LocalDate.of(2039, 12, 1)));
    LocalDate marzec = LocalDate.of(2025, 3, 15);
    // seryjna returns the sequence only when the prefix matches the given year and month and the
    // suffix is exactly three digits. Any other shape gives 0.
    assertEquals(17, Faktura.seryjna("2503-017", marzec));
    assertEquals(0, Faktura.seryjna("2504-017", marzec)); // inny miesiąc
    assertEquals(0, Faktura.seryjna("2403-017", marzec)); // inny rok
    assertEquals(0, Faktura.seryjna("2503-17", marzec));
    assertEquals(0, Faktura.seryjna("2503/017", marzec));
    assertEquals(0, Faktura.seryjna("2503-0a7", marzec));
    assertEquals(0, Faktura.seryjna("SP-1/2025", marzec));
  }

  @Test
  void pytaniaINumeracjaWMiesiacu() throws Exception {
    start();
    Rekord t = DanePrzykladowe.towar("Dzierżawa", 1000, VAT.v23);
    for (String k : new String[] { "SERC", "SERD", "SERE", "SERF" })
      DanePrzykladowe.klient(k, "Seryjny " + k, true);
    LocalDate maj = LocalDate.of(2039, 5, 5), czerwiec = LocalDate.of(2039, 6, 6), lipiec = LocalDate.of(2039, 7, 7);
    // These seeds test numbering. Across all customers, including the unselected SERF, the highest
    // counted number in the month is 009. The correction 030, the number that does not fit the
    // pattern, and the record with seryjna cleared must not raise it.
    DanePrzykladowe.dokument("faktury", "SERC", "3906-007", czerwiec, Faktura.rodzajVat, t, 1);
    DanePrzykladowe.dokument("faktury", "SERD", "3905-001", maj, Faktura.rodzajVat, t, 2);
    DanePrzykladowe.dokument("faktury", "SERD", "3907-020", lipiec, Faktura.rodzajVat, t, 5); // po dacie sprzedaży: nie jest wzorcem
    DanePrzykladowe.dokument("faktury", "SERF", "3906-009", czerwiec, Faktura.rodzajVat, t, 1); // niezaznaczony, ale jego numer się liczy
    DanePrzykladowe.dokument("faktury", "SERF", "3906-030", czerwiec, Faktura.rodzajKor, t, 1); // korekta: pomijana
    DanePrzykladowe.dokument("faktury", "SERF", "SP-99/2039", czerwiec, Faktura.rodzajVat, t, 1); // numer nie RRMM-NNN
    Rekord nieseryjna = DanePrzykladowe.dokument("faktury", "SERF", "3906-050", czerwiec, Faktura.rodzajVat, t, 1);
    // Clearing seryjna after saving takes this invoice out of the series queries. The later
    // 3906-010 result shows that its number is not counted either.
    naEdt(() -> { nieseryjna.get("seryjna").o(false); nieseryjna.zapis(); });

    // bez zaznaczenia
    naEdt(() -> okno().lista.clearSelection());
    kliknij(okno(), "Nowe faktury");
    // With nothing selected the dialog does not open; only this message appears.
    assertEquals("Brak zaznaczonych: Przed utworzeniem nowych faktur proszę zaznaczyć odpowiednie firmy.", odpowiedz("nic"));

    // SERC ma już fakturę w czerwcu, SERE nie ma wzorca: pytanie, "nic" nie tworzy niczego
    NoweSeryjne ns = dialogNowych(czerwiec, "", "SERC", "SERD", "SERE");
    kliknij(ns, "Ok");
    // Answering nic to the combined question creates nothing and leaves the dialog open, so Ok can
    // be pressed again.
    String pytanie = odpowiedz("nic");
    assertTrue(pytanie.contains("Dla 1 klienta nie ma poprzedniej faktury. Nowe faktury dla tego klienta nie zostaną utworzone."), pytanie);
    assertTrue(pytanie.contains("Dla 1 klienta są już faktury wystawione w tym miesiącu. Czy utworzyć nowe faktury również dla niego"), pytanie);
    assertTrue(naEdt(ns::isShowing));
    assertEquals(0, faktury("SERD", czerwiec).size());
    // "Dla niemających": tylko SERD, numer po najwyższym w miesiącu (9), wzorzec z maja
    kliknij(ns, "Ok");
    // Dla niemających skips SERC, which already has an invoice this month, and SERE, which has no
    // template. SERD's template is the earlier invoice, because its later one lies after the sale
    // date.
    odpowiedz("Dla niemających");
    koniecTworzenia();
    assertEquals(1, faktury("SERC", czerwiec).size());
    List<Rekord> d = faktury("SERD", czerwiec);
    assertEquals(1, d.size());
    assertEquals("3906-010", d.getFirst().get("nr_faktury").t());
    assertEquals("uwagi faktury 3905-001", d.getFirst().get("wartosc").t());
    // 2460 is two units of 1000 plus 23%.
    assertEquals(2460, Faktura.wartosc(d.getFirst().id, false, false));

    // sam klient bez wzorca: tylko informacja, bez faktur
    NoweSeryjne ns2 = dialogNowych(czerwiec, "", "SERE");
    kliknij(ns2, "Ok");
    // When no selected customer has a template there is only an information message with Ok, and
    // the dialog then closes.
    assertTrue(odpowiedz("Ok").startsWith("Tworzenie nowych faktur: \nDla 1 klienta nie ma poprzedniej faktury."));
    czekanie(() -> ns2.isShowing() ? null : ns2);
    assertEquals(0, faktury("SERE", czerwiec).size());

    // z cennika: SERC bez cennika, z fakturą w czerwcu, liczony raz; SERE z cennikiem dostaje fakturę
    DanePrzykladowe.dokument("cenniki", "SERE", null, maj, 0, t, 1);
    NoweSeryjne ns3 = dialogNowych(czerwiec, "", "SERC", "SERE");
    kliknij(ns3, "ostatniego cennika");
    kliknij(ns3, "Ok");
    // SERC has no price list and is reported once, even though it also already has an invoice this
    // month. SERE, given a price list just above, gets its invoice, which the last poll waits for.
    assertTrue(odpowiedz("Ok").startsWith("Tworzenie nowych faktur: \nDla 1 klienta nie ma poprzedniego cennika."));
    czekanie(() -> faktury("SERE", czerwiec).size() == 1 ? true : null);
  }
}
