package pl.telrelin.ksef;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import pl.telrelin.ksef.okna.Okno;

/** Pomoc testów: jeden program na JVM, uruchomiony jak przez użytkownika, i obsługa jego okien. */
public final class Program {
  public static Path     katalog;
  public static gus.SerwerGus serwerGus;
  public static ksef.SerwerKsef serwerKsef;
  /** Drugi stand-in KSeF, środowisko DEMO: paczka eksportu po 2 faktury, część po 1. */
  public static ksef.SerwerKsef serwerKsefDemo;
  private static boolean uruchomiony;

  /** Uruchomienie programu w świeżym katalogu z plikiem ini; kolejne wywołania nic nie robią. */
  public static synchronized void start() throws Exception {
    if (uruchomiony)
      return;
    katalog = Files.createTempDirectory("ttksef");
    List<String> ini = new ArrayList<>();
    // zastępcze usługi ze stubs/, na które wskazują opcje pliku ini
    serwerGus = gus.SerwerGus.start(0, Path.of("stubs/gus/rejestr.txt"));
    ini.add("gus=" + serwerGus.adres());
    serwerKsef = ksef.SerwerKsef.start(0);
    ini.add("ksef-test=" + serwerKsef.adres());
    System.setProperty("ksef.fakturWPaczce", "2");
    System.setProperty("ksef.fakturWCzesci", "1");
    serwerKsefDemo = ksef.SerwerKsef.start(0);
    System.clearProperty("ksef.fakturWPaczce");
    System.clearProperty("ksef.fakturWCzesci");
    ini.add("ksef-demo=" + serwerKsefDemo.adres());
    // środowisko PROD wskazuje zatrzymaną usługę (nikt nie słucha pod tym adresem)
    ksef.SerwerKsef zatrzymany = ksef.SerwerKsef.start(0);
    zatrzymany.stop();
    ini.add("ksef-prod=" + zatrzymany.adres());
    Files.write(katalog.resolve("TTKSeF.ini"), ini);
    TTKSeF.main(new String[] { katalog.resolve("TTKSeF.ini").toString() });
    uruchomiony = true;
  }

  public interface Dzialanie {
    void wykonanie() throws Exception;
  }

  /** Wykonanie w wątku zdarzeń z czekaniem na koniec. */
  public static void naEdt(Dzialanie d) throws Exception {
    naEdt(() -> {
      d.wykonanie();
      return null;
    });
  }

  public static <T> T naEdt(Callable<T> c) throws Exception {
    Object[] wynik = new Object[2];
    SwingUtilities.invokeAndWait(() -> {
      try {
        wynik[0] = c.call();
      } catch (Throwable w) {
        wynik[1] = w;
      }
    });
    if (wynik[1] instanceof Exception w)
      throw w;
    if (wynik[1] instanceof Error w)
      throw w;
    @SuppressWarnings("unchecked") T t = (T) wynik[0];
    return t;
  }

  /** Wybranie pozycji menu głównego okna (nie samego menu, np. Klienci -> Klienci) bez czekania, bo może otworzyć okno modalne. */
  public static void menu(String pozycja) throws Exception {
    JMenuItem mi = naEdt(() -> komponenty(TTKSeF.oknoProgramu.ramka.getJMenuBar(), JMenuItem.class, m -> !(m instanceof javax.swing.JMenu) && m.getText().equals(pozycja)).getFirst());
    SwingUtilities.invokeLater(mi::doClick);
  }

  /** Naciśnięcie przycisku o tym tekście bez czekania. */
  public static void kliknij(Container c, String tekst) throws Exception {
    AbstractButton b = naEdt(() -> komponenty(c, AbstractButton.class, p -> tekst.equals(p.getText())).getFirst());
    SwingUtilities.invokeLater(b::doClick);
  }

  /** Wpisanie tekstu jak przez użytkownika: wejście do pola, tekst, wyjście z pola (Tab) bez czekania na kontrolę. */
  public static void wpisz(javax.swing.text.JTextComponent pole, String tekst) throws Exception {
    naEdt(() -> pole.requestFocus());
    czekanie(() -> pole.isFocusOwner() ? pole : null);
    naEdt(() -> pole.setText(tekst));
    SwingUtilities.invokeLater(pole::transferFocus);
  }

  public static <T extends Component> List<T> komponenty(Container c, Class<T> klasa, Predicate<T> warunek) {
    List<T> l = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (klasa.isInstance(k) && warunek.test(klasa.cast(k)))
        l.add(klasa.cast(k));
      if (k instanceof javax.swing.JMenu m)
        l.addAll(komponenty(m.getPopupMenu(), klasa, warunek));
      else if (k instanceof Container kk)
        l.addAll(komponenty(kk, klasa, warunek));
    } // for k
    return l;
  }

  /** Czekanie na widoczne okno dialogowe tej klasy (OknoRekordu, lista jako dialog). */
  public static <T extends Okno> T dialog(Class<T> klasa) throws Exception {
    return czekanie(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog d && klasa.isInstance(d.getContentPane()))
          return klasa.cast(d.getContentPane());
      return null;
    });
  }

  /** Czekanie na komunikat (JOptionPane), naciśnięcie w nim przycisku; wynikiem jest tytuł i treść. */
  public static String odpowiedz(String przycisk) throws Exception {
    JDialog d = czekanie(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog j && !komponenty(j.getContentPane(), JOptionPane.class, p -> true).isEmpty())
          return j;
      return null;
    });
    String tekst = naEdt(() -> d.getTitle() + ": " + komponenty(d.getContentPane(), JOptionPane.class, p -> true).getFirst().getMessage());
    kliknij(d.getContentPane(), przycisk);
    czekanie(() -> d.isShowing() ? null : d);
    return tekst;
  }

  /** Czekanie do 20 s na wynik różny od null, sprawdzany w wątku zdarzeń. */
  public static <T> T czekanie(Callable<T> c) throws Exception {
    for (int i = 0; i < 200; i++) {
      T t = naEdt(c);
      if (t != null)
        return t;
      Thread.sleep(100);
    }
    throw new AssertionError("nie doczekano się okna");
  }
}
