/*
 * Main window listing serial-invoice clients in a multi-select table backed by ZrodloSeryjnych,
 * which also supplies tooltips and styling for some cells. It builds the program's menu bar, the
 * action buttons, and per-column formats and widths. Each time the window gains focus it reloads
 * the model and the month/year label. The buttons open the invoice list for the first selected
 * client, or a dialog that creates invoices for every selected client; both read the client code
 * from column 0 of the model.
 */
package pl.telrelin.ksef.seryjne;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import pl.telrelin.ksef.Opcje;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.archiwacja.ListaArchiwacji;
import pl.telrelin.ksef.faktury.ListaCennikow;
import pl.telrelin.ksef.faktury.ListaFaktur;
import pl.telrelin.ksef.klienci.ListaKlientow;
import pl.telrelin.ksef.kody.ListaKodowKlasyfikacyjnych;
import pl.telrelin.ksef.ksef.Ksef;
import pl.telrelin.ksef.ksef.ListaPobranych;
import pl.telrelin.ksef.ksef.ListaProfili;
import pl.telrelin.ksef.ksef.StanPobierania;
import pl.telrelin.ksef.okna.FormatKomorkiListy;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoListy;
import pl.telrelin.ksef.stale.EdycjaDanychStalych;
import pl.telrelin.ksef.stale.EdycjaUstawien;
import pl.telrelin.ksef.towary.ListaGrupTowarowych;
import pl.telrelin.ksef.towary.ListaTowarow;

public class ListaSeryjnych extends OknoListy {

   /**
    * Created in glowneMenuProgramu and rewritten on every focus gain; it shows the month 1-based,
    * since TTKSeF.biezacyMiesiac is printed plus one.
    */
   public JLabel poleMiesiacRok;

   public ZrodloSeryjnych zrodlo = new ZrodloSeryjnych();

   public ListaSeryjnych() {
      lista.setModel(zrodlo);
      lista.getTableHeader().setReorderingAllowed(false);
      // Multiple selection lets noweSeryjne pass several clients at once, while Podgląd uses only
      // getSelectedRow, the smallest selected index.
      lista.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
   }

   @Override
   protected void wykonczenieRamki() {

      // This creates poleMiesiacRok, which the focus listener below writes to.
      glowneMenuProgramu();
      przyciski("Podgląd", new AbstractAction("Podgląd") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            listaFaktur(false);
         }
      }, new AbstractAction("Nowe faktury") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            noweSeryjne();
         }
      }, Opcje.haslo(TTKSeF.opcje.tekst("tajne-menu", "*")) ? new AbstractAction("~~~~~~~~  TEST - nie naciskaj, jeśli nie wiesz po co  ~~~~~~~~") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            try {
               TTKSeF.log.finest("początek testu");

               // Adding one second to 23:59:59 puts the end bound at midnight of the next day, and
               // the callback only prints each value it gets.
               Ksef.pobieraniePaczkiFaktur(2, LocalDate.of(2026, 2, 1).atTime(0, 0, 0), LocalDate.of(2026, 3, 31).atTime(23, 59, 59).plusSeconds(1), (x, id) -> {
                  System.out.println("zwrotna testowa " + x);
               });

               TTKSeF.log.finest("koniec testu");
            } catch (Exception w) {
               throw new RuntimeException(w);
            }
         }
      } : null);

      // One cell format and one width per model column, both indexed like the model.
      FormatKomorkiListy[] fk = new FormatKomorkiListy[zrodlo.getColumnCount()];
      int[] sz = new int[fk.length];
      // The price list column is the first value column. Only value columns after it, at even
      // indexes, also get zrodlo.wyglad styling.
      int i = 0;
      // The first two columns are left-aligned, 80 and 320 pixels wide.
      fk[i] = new FormatKomorkiListy(SwingConstants.LEFT);
      sz[i++] = 80;
      fk[i] = new FormatKomorkiListy(SwingConstants.LEFT);
      sz[i++] = 320;
      // s totals the column widths to size the window.
      int s = sz[0] + sz[1];
      // Each pass takes two columns, a right-aligned value and an 18-wide marker column. The loop
      // therefore needs an even number of columns after the first two. Because i starts at 2,
      // value columns sit at even indexes.
      while (i < fk.length) {
         // If kolumnaCennika were 2, index 2 fails the first test, and 4, 6 and so on pass, since
         // 4 > 2 and 4 % 2 == 2 % 2.
         if (i > ZrodloSeryjnych.kolumnaCennika && i % 2 == ZrodloSeryjnych.kolumnaCennika % 2)
            fk[i] = new FormatKomorkiListy(SwingConstants.RIGHT) {
               @Override
               protected void wyglad(int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka) {
                  super.wyglad(wiersz, kolumna, zaznaczone, biezace, komorka);
                  zrodlo.wyglad(wiersz, kolumna, zaznaczone, biezace, komorka);
               }
            };
         else
            fk[i] = new FormatKomorkiListy(SwingConstants.RIGHT);
         sz[i++] = 80; // wartości faktury - ostatniej lub braku
         fk[i] = new FormatKomorkiListy(SwingConstants.LEFT);
         sz[i++] = 18; // znaczki z ilością faktur z numerem KSeF i bez
         // Adds the widths of the pair just set, the marker column at i - 1 and the value column
         // at i - 2.
         s += sz[i - 1] + sz[i - 2];
      }

      // Formats go in first, then the widths in sz and the size s + 2 by 400 go to the
      // column-layout and window-size reads.
      wyswietlanieKolumn(fk);
      odczytUkladuKolumn(sz);
      odczytWspolrzednych(s + 2, 400);

      // Focus returns after any other window or dialog closes, so reloading here shows invoices
      // created or changed there.
      ramka.addWindowFocusListener(new WindowAdapter() {
         @Override
         public void windowGainedFocus(WindowEvent zdarzenie) {
            zrodlo.odczytDanych();
            poleMiesiacRok.setText((TTKSeF.biezacyMiesiac + 1) + "/" + TTKSeF.biezacyRok + " ");
            odswiezenieNaglowkow();
         }
      });

   }

   @Override
   protected String dymek(int wiersz, int kolumna) {
      return zrodlo.dymek(wiersz, kolumna);
   }

   /**
    * With calosc true the invoice list opens with klient set to null. Otherwise it opens for the
    * column-0 code of the first selected row, and nothing opens when no row is selected.
    */
   private void listaFaktur(boolean calosc) {
      ListaFaktur lf = null;
      if (calosc) {
         lf = okno(ListaFaktur.class, ListaFaktur::new);
         lf.klient = null;
      } else {
         int w = lista.getSelectedRow();
         if (w != -1) {
            lf = okno(ListaFaktur.class, ListaFaktur::new);
            lf.klient = (String) zrodlo.getValueAt(w, 0);
         }
      }
      if (lf != null)
         lf.pokazanie();
   }

   /**
    * Collects the column-0 code of every selected row in selection order and passes them to
    * NoweSeryjne. With nothing selected it shows an error instead.
    */
   private void noweSeryjne() {
      int[] zaznaczone = lista.getSelectedRows();
      if (zaznaczone.length > 0) {
         String[] klienci = new String[zaznaczone.length];
         for (int i = 0; i < zaznaczone.length; i++)
            klienci[i] = (String) zrodlo.getValueAt(zaznaczone[i], 0);
         dialog(() -> new NoweSeryjne(klienci), this).wykonanie();
      } else
         TTKSeF.blad(this, "Brak zaznaczonych", "Przed utworzeniem nowych faktur proszę zaznaczyć odpowiednie firmy.");
   }

   private void glowneMenuProgramu() {
      // Captured because, inside the anonymous actions below, this refers to the action and not to
      // the window.
      Okno okno = this;
      JMenuBar mb = new JMenuBar();
      JMenu m = new JMenu("System");
      m.add(new JMenuItem(new AbstractAction("Archiwacja") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            dialog(ListaArchiwacji::new, okno).wykonanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Dane stałe") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            dialog(EdycjaDanychStalych::new, okno).wykonanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Ustawienia") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            dialog(EdycjaUstawien::new, okno).wykonanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Profile KSeF") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            okno(ListaProfili.class, ListaProfili::new).pokazanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Stan pobierania") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            okno(StanPobierania.class, StanPobierania::new).pokazanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Kody klasyfikacyjne") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            okno(ListaKodowKlasyfikacyjnych.class, ListaKodowKlasyfikacyjnych::new).pokazanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Zakończenie pracy") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            TTKSeF.koniecProgramu(true);
         }
      }));
      mb.add(m);
      m = new JMenu("Faktury");
      m.add(new JMenuItem(new AbstractAction("Faktury") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            listaFaktur(true);
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Pobrane") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            okno(ListaPobranych.class, ListaPobranych::new).pokazanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Cenniki") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            okno(ListaCennikow.class, ListaCennikow::new).pokazanie();
         }
      }));
      mb.add(m);
      m = new JMenu("Towary");
      m.add(new JMenuItem(new AbstractAction("Towary") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            okno(ListaTowarow.class, ListaTowarow::new).pokazanie();
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Grupy towarowe") {
         @Override
         public void actionPerformed(ActionEvent zdarzenie) {
            okno(ListaGrupTowarowych.class, ListaGrupTowarowych::new).pokazanie();
         }
      }));
      mb.add(m);
      m = new JMenu("Klienci");
      m.add(new JMenuItem(new AbstractAction("Klienci") {
         @Override
         public void actionPerformed(ActionEvent e) {
            okno(ListaKlientow.class, ListaKlientow::new).pokazanie();
         }
      }));
      mb.add(m);
      m = new JMenu("Pomoc");
      m.add(new JMenuItem(new AbstractAction("Strona domowa Przykład") {
         @Override
         public void actionPerformed(ActionEvent e) {
            TTKSeF.otwarcieAdresuHttp("http://www.przyklad.example/");
         }
      }));
      m.add(new JMenuItem(new AbstractAction("Instrukcja") {
         @Override
         public void actionPerformed(ActionEvent e) {
            TTKSeF.otwarcieAdresuHttp("http://www.przyklad.example/instr-ksef/Instr_ttKSeF.html");
         }
      }));
      m.add(new JMenuItem(new AbstractAction("O programie") {
         @Override
         public void actionPerformed(ActionEvent e) {
            oProgramie();
         }
      }));
      mb.add(m);
      // The glue pushes the month/year label to the right edge of the menu bar.
      mb.add(Box.createHorizontalGlue());
      poleMiesiacRok = new JLabel("");
      mb.add(poleMiesiacRok);
      ramka.setJMenuBar(mb);
   }

   private void oProgramie() {
      // Builds an HTML message with the program class name and the 1-based month and year. It also
      // shows the version and build time from TTKSeF.opcje, and the runtime version, class-file
      // version and OS name from system properties.
      TTKSeF.informacja(this, "O programie", "<html><body style='line-height: 100%;'>" + "Program <strong>" + TTKSeF.klasaProgramu.getSimpleName() + "</strong>" + "<br/>Miesiąc/rok <strong>" + (TTKSeF.biezacyMiesiac + 1) + "/" + TTKSeF.biezacyRok + "</strong>" + "<br/>Wersja programu <strong>" + TTKSeF.opcje.wersja() + "</strong>" + "<br/>Wersja kompilatora <strong>" + System.getProperty("java.runtime.version") + "</strong>" + "<br/>Wersja klas <strong>" + System.getProperty("java.class.version") + "</strong>" + "<br/>Kompilacja <strong>" + TTKSeF.opcje.czas() + "</strong>" + "<br/>System <strong>" + System.getProperty("os.name") + "</strong>" + "<br/>Copyright (C) 2025,2026 Przykład" + "<br/><br/>Przykładowa Firma Informatyczna" + "<br/>ul. Przykładowa 1/1" + "<br/>00-000 Miasto" + "<br/>tel. 000000000" + "<br/>http://www.przyklad.example" + "<br/>biuro@przyklad.example" + "<br/></body></html>");
   }

}
