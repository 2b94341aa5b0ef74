/*
 * Wraps the HTTP response of one XML download, logging its status and exposing the code and body.
 * For rate-limit replies, it parses the retry delay from the first status detail message.
 */
package pl.telrelin.ksef.ksef;

/** Wynik pobrania XML z KSeF. */
public class WynikPobraniaXMLFaktury {
    /**
     * HTTP status code 429, Too Many Requests.
     */
    public static final int kodLimitow = 429;
    private final java.net.http.HttpResponse<String> odpowiedz;

    public WynikPobraniaXMLFaktury(java.net.http.HttpResponse<String> odpowiedz) {
        this.odpowiedz = odpowiedz;
        pl.telrelin.ksef.TTKSeF.log.fine("wynik pobierania XML " + odpowiedz.statusCode());
    }

    public int kod() { return odpowiedz.statusCode(); }

    public String tresc() { return odpowiedz.body(); }

    /**
     * Expects a JSON body with status.details as an array; any other body makes org.json throw.
     */
    public String limit() {
        return new org.json.JSONObject(odpowiedz.body()).getJSONObject("status").getJSONArray("details").getString(0);
    }

    public int czas() {
        // Example: "... po 2 min 5 s." gives 125 s, returned as 126000 ms. "... po 30 s." gives
        // 31000. Text that does not match gives 61000.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(" po (([0-9]+) m[^0-9]*)?(([0-9]+) s[^0-9]*)?[.]").matcher(limit()); // znalezienie czasu po jakim można ponowić
        if (m.find()) {
            int n = 0;
            if (m.group(2) != null) n += 60 * Integer.parseInt(m.group(2));
            if (m.group(4) != null) n += Integer.parseInt(m.group(4));
            return (n + 1) * 1000; // milisekundy, o sekundę więcej
        } else return 61000; // domyślny 61 sekund
    }
}
