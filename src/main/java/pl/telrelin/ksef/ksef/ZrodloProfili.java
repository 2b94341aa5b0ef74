/*
 * Table model for the profile list over the "profile" table. Column 0 has no field and shows a dot
 * for the profile whose id equals "profil_ksef_id" in TTKSeF.daneStale. Column 3 turns the stored
 * number into an environment name. Column 4 turns a base64 certificate into its description.
 */
package pl.telrelin.ksef.ksef;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.okna.ZrodloTabeli;

/** Implementacja modelu danych listy profili. <br> */
public class ZrodloProfili extends ZrodloTabeli
{
   public ZrodloProfili()
   {
      super("profile",
            new String[]{ null, "nazwa", "nip", "srodowisko", "certyfikat", },
            new String[]{" ", "Nazwa", "NIP", "Środ", "Certyfikat", } );
   }

   /** Wartości kolumn jako tekst.
    * Dla środowisk - nazwy, dla certyfikatu - jego opis. */
   @Override
   public Object getValueAt( int wiersz, int kolumna )
   {
      Object wartosc;

      switch (kolumna) {

         case 0:
            // znacznik bieżącego profilu
            wartosc = rekord(wiersz).id == TTKSeF.daneStale.get("profil_ksef_id").i() ? "●" : "";
            break;

         case 3:
            // The stored number is used as an ordinal of Ksef.Srodowiska; e.g. 0 shows the first
            // constant's name.
            wartosc = Ksef.Srodowiska.values()[pole(wiersz,kolumna).l()].name();
            break;

         case 4:
            try {
               String s = pole(wiersz,kolumna).t();
               wartosc = s == null || s.isBlank() ? "" : Ksef.opisCertyfikatu(Ksef.certyfikatZBase64(s));
            }
            catch (Exception ignored) {
               wartosc = "";
            }
            break;

         default:
            wartosc = super.getValueAt(wiersz,kolumna);
            break;
      }

      return wartosc;
   }
}
