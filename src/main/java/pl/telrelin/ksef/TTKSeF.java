/*
 * Serves as the program's entry point and shared toolkit: main fixes the Polish locale, sets up
 * file logging, reads options, applies the look and feel, prunes old output files, opens the
 * database and shows the main list window. The public static fields filled during startup are read
 * by the helpers below, so main's order matters: logging needs the start time and program class,
 * and the look and feel needs the options. The other methods provide JOptionPane dialogs, Polish
 * number, date and amount formatting, opening of files and links, cleanup of old files,
 * file-name-safe text, and an orderly exit through koniecProgramu.
 */
package pl.telrelin.ksef;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.pomoce.WykonanieProgramu;
import pl.telrelin.ksef.seryjne.ListaSeryjnych;

public class TTKSeF {
  /**
   * Set once in main; it names the log file and forms part of idProgramu.
   */
  public static LocalDateTime                    czasStartu;
  public static Class<?>                         klasaProgramu;
  public static Okno                             oknoProgramu;
  public static String                           idProgramu;
  public static Dimension                        ekran;
  public static Logger                           log;
  public static Opcje                            opcje;
  public static Baza                             db;
  public static DateTimeFormatter                formatDaty;
  /**
   * Nominative Polish month names with index 0 for January; miesiacach holds the matching locative
   * forms in the same order.
   */
  public static String[]                         miesiace   = { "styczeń", "luty", "marzec", "kwiecień", "maj", "czerwiec", "lipiec", "sierpień",
                                                                   "wrzesień", "październik", "listopad", "grudzień" };
  public static String[]                         miesiacach = { "styczniu", "lutym", "marcu", "kwietniu", "maju", "czerwcu", "lipcu", "sierpniu",
                                                                   "wrześniu", "październiku", "listopadzie", "grudniu" };
  /**
   * Both separators are read after main switches the default locale to Polish, so they follow
   * Polish conventions.
   */
  public static char                             symbolDziesietny;
  public static char                             separatorTysiecy;
  public static Rekord                           daneStale;
  public static int                              biezacyMiesiac;
  public static int                              biezacyRok;

  public static final String                     wielkaKropka = "\u25CF";

  public static void main(String[] argumenty) throws Exception {
    Thread watek = Thread.currentThread();
    watek.setName("thMain");
    // Frame 0 is getStackTrace itself and frame 1 is main, so this resolves the class declaring
    // main; its package selects the frames wyjatek prints and names the program logger.
    klasaProgramu = Class.forName(watek.getStackTrace()[1].getClassName());
    ekran = Toolkit.getDefaultToolkit().getScreenSize();
    czasStartu = LocalDateTime.now();
    // Set before DecimalFormatSymbols is read and before any formatter is built, so separators and
    // localized dates follow Polish rules.
    Locale.setDefault(Locale.of("pl", "PL"));
    DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
    symbolDziesietny = dfs.getMonetaryDecimalSeparator();
    separatorTysiecy = dfs.getGroupingSeparator();
    // Must run after klasaProgramu and czasStartu are set, because the log location and file name
    // derive from them, and before any log call below.
    dzienniki();

    // Uncaught exceptions on any thread are logged and printed through zapisWyjatku, and its
    // returned text is discarded here.
    Thread.setDefaultUncaughtExceptionHandler(TTKSeF::zapisWyjatku);
    try {
      idProgramu = InetAddress.getLocalHost().getHostAddress();
    } catch (Exception wyjatek) {
      idProgramu = "0.0.0.0";
    }
    // Appends process id, then start date, clock hour (1 to 24), minutes, seconds and nanoseconds,
    // all dot-joined, so runs on one machine get distinct ids.
    idProgramu += "." + ProcessHandle.current().pid() + "." + czasStartu.format(DateTimeFormatter.ofPattern("yyyyMMdd.kkmmss.n"));
    log.warning(idProgramu);

    formatDaty = formatDatyZSystemu();
    // Options must exist before kompozycja and the directory lookups below, which all read them.
    opcje = new Opcje(argumenty);
    kompozycja();

    // Printouts and XML files not modified for 64 days are removed; directories that do not exist
    // are skipped.
    Path kat = opcje.katalog("katalog-wydrukow");
    if (Files.isDirectory(kat))
      kasowanieStarychPlikowIKatalogow(kat, 64);
    kat = opcje.katalog("katalog-xml");
    if (Files.isDirectory(kat))
      kasowanieStarychPlikowIKatalogow(kat, 64);

    db = new Baza();
    daneStale = new Rekord("stale", 1L);

    oknoProgramu = Okno.okno(ListaSeryjnych.class, ListaSeryjnych::new);
    oknoProgramu.ramka.setTitle(klasaProgramu.getSimpleName() + " " + opcje.wersja());
    // getWindowListeners returns an array, so removing listeners inside the loop does not disturb
    // it; afterwards only the listener below reacts to closing.
    for (WindowListener wl : oknoProgramu.ramka.getWindowListeners())
      oknoProgramu.ramka.removeWindowListener(wl);
    oknoProgramu.ramka.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent zdarzenie) {
        // Closing the main frame goes through the confirmation question and the full shutdown
        // sequence.
        koniecProgramu(true);
      } // windowClosing
    });

    oknoProgramu.pokazanie();
  }

  // .........................................................................................................................
  private static void kompozycja() {
    // The look and feel class comes from the kompozycja option and defaults to the platform's
    // system look and feel.
    String kompozycja = opcje.tekst("kompozycja", UIManager.getSystemLookAndFeelClassName());
    try {
      UIManager.setLookAndFeel(kompozycja);
      // Under both Windows look and feel variants text areas get the text field font; the
      // non-classic one also gets a 24-point bold table header and the menu item margin from Okno.
      if (kompozycja.equals("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel"))
        UIManager.put("TextArea.font", UIManager.get("TextField.font"));
      if (kompozycja.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
        UIManager.put("TextArea.font", UIManager.get("TextField.font"));
        UIManager.put("TableHeader.font", new Font(Font.DIALOG, Font.BOLD, 24));
        UIManager.put("MenuItem.margin", Okno.wstawkaMenu);
      } // if
      // Called after setLookAndFeel because czcionka rewrites the new look and feel's defaults;
      // any failure, including an unknown class name, is ignored and the fonts are then left
      // alone.
      czcionka(opcje.tekst("czcionka"));
    } catch (Exception e) {
    }
  }

  // .........................................................................................................................
  private static void czcionka(String nazwa) {
    // A null name, meaning the option is absent, keeps every look and feel font unchanged.
    if (nazwa != null) {
      Font czcionka = new Font(nazwa, Font.PLAIN, 14);
      Font gruba = new Font(nazwa, Font.BOLD, 14);
      UIDefaults domyslne = UIManager.getLookAndFeelDefaults();
      // Every font-valued default is replaced by the named family at 14 points, keeping only bold
      // versus plain; original sizes and italics are not carried over.
      for (Object klucz : domyslne.keySet()) {
        Object wartosc = domyslne.get(klucz);
        if (wartosc instanceof Font font)
          if (font.isBold())
            UIManager.put(klucz, gruba);
          else
            UIManager.put(klucz, czcionka);
      } // for klucz
    } // if
  }

  // ...........................................................................................................................
  private static void dzienniki() {
    try {
      // The logs directory sits beside the code location: next to the jar when run from one, or
      // next to the classes directory otherwise.
      Path dzienniki = Path.of(klasaProgramu.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("logs");
      // Existing logs older than 64 days are pruned; otherwise the directory is created, which
      // requires its parent to exist.
      if (Files.isDirectory(dzienniki))
        kasowanieStarychPlikowIKatalogow(dzienniki, 64);
      else
        Files.createDirectory(dzienniki);
      // The root logger is reset so only the file handler below receives records, and its WARNING
      // level limits records from loggers outside the program package.
      log = Logger.getLogger("");
      log.setUseParentHandlers(false);
      log.setLevel(Level.WARNING);
      for (Handler h : log.getHandlers())
        log.removeHandler(h);
      // One file per run, named by start time to the millisecond; a start at 09:05:07.123 gives a
      // name ending _09.05.07_123.
      Handler h = new FileHandler(dzienniki.resolve(czasStartu.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss_SSS"))).toString());
      h.setFormatter(new SimpleFormatter() {
        public @Override synchronized String format(LogRecord zapis) {
          // Each line holds date, time with milliseconds, then level, thread id and logger name in
          // brackets, then source class.method and the raw message without parameter substitution.
          return String.format("%1$tF %1$tT.%1$tL [%3$s-%4$s-%2$s] %5$s.%6$s %7$s\n",
              zapis.getMillis(), zapis.getLoggerName(), zapis.getLevel().getName(),
              zapis.getLongThreadID(), zapis.getSourceClassName(), zapis.getSourceMethodName(),
              zapis.getMessage());
        }
      });
      h.setLevel(Level.FINEST);
      log.addHandler(h);
      // From here log is the program package logger at FINEST, so all of the program's own records
      // reach the root handler while other libraries pass only at WARNING and above.
      log = Logger.getLogger(klasaProgramu.getPackage().getName());
      log.setLevel(Level.FINEST);
    } catch (Exception wyjatek) {
      // Any failure ends the program through bladKrytyczny; log may still be null then, which that
      // method checks.
      bladKrytyczny("Błąd uruchomienia programu", "Błąd podczas uruchomienia programu.", wyjatek);
    }
  }

  // -------------------------------------------------------------------------------------------------------------------------------------------------------------
  public static void koniecProgramu(boolean pytac) {
    // Confirmation is skipped when pytac is false or when Opcje.haslo accepts the tajne-menu
    // option (default asterisk); otherwise the user must pick the first button in a dialog over
    // the main list window.
    if (!pytac || Opcje.haslo(opcje.tekst("tajne-menu", "*")) || pytanie(Okno.okna.get(ListaSeryjnych.class), "Koniec programu", "Czy na pewno chcesz zakończyć program?")) {
      // Windows close first, then the database, then the options file; each step swallows its
      // errors so a failing step does not prevent the exit.
      zamkniecieWszystkichOkien();
      try {
        if (db != null)
          db.zamkniecie();
      } catch (Exception e) {
      }
      try {
        opcje.zapisPlikuIni();
      } catch (Exception e) {
      }
      if (log != null)
        log.warning("koniec");
      // Exit code 0 follows a confirmed close and 1 an unconfirmed one, which is the path
      // bladKrytyczny takes.
      System.exit(pytac ? 0 : 1);
    } // if
  }

  // ...........................................................................................................................
  public static void zamkniecieWszystkichOkien() {
    try {
      // Iterates over a copy of the open windows so a window that changes Okno.okna while closing
      // cannot disturb the loop; the first exception silently stops the remaining closes.
      for (Okno o : Okno.okna.values().toArray(new Okno[0]))
        o.zamkniecie();
    } catch (Exception e) {
    }
  }

  // ...........................................................................................................................
  public static String wyjatek(Thread watek, Throwable wyjatek) {
    // Builds a compact trace: thread name and id with the exception text, then one
    // file:line:class.method line per frame of the program package; library frames, frames without
    // a file name and causes are left out.
    StringBuilder bufor = new StringBuilder();
    if (watek == null)
      watek = Thread.currentThread();
    bufor.append('[').append(watek.getName()).append(":").append(watek.threadId()).append("] ").append(wyjatek.toString());
    String pkg = klasaProgramu.getPackage().getName();
    for (StackTraceElement element : wyjatek.getStackTrace()) {
      String nazwaKlasy = element.getClassName();
      String nazwaPliku = element.getFileName();
      if (nazwaPliku != null && nazwaKlasy != null && nazwaKlasy.startsWith(pkg))
        bufor.append('\n').append(nazwaPliku).append(':').append(element.getLineNumber()).append(':').append(nazwaKlasy).append('.')
            .append(element.getMethodName());
    } // for element
    return bufor.toString();
  }

  // ...........................................................................................................................
  public static String zapisWyjatku(Thread watek, Throwable wyjatek) {
    // Used as the default uncaught exception handler and for the trace text added to error
    // dialogs; it prints to standard error even when logging is not yet set up.
    String s = wyjatek(watek, wyjatek);
    if (log != null)
      log.severe(s);
    System.err.println(s);
    return s;
  }

  // ...........................................................................................................................
  private static String zawijanieHTML(String tekst) {
    // Only single-line text longer than 120 characters that is not already HTML gets a 500-pixel
    // paragraph so the dialog wraps it; a 200-character line is wrapped, while the same text with
    // a newline is shown unchanged.
    return tekst.length() > 120 && tekst.indexOf('\n') == -1 && !tekst.startsWith("<html>") ? "<html><body><p style='width: 500px;'>" + tekst + "</p></body></html>" : tekst;
  }

  // ...........................................................................................................................
  public static void bladZWyjatkiem(String tytul, String tresc, Throwable wyjatek) {
    // The plain message is logged and printed before the trace is added, and zapisWyjatku then
    // logs the trace as a separate record.
    if (log != null)
      log.severe(tresc);
    System.err.println(tresc);
    if (wyjatek != null)
      tresc += "\n\n" + zapisWyjatku(null, wyjatek);
    // Blocks until dismissed; the null parent centres the dialog on screen and its single button
    // only closes it.
    JOptionPane.showOptionDialog(null, zawijanieHTML(tresc), tytul, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[] { "nic" }, "nic");
  }

  // ...........................................................................................................................
  public static void bladKrytyczny(String tytul, String tresc, Throwable wyjatek) {
    if (log != null)
      log.severe("awaryjne zakończenie programu\n" + tresc);
    System.err.println(tresc);
    if (wyjatek != null)
      tresc += "\n\n" + zapisWyjatku(null, wyjatek);
    // The closing note is appended after wrapping, then koniecProgramu(false) exits with code 1
    // without asking.
    JOptionPane.showOptionDialog(null, zawijanieHTML(tresc) + "\nProgram zostanie zakończony.", tytul, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[] { "nic" }, "nic");
    koniecProgramu(false);
  }

  // ...........................................................................................................................
  public static void blad(Component okno, String tytul, String tresc) {
    JOptionPane.showOptionDialog(okno, zawijanieHTML(tresc), tytul, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[] { "nic" }, "nic");
  }

  // ...........................................................................................................................
  public static boolean pytanie(Component okno, String tytul, String tresc) {
    // True only for the first button; closing the dialog returns -1 and counts as no.
    return JOptionPane.showOptionDialog(okno, zawijanieHTML(tresc), tytul, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { "Tak", "Nie" }, "Tak") == 0;
  }

  // ...........................................................................................................................
  public static void informacja(Component okno, String tytul, String tresc) {
    JOptionPane.showOptionDialog(okno, zawijanieHTML(tresc), tytul, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Ok" }, "Ok");
  }

  // ...........................................................................................................................
  public static int multipytanie(Component okno, String tytul, String tresc, String... przyciski) {
    // Returns the chosen button index, or -1 if the dialog is closed; przyciski needs at least one
    // entry because the first is the default.
    return JOptionPane.showOptionDialog(okno, zawijanieHTML(tresc), tytul, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, przyciski, przyciski[0]);
  }

  // ...........................................................................................................................
  public static String dana(Component okno, String tytul, String tresc, String wartosc) {
    // A hand-built pane allows named buttons, an input field prefilled with wartosc and a fixed
    // 512-pixel width.
    JOptionPane p = new JOptionPane(zawijanieHTML(tresc), JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new String[] { "Ok", "nic" }, "Ok");
    p.setWantsInput(true);
    p.setInitialSelectionValue(wartosc);
    p.selectInitialValue();
    p.setPreferredSize(new Dimension(512, p.getPreferredSize().height));
    JDialog dialog = p.createDialog(okno, tytul);
    dialog.setVisible(true);
    dialog.dispose();
    // getValue returns the pressed option object itself, so identity with the first option means
    // Ok; another button or closing the dialog gives null.
    return p.getValue() == p.getOptions()[0] ? (String) p.getInputValue() : null;
  }

  // ...........................................................................................................................
  public static String jednostka(int n, String jeden, String dwa, String piec) {
    if (n == 1) // 1 metr; ale 21, 31, 41, ... 1001, ... metrów
      return jeden;
    // Polish plural forms: a last digit of 2 to 4 takes dwa unless the tens digit is 1, and
    // everything else takes piec; 22 gives dwa, while 12, 21, 25 and 0 give piec.
    int jednosci = n % 10;
    int dziesiatki = (n / 10) % 10;
    return (dziesiatki != 1 && (jednosci == 2 || jednosci == 3 || jednosci == 4)) ? dwa : piec;
  }

  // ...........................................................................................................................
  public static String napisZDaty(LocalDate data) {
    // A null date gives an empty string; the pattern is the one formatDatyZSystemu chose at
    // startup.
    return data == null ? "" : data.format(formatDaty);
  }

  // ...........................................................................................................................
  public static String napisZGodziny(LocalTime godzina) {
    // Medium localized style in the default Polish locale; a null time throws.
    return godzina.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
  }

  // ...........................................................................................................................
  public static String napisZCzasu(LocalDateTime czas) {
    // Joins the date and time parts with a space; czas must not be null.
    return napisZDaty(czas.toLocalDate()) + " " + napisZGodziny(czas.toLocalTime());
  }

  // ...........................................................................................................................
  public static String napisZKwoty(long kwota) {
    // The amount is in hundredths: 123456 becomes 1234.56, printed with the default locale's
    // grouping and a decimal comma in Polish.
    return String.format("%,1.2f", kwota / 100.);
  }

  // ...........................................................................................................................
  private static DateTimeFormatter formatDatyZSystemu() {
    try {
      if (System.getProperty("os.name").startsWith("Windows")) {
        // On Windows the user's short date pattern is read from the registry through the reg
        // command.
        WykonanieProgramu exe = new WykonanieProgramu("reg", "query", "HKEY_CURRENT_USER\\Control Panel\\International", "/v", "sShortDate");
        if (exe.kod() != 0)
          throw new Exception();
        // Everything after the REG_SZ marker, trimmed, becomes the pattern; a nonzero exit code or
        // a pattern that cannot be parsed ends in the catch and the fallback.
        return DateTimeFormatter.ofPattern(exe.out().substring(exe.out().indexOf("REG_SZ") + 6).strip());
      } // if
    } catch (Exception e) {
    }
    // Other systems and any failure use the locale's short date style.
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
  }

  // ...........................................................................................................................
  // otwiera plik programem skojarzonym w systemie
  public static void otwarciePlikuWSystemie(String plik) {
    // Needs log to be set, so it is meant for use after startup; failures are shown as dialogs,
    // not thrown.
    log.fine("otwieranie " + plik);
    if (Desktop.isDesktopSupported()) {
      try {
        Desktop.getDesktop().open(new File(plik));
      } catch (Exception wyjatek) {
        bladZWyjatkiem("Błąd zewnętrznego programu", "Nie udało się otwarcie pliku '" + plik + "' w programie systemu " + System.getProperty("os.name") + ".", wyjatek);
      } // try
    } else
      blad(null, "Błąd zewnętrznego programu", "Nie udało się otwarcie pliku '" + plik + "' w programie systemu " + System.getProperty("os.name") + " z powodu braku obsługi pulpitu.");
  }

  // ...........................................................................................................................
  public static void otwarcieAdresuHttp(String adres) {
    // adres must parse as a URI; a syntax error is reported through the same dialog as a failed
    // browser launch.
    log.fine("otwieranie adresu " + adres);
    if (Desktop.isDesktopSupported()) {
      try {
        Desktop.getDesktop().browse(new URI(adres));
      } catch (Exception wyjatek) {
        bladZWyjatkiem("Błąd zewnętrznego programu", "Nie udało się otwarcie adresu '" + adres + "' w systemie " + System.getProperty("os.name") + ".", wyjatek);
      } // try
    } else
      blad(null, "Błąd zewnętrznego programu", "Nie udało się otwarcie adresu '" + adres + "' w systemie " + System.getProperty("os.name") + " z powodu braku obsługi pulpitu.");
  }

  // ...........................................................................................................................
  public static void kasowanieStarychPlikowIKatalogow(Path katalog, int dni) {
    try {
      // The cutoff is midnight dni days before today: with dni 64 a file modified on the 64th day
      // back stays, while one from the 65th day back or earlier is deleted.
      LocalDateTime granica = LocalDate.now().minusDays(dni).atStartOfDay();
      ZoneId strefa = ZoneId.systemDefault();
      // Walks the whole tree and ignores failed deletions, so one locked item does not stop the
      // walk; the starting directory itself is kept.
      Files.walkFileTree(katalog, new FileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path sciezka, BasicFileAttributes atrybuty) {
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path sciezka, IOException wyjatek) {
          try {
            // Every visited directory below the starting one is deleted once its contents are
            // processed. This only succeeds when it ended up empty, so directories still holding
            // files stay, and failures are ignored.
            if (!sciezka.equals(katalog))
              Files.delete(sciezka);
          } catch (Exception e) {
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path sciezka, BasicFileAttributes atrybuty) {
          try {
            // Modification times are compared in the system zone; errors reading or deleting a
            // file leave it in place.
            if (LocalDateTime.ofInstant(Files.getLastModifiedTime(sciezka).toInstant(), strefa).isBefore(granica))
              Files.delete(sciezka);
          } catch (Exception e) {
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path sciezka, IOException wyjatek) {
          // Entries that cannot be read are skipped so the walk goes on.
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (Exception wyjatek) {
      // Only exceptions that escape the walk itself reach the error dialog.
      bladZWyjatkiem("Błąd usuwania", "Błąd podczas usuwania starych plików.", wyjatek);
    }
  }

  // ...........................................................................................................................
  public static String dataWNazwiePliku() {
    // Uses dots instead of colons so the timestamp is valid inside file names.
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
  }

  // ...........................................................................................................................
  public static String znakiPlikowe(String s) {
    // NFKD splits accented letters into a base letter and combining marks, which the default
    // branch drops; Żółć: test becomes Zolc._test, with ł mapped explicitly because it has no
    // decomposition.
    StringBuilder bufor = new StringBuilder();
    for (char c : Normalizer.normalize(s, Normalizer.Form.NFKD).toCharArray()) // zamiana na znaki ASCII dozwolone w nazwach plików
      bufor.append(switch (c) {
      // @formatter:off
          case  '"' -> '\'';
          case  ':' -> '.';  
          case  '<' -> '(';  
          case  '>' -> ')';
          case  '{' -> '(';
          case  '}' -> ')';
          case  '[' -> '(';
          case  ']' -> ')';
          case  ' ',  '?', '/', '\\',
                '|',  ';', '*'    -> '_';  
          case '\u0141' -> 'L'; // Ł z uwagi na wielką lub małą
          case '\u0142' -> 'l';
          case '\u0111' -> 'd'; // đ -- mała
          case '\u0127' -> 'h'; // ħ -- mała
          case '\u00C6' -> "AE";
          case '\u00E6' -> "ae";
          case '\u0152' -> "OE";
          case '\u0153' -> "oe";
          case '\u00DF' -> "ss";
          // Printable ASCII is kept, the U+0300 to U+0808 range holding the split-off marks is
          // dropped, and everything else, control characters included, becomes an underscore.
          default ->  c > ' ' && c <= '~' ? c :
                      c >= '\u0300' && c <= '\u0808' ? "" : 
                      '_';
          // @formatter:on
        }); // switch
    return bufor.toString();
  }

}
