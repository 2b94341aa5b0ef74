/*
 * Returns fixed build identification strings: version, build time, machine and user.
 */
package pl.telrelin.ksef;

public class Wersja {
  public String wersja() {
    return "1.2.10";
  }
  public String czas() {
    return "2026-09-30 17:03:27";
  }
  public String komputer() {
    return "STACJA";
  }
  public String uzytkownik() {
    return "operator@stacja";
  }
}
