/*
 * Lists the rows of table "kodyklas" in two columns, kod and opis. The same window can open as a
 * standalone frame (wykonczenieRamki) or as a selection dialog (wykonczenieDialogu). Both modes
 * set the same column alignment and default widths and offer New and Edit. Only the dialog adds a
 * Choose action that confirms the selected row. Adding or editing a row opens
 * EdycjaKodowKlasyfikacyjnych through the supplier from tworzenieDialoguEdycji.
 */
package pl.telrelin.ksef.kody;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.SwingConstants;

import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoTabeli;
import pl.telrelin.ksef.okna.ZrodloTabeli;

public class ListaKodowKlasyfikacyjnych extends OknoTabeli
  {
  public ListaKodowKlasyfikacyjnych()
    {
    super(new ZrodloTabeli("kodyklas",
       new String[] { "kod", "opis" },
       new String[] { "Kod", "Opis" }));
    zakresListy("1","kod");
    }

  @Override
  protected void wykonczenieRamki()
    {
    ramka.setTitle("Lista kodów klasyfikacyjnych");
    // These arrays are indexed in the column order given to ZrodloTabeli, so each needs exactly
    // two entries: the code is centred and the description is left-aligned.
    wyrownanieKolumn(new int[] { SwingConstants.CENTER,SwingConstants.LEFT });
    // The default widths are 100 for the narrow code column and 5000 for the description.
    odczytUkladuKolumn(new int[] { 100,5000 });
    // As a frame the window offers only New and Edit. The first argument is the text "Edycja",
    // which matches the name of the edit action.
    przyciski("Edycja",new AbstractAction("Nowe") { public void actionPerformed(ActionEvent z) { dopisanieRekordu(); }},new AbstractAction("Edycja") { public void actionPerformed(ActionEvent z) { edycjaBiezacegoRekordu(); }});
    odczytWspolrzednych(800,400);
    }

  @Override
  protected void wykonczenieDialogu()
    {
    dialog.setTitle("Wybór kodu klasyfikacyjnego");
    wyrownanieKolumn(new int[] { SwingConstants.CENTER,SwingConstants.LEFT });
    odczytUkladuKolumn(new int[] { 100,5000 });
    przyciski("Wybór",new AbstractAction("Nowe") {public void actionPerformed(ActionEvent z) { dopisanieRekordu(); }},
                                                  new AbstractAction("Edycja") { public void actionPerformed(ActionEvent z) { edycjaBiezacegoRekordu(); }},
                                                  new AbstractAction("Wybór") { public void actionPerformed(ActionEvent z) { if (lista.getSelectedRow()!=-1) przyciskOk(); }});
    // 800 by 400 is passed as the default size, the same in both modes.
    odczytWspolrzednych(800,400);
    }

  @Override
  protected Supplier<Okno> tworzenieDialoguEdycji(Rekord rekord)
    {
    // A supplier is returned instead of a window, so a new edit window for the given record is
    // built only each time the caller invokes it.
    return () -> new EdycjaKodowKlasyfikacyjnych(rekord);
    }
  }
