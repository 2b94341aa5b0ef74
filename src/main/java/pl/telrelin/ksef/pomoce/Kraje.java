/*
 * Country codes for the EU states, plus Poland's own entry and one catch-all code for non-EU
 * countries, each mapped to its Polish name, along with Poland's country and currency codes. opisy
 * turns the map into a sorted list of display strings whose form the caller chooses.
 */
package pl.telrelin.ksef.pomoce;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class Kraje {
  
  public static final String kodPolski = "PL";
  public static final String kodNieunijnych = "XX";
  
  /**
   * Calls postacOpisu with each code and name, then sorts the results as plain strings, so the
   * order follows the text the function produces: code first sorts by code, name first sorts by
   * name. The HashMap's own order does not matter.
   */
  public static String[] opisy(BiFunction<String, String, String> postacOpisu) {
    String[] opisy = new String[nazwy.size()];
    int i = 0;
    for (Map.Entry<String, String> wpis : nazwy.entrySet())
      opisy[i++] = postacOpisu.apply(wpis.getKey(), wpis.getValue());
    Arrays.sort(opisy);
    return opisy;
  }

  /**
   * Code to Polish name; EL and XI are the codes used here for Greece and Northern Ireland, and XX
   * stands for every country outside the EU.
   */
  public static HashMap<String, String> nazwy;
  
  static {
    nazwy = new HashMap<>();
    nazwy.put(kodPolski, "Polska");
    nazwy.put("AT", "Austria");
    nazwy.put("BE", "Belgia");
    nazwy.put("BG", "Bułgaria");
    nazwy.put("HR", "Chorwacja");
    nazwy.put("CY", "Cypr");
    nazwy.put("CZ", "Czechy");
    nazwy.put("DK", "Dania");
    nazwy.put("EE", "Estonia");
    nazwy.put("FI", "Finlandia");
    nazwy.put("FR", "Francja");
    nazwy.put("EL", "Grecja");
    nazwy.put("ES", "Hiszpania");
    nazwy.put("NL", "Holandia");
    nazwy.put("IE", "Irlandia");
    nazwy.put("XI", "Irlandia Północna");
    nazwy.put("LT", "Litwa");
    nazwy.put("LU", "Luksemburg");
    nazwy.put("LV", "Łotwa");
    nazwy.put("MT", "Malta");
    nazwy.put("DE", "Niemcy");
    nazwy.put("PT", "Portugalia");
    nazwy.put("RO", "Rumunia");
    nazwy.put("SK", "Słowacja");
    nazwy.put("SI", "Słowenia");
    nazwy.put("SE", "Szwecja");
    nazwy.put("HU", "Węgry");
    nazwy.put("IT", "Włochy");
    nazwy.put(kodNieunijnych, "pozostałe");
  }

  public static final String walutaPolska = "PLN";
  
}
