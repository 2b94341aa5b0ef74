/*
 * Drives Towary -> Towary through the UI against TTKSeF.db. The helper nowy fills every field of a
 * new product and saves it. The first test adds two products, one group picked with F9 and one
 * typed, and reads the record back. It reopens the record in Edycja, then checks that sort order
 * plus search text move the selection and that the same list class works as a product picker. The
 * second test walks the refusals for an unknown group, a missing name and a missing unit. Fields
 * are found by class and position, so both tests depend on the dialogs' component order.
 */
package pl.telrelin.ksef.towary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.telrelin.ksef.Program.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.PoleKwoty;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleZMenu;
import pl.telrelin.ksef.okna.pola.PoleZWyborem;
import pl.telrelin.ksef.pomoce.VAT;

/** Towary -> Towary: Nowe z wyborem grupy (F9), Edycja pokazująca zapisane wartości, kolejność i wyszukiwanie, wybór towaru. */
class TowaryTest {
  /** Nowy towar przez przycisk Nowe listy; procedura i GTU to pozycje list wyboru, vat to numer przełącznika. */
  static void nowy(ListaTowarow l, String grupa, String nazwa, String indeks, String[] ceny, int gtu, String procedura, int vat) throws Exception {
    kliknij(l, "Nowe");
    EdycjaTowaru d = dialog(EdycjaTowaru.class);
    // The group code is the dialog's first PoleZWyborem; the else branch below reuses the same
    // component for the F9 path.
    JTextComponent poleGrupy = naEdt(() -> komponenty(d, PoleZWyborem.class, p -> true).getFirst());
    if (grupa != null)
      wpisz(poleGrupy, grupa);
    else { // F9 otwiera listę grup; wybór zaznaczonej (najbliższej wpisanemu tekstowi)
      // Puts MH in the field first so the list opened by F9 starts on the closest group, which
      // Wybór then takes. This is why the test inserts MH beforehand.
      naEdt(() -> poleGrupy.setText("MH"));
      // Queued with invokeLater so the test thread goes straight on to find the group list that F9
      // opens and click Wybór.
      SwingUtilities.invokeLater(() -> poleGrupy.dispatchEvent(new KeyEvent(poleGrupy, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED)));
      kliknij(dialog(ListaGrupTowarowych.class), "Wybór");
    }
    // Only fields whose class is exactly PoleTekstowe are listed. Judging by the asserts, index 0
    // is the unit, 1 the product index and 2 the name.
    List<JTextComponent> teksty = naEdt(() -> komponenty(d, JTextComponent.class, p -> p.getClass() == PoleTekstowe.class));
    wpisz(teksty.get(2), nazwa);
    wpisz(teksty.get(0), "szt");
    List<PoleKwoty> kwoty = naEdt(() -> komponenty(d, PoleKwoty.class, p -> true));
    // The three amount fields map in order to cena_sp_1, cena_sp_2 and cena_dewizowa. For example,
    // "199.99" is read back as 19999, so amounts are kept in hundredths.
    for (int i = 0; i < 3; i++)
      wpisz(kwoty.get(i), ceny[i]);
    wpisz(teksty.get(1), indeks);
    List<PoleZMenu> menu = naEdt(() -> komponenty(d, PoleZMenu.class, p -> true));
    // gtu is a position in the first menu, not a code: position 3 is read back as "GTU_03". The
    // procedure menu, by contrast, is set by its item text.
    naEdt(() -> menu.get(0).setSelectedIndex(gtu));
    naEdt(() -> menu.get(1).setSelectedItem(procedura));
    // vat is used both as the position of the radio button and as the stored stawka_vat value. The
    // assert on VAT.v0 therefore relies on the constants matching the button order.
    naEdt(() -> komponenty(d, JRadioButton.class, p -> true).get(vat).doClick());
    kliknij(d, "Ok");
    czekanie(() -> d.isShowing() ? null : d);
  }

  @Test
  void noweEdycjaKolejnoscIWybor() throws Exception {
    Program.start();
    // The F9 path in nowy needs group MH, so it is inserted once if a previous run or the data
    // lack it.
    if (!TTKSeF.db.istnieje("grupytow", "grupa = 'MH'"))
      TTKSeF.db.wykonanie("insert into grupytow (grupa, opis) values ('MH', 'meble')");
    menu("Towary");
    ListaTowarow l = czekanie(() -> Okno.okna.get(ListaTowarow.class) instanceof ListaTowarow o && o.ramka.isShowing() ? o : null);
    // grupa null takes the F9 path, giving group MH. The second call types US, which is expected
    // to exist already.
    nowy(l, null, "Żółte krzesło", "TW-KR", new String[] { "199.99", "180", "45.50" }, 3, "I_42", VAT.v0);
    nowy(l, "US", "Azbest usuwanie", "TW-AZ", new String[] { "1000", "900", "250" }, 0, "B_SPV", VAT.v23);
    Rekord r = TTKSeF.db.rekord("towary", "indeks = 'TW-KR'");
    assertEquals("MH", r.get("grupa").t());
    assertEquals("Żółte krzesło", r.get("nazwa").t());
    assertEquals("szt", r.get("jednostka").t());
    assertEquals(19999, r.get("cena_sp_1").k());
    assertEquals(18000, r.get("cena_sp_2").k());
    assertEquals(4550, r.get("cena_dewizowa").k());
    assertEquals("GTU_03", r.get("gtu").t());
    assertEquals("I_42", r.get("procedura").t());
    assertEquals(VAT.v0, r.get("stawka_vat").l());

    // Edycja pokazuje zapisaną procedurę i grupę; Ok bez zmian nic nie psuje
    naEdt(() -> l.zaznaczenie(r.id));
    kliknij(l, "Edycja");
    EdycjaTowaru e = dialog(EdycjaTowaru.class);
    // Reopening must show the saved GTU code and procedure in the two menus. Saving again
    // unchanged must keep procedura as I_42.
    assertEquals(List.of("GTU_03", "I_42"), naEdt(() -> komponenty(e, PoleZMenu.class, p -> true).stream().map(p -> (String) p.getSelectedItem()).toList()));
    assertEquals("MH", naEdt(() -> komponenty(e, PoleZWyborem.class, p -> true).getFirst().getText()));
    kliknij(e, "Ok");
    czekanie(() -> e.isShowing() ? null : e);
    assertEquals("I_42", TTKSeF.db.rekord("towary", "id = " + r.id).get("procedura").t());

    // kolejność wg indeksu i wyszukiwanie przesuwają zaznaczenie
    JTextField szukaj = naEdt(() -> komponenty(l, JTextField.class, p -> true).getFirst());
    // Each radio button sets the sort column, and the search text then moves the selection within
    // that column. "tw-a" must land on TW-AZ, so the match ignores case.
    naEdt(() -> komponenty(l, JRadioButton.class, p -> p.getText().equals("indeks")).getFirst().doClick());
    naEdt(() -> szukaj.setText("tw-a"));
    assertEquals("TW-AZ", naEdt(() -> l.lista.getValueAt(l.lista.getSelectedRow(), 0)));
    naEdt(() -> komponenty(l, JRadioButton.class, p -> p.getText().equals("grupa")).getFirst().doClick());
    naEdt(() -> szukaj.setText("MH"));
    assertEquals("MH", naEdt(() -> l.lista.getValueAt(l.lista.getSelectedRow(), 1)));
    naEdt(() -> komponenty(l, JRadioButton.class, p -> p.getText().equals("nazwa")).getFirst().doClick());
    // Lowercase "żółte" must select "Żółte krzesło", so case folding has to cover Polish letters
    // too.
    naEdt(() -> szukaj.setText("żółte"));
    assertEquals("Żółte krzesło", naEdt(() -> l.lista.getValueAt(l.lista.getSelectedRow(), 2)));

    // ta sama lista jako wybór towaru pozycji faktury (EdycjaSpecyfikacji), otwarta lista jest na ten czas ukryta
    Rekord[] wybrany = new Rekord[1];
    SwingUtilities.invokeLater(() -> wybrany[0] = new ListaTowarow().wybor("azb", "Nazwa", l));
    ListaTowarow w = dialog(ListaTowarow.class);
    // The picker opened with "azb" on Nazwa must preselect the Azbest row while the list opened
    // from the menu is hidden.
    assertTrue(naEdt(() -> !l.ramka.isShowing() && w.lista.getValueAt(w.lista.getSelectedRow(), 2).equals("Azbest usuwanie")));
    kliknij(w, "Wybór");
    // The list from the menu shows again only after the choice is made, and by then wybrany[0]
    // holds the chosen record.
    czekanie(() -> l.ramka.isShowing() ? l : null);
    assertEquals("TW-AZ", wybrany[0].get("indeks").t());
    naEdt(() -> l.zamkniecie());
  }

  @Test
  void odmowyTowaru() throws Exception {
    Program.start();
    menu("Towary");
    ListaTowarow l = czekanie(() -> Okno.okna.get(ListaTowarow.class) instanceof ListaTowarow o && o.ramka.isShowing() ? o : null);
    kliknij(l, "Nowe");
    EdycjaTowaru d = dialog(EdycjaTowaru.class);
    // nieznana grupa otwiera listę grup; bez wyboru odmowa
    wpisz(naEdt(() -> komponenty(d, PoleZWyborem.class, p -> true).getFirst()), "QQ");
    ListaGrupTowarowych g = dialog(ListaGrupTowarowych.class);
    // Sends WINDOW_CLOSING to close the group list without a choice, which must give the "Brak
    // wartości" refusal.
    naEdt(() -> g.dialog.dispatchEvent(new WindowEvent(g.dialog, WindowEvent.WINDOW_CLOSING)));
    assertTrue(odpowiedz("nic").contains("Brak wartości 'QQ'."));
    wpisz(naEdt(() -> komponenty(d, PoleZWyborem.class, p -> true).getFirst()), "US");
    kliknij(d, "Ok");
    // The group is now valid but the name is still empty, so Ok stops at the name check first.
    assertTrue(odpowiedz("nic").startsWith("Brak nazwy: "));
    List<JTextComponent> teksty = naEdt(() -> komponenty(d, JTextComponent.class, p -> p.getClass() == PoleTekstowe.class));
    wpisz(teksty.get(2), "Bez jednostki");
    kliknij(d, "Ok");
    // With a name but no unit, the next refusal is the unit one. The text is matched exactly as
    // the dialog spells it.
    assertTrue(odpowiedz("nic").startsWith("Brak jenostki: "));
    // Leaves the dialog through the control labelled "nic" and answers the question that follows
    // with "Tak". Once the dialog has closed, no product with this name may exist.
    kliknij(d, "nic");
    odpowiedz("Tak");
    czekanie(() -> d.isShowing() ? null : d);
    assertFalse(TTKSeF.db.istnieje("towary", "nazwa = 'Bez jednostki'"));
    naEdt(() -> l.zamkniecie());
  }
}
