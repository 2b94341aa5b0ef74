/*
 * Table window over the "grupytow" table, listing group codes and descriptions. The same class
 * serves two uses. As a frame it is for browsing and editing, and as a dialog it is for picking a
 * group; the base class calls wykonczenieRamki or wykonczenieDialogu for these. In both uses new
 * and edited rows open an EdycjaGrupTowarowych supplied by tworzenieDialoguEdycji.
 */
package pl.telrelin.ksef.towary;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.SwingConstants;

import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoTabeli;
import pl.telrelin.ksef.okna.ZrodloTabeli;

public class ListaGrupTowarowych extends OknoTabeli {
    
    public ListaGrupTowarowych() {
        // Column names and their headers are parallel: grupa is shown as "Grupa".
        super(new ZrodloTabeli("grupytow", new String[]{"grupa", "opis"},
                new String[]{"Grupa", "Opis"}));
        zakresListy("1", "grupa");
    }
    
    @Override protected void wykonczenieRamki() {
        ramka.setTitle("Lista grup towarowych");
        
        wyrownanieKolumn(new int[]{SwingConstants.CENTER, SwingConstants.LEFT});
        // Starting widths are given per column in the same order, with the description far wider
        // than the code.
        odczytUkladuKolumn(new int[]{300, 5000});
        // In the frame the default action is "Edycja"; the dialog uses "Wybór" instead.
        przyciski("Edycja", new AbstractAction("Nowe") {
            @Override public void actionPerformed(ActionEvent e) {
                dopisanieRekordu();
            }
        }, new AbstractAction("Edycja") {
            @Override public void actionPerformed(ActionEvent e) {
                edycjaBiezacegoRekordu();
            }
        });
        odczytWspolrzednych(800, 400);
    }
    
    @Override protected void wykonczenieDialogu() {
        dialog.setTitle("Wybór grupy towarowej");
        
        wyrownanieKolumn(new int[]{SwingConstants.CENTER, SwingConstants.LEFT});
        odczytUkladuKolumn(new int[]{300, 5000});
        przyciski("Wybór", new AbstractAction("Nowe") {
            @Override public void actionPerformed(ActionEvent e) {
                dopisanieRekordu();
            }
        }, new AbstractAction("Edycja") {
            @Override public void actionPerformed(ActionEvent e) {
                edycjaBiezacegoRekordu();
            }
        }, new AbstractAction("Wybór") {
            @Override public void actionPerformed(ActionEvent e) {
                // With no row selected (-1) the choice is ignored, so the dialog never closes
                // without a group.
                if (lista.getSelectedRow() != -1)
                    przyciskOk();
            }
        });
        odczytWspolrzednych(800, 400);
    }
    
    /**
     * The edit window is built only when the supplier is called, for the record being added or
     * edited.
     */
    @Override protected Supplier<Okno> tworzenieDialoguEdycji(Rekord rekord) {
        return () -> new EdycjaGrupTowarowych(rekord);
    }
}
