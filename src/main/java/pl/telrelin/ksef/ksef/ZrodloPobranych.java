/*
 * Supplies cell values and colours for the downloaded-invoice list, backed by records of the
 * "pobrane" table through the superclass. Columns with a database field are read through
 * super.getValueAt. Columns with a null field are computed from the record's JSON "meta" text,
 * which meta() parses and caches for one row at a time. odswiezanie rebuilds the
 * NIP-to-client-number map from the "klienci" table and drops the cached JSON before the
 * superclass refresh runs. wyglad colours the number and KSeF columns by invoice type and by
 * whether the record's "xml" field is blank.
 */
package pl.telrelin.ksef.ksef;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.json.JSONObject;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.ZrodloTabeli;

/** Implementacja modelu danych listy pobranych faktur. <br>
 * Część kolumn wyliczana jest z pola {@code meta} rekordu, zapisanego jako JSON. */
public class ZrodloPobranych extends ZrodloTabeli
{
   /** Metadane faktury z ostatnio odczytanego wiersza. */
   private JSONObject meta = null;
   /** Dla którego wiersza przygotowano {@link #meta}. */
   private int wierszMeta;

   /** Mapa NIP klienta na jego numer klienta. */
   public Map<String,String> klienci = new HashMap<>();

   // Numery kolumn
   static final int kNumer = 0;
   /**
    * Indices match positions in the field and header arrays given to the constructor; kData, kTyp,
    * kWaluta, kNazwa1, kNazwa2, kBrutto and kNetto have null fields and are computed here.
    */
   static final int kData = 1;
   static final int kTyp = 2;
   static final int kWaluta = 3;
   static final int kNip1 = 4;
   static final int kNazwa1 = 5;
   static final int kID2 = 6;
   static final int kNazwa2 = 7;
   static final int kBrutto = 8;
   static final int kNetto = 9;
   static final int kKsef = 10;

   public ZrodloPobranych()
   {
      // pola bazy (null - kolumna wyliczana) i nagłówki kolumn
      super("pobrane",
            new String[]{ "nr_faktury", null, null, null, "p1_nip", null, "p2_nip", null, null, null, "nr_ksef" },
            new String[]{
               "Numer", "Data", "Typ", "Waluta",         "NIP S", "Sprzedawca",  "ID N", "Nabywca",             "Brutto", "Netto", "KSeF"
            } );
   }


   @Override
   public Object getValueAt( int wiersz, int kolumna )
   {
      Object wartosc;

      switch (kolumna) {

         case kData:
            wartosc = meta(wiersz).getString("issueDate");
            break;

         case kTyp:
            wartosc = meta(wiersz).getString("invoiceType");
            break;

         case kWaluta:
            // Currency is upper-cased and PLN is shown as an empty cell, so only other currencies
            // appear; e.g. "eur" shows as "EUR".
            String s = meta(wiersz).getString("currency").toUpperCase();
            wartosc = s.equals("PLN") ? "" : s;
            break;

         case kNazwa1:
            JSONObject seller = meta(wiersz).getJSONObject("seller");
            // A seller without "name" gives an empty cell instead of a JSON exception.
            wartosc = seller.has("name") ? seller.getString("name") : "";
            break;

         case kID2:
            // This column's field is "p2_nip", so the superclass returns the buyer's raw NIP.
            String nip = (String)super.getValueAt(wiersz,kolumna);
            // numer klienta zamiast NIP, gdy klient jest znany
            String skrot = klienci.get(nip);
            wartosc =  skrot==null ? nip : skrot;
            break;

         case kNazwa2:
            JSONObject buyer = meta(wiersz).getJSONObject("buyer");
            wartosc = buyer.has("name") ? buyer.getString("name") : "";
            break;

         case kBrutto:
            // The amount is turned into whole hundredths before formatting; e.g. 123.456 gives
            // Math.round(12345.6) = 12346, which is passed to napisZKwoty.
            wartosc = TTKSeF.napisZKwoty(Math.round(100.0 * meta(wiersz).getDouble("grossAmount")));
            break;

         case kNetto:
            wartosc = TTKSeF.napisZKwoty(Math.round(100.0 * meta(wiersz).getDouble("netAmount")));
            break;

         default:
            wartosc = super.getValueAt(wiersz,kolumna);
            break;
      }

      return wartosc;
   }

   @Override
   public void wyglad( int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka )
   {
      switch (kolumna)
      {
         case kNumer:
            Color color;
            // "Kor" is always red; "Pro" is green and other types are black, each taking its light
            // variant when the cell is selected or current.
            switch (meta(wiersz).getString("invoiceType"))
            {
               case "Kor":
                  color = kolorCzerwony;
                  break;
               case "Pro":
                  color = !zaznaczone && !biezace ? kolorCiemnozielony : kolorJasnozielony;
                  break;
               default:
                  color = !zaznaczone && !biezace ? kolorCzarny :  kolorBialy;
                  break;
            }
            komorka.setForeground(color);
            break;

         case kKsef:
            // The flag added in meta() decides the colour: green when the record has no XML,
            // otherwise black, with light variants for a selected or current cell.
            komorka.setForeground(meta(wiersz).getBoolean("brakXML") ? // zielony, gdy brak XML
                                     !zaznaczone && !biezace ? kolorCiemnozielony : kolorJasnozielony
                                                            :
                                     !zaznaczone && !biezace ? kolorCzarny : kolorBialy);
            break;
      }
   }

   private JSONObject meta(int numer)
   {
      // The cache is reused only while calls stay on one row; rendering several columns of row 3
      // parses once, and moving to row 4 parses again.
      if (meta==null || numer!=wierszMeta)
      {
         try
         {
            meta = new JSONObject(rekord(numer).get("meta").t());
            // dodatkowe pole: czy brak XML faktury
            meta.put("brakXML", rekord(numer).get("xml").t().isBlank());
         }
         catch (Exception e)
         {
            // Parse or read failures leave as unchecked exceptions from getValueAt and wyglad.
            throw new RuntimeException(e);
         }

         // The row number is recorded only after a successful parse, so a failed row is retried on
         // the next call.
         wierszMeta = numer;
      }
      return meta;
   }

   /** Odświeżenie z ponownym wczytaniem mapy klientów.<br> */
   @Override
   public void odswiezanie()
   {
      // Clearing the cache forces a reparse, since after a refresh a row number may hold a
      // different record.
      meta = null;
      klienci.clear();
      for (Rekord k : TTKSeF.db.listaRekordow("klienci","1","id","nr_klienta","nip"))
      {
         String nip = k.get("nip").t();
         // Blank NIPs are skipped; for a duplicate NIP, the later record in the returned list
         // overwrites the earlier one.
         if (! nip.isBlank())
            klienci.put(nip,k.get("nr_klienta").t());
      }
      super.odswiezanie();
   }

}
