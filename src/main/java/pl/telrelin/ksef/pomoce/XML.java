package pl.telrelin.ksef.pomoce;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dokument XML: budowany przez nadpisanie {@link #g()}, którego wynik jest elementem głównym, albo odczytany z
 * napisu. Elementy tworzone są bez przestrzeni nazw, a atrybuty xmlns zapisywane jak zwykłe atrybuty, więc
 * napis dokumentu zachowuje przestrzenie nazw w postaci podanej przy budowie. Elementy wyszukiwane są po
 * nazwie lokalnej, bez prefiksu.
 */
public class XML {
  protected final Document dokument;

  public XML() {
    dokument = nowyDokument(null);
    NowyElement g = g();
    if (g != null)
      dokument.appendChild(g.w());
  }

  public XML(String tekst) {
    dokument = nowyDokument(tekst);
  }

  private static Document nowyDokument(String tekst) {
    try {
      var db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      return tekst == null ? db.newDocument() : db.parse(new ByteArrayInputStream(tekst.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception w) {
      throw new RuntimeException("niepoprawny XML\n" + w, w);
    }
  }

  /** element główny budowanego dokumentu */
  public NowyElement g() {
    return null;
  }

  // ...........................................................................................................................
  /** element w budowie; e dołącza element podrzędny i zwraca ten sam element */
  public class NowyElement {
    private final Element element;

    private NowyElement(Element element) {
      this.element = element;
    }

    public NowyElement e(NowyElement podrzedny) {
      element.appendChild(podrzedny.element);
      return this;
    }

    public Element w() {
      return element;
    }
  }

  /** nowy element; r to pary nazwa, wartość atrybutów, a nieparzysty ostatni napis jest treścią elementu */
  public NowyElement n(String nazwa, String... r) {
    Element e = dokument.createElement(nazwa);
    int i = 0;
    for (; i + 1 < r.length; i += 2)
      e.setAttribute(r[i], r[i + 1]);
    if (i < r.length)
      e.setTextContent(r[i]);
    return new NowyElement(e);
  }

  /** nowy element dołączony do rodzica */
  public Element n(Element rodzic, String nazwa, String... r) {
    return (Element) rodzic.appendChild(n(nazwa, r).w());
  }

  // ...........................................................................................................................
  public Element glowny() {
    return dokument.getDocumentElement();
  }

  /** pierwszy element na ścieżce nazw lokalnych zaczynającej się od elementów podrzędnych od; null, gdy go brak */
  public Element e(Element od, String... sciezka) {
    for (String nazwa : sciezka) {
      List<Element> l = ee(od, nazwa);
      if (l.isEmpty())
        return null;
      od = l.getFirst();
    } // for nazwa
    return od;
  }

  /** bezpośrednie elementy podrzędne o tej nazwie lokalnej, wszystkie, gdy nazwy nie podano */
  public List<Element> ee(Element od, String... nazwa) {
    List<Element> l = new ArrayList<>();
    if (od != null)
      for (Node n = od.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element e && (nazwa.length == 0 || lokalna(e).equals(nazwa[0])))
          l.add(e);
    return l;
  }

  private static String lokalna(Element e) {
    String s = e.getTagName();
    return s.substring(s.indexOf(':') + 1);
  }

  /** treść elementu, pusty napis dla null */
  public String t(Element e) {
    return e == null ? "" : e.getTextContent();
  }

  // ...........................................................................................................................
  /** usunięcie węzłów tekstowych z samych białych znaków, aby wcięcia nie dublowały wierszy */
  public void bezPustych(Element od) {
    for (Node n = od.getFirstChild(); n != null;) {
      Node nastepny = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().isBlank())
        od.removeChild(n);
      else if (n instanceof Element e)
        bezPustych(e);
      n = nastepny;
    } // for n
  }

  /** napis dokumentu z deklaracją XML lub bez niej; wciecie -1 daje zapis zwarty */
  public String napis(boolean deklaracja, int wciecie) {
    try {
      var t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, deklaracja ? "no" : "yes");
      if (wciecie >= 0) {
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(wciecie));
      }
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(dokument), new StreamResult(w));
      return w.toString();
    } catch (Exception w) {
      throw new RuntimeException("zapis XML\n" + w, w);
    }
  }

  public void zapis(Path plik, boolean deklaracja, int wciecie) throws Exception {
    Files.createDirectories(plik.toAbsolutePath().getParent());
    Files.writeString(plik, napis(deklaracja, wciecie), StandardCharsets.UTF_8);
  }
}
