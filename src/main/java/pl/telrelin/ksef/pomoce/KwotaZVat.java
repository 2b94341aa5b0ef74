package pl.telrelin.ksef.pomoce;

/**
 * Holds a net and gross pair. The tax is always their difference, so the three values stay
 * consistent.
 */
public class KwotaZVat {

  public long netto;
  public long brutto;
  
  /**
   * Tworzy pusty obiekt.
   */
  public KwotaZVat() {
    netto = 0; 
    brutto = 0;
  }
  
  /**
   * Tworzy obiekt dla kwoty z podatkiem.
   * 
   * @param kwota wartość kwoty
   * @param stawkaVat kod stawki VAT
   * @param vatWCenie true gdy kwota zawiera podatek, false gdy dodajemy do niej podatek
   */
  public KwotaZVat(long kwota, int stawkaVat, boolean vatWCenie) {
    wpis(kwota, stawkaVat, vatWCenie);
  }
  
  /**
   * Zastepuje wartosci obiektu na podane z VAT.
   * 
   * @param kwota kwota z podatkem
   * @param stawkaVat kod stawki VAT
   * @param vatWCenie true gdy kwota zawiera VAT, false gdy VAT ma byc dodany
   */
  public void wpis(long kwota, int stawkaVat, boolean vatWCenie) {
    // With tax included, net is derived from gross so that netto plus VAT equals brutto exactly.
    // For example, 123 at 23% gives VAT 23 and netto 100.
    if (vatWCenie) {
      brutto = kwota;
      netto = kwota - VAT.bvat(kwota, stawkaVat);  
    }
    else {
      netto = kwota;
      brutto = kwota + VAT.vat(kwota, stawkaVat);
    }
  }
  
  /**
   * Do wartosci obiektu dodaje podana kwote z podatkiem.
   * 
   * @param druga druga suma do dodania
   */
  public void dod(KwotaZVat druga) {
    netto += druga.netto;
    brutto += druga.brutto;
  }
  
  /**
   * Oblicza kwote podatku.
   * 
   * @return kwota podatku
   */
  public long vat() {
    return brutto - netto;
  }
  
}
