package pl.telrelin.ksef;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Program uruchomiony w osobnym procesie, jak przez użytkownika: każdy komunikat zostaje wypisany i potwierdzony
 * pierwszym przyciskiem, a po otwarciu głównego okna wybrane jest System -> Zakończenie pracy.
 */
public class Podproces {
  public static void main(String[] argumenty) throws Exception {
    Thread t = new Thread(() -> {
      while (true)
        try {
          Thread.sleep(200);
          JDialog d = Program.naEdt(() -> {
            for (Window w : Window.getWindows())
              if (w.isShowing() && w instanceof JDialog j && !Program.komponenty(j.getContentPane(), JOptionPane.class, p -> true).isEmpty())
                return j;
            return null;
          });
          if (d != null) {
            JOptionPane p = Program.komponenty(d.getContentPane(), JOptionPane.class, x -> true).getFirst();
            System.out.println("komunikat " + d.getTitle() + ": " + p.getMessage());
            Program.kliknij(d.getContentPane(), p.getOptions()[0].toString());
            Thread.sleep(1000);
          }
        } catch (Exception w) {
        }
    });
    t.setDaemon(true);
    t.start();
    TTKSeF.main(argumenty);
    System.out.println("okno " + Program.naEdt(() -> TTKSeF.oknoProgramu.ramka.getTitle()));
    Program.menu("Zakończenie pracy");
    Thread.sleep(60000);
  }
}
