/*
 * Holds one int column of a record: only the integer accessors of PoleBazy are overridden, so
 * other typed reads and writes still throw, and zmiana is set only when a new value differs.
 */
package pl.telrelin.ksef.baza;

/**
 * Pole rekordu bazy danych typu całkowitego
 */
public class PoleCalkowiteBazy extends PoleBazy {
  
  private int wartosc;
  
  public PoleCalkowiteBazy(int wartosc) {
    this.wartosc = wartosc;
  } // PoleCalkowiteBazy
  
  @Override
  public int l() {
    return wartosc;
  } // l
  
  @Override
  public void l(int wartosc) {
    if (this.wartosc != wartosc) {
      this.wartosc = wartosc;
      zmiana = true;
    }
  } // l
  
  @Override
  public String wartoscSQL() {
    return Baza.napisSQL(wartosc);
  } // wartoscSQL
  
  @Override
  public PoleBazy kopia() {
    return new PoleCalkowiteBazy(wartosc);
  } // kopia
  
} // PoleCalkowiteBazy
