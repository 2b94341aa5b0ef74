/*
 * Holds one date column of a record, which may be null; only the date accessors are overridden.
 */
package pl.telrelin.ksef.baza;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Pole rekordu bazy danych typu daty
 */
public class PoleDatyBazy extends PoleBazy {
    
  LocalDate wartosc;
  
  public PoleDatyBazy(LocalDate data) {
    wartosc = data;
  } // PoleDatyBazy
  
  @Override
  public LocalDate d() {
    return wartosc;
  } // d
  
  @Override
  public void d(LocalDate wartosc) {
    // Objects.equals handles null on either side, so setting null over null leaves zmiana false.
    if (!Objects.equals(this.wartosc, wartosc)) {
      this.wartosc = wartosc;
      zmiana = true;
    }
  } // d
  
  @Override
  public String wartoscSQL() {
    // Saved as epoch days, e.g. 1970-01-11 gives 10, or NULL when empty.
    return Baza.napisSQL(wartosc);
  } // wartoscSQL
  
  @Override
  public PoleBazy kopia() {
    return new PoleDatyBazy(wartosc);
  } // kopia
  
} // PoleDatyBazy
