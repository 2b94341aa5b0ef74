/*
 * Window listing price lists from ZrodloCennikow, with buttons to add, edit and delete. Adding and
 * editing go through the inherited record-editing path, which uses tworzenieDialoguEdycji to open
 * an EdycjaCennika. Deleting removes the price list's specification rows first and then the price
 * list itself.
 */
package pl.telrelin.ksef.faktury;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.SwingConstants;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoTabeli;

public class ListaCennikow extends OknoTabeli {
    public ListaCennikow() { super(new ZrodloCennikow()); }

    @Override protected void wykonczenieRamki() {
        ramka.setTitle("Lista cenników");
        // Four alignments and four widths, one for each of the four columns defined by
        // ZrodloCennikow.
        wyrownanieKolumn(new int[]{SwingConstants.LEFT,SwingConstants.LEFT,SwingConstants.LEFT,SwingConstants.LEFT});
        odczytUkladuKolumn(new int[]{80,100,400,400});
        // The condition "1" selects every price list, ordered by update date and then by id.
        zakresListy("1","data_aktualizacji, id");
        przyciski("Edycja", new AbstractAction("Nowe") {
                                                          @Override public void actionPerformed(ActionEvent z) {
                                                              dopisanieRekordu();
                                                          }
                                                      },
                            new AbstractAction("Edycja") {
                                                          @Override public void actionPerformed(ActionEvent z) {
                                                              edycjaBiezacegoRekordu();
                                                          }
                                                      },
                            new AbstractAction("Usuwanie") {
                                                          @Override public void actionPerformed(ActionEvent z) {
                                                              kasowanieBiezacegoCennika();
                                                          }
                                                      }
        );
        odczytWspolrzednych(982,400);
    }

    @Override protected Supplier<Okno> tworzenieDialoguEdycji(Rekord rekord) { return () -> new EdycjaCennika(rekord); }

    /**
     * Does nothing when no row is selected. The confirmation names the number of attached products
     * in the grammatically right plural form chosen by jednostka, and any database failure is
     * reported instead of thrown.
     */
    private void kasowanieBiezacegoCennika() {
        try {
            int i=lista.getSelectedRow(); if (i == -1) return; Rekord r=zrodlo.rekord(i);
            List<Long> towary=TTKSeF.db.listaId("specyfikacja","cennik and faktura_id = "+r.id,null);
            int n=towary.size();
            if (TTKSeF.pytanie(this,"Usuwanie cennika","Czy na pewno chcesz usunąć wybrany cennik"+(n == 0 ? "?" :
                                    " wraz z jego "+n+TTKSeF.jednostka(n," towarem?"," towarami?"," towarami?"))))
            {
                // Specification rows are deleted before the price list so that none remain
                // pointing at a removed faktura_id.
                for (long tid : towary) TTKSeF.db.usuniecie("specyfikacja",tid);
                TTKSeF.db.usuniecie("cenniki",r.id); odswiezanieListy();
            }
        }
        catch (Exception e) { TTKSeF.bladZWyjatkiem("Usuwanie cennika","Nieudane usuwanie cennika.",e); }
    }
}
