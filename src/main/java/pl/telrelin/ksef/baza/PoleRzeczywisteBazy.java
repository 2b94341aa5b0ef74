/*
 * Wraps one double column value and sets zmiana only when a new value differs under !=.
 */
package pl.telrelin.ksef.baza;

public class PoleRzeczywisteBazy extends PoleBazy {
  double wartosc;

  public PoleRzeczywisteBazy(double wartosc) {
    this.wartosc = wartosc;
  }

  public double r() {
    return wartosc;
  }

  /**
   * Because NaN != NaN is true, assigning NaN to a field already holding NaN still sets zmiana.
   */
  public void r(double wartosc) {
    if (this.wartosc != wartosc) {
      this.wartosc = wartosc;
      zmiana = true;
    }
  }

  public String wartoscSQL() {
    return Baza.napisSQL(wartosc);
  }

  public PoleBazy kopia() {
    return new PoleRzeczywisteBazy(wartosc);
  }
}
