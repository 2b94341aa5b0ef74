/*
 * Renders header cells: it first lets the base class set the empty border and alignment, then
 * overrides the font with a bold copy of the look-and-feel "Table.font" and the background with
 * light grey.
 */
package pl.telrelin.ksef.okna;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/** Nagłówek listy: czcionka {@code Table.font} pogrubiona, tło szare. */
public class FormatNaglowkaListy extends FormatKomorkiListy
{
   /** Czcionka pogrubiona - rozmiar oryginalny z pogrubieniem. */
   private final Font czcionka = ((Font)UIManager.get("Table.font")).deriveFont(Font.BOLD);

   public FormatNaglowkaListy( int wyrownanie )
   {
      super(wyrownanie);
   }

   @Override
   protected void wyglad( int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka )
   {
      super.wyglad(wiersz,kolumna,zaznaczone,biezace,komorka);

      komorka.setFont(czcionka);
      komorka.setBackground(new Color(240,240,240));
   }
}
