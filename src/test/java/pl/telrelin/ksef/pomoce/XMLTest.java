/*
 * Checks the XML helper three ways: building a document from nested element specs and rendering it
 * as text, finding elements by local name whatever their namespace prefix, and removing
 * whitespace-only text before indented output. Each test builds or parses its own XML object, so
 * no state passes between tests.
 */
package pl.telrelin.ksef.pomoce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XMLTest {
  @Test
  void budowaINapisZPrzestrzeniaNazw() {
    // The anonymous subclass supplies the root through g(). The namespace declaration is passed as
    // an ordinary attribute pair, and the expected string shows it kept on the root.
    XML x = new XML() {
      @Override
      public NowyElement g() {
        return n("Faktura", "xmlns", "http://crd.gov.pl/wzor/2025/06/25/13775/").e(n("Naglowek").e(n("KodFormularza", "kodSystemowy", "FA (3)", "FA")));
      }
    };
    Element fa = x.n(x.glowny(), "Fa");
    x.n(fa, "P_15", "12.30");
    String s = x.napis(false, -1);
    assertEquals("<Faktura xmlns=\"http://crd.gov.pl/wzor/2025/06/25/13775/\"><Naglowek><KodFormularza kodSystemowy=\"FA (3)\">FA</KodFormularza></Naglowek>"
        + "<Fa><P_15>12.30</P_15></Fa></Faktura>", s);
    assertTrue(x.napis(true, 2).startsWith("<?xml"));

    // odczyt napisu z przestrzenią nazw zachowaną przy budowie
    XML y = new XML(s);
    assertEquals("http://crd.gov.pl/wzor/2025/06/25/13775/", y.glowny().getAttribute("xmlns"));
    assertEquals("FA", y.t(y.e(y.glowny(), "Naglowek", "KodFormularza")));
  }

  @Test
  void szukanieWgNazwyLokalnej() {
    // The elements carry an s: prefix, yet the lookups below use bare names such as Body, so
    // matching is by local name.
    XML x = new XML("<s:Envelope xmlns:s='u'><s:Body><A><B>1</B><B>2</B><C/></A></s:Body></s:Envelope>");
    Element a = x.e(x.glowny(), "Body", "A");
    assertEquals("1", x.t(x.e(a, "B")));
    assertEquals(2, x.ee(a, "B").size());
    // ee without a name returns every child element: two B plus one C make three.
    assertEquals(3, x.ee(a).size());
    assertNull(x.e(a, "D"));
    // A null parent gives null from e, an empty list from ee and an empty string from t.
    assertNull(x.e(null, "A"));
    assertEquals(0, x.ee(null).size());
    assertEquals("", x.t(null));
  }

  @Test
  void bezPustychPrzedWcieciem() {
    XML x = new XML("<a>\n   <b>1</b>\n   <c> </c>\n</a>");
    x.bezPustych(x.glowny());
    assertEquals("<a>\n  <b>1</b>\n  <c/>\n</a>\n", x.napis(false, 2).replace("\r", ""));
  }
}
