package pl.telrelin.ksef.okna;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.okna.pola.PoleOkna;

/** Klasa bazowa okien programu - jako ramka albo dialog. */
public abstract class Okno extends JPanel
{
   // teksty przycisków

   /** Zatwierdzenie. */
   public final static String napisOk = "Ok";
   /** Wybór elementu z listy. */
   public final static String napisWybor = "Wybór";
   /** Edycja obiektu w oknie. */
   public final static String napisEdycja = "Edycja";
   /** Nowy obiekt. */
   public final static String napisNowy = "Nowy";
   /** Nowe elementy. */
   public final static String napisNowe = "Nowe";
   /** Usuwanie. */
   public final static String napisKasowanie = "Usuwanie";
   /** Rezygnacja. */
   public final static String napisNic = "nic";
   /** Zamknięcie. */
   public final static String napisZamkniecia = "Koniec";
   /** Tak - potwierdzenie. */
   public final static String napisTak = "Tak";
   /** Nie - odmowa. */
   public final static String napisNie = "Nie";

   /** Wydruk. */
   public final static String napisWydruk = "Wydruk";

   /** Mapa otwartych ramek wg. ich klasy. */
   public static Map<Class<?>,Okno> okna = Collections.synchronizedMap(new IdentityHashMap<>());

   /** Wstawka menu z ujemnym lewym marginesem. */
   public static Insets wstawkaMenu = new Insets(2,-20,2,2);

   /** Ogólny odstęp w oknie. */
   public static final int odstep = 8;

   /** Ramka, gdy okno jest niezależne. */
   public JFrame ramka;
   /** Dialog, gdy okno jest dialogiem. */
   public JDialog dialog;

   /** Wynik okna dialogowego, true - zatwierdzono, false - rezygnacja. */
   boolean wynik;

   /** Panel górnego wiersza dolnej części okna. */
   private JPanel panelNawigacji;
   /** Panel przycisków, pod {@link #panelNawigacji}. */
   private JPanel panelPrzyciskow;

   /** Ramka danej klasy - istniejąca albo nowo utworzona.
    *
    * @param <T> Wybrana klasa ramki
    * @param klasa Klasa okna
    * @param nowe Tworzenie okna, gdy jeszcze nie istnieje
    * @return Okno danej klasy */
   public static <T extends Okno> T okno( Class<T> klasa, Supplier<T> nowe )
   {
      // At most one frame per class is kept. An existing frame is returned without calling nowe,
      // and it is not shown here.
      T okno = klasa.cast(okna.get(klasa));
      if (okno==null)
      {
         okno = nowe.get();

         TTKSeF.log.fine("tworzenie okna z "+ klasa.getName());
         okno.ustawieniaRamki();
      }

      return okno;
   }

   /** Utworzenie nowego dialogu, bez zapamiętywania w {@link #okna}. */
   public static <T extends Okno> T dialog( Supplier<T> nowe, Okno wlasciciel )
   {
      T dialog = nowe.get();

      TTKSeF.log.fine("tworzenie dialogu z "+ dialog.getClass().getName());
      dialog.ustawieniaDialogu(wlasciciel);
      return dialog;
   }

   /** Panel z układem {@link BorderLayout}. */
   public Okno( )
   {
      super(new BorderLayout());
      TTKSeF.log.fine("tworzenie panelu "+ this.getClass().getName());
   }

   /** Utworzenie {@link #ramka} z tym panelem i zapamiętanie jej w {@link #okna}. */
   public void ustawieniaRamki()
   {
      ramka = new JFrame();
      ramka.setContentPane(this);

      ramka.setIconImage(TTKSeF.opcje.ikona(TTKSeF.opcje.program));

      ramka.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      ramka.addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosing( WindowEvent zdarzenie )
         {
            zamkniecie();
         }
      });

      wykonczenieRamki();

      ramka.pack();

      // The frame is registered only after building and packing succeed. If wykonczenieRamki
      // throws, it stays out of okna.
      okna.put(getClass(),this);
   }

   /** Utworzenie {@link #dialog} z tym panelem; zamknięcie okna i Esc działają jak {@link #przyciskNic()}. */
   public void ustawieniaDialogu( Okno wlasciciel )
   {
      // The owner is the owner's frame, or its dialog when it has no frame. Without an owner the
      // dialog has no parent.
      dialog = wlasciciel==null ? new JDialog() :
                                  wlasciciel.ramka==null ?
                                    new JDialog(wlasciciel.dialog) : new JDialog(wlasciciel.ramka);
      dialog.setContentPane(this);

      dialog.setIconImage(TTKSeF.opcje.ikona(TTKSeF.opcje.program));

      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      wykonczenieDialogu();

      dialog.addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosing( WindowEvent zdarzenie )
         {
            przyciskNic();
         }
      });

      // Esc behaves like closing the window. If anulowanie returns false, the dialog stays open.
      dialog.getRootPane().registerKeyboardAction(zdarzenie -> przyciskNic(),
                                                  KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
                                                  JComponent.WHEN_IN_FOCUSED_WINDOW);

      dialog.pack();
   }

   /** Pokazanie {@link #ramka}. */
   public void pokazanie()
   {
      TTKSeF.log.fine("pokazanie okna "+ getClass().getName());

      ramka.setVisible(true);
      ramka.toFront();
      ramka.requestFocus();
      // Clearing only the ICONIFIED bit restores a minimized frame and keeps the maximized state.
      ramka.setExtendedState(ramka.getExtendedState() & ~JFrame.ICONIFIED); // przywrócenie z ikony
   }

   /** Modalne wykonanie {@link #dialog}, po nim zamknięcie. */
   public boolean wykonanie()
   {
      TTKSeF.log.fine("wykonanie dialogu "+ getClass().getName());

      // APPLICATION_MODAL makes setVisible block until przyciskOk or przyciskNic hides the dialog.
      // Only then are the coordinates saved and the window disposed.
      dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      dialog.setVisible(true);
      zamkniecie();

      // wynik is true only after a successful przyciskOk, so it stays false if the dialog is
      // closed any other way.
      return wynik;
   }

   /** Przy tworzeniu GUI {@link #ramka}. */
   protected void wykonczenieRamki()
   {
      // A frame subclass must override this, or ustawieniaRamki throws.
      throw new RuntimeException("pokazanie dialogu " + getClass().getName());
   }

   /** Przy tworzeniu GUI {@link #dialog}. */
   protected void wykonczenieDialogu()
   {
      // A dialog subclass must override this, or ustawieniaDialogu throws.
      throw new RuntimeException("wykonanie ramki " + getClass().getName());
   }

   protected void przyciskOk()
   {
      // najpierw wyjście z pola, które ma fokus
      if (!(dialog.getFocusOwner() instanceof PoleOkna pole) ||
            pole.wyjsc(this,null))
         if (zapis())
         {
            wynik = true;
            // Hiding the dialog ends the blocking setVisible in wykonanie.
            dialog.setVisible(false);
            dialog.setModalityType(Dialog.ModalityType.MODELESS);
         }
   }

   protected void przyciskNic()
   {
      if (anulowanie())
      {
         wynik = false;
         dialog.setVisible(false);
         dialog.setModalityType(Dialog.ModalityType.MODELESS);
      }
   }

   /** Zapis przy zatwierdzeniu; false zatrzymuje dialog. */
   protected boolean zapis()
   {
      return true;
   }

   /** Rezygnacja; false zatrzymuje dialog. */
   protected boolean anulowanie()
   {
      return true;
   }

   /** Zamknięcie okna z zapisem jego współrzędnych. */
   public void zamkniecie()
   {
      Class<? extends Okno> klasa = getClass();

      TTKSeF.log.fine("zamknięcie okna " + klasa.getName());

      Window w;
      // Dialogs are never in okna, so only frames are removed from it.
      if (ramka == null)
         w = dialog;
      else
      {
         w = ramka;
         okna.remove(klasa);
      }

      // Coordinates are saved before dispose, under "wsp:" plus the class name.
      zapisWspolrzednych();

      w.dispose();
   }

   /** Zamknięcie wszystkich okien z {@link #okna} poza oknem programu. */
   public static void zamkniecieWszystkichOkien()
   {
      // kopia listy, bo zamkniecie() usuwa z mapy
      ArrayList<Okno> otwarte = new ArrayList<>();
      for (Map.Entry<Class<?>, Okno> wpis : okna.entrySet())
      {
         Okno o = wpis.getValue();
         // The program window stays open.
         if (o == TTKSeF.oknoProgramu)
            continue;
         otwarte.add(o);
      }

      for (Okno o : otwarte)
         o.zamkniecie();
   }

   /** Odczyt zapisanego położenia i rozmiaru okna, domyślnie wyśrodkowanego. */
   public void odczytWspolrzednych( int szer, int wys )
   {
      // The default is centered, e.g. a 1920 px wide screen with szer 800 gives x = 560. A saved
      // list overrides all four values.
      int[] wsp = TTKSeF.opcje.lista("wsp:" + getClass().getName(),
                                     (TTKSeF.ekran.width-szer)/2,
                                     (TTKSeF.ekran.height-wys)/2,
                                     szer, wys);

      (ramka == null ? dialog : ramka).setLocation(wsp[0],wsp[1]);
      // The size applies to the panel, not the window, and takes effect at the next pack().
      setPreferredSize(new Dimension(wsp[2], wsp[3]));
   }

   /** Odczyt zapisanego położenia okna o stałym rozmiarze. */
   public void odczytWspolrzednych()
   {
      Dimension d = getPreferredSize();
      // The -1 values only fill the size slots. The size is not read, and the window is made
      // non-resizable.
      int[] wsp = TTKSeF.opcje.lista("wsp:" + getClass().getName(),(TTKSeF.ekran.width-d.width)/2,(TTKSeF.ekran.height-d.height)/2,-1,-1);
      if (ramka == null)
      {
         dialog.setLocation(wsp[0], wsp[1]);
         dialog.setResizable(false);
      }
      else
      {
         ramka.setLocation(wsp[0], wsp[1]);
         ramka.setResizable(false);
      }
   }

   private void zapisWspolrzednych()
   {
      Point xy = (ramka == null ? dialog : ramka).getLocation();
      // The panel size is saved to match setPreferredSize in odczytWspolrzednych, so reopening
      // restores the same content area.
      Dimension sw = getSize();

      TTKSeF.opcje.zapisListy("wsp:"+getClass().getName(), true,
                              (int)xy.getX(), (int)xy.getY(), sw.width, sw.height);
   }

   /** Dolna część okna: wiersz podanych komponentów nad wierszem przycisków. */
   protected void nawigacja( Component... pola )
   {
      // Both rows are built once, on the first call. Later calls only add components.
      if (panelNawigacji==null)
      {
         JPanel dwaWiersze = new JPanel();
         dwaWiersze.setLayout(new BoxLayout(dwaWiersze,BoxLayout.PAGE_AXIS));

         panelNawigacji = new JPanel();
         panelNawigacji.setLayout(new BoxLayout(panelNawigacji, BoxLayout.LINE_AXIS));
         dwaWiersze.add(panelNawigacji);

         panelPrzyciskow = new JPanel();
         panelPrzyciskow.setLayout(new BoxLayout(panelPrzyciskow, BoxLayout.LINE_AXIS));
         dwaWiersze.add(panelPrzyciskow);

         add(dwaWiersze, BorderLayout.SOUTH);
      }

      // With no components, only the panels are created and the top row gets no margin.
      if (pola.length != 0)
      {
         for (Component pole : pola)
            panelNawigacji.add(pole);
         panelNawigacji.setBorder(BorderFactory.createEmptyBorder(odstep,odstep,0,odstep));
      }
   }

   /** Przyciski akcji w dolnym panelu, rozdzielone elastycznymi odstępami.
    * Przycisk o tekście {@code domyslny} staje się domyślnym. */
   protected JButton[] przyciski( String domyslny, AbstractAction... akcje )
   {
      JButton[] przyciski = new JButton[akcje.length];

      // Builds the panels if nawigacja was never called.
      if (panelNawigacji == null)
         nawigacja();

      if (akcje.length != 0)
      {
         panelPrzyciskow.add(Box.createHorizontalGlue());

         int i = 0;
         for (AbstractAction a : akcje)
         {
            if (a!=null) // dla null brak przycisku
            {
               przyciski[i] = new JButton(a);
               panelPrzyciskow.add(przyciski[i]);

               // The default button is matched by its text. ramka or dialog must already exist
               // here.
               if (przyciski[i].getText().equals(domyslny))
                  (dialog == null ? ramka : dialog).getRootPane().setDefaultButton(przyciski[i]);

               panelPrzyciskow.add(Box.createHorizontalGlue());
            }
            // i also advances for null actions, so the returned array lines up with akcje and null
            // entries stay null.
            i++;
         }

         panelPrzyciskow.setBorder(BorderFactory.createEmptyBorder(odstep,odstep,odstep,odstep));
      }

      return przyciski;
   }

   /** Wersja prosta: Ok, Nic albo oba; null pomija przycisk. */
   protected JButton[] przyciski( String przyciskOk, String przyciskNic )
   {
      if ( przyciskNic == null )
      {
         return przyciski(przyciskOk,
                          new AbstractAction(przyciskOk)
                          {
                             public void actionPerformed( ActionEvent zdarzenie )
                             {
                                przyciskOk();
                             }
                          });
      }
      else if ( przyciskOk == null )
      {
         return przyciski(przyciskNic,
                          new AbstractAction(przyciskNic)
                          {
                             public void actionPerformed( ActionEvent zdarzenie )
                             {
                                przyciskNic();
                             }
                          });
      }
      else return przyciski(przyciskOk,
                            new AbstractAction(przyciskOk)
                            {
                               public void actionPerformed( ActionEvent zdarzenie )
                               {
                                  przyciskOk();
                               }
                            },

                            new AbstractAction(przyciskNic)
                            {
                               public void actionPerformed( ActionEvent zdarzenie )
                               {
                                  przyciskNic();
                               }
                            });
   }

   /** Przeniesienie przycisku domyślnego na inny przycisk. */
   public void zmianaPrzyciskuDomyslnego( JButton zPrzycisku, JButton naPrzycisk )
   {
      (dialog == null ? ramka : dialog).getRootPane().setDefaultButton(naPrzycisk);

      zPrzycisku.setDefaultCapable(false);
      naPrzycisk.setDefaultCapable(true);

      // Focus moves to the new default button so Enter triggers it.
      naPrzycisk.requestFocusInWindow();
   }


   /** Zmiana układu okna w zależności od pola; domyślnie nic. */
   public void uklad( PoleOkna pole )
   {}

   /** Wyświetlenie błędu pola i przeniesienie na nie fokusu. */
   public void bladPola( String tytul, String tresc, PoleOkna pole )
   {
      // The error is shown over the field when it is a component, otherwise over the window.
      if (pole instanceof Component p)
         TTKSeF.blad(p,tytul,tresc);
      else
         TTKSeF.blad(this,tytul,tresc);

      if (pole != null)
         pole.requestFocus();
   }

   /** Dialog wyboru katalogu; null, gdy nie wybrano lub wystąpił błąd. */
   public static Path wyborKatalogu( Component okno, String tytul, String przycisk, Path katalog )
   {
      try
      {
         JFileChooser wybor = new JFileChooser();

         wybor.setDialogTitle(tytul);
         wybor.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         wybor.setCurrentDirectory(katalog.toFile());

         // Returns null when the user does not approve. Any exception, such as a null katalog,
         // also gives null.
         return wybor.showDialog(okno, przycisk) != JFileChooser.APPROVE_OPTION
                   ?
                   null
                   :
                   wybor.getSelectedFile().toPath();

      }
      catch (Exception ignored)
      {
         return null;
      }
   }

}
