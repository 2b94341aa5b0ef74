/*
 * Edits one classification-code record with two fields: a short upper-case code bound to "kod" and
 * a 40-column description bound to "opis". The constructor builds the grid, and wykonczenieDialogu
 * sets the title and buttons. zapis checks that the code is not blank and is not already used by
 * another row of the same table. Only when both checks pass does it hand over to the superclass
 * save.
 */
package pl.telrelin.ksef.kody;

import java.awt.BorderLayout;

import javax.swing.JLabel;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliteroweNZnakowe;

public class EdycjaKodowKlasyfikacyjnych extends OknoRekordu
  {
  private final PoleTekstowe poleKodu;

  public EdycjaKodowKlasyfikacyjnych(Rekord rekord)
    {
    super(rekord);
    PanelSiatkowy p = new PanelSiatkowy();
    p.top(8).bottom(0);
    p.add(0,0,new JLabel("Kod"));
    p.add(1,0,new JLabel("Opis"));
    p.weightx(1).top(4).bottom(4);
    // The code field is kept so that both validation errors in zapis can point at it.
    poleKodu = p.add(0,1,new PoleTekstoweWielkoliteroweNZnakowe(2,rekord.get("kod"),this));
    p.add(1,1,new PoleTekstowe(40,rekord.get("opis"),this));
    add(p,BorderLayout.NORTH);
    }

  @Override
  protected void wykonczenieDialogu()
    {
    // An id of 0 marks a record that has not been saved yet, which selects the "new" title.
    dialog.setTitle(rekord.id==0 ? "Nowy kod klasyfikacyjny" : "Edycja kodu klasyfikacyjnego");
    przyciski("Ok","nic");
    odczytWspolrzednych();
    }

  @Override
  protected boolean zapis()
    {
    String kod = rekord.get("kod").t();
    if (kod.isBlank())
      {
      bladPola("Brak kodu","Pole kodu musi być wypełnione.",poleKodu);
      return false;
      }
    // The "id <> rekord.id" clause leaves the record itself out. Re-saving an unchanged existing
    // code is therefore not a duplicate, while a new record (id 0) clashes with any row holding
    // the same code.
    if (TTKSeF.db.istnieje(rekord.tabela,"kod = "+Baza.napisSQL(kod)+" and id <> "+rekord.id))
      {
      bladPola("Powtórzony kod","Kod klasyfikacyjny "+Baza.napisSQL(kod)+" już istnieje.",poleKodu);
      return false;
      }
    // The record is stored only after both checks have passed.
    return super.zapis();
    }
  }
