/*
 * Drives the price list screens end to end: it creates a price list with two products through the
 * dialogs, edits one quantity, prints to PDF and checks the text, then deletes the list. Data is
 * seeded with DanePrzykladowe, and each step waits for the dialog it opened before acting on it.
 */
package pl.telrelin.ksef.faktury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.PoleDaty;
import pl.telrelin.ksef.okna.pola.PoleIlosci;
import pl.telrelin.ksef.okna.pola.PoleWielowierszowe;
import pl.telrelin.ksef.pomoce.VAT;
import pl.telrelin.ksef.towary.ListaTowarow;

/** Faktury -> Cenniki: Nowe z dwoma towarami, Edycja, Wydruk do Cennik/, Usuwanie z pozycjami. */
class CennikiTest {
  /**
   * Adds one item to the open price list editor: Nowe opens the product list, the product is
   * selected by id and chosen, then the quantity is typed into the item dialog's first quantity
   * field and confirmed. It returns only after that dialog has closed, so the next call cannot
   * find a stale one.
   */
  private static void nowaPozycja(EdycjaCennika e, Rekord towar, String ilosc) throws Exception {
    kliknij(e, "Nowe");
    ListaTowarow lt = dialog(ListaTowarow.class);
    naEdt(() -> lt.zaznaczenie(towar.id));
    kliknij(lt, "Wybór");
    EdycjaSpecyfikacji es = dialog(EdycjaSpecyfikacji.class);
    DanePrzykladowe.wpisz(komponenty(es, PoleIlosci.class, p -> true).getFirst(), ilosc);
    kliknij(es, "Ok");
    czekanie(() -> es.isShowing() ? null : es);
  }

  @Test
  void nowyEdycjaWydrukUsuwanie() throws Exception {
    start();
    DanePrzykladowe.daneStale();
    DanePrzykladowe.klient("CEN1", "Cennikowy Łukasz", false);
    Rekord t1 = DanePrzykladowe.towar("Śruba żelazna", 1250, VAT.v23), t2 = DanePrzykladowe.towar("Usługa źródłowa", 10000, VAT.v8);

    menu("Cenniki");
    ListaCennikow lc = czekanie(() -> (ListaCennikow) Okno.okna.get(ListaCennikow.class));
    kliknij(lc, "Nowe");
    EdycjaCennika e = dialog(EdycjaCennika.class);
    PoleDaty data = komponenty(e, PoleDaty.class, p -> true).getFirst();
    naEdt(() -> { data.setDate(LocalDate.of(2025, 3, 4)); data.zapisanie(); });
    DanePrzykladowe.wpisz(e.poleNabywca, "CEN1");
    DanePrzykladowe.wpisz(komponenty(e, PoleWielowierszowe.class, p -> true).getFirst(), "Ceny ważne do końca kwietnia");
    nowaPozycja(e, t1, "4");
    // The quantity is typed with a decimal comma, as a user would.
    nowaPozycja(e, t2, "1,5");
    kliknij(e, "Ok");
    czekanie(() -> e.isShowing() ? null : e);

    long id = e.rekord.id;
    // Both items are stored in specyfikacja with the cennik flag set and faktura_id pointing at
    // the new price list.
    assertEquals(2, TTKSeF.db.listaId("specyfikacja", "cennik and faktura_id = " + id, null).size());
    assertEquals("CEN1", new Rekord("cenniki", id).get("p2_nrkl").t());
    // The buyer's tax number is copied into the price list from the client record created above.
    assertEquals("1132853869", new Rekord("cenniki", id).get("p2_nip").t());

    // Edycja: ilość pierwszej pozycji, potem Wydruk z edytora
    naEdt(() -> lc.zaznaczenie(id));
    kliknij(lc, "Edycja");
    EdycjaCennika e2 = dialog(EdycjaCennika.class);
    naEdt(() -> e2.lista.setRowSelectionInterval(0, 0));
    kliknij(e2, "Edycja");
    EdycjaSpecyfikacji es = dialog(EdycjaSpecyfikacji.class);
    DanePrzykladowe.wpisz(komponenty(es, PoleIlosci.class, p -> true).getFirst(), "6");
    kliknij(es, "Ok");
    czekanie(() -> es.isShowing() ? null : es);
    kliknij(e2, "Wydruk");
    // The PDF is awaited in the Cennik print subfolder by the client code in its name;
    // koniecWydruku then waits for printing to end before the text is read.
    var pdf = DanePrzykladowe.pdf("Cennik", "_CEN1_");
    DanePrzykladowe.koniecWydruku();
    String t = DanePrzykladowe.tekst(pdf);
    kliknij(e2, "Ok");
    czekanie(() -> e2.isShowing() ? null : e2);
    // Expected values after the edit: 12,50 × 6 = 75,00 net, 23% gives 17,25 and 92,25 gross;
    // 100,00 × 1,5 = 150,00, 8% gives 12,00 and 162,00; together 254,25. ŚRU is the first three
    // letters of the product name, upper-cased by DanePrzykladowe.towar.
    for (String s : new String[] { "CENNIK CEN1", "Data aktualizacji: 4.03.2025", "Żółty Słoń Sp. z o.o.", "Cennikowy Łukasz",
        "Uwagi: Ceny ważne do końca kwietnia", "1 ŚRU Śruba żelazna 12,50 6 szt 75,00 23% 17,25 92,25",
        "2 USŁ Usługa źródłowa 100,00 1,5 szt 150,00 8% 12,00 162,00", "Kwota należności razem: 254,25" })
      assertTrue(t.contains(s), s + "\n" + t);

    naEdt(() -> lc.zaznaczenie(id));
    kliknij(lc, "Usuwanie");
    // The question states the item count, 2, and answering Tak removes the items together with the
    // price list.
    assertEquals("Usuwanie cennika: Czy na pewno chcesz usunąć wybrany cennik wraz z jego 2 towarami?", odpowiedz("Tak"));
    assertEquals(0, TTKSeF.db.listaId("specyfikacja", "cennik and faktura_id = " + id, null).size());
    assertEquals(null, TTKSeF.db.rekord("cenniki", "id = " + id));
    naEdt(lc::zamkniecie);
  }
}
