package pl.telrelin.ksef;

import java.awt.Image;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Opcje programu trzymane w pliku ini (wiersze klucz=wartosc). Plik podaje pierwszy argument programu,
 * domyślnie {@code <program>.ini} w bieżącym katalogu; jego katalog jest katalogiem bazowym, względem którego
 * liczone są katalogi danych, wydruków, xml i archiwacji. Wersja i czas kompilacji pochodzą z {@link Wersja}.
 */
public class Opcje extends Wersja {
  public final String            program;
  /** katalog bazowy, względem którego liczone są względne ścieżki katalogów */
  public final Path              katalog;
  private final Path             plikIni;
  private final Map<String, String> wartosci = new TreeMap<>();

  /** domyślne katalogi, względem katalogu bazowego; w katalogu danych jest tylko baza danych */
  private static final Map<String, String> domyslne = Map.of(
      "katalog-danych", "dane",
      "katalog-wydrukow", "wydruki",
      "katalog-xml", "xml",
      "katalog-archiwacji", "archiwum");

  public Opcje(String[] argumenty) throws IOException {
    program = TTKSeF.klasaProgramu.getSimpleName();
    plikIni = Path.of(argumenty.length > 0 ? argumenty[0] : program + ".ini").toAbsolutePath().normalize();
    katalog = plikIni.getParent();
    if (Files.isRegularFile(plikIni))
      for (String wiersz : Files.readAllLines(plikIni, StandardCharsets.UTF_8)) {
        int i = wiersz.indexOf('=');
        if (i > 0 && !wiersz.startsWith("#"))
          wartosci.put(wiersz.substring(0, i).strip(), wiersz.substring(i + 1).strip());
      } // for wiersz
  }

  // ...........................................................................................................................
  /** wartość opcji albo null, gdy jej nie ma */
  public String tekst(String klucz) {
    return tekst(klucz, null);
  }

  public String tekst(String klucz, String domyslna) {
    String s = wartosci.get(klucz);
    return s == null ? domyslne.getOrDefault(klucz, domyslna) : s;
  }

  // ...........................................................................................................................
  /** ścieżka bezwzględna katalogu z opcji o tym kluczu; klucz nie będący opcją jest traktowany jak ścieżka */
  public Path katalog(String klucz) {
    String s = tekst(klucz);
    return katalog.resolve(s == null ? klucz : s).normalize();
  }

  // ...........................................................................................................................
  /** zapisana lista liczb albo domyślna, gdy zapisanej brak lub ma inną długość */
  public int[] lista(String klucz, int... domyslna) {
    try {
      int[] l = Arrays.stream(wartosci.get(klucz).split(",")).mapToInt(s -> Integer.parseInt(s.strip())).toArray();
      if (l.length == domyslna.length)
        return l;
    } catch (Exception e) {
    }
    return domyslna;
  }

  public void zapisListy(String klucz, boolean doPliku, int... lista) {
    zapis(klucz, Arrays.stream(lista).mapToObj(Integer::toString).collect(Collectors.joining(",")), doPliku);
  }

  /** zapamiętanie opcji; doPliku zapisuje od razu plik ini, inaczej trafi do niego przy końcu programu */
  public void zapis(String klucz, String wartosc, boolean doPliku) {
    wartosci.put(klucz, wartosc);
    if (doPliku)
      try {
        zapisPlikuIni();
      } catch (IOException e) {
        TTKSeF.zapisWyjatku(null, e);
      }
  }

  public void zapisPlikuIni() throws IOException {
    Files.createDirectories(katalog);
    Files.write(plikIni, wartosci.entrySet().stream().map(w -> w.getKey() + "=" + w.getValue()).toList(), StandardCharsets.UTF_8);
  }

  // ...........................................................................................................................
  /** ikona z zasobu {@code /<nazwa>.png} */
  public Image ikona(String nazwa) {
    try (var s = Opcje.class.getResourceAsStream("/" + nazwa + ".png")) {
      return ImageIO.read(s);
    } catch (Exception e) {
      return null;
    }
  }

  // ...........................................................................................................................
  /** "1.2.10" -> 1 << 32 | 2 << 16 | 10 */
  public static long wersjaZNapisu(String napis) {
    String[] s = napis.strip().split("\\.");
    return Long.parseLong(s[0]) << 32 | Long.parseLong(s[1]) << 16 | Long.parseLong(s[2]);
  }

  public static String napisZWersji(long wersja) {
    return (wersja >>> 32) + "." + (wersja >>> 16 & 0xFFFF) + "." + (wersja & 0xFFFF);
  }

  // ...........................................................................................................................
  /** tajne menu: nieczynne dla domyślnego "*", czynne dla każdej innej wartości opcji tajne-menu */
  public static boolean haslo(String haslo) {
    return haslo != null && !haslo.equals("*");
  }
}
