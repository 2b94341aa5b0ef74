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
import pl.telrelin.ksef.faktury.Dane;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.okna.pola.PoleDaty;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.pomoce.VAT;

/** Okno programu, "Nowe faktury" dla zaznaczonych klientów seryjnych. */
class NoweSeryjneTest {
  private static ListaSeryjnych okno() {
    return (ListaSeryjnych) TTKSeF.oknoProgramu;
  }

  /** Zaznaczenie klientów w oknie programu i otwarcie dialogu "Nowe faktury" z datą sprzedaży i uwagami. */
  private static NoweSeryjne dialogNowych(LocalDate sprzedaz, String uwagi, String... klienci) throws Exception {
    ListaSeryjnych o = okno();
    naEdt(() -> {
      o.zrodlo.odczytDanych();
      o.lista.clearSelection();
      for (int i = 0; i < o.zrodlo.getRowCount(); i++)
        if (List.of(klienci).contains(o.zrodlo.getValueAt(i, 0)))
          o.lista.addRowSelectionInterval(i, i);
    });
    kliknij(o, "Nowe faktury");
    NoweSeryjne ns = dialog(NoweSeryjne.class);
    PoleDaty d = komponenty(ns, PoleDaty.class, p -> p.zrodlo == ns.rekord.get("data_sprzedazy")).getFirst();
    naEdt(() -> { d.setDate(sprzedaz); d.zapisanie(); });
    Dane.wpisz(komponenty(ns, PoleWielowierszowe.class, p -> true).getFirst(), uwagi);
    return ns;
  }

  /** Faktury seryjne klienta w miesiącu daty, po numerze. */
  private static List<Rekord> faktury(String klient, LocalDate miesiac) {
    return TTKSeF.db.listaRekordow("faktury", "seryjna and p2_nrkl = '" + klient + "' and data_sprzedazy >= " + miesiac.withDayOfMonth(1).toEpochDay()
        + " and data_sprzedazy < " + miesiac.withDayOfMonth(1).plusMonths(1).toEpochDay(), "nr_faktury");
  }

  private static void koniecTworzenia() throws Exception {
    czekanie(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(w -> w.getName().equals("thFak")) ? null : true);
  }

  @Test
  void noweFakturyZOstatniejFakturyIZCennika() throws Exception {
    start();
    Rekord t1 = Dane.towar("Abonament łącza", 8000, VAT.v23), t2 = Dane.towar("Opłata serwisowa", 2500, VAT.v8);
    Dane.klient("SERA", "Seryjny Ąćę A", true);
    Dane.klient("SERB", "Seryjny Óśź B", true);
    LocalDate kwiecien = LocalDate.of(2040, 4, 10), maj = LocalDate.of(2040, 5, 12);
    Dane.dokument("faktury", "SERA", "4004-001", kwiecien, 0, t1, 1, t2, 2);
    Dane.dokument("faktury", "SERB", "4004-002", kwiecien, 0, t1, 3);
    Dane.dokument("cenniki", "SERA", null, kwiecien, 0, t2, 4);
    Dane.dokument("cenniki", "SERB", null, kwiecien, 0, t1, 1, t2, 1);

    // z ostatniej faktury (domyślnie), uwagi z dialogu
    NoweSeryjne ns = dialogNowych(maj, "Za maj 2040", "SERA", "SERB");
    kliknij(ns, "Ok");
    koniecTworzenia();
    List<Rekord> a = faktury("SERA", maj), b = faktury("SERB", maj);
    assertEquals(1, a.size());
    assertEquals(1, b.size());
    assertEquals("4005-001", a.getFirst().get("nr_faktury").t());
    assertEquals("4005-002", b.getFirst().get("nr_faktury").t());
    assertEquals("Za maj 2040", a.getFirst().get("wartosc").t());
    assertEquals(15240, Faktura.wartosc(a.getFirst().id, false, false));
    assertEquals(2, TTKSeF.db.listaId("specyfikacja", "not cennik and faktura_id = " + a.getFirst().id, null).size());

    // kolumna maja w oknie programu pokazuje wartości nowych faktur
    naEdt(() -> okno().zrodlo.odczytDanych());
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
    kliknij(ns, "ostatniego cennika");
    kliknij(ns, "Ok");
    String pytanie = odpowiedz("Dla wszystkich");
    assertTrue(pytanie.startsWith("Tworzenie nowych faktur: \nDla 2 klientów są już faktury wystawione w tym miesiącu."), pytanie);
    koniecTworzenia();
    a = faktury("SERA", maj);
    assertEquals(2, a.size());
    assertEquals("4005-003", a.get(1).get("nr_faktury").t());
    assertEquals("uwagi cennika SERA", a.get(1).get("wartosc").t());
    assertEquals(10800, Faktura.wartosc(a.get(1).id, false, false));
    assertEquals("4005-004", faktury("SERB", maj).get(1).get("nr_faktury").t());
  }
}
