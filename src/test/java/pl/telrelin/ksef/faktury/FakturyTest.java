/*
 * Tests the invoice screens through the real windows: the list and its client preview, a new VAT
 * invoice, editing and deleting, a correction, a proforma, XML export, number allocation and
 * payment rules. dane() starts the program once, sets seller settings and creates products at 23%,
 * 8% and 5% VAT whose ids the tests share. Each test adds its own clients and invoices with
 * distinct numbers, opens the list through the menu, drives dialogs with kliknij, wpis and wybor,
 * then checks saved Rekord values, list rows and generated XML. After each test the list is closed
 * so the next one opens it afresh.
 */
package pl.telrelin.ksef.faktury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.czekanie;
import static pl.telrelin.ksef.Program.dialog;
import static pl.telrelin.ksef.Program.kliknij;
import static pl.telrelin.ksef.Program.komponenty;
import static pl.telrelin.ksef.Program.menu;
import static pl.telrelin.ksef.Program.naEdt;
import static pl.telrelin.ksef.Program.odpowiedz;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.klienci.ListaKlientow;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoTabeli;
import pl.telrelin.ksef.okna.pola.PoleIlosci;
import pl.telrelin.ksef.okna.pola.PoleKwoty;
import pl.telrelin.ksef.okna.pola.PoleOkna;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleZWyborem;
import pl.telrelin.ksef.pomoce.VAT;
import pl.telrelin.ksef.seryjne.ListaSeryjnych;
import pl.telrelin.ksef.towary.ListaTowarow;

/** Faktury: lista i podgląd, nowa faktura, edycja i usuwanie, korekta, proforma, zapis XML, numeracja i płatności. */
class FakturyTest {
  /**
   * Read once when the class loads; expected dates and yearly numbering are built from it.
   */
  static final LocalDate dzis = LocalDate.now();
  static final int rok = dzis.getYear();
  /**
   * Ids of the three products created in dane(), passed as item arguments to faktura.
   */
  static long towar23, towar8, towar5;

  @BeforeAll
  static void dane() throws Exception {
    Program.start();
    // The seller record is changed in place and saved; transfer with 14 days to pay and code SP
    // are the defaults nowaFaktura and zasadyPlatnosci expect.
    naEdt(() -> {
      Rekord s = TTKSeF.daneStale;
      s.get("nip").t("1234563218");
      s.get("nazwa").t("Sprzedawca Ślęża");
      s.get("adres_1").t("ul. Polna 2, 00-002 Gdańsk");
      s.get("cennik_z_vat").o(false);
      s.get("forma_platnosci").l(Faktura.plPrzelew);
      s.get("liczba_dni_przelewu").l(14);
      s.get("domyslny_kod_faktury").t("SP");
      s.zapis();
    });
    // Prices are in grosze: 100,00, 19,99 and 10,50.
    towar23 = DanePrzykladowe.towar("Usługa FT ąę", 10000, VAT.v23).id;
    towar8 = DanePrzykladowe.towar("Towar FT ośm", 1999, VAT.v8).id;
    towar5 = DanePrzykladowe.towar("Towar FT pięć", 1050, VAT.v5).id;
  }

  @AfterEach
  void zamkniecie() throws Exception {
    // Closes the list if a test opened it, so listaFaktur in the next test waits for a freshly
    // shown window with its plain title.
    naEdt(() -> {
      Okno o = Okno.okna.get(ListaFaktur.class);
      if (o != null)
        o.zamkniecie();
    });
  }

  /**
   * Clients made here share the tax number; the id is returned so a test can pick the client in a
   * selection list.
   */
  static long klient(String skrot, boolean seryjny) throws Exception {
    return naEdt(() -> {
      Rekord k = new Rekord("klienci");
      k.get("nr_klienta").t(skrot);
      k.get("nip").t("5260250274");
      k.get("nazwa").t("Firma " + skrot + " Żółć");
      k.get("adres_1").t("ul. Łąkowa 1, 90-001 Łódź");
      k.get("seryjny").o(seryjny);
      k.zapis();
      return k.id;
    });
  }

  /** Faktura z pozycjami: po trzy liczby (towar, ilość, cena), stawka VAT z towaru. */
  static Rekord faktura(String nr, String klient, String nrKsef, long... pozycje) throws Exception {
    // Items come in threes (product id, quantity, price in grosze), with row number i / 3 + 1; a
    // non-empty KSeF number marks the invoice as sent, an empty one leaves ksNic, and the invoice
    // is saved first so its id exists for the items.
    return naEdt(() -> {
      Rekord f = new Rekord("faktury");
      f.get("nr_faktury").t(nr);
      f.get("kod_faktury").t("SP");
      f.get("p2_nrkl").t(klient);
      f.get("data_wystawienia").d(dzis);
      f.get("data_sprzedazy").d(dzis);
      f.get("nr_ksef").t(nrKsef);
      f.get("status").l(nrKsef.isEmpty() ? Faktura.ksNic : Faktura.ksWyslana);
      f.zapis();
      for (int i = 0; i < pozycje.length; i += 3) {
        Rekord s = new Rekord("specyfikacja");
        s.get("faktura_id").i(f.id);
        s.get("towar_id").i(pozycje[i]);
        s.get("nr_wiersza").l(i / 3 + 1);
        s.get("ilosc").r(pozycje[i + 1]);
        s.get("cena").k(pozycje[i + 2]);
        // The VAT rate is read from the product record, not passed in.
        s.get("stawka_vat").l(new Rekord("towary", pozycje[i]).get("stawka_vat").l());
        s.zapis();
      }
      return f;
    });
  }

  static List<Rekord> rekordy(String tabela, String warunek) throws Exception {
    // Rows in id order, so the first is the earliest created.
    return naEdt(() -> TTKSeF.db.listaRekordow(tabela, warunek, "id"));
  }

  /** Wpisanie tekstu i wyjście z pola, jak przy przejściu do następnego. */
  static void wpis(Okno o, PoleOkna p, String tekst) throws Exception {
    // Posted with invokeLater rather than run inside naEdt, so a modal message raised while
    // leaving the field cannot hold the test thread; the empty naEdt after it serves as a barrier
    // for the posted entry.
    SwingUtilities.invokeLater(() -> {
      ((JTextComponent) p).setText(tekst);
      p.wyjsc(o, null);
    });
    naEdt(() -> {});
  }

  /** Wskazanie rekordu w otwartym dialogu wyboru i "Wybór". */
  static void wybor(Class<? extends OknoTabeli> klasa, long id) throws Exception {
    // dialog waits for the selection window of that class; the record is selected by id before
    // Wybór confirms it.
    OknoTabeli l = dialog(klasa);
    naEdt(() -> l.zaznaczenie(id));
    kliknij(l, "Wybór");
  }

  static void zamkniete(Okno o) throws Exception {
    // Returns null, meaning not yet, while the dialog is still showing.
    czekanie(() -> o.dialog.isShowing() ? null : o);
  }

  static boolean komunikat() throws Exception {
    // True if any showing dialog holds a JOptionPane; used to prove an action asked nothing.
    return naEdt(() -> Arrays.stream(Window.getWindows())
        .anyMatch(w -> w.isShowing() && w instanceof JDialog j && !komponenty(j.getContentPane(), JOptionPane.class, p -> true).isEmpty()));
  }

  static ListaFaktur listaFaktur() throws Exception {
    menu("Faktury");
    // The list counts as ready only when showing with the plain title; a list filtered by Podgląd
    // has a longer title and is not accepted.
    return czekanie(() -> Okno.okna.get(ListaFaktur.class) instanceof ListaFaktur l && l.ramka.isShowing() && "Lista faktur".equals(l.ramka.getTitle()) ? l : null);
  }

  static void zaznaczenie(ListaFaktur lf, long id) throws Exception {
    naEdt(() -> lf.zaznaczenie(id));
  }

  static List<String> wiersz(ListaFaktur lf, long id) throws Exception {
    return naEdt(() -> {
      List<String> l = new ArrayList<>();
      // The row index comes from the source's id list, so the invoice must already be loaded; the
      // first eight columns are read as strings.
      int w = lf.zrodlo.id.indexOf(id);
      for (int k = 0; k < 8; k++)
        l.add(String.valueOf(lf.zrodlo.getValueAt(w, k)));
      return l;
    });
  }

  static Color kolorNumeru(ListaFaktur lf, long id) throws Exception {
    return naEdt(() -> {
      int w = lf.zrodlo.id.indexOf(id);
      // The column 0 renderer is asked for its component with an empty value; its foreground is
      // the colour the invoice number is drawn in.
      return lf.lista.getCellRenderer(w, 0).getTableCellRendererComponent(lf.lista, "", false, false, w, 0).getForeground();
    });
  }

  static String kwota(long k) {
    // Formats grosze as the list and total fields show amounts.
    return TTKSeF.napisZKwoty(k);
  }

  @Test
  void listaFakturIPodgladKlienta() throws Exception {
    klient("FTLA", true);
    klient("FTLB", false);
    Rekord a = faktura("FL-1/" + rok, "FTLA", "", towar23, 2, 10000);
    Rekord b = faktura("FL-2/" + rok, "FTLB", "KSEF-FL-2", towar8, 1, 1999);
    ListaFaktur lf = listaFaktur();
    // Invoice a: 2 × 100,00 = 200,00 net plus 23% VAT 46,00 gives 246,00 in column 5; without a
    // KSeF number the last column is empty.
    assertEquals(List.of("FL-1/" + rok, "SP", TTKSeF.napisZDaty(dzis), "FTLA", "Firma FTLA Żółć", kwota(24600), "", ""), wiersz(lf, a.id));
    // Invoice b: 19,99 plus 8% VAT 1,60 (1,5992 rounded) gives 21,59.
    assertEquals(List.of(kwota(2159), "", "KSEF-FL-2"), wiersz(lf, b.id).subList(5, 8));

    // "Podgląd" w oknie głównym: faktury zaznaczonego klienta seryjnego
    ListaSeryjnych ls = (ListaSeryjnych) TTKSeF.oknoProgramu;
    // The main window is the serial clients list; it gets focus and the test waits for its frame
    // to be focused before the row is selected and Podgląd pressed.
    naEdt(() -> ls.lista.requestFocus());
    czekanie(() -> ls.ramka.isFocused() ? ls : null);
    naEdt(() -> {
      for (int w = 0; w < ls.zrodlo.getRowCount(); w++)
        if ("FTLA".equals(ls.zrodlo.getValueAt(w, 0)))
          ls.lista.setRowSelectionInterval(w, w);
    });
    kliknij(ls, "Podgląd");
    // Podgląd reuses the open invoice list: its title gains the client code and name, and only
    // invoice a remains because b belongs to FTLB.
    czekanie(() -> lf.ramka.getTitle().startsWith("Lista faktur FTLA Firma FTLA") ? lf : null);
    assertEquals(List.of(a.id), naEdt(() -> lf.zrodlo.id));
    // Leaves the main window with no client selected for later tests.
    naEdt(() -> ls.lista.clearSelection());
  }

  @Test
  void nowaFaktura() throws Exception {
    klient("FTNA", false);
    long odbiorca = klient("FTNO", false);
    ListaFaktur lf = listaFaktur();
    kliknij(lf, "Nowa faktura");
    EdycjaVat ev = dialog(EdycjaVat.class);
    String nr = naEdt(() -> ev.poleNumer.getText());
    // The new invoice already has a number from code SP and the current year, yet nothing is saved
    // under it.
    assertTrue(nr.matches("SP-[0-9]+/" + rok), nr);
    assertEquals(0, rekordy("faktury", "nr_faktury = '" + nr + "'").size());
    // nabywca wpisany skrótem, odbiorca z listy wyboru
    wpis(ev, ev.poleNabywca, "FTNA");
    assertEquals("Firma FTNA Żółć", naEdt(() -> ev.nazwaNabywcy.getText()));
    // The recipient field is the PoleZWyborem bound to p3_nrkl; opening its list is posted with
    // invokeLater because wybor then handles the dialog it opens.
    PoleZWyborem poleOdbiorcy = naEdt(() -> komponenty(ev, PoleZWyborem.class, p -> p.zrodlo == ev.rekord.get("p3_nrkl")).getFirst());
    SwingUtilities.invokeLater(() -> poleOdbiorcy.wyborKoduZListy(""));
    wybor(ListaKlientow.class, odbiorca);
    czekanie(() -> "FTNO".equals(ev.rekord.get("p3_nrkl").t()) ? ev : null);

    // pozycje: towar z listy wyboru, ilość i cena zmienione; drugi bez zmian
    kliknij(ev, "Nowe");
    // The first item's quantity 2.5 and price 40.00 replace the product's values; the second item
    // keeps the product price and quantity 1.
    wybor(ListaTowarow.class, towar23);
    EdycjaSpecyfikacji es = dialog(EdycjaSpecyfikacji.class);
    wpis(es, naEdt(() -> komponenty(es, PoleIlosci.class, p -> true).getFirst()), "2.5");
    wpis(es, naEdt(() -> komponenty(es, PoleKwoty.class, p -> true).getFirst()), "40.00");
    kliknij(es, "Ok");
    zamkniete(es);
    kliknij(ev, "Nowe");
    wybor(ListaTowarow.class, towar8);
    EdycjaSpecyfikacji es2 = dialog(EdycjaSpecyfikacji.class);
    kliknij(es2, "Ok");
    zamkniete(es2);
    // Net 2,5 × 40,00 = 100,00 plus 19,99 gives 119,99; gross 123,00 + 21,59 = 144,59.
    assertEquals(List.of(kwota(11999), kwota(14459)), naEdt(() -> List.of(ev.netto.getText(), ev.brutto.getText())));
    kliknij(ev, "Ok");
    zamkniete(ev);

    Rekord f = rekordy("faktury", "nr_faktury = '" + nr + "'").getFirst();
    // The due date is 14 days after today from the seller settings, and a transfer invoice starts
    // unpaid.
    assertEquals(List.of("FTNA", "FTNO", dzis, dzis, dzis.plusDays(14), Faktura.plPrzelew, Faktura.zaplNic, Faktura.rodzajVat), List.of(f.get("p2_nrkl").t(), f.get("p3_nrkl").t(),
        f.get("data_wystawienia").d(), f.get("data_sprzedazy").d(), f.get("termin").d(), f.get("forma_platnosci").l(), f.get("zaplacono").l(), f.get("rodzaj_faktury").l()));
    List<String> spec = new ArrayList<>();
    for (Rekord s : rekordy("specyfikacja", "not cennik and faktura_id = " + f.id))
      spec.add(s.get("nr_wiersza").l() + " " + s.get("towar_id").i() + " " + s.get("ilosc").r() + " " + s.get("cena").k() + " " + s.get("stawka_vat").l());
    // Each line is row, product id, quantity, price in grosze and the VAT rate code copied from
    // the product: 0 for the 23% product and 1 for the 8% one.
    assertEquals(List.of("1 " + towar23 + " 2.5 4000 0", "2 " + towar8 + " 1.0 1999 1"), spec);
    // The list shows the new invoice only later, so the test waits for its id before reading the
    // row.
    czekanie(() -> lf.zrodlo.id.contains(f.id) ? lf : null);
    assertEquals(kwota(14459), wiersz(lf, f.id).get(5));
  }

  @Test
  void edycjaIUsuwanieFaktury() throws Exception {
    klient("FTEA", false);
    Rekord f = faktura("FE-1/" + rok, "FTEA", "", towar23, 1, 10000, towar8, 2, 1999);
    Rekord k = faktura("FE-2/" + rok, "FTEA", "KSEF-FE-2", towar23, 1, 10000);
    ListaFaktur lf = listaFaktur();
    zaznaczenie(lf, f.id);
    kliknij(lf, "Edycja");
    EdycjaVat ev = dialog(EdycjaVat.class);
    // The editor opens with its title, the number, both items and net 100,00 + 2 × 19,99 = 139,98.
    assertEquals(List.of("Edycja faktury", "FE-1/" + rok, 2, kwota(13998)), naEdt(() -> List.of(ev.dialog.getTitle(), ev.poleNumer.getText(), ev.zrodlo.getRowCount(), ev.netto.getText())));
    kliknij(ev, "Ok");
    zamkniete(ev);

    zaznaczenie(lf, f.id);
    kliknij(lf, "Usuwanie");
    // The question counts the specification rows; Tak deletes the invoice, its items and its list
    // row.
    assertEquals("Usuwanie faktury: Czy na pewno chcesz usunąć fakturę 'FE-1/" + rok + "' wraz z 2 wierszami specyfikacji?", odpowiedz("Tak"));
    assertEquals(0, rekordy("faktury", "id = " + f.id).size());
    assertEquals(0, rekordy("specyfikacja", "faktura_id = " + f.id).size());
    assertFalse(naEdt(() -> lf.zrodlo.id.contains(f.id)));

    // faktura z numerem KSeF zostaje, bez pytania
    zaznaczenie(lf, k.id);
    kliknij(lf, "Usuwanie");
    naEdt(() -> {});
    assertFalse(komunikat());
    assertEquals(1, rekordy("faktury", "id = " + k.id).size());
  }

  @Test
  void korektaFaktury() throws Exception {
    klient("FTKA", false);
    Rekord f = faktura("FK-1/" + rok, "FTKA", "KSEF-FK-1", towar23, 3, 10000, towar5, 1, 1050);
    Rekord bez = faktura("FK-2/" + rok, "FTKA", "", towar23, 1, 10000);
    ListaFaktur lf = listaFaktur();
    // bez numeru KSeF korekty nie ma
    int korekt = rekordy("faktury", "rodzaj_faktury = 1").size();
    zaznaczenie(lf, bez.id);
    kliknij(lf, "Korekta");
    naEdt(() -> {});
    assertEquals(korekt, rekordy("faktury", "rodzaj_faktury = 1").size());

    zaznaczenie(lf, f.id);
    kliknij(lf, "Korekta");
    // The editor opens with a minus before the corrected number and every row fully returned: net
    // −(300,00 + 10,50), gross −(369,00 + 11,03).
    EdycjaKorygujacej ek = dialog(EdycjaKorygujacej.class);
    // VAT 5% od 10,50 to 0,525: suma w oknie jak na liście i w XML
    assertEquals(List.of("-FK-1/" + rok, 2, kwota(-31050), kwota(-38003)),
        naEdt(() -> List.of(ek.poleNumer.getText(), ek.zrodlo.getRowCount(), ek.netto.getText(), ek.brutto.getText())));
    // zwrot większy niż zafakturowana ilość jest odrzucany
    naEdt(() -> ek.lista.setRowSelectionInterval(0, 0));
    kliknij(ek, "Edycja");
    EdycjaSpecyfikacji es = dialog(EdycjaSpecyfikacji.class);
    PoleIlosci ilosc = naEdt(() -> komponenty(es, PoleIlosci.class, p -> true).getFirst());
    wpis(es, ilosc, "4");
    kliknij(es, "Ok");
    // The upper limit is the quantity on the corrected invoice, 3; the message is answered with
    // nic and the value retyped.
    assertEquals("Ilość: Ilość zwracanego towaru musi zawierać się między 0 i 3.0.", odpowiedz("nic"));
    wpis(es, ilosc, "1");
    kliknij(es, "Ok");
    zamkniete(es);
    // Returning one unit of the first row: net −(100,00 + 10,50) = −110,50, gross −(123,00 +
    // 11,03) = −134,03.
    assertEquals(List.of(kwota(-11050), kwota(-13403)), naEdt(() -> List.of(ek.netto.getText(), ek.brutto.getText())));
    // "VAT w cenie" zamienia nagłówki cen
    SwingUtilities.invokeLater(ek.poleVatWCenie::doClick);
    // Flushes the posted click before the column names are read.
    naEdt(() -> {});
    assertEquals(List.of("Cena brutto", "%VAT", "Cena netto"), naEdt(() -> List.of(ek.zrodlo.getColumnName(2), ek.zrodlo.getColumnName(6), ek.zrodlo.getColumnName(7))));
    kliknij(ek, "Ok");
    zamkniete(ek);

    // The saved correction is found by the KSeF number of the invoice it corrects.
    Rekord k = rekordy("faktury", "nr_ksef_f_kor = 'KSEF-FK-1'").getFirst();
    assertEquals(List.of(Faktura.rodzajKor, "FK-1/" + rok, "FTKA"), List.of(k.get("rodzaj_faktury").l(), k.get("nr_f_kor").t(), k.get("p2_nrkl").t()));
    List<String> spec = new ArrayList<>();
    for (Rekord s : rekordy("specyfikacja", "not cennik and faktura_id = " + k.id))
      spec.add(s.get("stan_przed").r() + "/" + s.get("ilosc").r());
    // stan_przed keeps the quantity before correction and ilosc the returned quantity: row 1 had 3
    // and returns 1, row 2 had 1 and returns 1.
    assertEquals(List.of("3.0/1.0", "1.0/1.0"), spec);
    czekanie(() -> lf.zrodlo.id.contains(k.id) ? lf : null);
    assertEquals(kwota(-13403), wiersz(lf, k.id).get(5));
    // Corrections are listed with a red number.
    assertEquals(Color.RED, kolorNumeru(lf, k.id));

    // XML korekty: stan przed i po każdego wiersza, sumy zwrotu ujemne
    XmlFa x = new XmlFa(naEdt(() -> Faktura.xmlFA3(k).napis(true, -1)));
    // P_8B holds each row's quantity before and after, 3 → 2 and 1 → 0; P_11A likewise the gross
    // values 369,00 → 246,00 and 11,03 → 0,00.
    assertEquals(List.of("3", "2", "1", "0"), x.teksty("P_8B"));
    assertEquals(List.of("369.00", "246.00", "11.03", "0.00"), x.teksty("P_11A"));
    assertEquals(List.of("1", "1"), x.teksty("StanPrzed"));
    // The 23% group totals −100,00 net and −23,00 VAT, the 5% group −10,50 and −0,53, together
    // −134,03.
    assertEquals(List.of("-100.00", "-23.00", "-10.50", "-0.53", "-134.03"),
        List.of(x.tekst("P_13_1"), x.tekst("P_14_1"), x.tekst("P_13_3"), x.tekst("P_14_3"), x.tekst("P_15")));
    assertEquals(List.of("KOR", "KSEF-FK-1"), List.of(x.tekst("RodzajFaktury"), x.tekst("NrKSeFFaKorygowanej")));
  }

  @Test
  void nowaProforma() throws Exception {
    klient("FTPA", false);
    ListaFaktur lf = listaFaktur();
    kliknij(lf, "Nowa proforma");
    EdycjaProforma ep = dialog(EdycjaProforma.class);
    // The number field is found by its bound field nr_faktury; the proforma is saved under the
    // hand-typed number.
    wpis(ep, naEdt(() -> komponenty(ep, PoleTekstowe.class, p -> p.zrodlo == ep.rekord.get("nr_faktury")).getFirst()), "PRO/FT/1");
    wpis(ep, ep.poleNabywca, "FTPA");
    kliknij(ep, "Nowe");
    wybor(ListaTowarow.class, towar8);
    EdycjaSpecyfikacji es = dialog(EdycjaSpecyfikacji.class);
    kliknij(es, "Ok");
    zamkniete(es);
    kliknij(ep, "Ok");
    zamkniete(ep);
    Rekord p = rekordy("faktury", "nr_faktury = 'PRO/FT/1'").getFirst();
    // The proforma keeps the default code SP and today's issue date.
    assertEquals(List.of(Faktura.rodzajPro, "FTPA", "SP", dzis), List.of(p.get("rodzaj_faktury").l(), p.get("p2_nrkl").t(), p.get("kod_faktury").t(), p.get("data_wystawienia").d()));
    assertEquals(1, rekordy("specyfikacja", "not cennik and faktura_id = " + p.id).size());
    czekanie(() -> lf.zrodlo.id.contains(p.id) ? lf : null);
    // One unit of the 8% product: 19,99 + 1,60 = 21,59.
    assertEquals(kwota(2159), wiersz(lf, p.id).get(5));
    // Proformas are listed with the dark green number colour of ZrodloFaktur.
    assertEquals(ZrodloFaktur.kolorCiemnozielony, kolorNumeru(lf, p.id));
  }

  @Test
  void zapisXmlFaktury() throws Exception {
    klient("FTXA", false);
    Rekord f = faktura("FX-1/" + rok, "FTXA", "", towar23, 2, 10000, towar8, 3, 1999, towar5, 1, 1050);
    ListaFaktur lf = listaFaktur();
    zaznaczenie(lf, f.id);
    kliknij(lf, "Edycja");
    EdycjaVat ev = dialog(EdycjaVat.class);
    kliknij(ev, "Zapis XML");
    Path katalog = TTKSeF.opcje.katalog("katalog-xml");
    Path plik = czekanie(() -> {
      if (!Files.isDirectory(katalog))
        return null;
      try (var l = Files.list(katalog)) {
        // The file name ends with the seller tax number from dane() and the invoice number, its
        // slash replaced by an underscore.
        return l.filter(p -> p.getFileName().toString().endsWith("_1234563218_FX-1_" + rok + ".xml")).findFirst().orElse(null);
      }
    });
    // Without desktop support a message starting with the external program error title appears and
    // is answered with nic, letting the editor close.
    if (!Desktop.isDesktopSupported())
      assertTrue(odpowiedz("nic").startsWith("Błąd zewnętrznego programu"));
    kliknij(ev, "Ok");
    zamkniete(ev);

    XmlFa x = new XmlFa(Files.readString(plik));
    assertEquals("http://crd.gov.pl/wzor/2025/06/25/13775/", x.d.getDocumentElement().getNamespaceURI());
    // NIP and Nazwa come in document order: seller first, then buyer.
    assertEquals(List.of("1234563218", "Sprzedawca Ślęża", "5260250274", "Firma FTXA Żółć"), x.teksty("NIP", "Nazwa").subList(0, 4));
    assertEquals(List.of("Usługa FT ąę", "Towar FT ośm", "Towar FT pięć"), x.teksty("P_7"));
    assertEquals(List.of("200.00", "59.97", "10.50"), x.teksty("P_11"));
    // Per rate: 23% 200,00 + 46,00; 8% 3 × 19,99 = 59,97 + 4,80 (4,7976 rounded); 5% 10,50 + 0,53;
    // total 321,80.
    assertEquals(List.of("200.00", "46.00", "59.97", "4.80", "10.50", "0.53", "321.80"),
        List.of(x.tekst("P_13_1"), x.tekst("P_14_1"), x.tekst("P_13_2"), x.tekst("P_14_2"), x.tekst("P_13_3"), x.tekst("P_14_3"), x.tekst("P_15")));
    // bez formy płatności (-1) nie ma elementu FormaPlatnosci
    naEdt(() -> { f.get("forma_platnosci").l(Faktura.plBrakFormyPlatnosci); f.zapis(); });
    // The XML is rebuilt from the saved record rather than exported again through the editor.
    assertEquals(null, new XmlFa(naEdt(() -> Faktura.xmlFA3(f).napis(true, -1))).tekst("FormaPlatnosci"));
  }

  @Test
  void numeracjaFaktur() throws Exception {
    naEdt(() -> {
      // Adds the codes typed below to kodyklas so they exist when entered in the code field.
      for (String kod : new String[] { "NT", "NU", "NTW" }) {
        Rekord r = new Rekord("kodyklas");
        r.get("kod").t(kod);
        r.zapis();
      }
    });
    // This year's NT numbers are 7 and 12; NT-x has no number and NT-40 is from last year, so the
    // next NT number expected is 13.
    faktura("NT-7/" + rok, "FTNA", "");
    faktura("NT-12/" + rok, "FTNA", "");
    faktura("NT-x/" + rok, "FTNA", "");
    faktura("NT-40/" + (rok - 1), "FTNA", "");
    ListaFaktur lf = listaFaktur();
    kliknij(lf, "Nowa faktura");
    EdycjaVat ev = dialog(EdycjaVat.class);
    // zmiana kodu daje kolejny numer tego kodu w roku sprzedaży; bez faktur 1
    wpis(ev, ev.poleKod, "NT");
    assertEquals("NT-13/" + rok, naEdt(() -> ev.poleNumer.getText()));
    wpis(ev, ev.poleKod, "NU");
    assertEquals("NU-1/" + rok, naEdt(() -> ev.poleNumer.getText()));
    // kod trzyliterowy i z powrotem jego dwie litery; numer skrócony do jednego znaku
    wpis(ev, ev.poleKod, "NTW");
    wpis(ev, ev.poleKod, "NT");
    assertEquals("NT-13/" + rok, naEdt(() -> ev.poleNumer.getText()));
    wpis(ev, ev.poleNumer, "7");
    wpis(ev, ev.poleKod, "NU");
    assertEquals("NU-1/" + rok, naEdt(() -> ev.poleNumer.getText()));
    // Closing through the window's close event asks about leaving without saving; Tak discards the
    // invoice, so no NU number is stored.
    SwingUtilities.invokeLater(() -> ev.dialog.dispatchEvent(new WindowEvent(ev.dialog, WindowEvent.WINDOW_CLOSING)));
    assertTrue(odpowiedz("Tak").startsWith("Wyjście bez zapisu"));
    zamkniete(ev);
    assertEquals(0, rekordy("faktury", "nr_faktury like 'NU-%'").size());
  }

  @Test
  void zasadyPlatnosci() throws Exception {
    klient("FTZA", false);
    ListaFaktur lf = listaFaktur();
    kliknij(lf, "Nowa faktura");
    EdycjaVat ev = dialog(EdycjaVat.class);
    wpis(ev, ev.poleNabywca, "FTZA");
    String nr = naEdt(() -> ev.poleNumer.getText());
    // przelew: niezapłacona, termin z ustawień
    assertEquals(Arrays.asList(Faktura.plPrzelew, Faktura.zaplNic, false, false, null), stanPlatnosci(ev));
    assertEquals(dzis.plusDays(14), naEdt(() -> ev.rekord.get("termin").d()));
    // częściowo: zaliczka musi być niezerowa, data zapłaty niepusta
    SwingUtilities.invokeLater(() -> ev.poleZaplacono.setSelectedIndex(1));
    assertEquals(Arrays.asList(Faktura.plPrzelew, Faktura.zaplCzesc, true, true, null), stanPlatnosci(ev));
    // OK checks the advance first, then the payment date, each reported in a message answered with
    // nic.
    kliknij(ev, "Ok");
    assertEquals("Zaliczka: Przy zapłacie częściowej wartość zaliczki nie może być zerowa.", odpowiedz("nic"));
    wpis(ev, ev.poleZaliczka, "50");
    kliknij(ev, "Ok");
    assertEquals("Data zapłaty: Data zapłaty nie może być pusta.", odpowiedz("nic"));
    // gotówka i karta: zapłacona w dniu sprzedaży; przelew: niezapłacona
    SwingUtilities.invokeLater(() -> ev.poleFormyPlatnosci.setSelectedIndex(0));
    assertEquals(List.of(Faktura.plGotowka, Faktura.zaplCalosc, true, false, dzis), stanPlatnosci(ev));
    SwingUtilities.invokeLater(() -> ev.poleFormyPlatnosci.setSelectedIndex(1));
    assertEquals(List.of(Faktura.plKarta, Faktura.zaplCalosc, true, false, dzis), stanPlatnosci(ev));
    SwingUtilities.invokeLater(() -> ev.poleFormyPlatnosci.setSelectedIndex(2));
    assertEquals(List.of(Faktura.plPrzelew, Faktura.zaplNic, false, false, dzis), stanPlatnosci(ev));
    SwingUtilities.invokeLater(() -> ev.poleFormyPlatnosci.setSelectedIndex(0));
    // Ends on cash; the empty naEdt lets the change settle before OK.
    naEdt(() -> {});
    kliknij(ev, "Ok");
    zamkniete(ev);
    Rekord f = rekordy("faktury", "nr_faktury = '" + nr + "'").getFirst();
    // The 50 typed earlier is kept as 5000 grosze although the invoice is fully paid.
    assertEquals(List.of(Faktura.plGotowka, Faktura.zaplCalosc, dzis, 5000L), List.of(f.get("forma_platnosci").l(), f.get("zaplacono").l(), f.get("data_zaplaty").d(), f.get("zaplata_cz").k()));
  }

  static List<Object> stanPlatnosci(EdycjaVat ev) throws Exception {
    // The empty call first lets selections posted with invokeLater be applied, then the values are
    // read.
    naEdt(() -> {});
    return naEdt(() -> Arrays.asList(ev.rekord.get("forma_platnosci").l(), ev.rekord.get("zaplacono").l(), ev.poleDataZaplaty.isEnabled(),
        ev.poleZaliczka.isEnabled(), ev.rekord.get("data_zaplaty").d()));
  }

  /** Odczyt XML FA (3) z przestrzenią nazw. */
  static class XmlFa {
    final Document d;

    XmlFa(String tekst) throws Exception {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Namespace awareness makes getLocalName return element names without prefix; the text is
      // parsed from its UTF-8 bytes.
      f.setNamespaceAware(true);
      d = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(tekst.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    List<String> teksty(String... nazwy) {
      List<String> l = new ArrayList<>();
      // "*" for both namespace and name selects every element, so texts are collected in document
      // order for any of the given local names.
      var w = d.getElementsByTagNameNS("*", "*");
      for (int i = 0; i < w.getLength(); i++)
        if (Arrays.asList(nazwy).contains(w.item(i).getLocalName()))
          l.add(w.item(i).getTextContent());
      return l;
    }

    String tekst(String nazwa) {
      List<String> l = teksty(nazwa);
      // First match, or null when the element is absent, as FormaPlatnosci is without a payment
      // form.
      return l.isEmpty() ? null : l.getFirst();
    }
  }
}
