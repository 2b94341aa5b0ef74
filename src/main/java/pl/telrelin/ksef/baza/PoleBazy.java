package pl.telrelin.ksef.baza;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Pole rekordu bazy danych
 */
public abstract class PoleBazy {
  
  /**
   * Read once when the class loads. Conversions between epoch seconds and local time follow the
   * system time zone at that moment, so stored seconds show a different local time if the zone
   * changes.
   */
  private static final ZoneId strefa = ZoneId.systemDefault();
  
  /**
   * Czy wartość pola była zmieniona od czasu wczytania
   */
  public boolean zmiana = false;
  
  /**
   * Pobranie wartości identyfikatora
   */
  public long i() {
    // Each typed getter and setter fails unless a subclass overrides the pair for its column type,
    // so reading a field with the wrong letter is a runtime error.
    throw new RuntimeException("odczytywane pole " + this.getClass().getName() + " nie jest ID");
  } // i
  
  /**
   * Pobranie wartości kwoty
   */
  public long k() {
    throw new RuntimeException("odczytywane pole " + this.getClass().getName() + " nie jest kwotą");
  } // k
  
  /**
   * Pobranie wartości tekstowej
   */
  public String t() {
    throw new RuntimeException("odczytywane pole " + this.getClass().getName() + " nie jest tekstem");
  } // t
  
  /**
   * Pobranie wartości całkowitej
   */
  public int l() {
    throw new RuntimeException("odczytywane pole " + this.getClass().getName() + " nie jest całkowite");
  } // l
  
  /**
   * Pobranie wartości liczby rzeczywistej
   */
  public double r() {
    throw new RuntimeException("odczytywane pole " + this.getClass().getName() + " nie jest liczbą rzeczywistą");
  } // r
  
  /**
   * Pobranie wartości daty
   */
  public LocalDate d() {
    throw new RuntimeException("odczytywane pole " + this.getClass().getName() + " nie jest datą");
  } // d
  
  /**
   * Pobranie wartości czasu
   */
  public LocalDateTime c() {
    throw new RuntimeException("odczytywane pole " + this.getClass().getName() + " nie jest czasem");
  } // c
  
  /**
   * Pobranie wartości logicznej
   */
  public boolean o() {
    throw new RuntimeException("odczytywane pole nie jest logiczne");
  } // o
  
  /**
   * Ustawienie wartości identyfikatora
   */
  public void i(long wartosc) {
    throw new RuntimeException("zapisywane pole " + this.getClass().getName() + " nie jest ID");
  } // i
  
  /**
   * Ustawienie wartości kwoty
   */
  public void k(long wartosc) {
    throw new RuntimeException("zapisywane pole " + this.getClass().getName() + " nie jest kwotą");
  } // k
  
  /**
   * Ustawienie wartości tekstowej
   */
  public void t(String wartosc) {
    throw new RuntimeException("zapisywane pole " + this.getClass().getName() + " nie jest tekstem");
  } // t
  
  /**
   * Ustawienie wartości całkowitej
   */
  public void l(int wartosc) {
    throw new RuntimeException("zapisywane pole " + this.getClass().getName() + " nie jest całkowite");
  } // l
  
  /**
   * Ustawienie wartości rzeczywistej
   */
  public void r(double wartosc) {
    throw new RuntimeException("zapisywane pole " + this.getClass().getName() + " nie jest liczbą rzeczywistą");
  } // r
  
  /**
   * Ustawienie wartości daty
   */
  public void d(LocalDate wartosc) {
    throw new RuntimeException("zapisywane pole " + this.getClass().getName() + " nie jest datą");
  } // d
  
  /**
   * Ustawienie wartości czasu
   */
  public void c(LocalDateTime wartosc) {
    throw new RuntimeException("zapisywane pole nie jest czasem");
  } // c
  
  /**
   * Ustawienie wartości logicznej
   */
  public void o(boolean wartosc) {
    throw new RuntimeException("zapisywane pole nie jest logiczne");
  } // o
  
  /**
   * Zwraca wartość do zapisu do bazy danych
   */
  public abstract String wartoscSQL();
  
  /**
   * Zwraca kopię pola z aktualną wartością
   */
  public abstract PoleBazy kopia();
  
  // metody pomocnicze
  
  public static LocalDateTime czasZSekund(long sekundy) {
    // Example: in zone UTC, 0 seconds gives 1970-01-01T00:00.
    return LocalDateTime.ofInstant(Instant.ofEpochSecond(sekundy), strefa);
  } // czasZSekund
  
  public static long sekundyZCzasu(LocalDateTime czas) {
    // Inverse of czasZSekund. A local time inside a daylight saving overlap takes the earlier
    // offset, and one inside a gap is moved forward by the gap length.
    return czas.atZone(strefa).toEpochSecond();
  } // sekundyZCzasu
  
} // PoleBazy
