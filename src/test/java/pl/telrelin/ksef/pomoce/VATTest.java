package pl.telrelin.ksef.pomoce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Kwoty z VAT: netto na brutto i brutto na netto, zaokrąglenia, sumy wg stawek. */
class VATTest {
  private static List<Long> nb(KwotaZVat k) {
    return List.of(k.netto, k.brutto, k.vat());
  }

  @Test
  void kwotyNettoIBruttoWObieStrony() {
    // od netto: VAT dodany i zaokrąglony do grosza (0,5 w górę)
    assertEquals(List.of(10000L, 12300L, 2300L), nb(new KwotaZVat(10000, VAT.v23, false)));
    assertEquals(List.of(1005L, 1085L, 80L), nb(new KwotaZVat(1005, VAT.v8, false)));
    assertEquals(List.of(1050L, 1103L, 53L), nb(new KwotaZVat(1050, VAT.v5, false)));
    assertEquals(List.of(1000L, 1000L, 0L), nb(new KwotaZVat(1000, VAT.vZw, false)));
    // od brutto: VAT wyliczony z kwoty brutto, netto jako różnica
    assertEquals(List.of(10000L, 12300L, 2300L), nb(new KwotaZVat(12300, VAT.v23, true)));
    assertEquals(List.of(1851L, 1999L, 148L), nb(new KwotaZVat(1999, VAT.v8, true)));
    assertEquals(List.of(1000L, 1070L, 70L), nb(new KwotaZVat(1070, VAT.v7, true)));
    assertEquals(List.of(500L, 500L, 0L), nb(new KwotaZVat(500, VAT.v0, true)));
  }

  @Test
  void sumyWgStawek() {
    SumaZVat s = new SumaZVat();
    s.dod(10000, VAT.v23, false);
    s.dod(1999, VAT.v8, false);
    s.dod(1070, VAT.v7, true);
    s.dod(500, VAT.vPusta, false);
    s.dod(3000, 3690, VAT.v23);
    assertEquals(List.of(3000L, 3690L, 690L), nb(s.ostatnia));
    // stawka pusta tylko we własnej sumie, nie w całości
    assertEquals(List.of(15999L, 19219L, 3220L), nb(s.suma));
    assertEquals(List.of(13000L, 15990L, 2990L), nb(s.dlaStawki[VAT.v23]));
    assertEquals(List.of(1999L, 2159L, 160L), nb(s.dlaStawki[VAT.v8]));
    assertEquals(List.of(1000L, 1070L, 70L), nb(s.dlaStawki[VAT.v7]));
    assertEquals(List.of(500L, 500L, 0L), nb(s.dlaStawki[VAT.vPusta]));
    assertEquals(VAT.v0, VAT.zFA3("0 KR"));
    assertEquals(VAT.vZw, VAT.zFA3("zw"));
    assertThrows(RuntimeException.class, () -> VAT.zFA3("22"));
  }
}
