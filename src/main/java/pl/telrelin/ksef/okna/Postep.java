/*
 * Shows a modal progress dialog while a long operation runs on the caller's thread. The
 * constructor opens the dialog on a separate thread and returns only once it is on screen; after
 * that the worker reports through stan. stan clamps the step, estimates the remaining time and
 * queues the label and bar updates onto the event thread. When a button label is given, the button
 * lets the user ask to stop, which clears dalej; the worker must poll dalej itself and call koniec
 * when it finishes.
 */
package pl.telrelin.ksef.okna;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import pl.telrelin.ksef.TTKSeF;

// okno postępu długiej operacji z opcjonalnym przyciskiem przerwania
public class Postep extends Okno {
    private final JProgressBar pasek;
    private final JLabel uplynelo;
    private final JLabel pozostalo;
    private final JLabel razem;
    private final JLabel opis;
    private final String tytul;
    private final String przycisk;
    /**
     * Steps run from 0 to krokow, which is also the progress bar's maximum.
     */
    private final int krokow;
    private final long czasRozpoczecia;
    /**
     * Written on the event thread by przyciskNic and read by the working thread, hence volatile.
     */
    public volatile boolean dalej;

    // --------------------------------------------

    public Postep(Okno wlasciciel, String tytul, String przycisk, int krokow) {
        TTKSeF.log.info("pasek postępu " + tytul);
        this.tytul = tytul;
        this.przycisk = przycisk;
        this.krokow = krokow;
        dalej = true;
        JPanel gora = new JPanel();
        gora.setLayout(new BoxLayout(gora, BoxLayout.LINE_AXIS));
        gora.add(new JLabel("Upłynęło "));
        uplynelo = new JLabel("00:00:00");
        gora.add(uplynelo);
        gora.add(Box.createHorizontalGlue());
        gora.add(new JLabel("Pozostało "));
        pozostalo = new JLabel("00:00:00");
        gora.add(pozostalo);
        gora.add(Box.createHorizontalGlue());
        gora.add(new JLabel("Razem "));
        razem = new JLabel("00:00:00");
        gora.setBorder(BorderFactory.createEmptyBorder(odstep, odstep, odstep, odstep));
        gora.add(razem);
        add(gora, BorderLayout.NORTH);
        JPanel srodek = new JPanel(new BorderLayout());
        pasek = new JProgressBar(0, krokow);
        pasek.setValue(0);
        pasek.setStringPainted(true);
        srodek.add(pasek, BorderLayout.NORTH);
        opis = new JLabel(" ", SwingConstants.CENTER);
        // The description line gets a fixed preferred width of 640 pixels, and the single space
        // gives the empty label a text height.
        opis.setPreferredSize(new Dimension(640, opis.getPreferredSize().height));
        srodek.add(opis, BorderLayout.CENTER);
        srodek.setBorder(BorderFactory.createEmptyBorder(odstep, odstep, odstep, odstep));
        add(srodek, BorderLayout.CENTER);
        ustawieniaDialogu(wlasciciel);
        // Centering comes after ustawieniaDialogu because it needs the dialog's size.
        wspolrzedne(wlasciciel);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // dialog modalny pokazywany w osobnym wątku, by nie blokował operacji
        Thread thDialog = new Thread(() -> dialog.setVisible(true), "thDialog");
        // setVisible(true) on a modal dialog returns only when the dialog closes, so this thread
        // ends after koniec disposes it.
        thDialog.start();
        // czekam aż dialog pojawi się na ekranie
        while (!dialog.isShowing())
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        // Timing starts once the dialog is visible, so the elapsed time excludes setup.
        czasRozpoczecia = System.currentTimeMillis();
    }

    // wyśrodkowuje dialog nad właścicielem lub na ekranie
    private void wspolrzedne(Okno wlasciciel) {
        Dimension on;
        int x;
        int y;
        // Example: an owner of 800x600 at (100, 50) and a 400x200 dialog give (300, 250); with no
        // owner the dialog is centered on the screen size from the origin.
        if (wlasciciel == null) {
            on = TTKSeF.ekran;
            x = 0;
            y = 0;
        } else if (wlasciciel.ramka == null) {
            Point p = wlasciciel.dialog.getLocation();
            on = wlasciciel.dialog.getSize();
            x = (int) p.getX();
            y = (int) p.getY();
        } else {
            Point p = wlasciciel.ramka.getLocation();
            on = wlasciciel.ramka.getSize();
            x = (int) p.getX();
            y = (int) p.getY();
        }
        Dimension ja = dialog.getSize();
        x += (on.width - ja.width) / 2;
        if (x < 0)
            x = 0;
        y += (on.height - ja.height) / 2;
        if (y < 0)
            y = 0;
        dialog.setLocation(x, y);
    }

    @Override
    protected void wykonczenieDialogu() {
        dialog.setTitle(tytul);
        // The stop button is added only when a label was given.
        if (przycisk != null)
            przyciski(null, przycisk);
    }

    // ------------------------------------

    public void stan(int krok, String opis) {
        // Example: step 30 of 120 shows the text 30/120.
        stan(krok, krok+"/"+krokow, opis);
    }
    
    public void stan(double stan, String opis) {
        // stan is a fraction from 0.0 to 1.0; with 200 steps, 0.375 gives step 75 and the text
        // 37.5%, with the decimal separator of the default locale.
        stan((int) (stan * krokow), String.format("%1.1f%%", stan * 100), opis);
    }

    private void stan(int krok, String procent, String opis) {
        if (krok < 0)
            krok = 0;
        else if (krok > krokow)
            krok = krokow;
        TTKSeF.log.finest("krok postępu " + krok);
        long czasBiezacy = System.currentTimeMillis();
        // czas zakończenia szacowany proporcjonalnie do wykonanych kroków
        long czasZakonczenia = krok == 0 ? 2 * czasBiezacy - czasRozpoczecia
                : czasRozpoczecia + (czasBiezacy - czasRozpoczecia) * krokow / krok;
        // The operation runs off the event thread; the window is changed on it.
        final int k = krok;
        SwingUtilities.invokeLater(() -> {
            TTKSeF.log.finest("krok postępu EDT " + k);
            czas(uplynelo, czasBiezacy - czasRozpoczecia);
            czas(pozostalo, czasZakonczenia - czasBiezacy);
            czas(razem, czasZakonczenia - czasRozpoczecia);
            pasek.setValue(k);
            pasek.setString(procent);
            if (opis != null)
                this.opis.setText(opis);
            else
                this.opis.setText(" ");
        });
    }

    private void czas(JLabel pole, long ms) {
        // Hours are not wrapped at 24.
        pole.setText(String.format("%02d:%02d:%02d", ms / 3600000L, ms / 60000L % 60, ms / 1000L % 60));
    }

    // ------------------------------------

    @Override
    protected void przyciskNic() {
        // Without a button label nothing happens; with one, the operation is only flagged to stop
        // after confirmation and is not interrupted.
        if (przycisk != null && TTKSeF.pytanie(dialog, tytul, "Czy na pewno chcesz zatrzymać operację?")) {
            TTKSeF.log.fine("przerwanie postępu");
            dalej = false;
        }
    }

    // zamyka okno postępu
    public void koniec() {
        TTKSeF.log.fine("zamknięcie okna postępu");
        // Disposing the dialog also ends the modal setVisible call waiting in thDialog.
        dialog.dispose();
    }
}
