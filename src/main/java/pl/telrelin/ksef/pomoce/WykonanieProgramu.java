package pl.telrelin.ksef.pomoce;

import java.nio.charset.Charset;

/** Uruchomienie programu zewnętrznego z czekaniem na jego koniec; wyjście błędów łączone jest ze zwykłym. */
public class WykonanieProgramu {
  private final int    kod;
  private final String out;

  public WykonanieProgramu(String... polecenie) throws Exception {
    Process p = new ProcessBuilder(polecenie).redirectErrorStream(true).start();
    out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
    kod = p.waitFor();
  }

  public int kod() {
    return kod;
  }

  public String out() {
    return out;
  }
}
