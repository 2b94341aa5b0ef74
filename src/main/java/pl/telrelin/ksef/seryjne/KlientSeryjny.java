/*
 * Tallies one client's invoices per calendar month and its price lists, keeping for each the count
 * and the newest record by date, then by id. The caller first feeds records through faktura and
 * cennik, then calls wartosciOstatnichFaktur to fetch the value of each newest record.
 */
package pl.telrelin.ksef.seryjne;

import java.time.LocalDate;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;

public class KlientSeryjny {

   String skrot;
   String firma;
   Miesiac[] faktury;
   Miesiac cenniki;

   public KlientSeryjny(Rekord klient) {
      skrot = klient.get("nr_klienta").t();
      firma = klient.get("nazwa").t();
      // faktura indexes this array by getMonthValue() minus one, so a January invoice lands in
      // slot 0.
      faktury = new Miesiac[TTKSeF.miesiace.length];
      for (int i = 0; i < faktury.length; i++)
         faktury[i] = new Miesiac();
      cenniki = new Miesiac();
   }

   public void faktura(LocalDate data, Rekord faktura) {
      try {
         int miesiac = data.getMonthValue() - 1;
         // A record replaces the stored one when it is the first seen, has a later date, or has
         // the same date and a higher id.
         if (faktury[miesiac].liczba == 0 || data.isAfter(faktury[miesiac].data) || (data.equals(faktury[miesiac].data) && faktura.id > faktury[miesiac].id)) {
            faktury[miesiac].id = faktura.id;
            faktury[miesiac].data = data;
         }
         // A blank nr_ksef counts the invoice as one without a KSeF number.
         if (faktura.get("nr_ksef").t().isBlank())
            faktury[miesiac].liczbaBezKsef++;
         faktury[miesiac].liczba++;
      } catch (Exception w) {
      }
   }

   public void cennik(Rekord cennik) {
      try {
         LocalDate data = cennik.get("data_aktualizacji").d();
         if (this.cenniki.liczba == 0 || data.isAfter(this.cenniki.data) || (data.equals(this.cenniki.data) && cennik.id > this.cenniki.id)) {
            this.cenniki.id = cennik.id;
            this.cenniki.data = data;
         }
         this.cenniki.liczba++;
      } catch (Exception w) {
      }
   }

   public void wartosciOstatnichFaktur(boolean cenyTowarowZVat) {
      for (Miesiac m : faktury)
         m.ostatnia = m.liczba > 0 ? Faktura.wartosc(m.id, false, cenyTowarowZVat) : 0;
      cenniki.ostatnia = cenniki.liczba > 0 ? Faktura.wartosc(cenniki.id, true, cenyTowarowZVat) : 0;
   }

   static class Miesiac {
      int liczba;
      int liczbaBezKsef;
      long ostatnia;
      LocalDate data;
      long id;

      String tekst() {
         return liczba == 0 ? "" : TTKSeF.napisZKwoty(ostatnia);
      }
   }

}
