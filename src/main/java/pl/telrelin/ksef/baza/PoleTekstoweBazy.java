/*
 * Wraps one String column value that is never null: both the constructor and t(String) turn null
 * into an empty string, and zmiana is set only when equals reports a difference.
 */
package pl.telrelin.ksef.baza;

public class PoleTekstoweBazy extends PoleBazy {
  private String wartosc;

  public PoleTekstoweBazy(String wartosc) {
    this.wartosc = wartosc == null ? "" : wartosc;
  }

  public String t() {
    return wartosc;
  }

  public void t(String wartosc) {
    wartosc = wartosc == null ? "" : wartosc;
    if (!this.wartosc.equals(wartosc)) {
      this.wartosc = wartosc;
      zmiana = true;
    }
  }
  
  public String wartoscSQL() {
    return Baza.napisSQL(wartosc);
  }
  
  public PoleBazy kopia() {
    return new PoleTekstoweBazy(wartosc);
  }
}
