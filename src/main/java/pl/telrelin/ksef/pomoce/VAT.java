/*
 * Index codes 0 to 6 for VAT rates, used to read the parallel arrays nazwy, procenty and FA3, plus
 * rounded tax calculations on amounts held as long. vPusta marks an empty rate; liczba counts the
 * six real rates and liczbaWszystkich also counts vPusta.
 */
package pl.telrelin.ksef.pomoce;

public class VAT {

  public static final int liczba = 6;
  public static final int liczbaWszystkich = 7;
  
  public static final int v23 = 0;
  public static final int v8 = 1;
  public static final int v0 = 2;
  public static final int vZw = 3;
  public static final int v5 = 4;
  public static final int v7 = 5;
  public static final int vPusta = 6;
  
  public static final String[] nazwy = {"23%","8%", "0%", "zw", "5%", "7%", ""};
  
  public static final int[] procenty = {23, 8, 0, 0, 5, 7, 0};
  
  public static final String[] FA3 = {"23","8", "0 KR", "zw", "5", "7", ""};
  
  /**
   * Linear search of FA3; an empty string gives vPusta and unknown text throws.
   */
  public static int zFA3(String s) {
    for (int i = 0; i < liczbaWszystkich; i++)
      if (FA3[i].equals(s))
        return i;
    throw new RuntimeException("nieistniejąca stawka VAT " + s);
  }
  
  /**
   * Tax added to a net amount, rounded half up: 1000 at v23 gives 230.
   */
  public static long vat(long netto, int stawka) {
    return Math.round(netto * procenty[stawka] / 100.0);  
  }
  
  /**
   * Tax already inside a gross amount: 1230 at v23 gives round(1230 * 23 / 123) = 230, leaving
   * 1000 net.
   */
  public static long bvat(long brutto, int stawka) {
    return Math.round(brutto * procenty[stawka] / (100.0 + procenty[stawka]));  
  }
  
}
