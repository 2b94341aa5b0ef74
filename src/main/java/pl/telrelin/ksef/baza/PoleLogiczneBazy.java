/*
 * Wraps one boolean column value: o(boolean) sets zmiana only on a real change, and kopia builds a
 * new field holding the same value.
 */
package pl.telrelin.ksef.baza;

public class PoleLogiczneBazy extends PoleBazy {
  private boolean wartosc;

  public PoleLogiczneBazy(boolean wartosc) {
    this.wartosc = wartosc;
  }

  public boolean o() {
    return wartosc;
  }

  public void o(boolean wartosc) {
    if (this.wartosc != wartosc) {
      this.wartosc = wartosc;
      zmiana = true;
    }
  }
  
  public String wartoscSQL() {
    return Baza.napisSQL(wartosc);
  }
  
  public PoleBazy kopia() {
    return new PoleLogiczneBazy(wartosc);
  }
}
