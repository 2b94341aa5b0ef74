package pl.telrelin.ksef.okna;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/** Wygląd komórek listy. <br> */
public class FormatKomorkiListy extends DefaultTableCellRenderer
{
   /** Wyrównanie tekstu w komórce. */
   private final int wyrownanie;

   /** Ramka niewidoczna, żeby tekst nie dochodził do krawędzi komórki. */
   private final Border ramka;

   /** Konstruktor do stworzenia {@link FormatKomorkiListy}. <br>
    * Wyrównanie ustalane dla całego obiektu. */
   public FormatKomorkiListy( int wyrownanie )
   {
      this.wyrownanie = wyrownanie;
      // Empty border, 4 px on the left and right.
      this.ramka = BorderFactory.createEmptyBorder(0,4,0,4);
   }

   @Override
   public Component getTableCellRendererComponent( JTable lista, Object wartosc, boolean zaznaczone, boolean biezace, int wiersz, int kolumna )
   {
      // The cast holds because DefaultTableCellRenderer is itself a JLabel. That one label is
      // reused for every cell, so wyglad runs on each call to reapply its settings.
      JLabel komorka = (JLabel)super.getTableCellRendererComponent(lista,wartosc,zaznaczone,biezace,wiersz,kolumna);
      // Subclasses override wyglad to style cells after the base border and alignment are set.
      wyglad(wiersz,kolumna,zaznaczone,biezace,komorka);
      return komorka;
   }

   /** Ustawienie wyglądu komórki przy każdym jej rysowaniu. */
   protected void wyglad( int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka )
   {
      // ramka niewidoczna jako odstęp od krawędzi
      komorka.setBorder(ramka);
      komorka.setHorizontalAlignment(wyrownanie);
   }

}
