package pl.telrelin.ksef.pomoce;

/**
 * Running totals: one overall, one per rate code, plus the last amount added.
 */
public class SumaZVat {

  public KwotaZVat suma = new KwotaZVat();
  /**
   * Overwritten on every dod and added by value into the totals, so it holds only the latest
   * amount.
   */
  public KwotaZVat ostatnia = new KwotaZVat();
  public KwotaZVat[] dlaStawki = new KwotaZVat[VAT.liczbaWszystkich];
  
  /**
   * Tworzy pusta sume.
   */
  public SumaZVat() {
    for (int i = 0; i < dlaStawki.length; i++)
      dlaStawki[i] = new KwotaZVat(); 
  }
 
  /**
   * Dodaje kwote z podatkiem do calkowitej sumy oraz sumy dla danej stawki.
   * 
   * @param kwota kwota z podatkiem
   * @param stawkaVat kod stawki
   * @param vatWCenie true gdy wartosc zawiera podatek, false gdy nalezy go dodac 
   */
  public void dod(long kwota, int stawkaVat, boolean vatWCenie) {
    ostatnia.wpis(kwota, stawkaVat, vatWCenie);
    // Amounts with the empty rate go only to their per-rate total, never to suma.
    if (stawkaVat != VAT.vPusta)
      suma.dod(ostatnia);
    // stawkaVat must be 0..6. Other values throw ArrayIndexOutOfBoundsException.
    dlaStawki[stawkaVat].dod(ostatnia);
  }
 
  /**
   * Dodaje kwote netto i brutto do calkowitej sumy oraz sumy dla danej stawki.
   * 
   * @param netto kwota netto
   * @param brutto kwota brutto
   * @param stawkaVat kod stawki
   */
  public void dod(long netto, long brutto, int stawkaVat) {
    ostatnia.netto = netto;
    ostatnia.brutto = brutto;
    if (stawkaVat != VAT.vPusta)
      suma.dod(ostatnia);
    dlaStawki[stawkaVat].dod(ostatnia);
  }
  
}
