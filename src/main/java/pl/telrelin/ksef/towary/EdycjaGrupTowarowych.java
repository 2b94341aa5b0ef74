/*
 * Dialog for adding or editing one product group, a short code plus description, in the table the
 * record belongs to. zapis refuses an empty code or a code already used by another row, then
 * leaves the actual save to the base class.
 */
package pl.telrelin.ksef.towary;

import java.awt.BorderLayout;

import javax.swing.JLabel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliteroweNZnakowe;

public class EdycjaGrupTowarowych extends OknoRekordu {
    
    private final PoleTekstowe poleGrupy;

    public EdycjaGrupTowarowych(Rekord rekord) {
        super(rekord);
        
        var p = new PanelSiatkowy();
        p.top(8).bottom(0);
        p.add(0, 0, new JLabel("Grupa"));
        p.add(1, 0, new JLabel("Opis"));
        
        p.weightx(1).top(4).bottom(4);
        poleGrupy = p.add(0, 1, new PoleTekstoweWielkoliteroweNZnakowe(
                2, rekord.get("grupa"), this));
        p.add(1, 1, new PoleTekstowe(40, rekord.get("opis"), this));
        
        add(p, BorderLayout.NORTH);
    }
    
    @Override protected void wykonczenieDialogu() {
        // A record with id 0 has not been stored yet, so the title says it is new.
        dialog.setTitle((rekord.id == 0)? "Nowa grupa towarowa" :
                "Edycja grupy towarowej");
        przyciski("Ok", "nic");
        odczytWspolrzednych();
    }
    
    @Override protected boolean zapis() {
        var grupa = rekord.get("grupa").t();
        if (grupa.isBlank()) {
            bladPola("Brak grupy", "Pole grupy towarowej musi być wypełnione.",
                    poleGrupy);
            return false;
        }
        // The row's own id is excluded so that re-saving an unchanged group is not a duplicate.
        // Quotes are doubled for the SQL literal: O'K becomes 'O''K'.
        if (TTKSeF.db.istnieje(rekord.tabela,
                "grupa = '" + grupa.replace("'", "''") + "' and id <> " + rekord.id)) {
            bladPola("Powtórzona grupa", "Grupa towarowa "
                    + Baza.napisSQL(grupa) + " już istnieje.", poleGrupy);
            return false;
        }
        return super.zapis();
    }

}
