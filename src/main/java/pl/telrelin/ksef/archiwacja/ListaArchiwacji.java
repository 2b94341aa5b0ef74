/*
 * Dialog listing the archives of a chosen directory, with buttons to create, restore, delete and
 * describe them. The combo box offers the configured archive directory plus removable writable
 * drives, and choosing one makes the shared ZrodloArchiwacji rescan, so the buttons act on that
 * directory's rows. Create and restore run on their own threads through Archiwacja, while delete
 * and description editing change the file first and then the model's list.
 */
package pl.telrelin.ksef.archiwacja;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoListy;

public class ListaArchiwacji extends OknoListy {
    /**
     * Parallel to the combo box texts: the selected index picks the directory.
     */
    private final ArrayList<Path> katalogi;
    private final ZrodloArchiwacji zrodlo;
    
    
    public ListaArchiwacji() {
        // The configured directory is created if absent, so it can serve as the first choice and
        // the initial listing.
        var pkat = TTKSeF.opcje.katalog("katalog-archiwacji");
        try {
            Files.createDirectories(pkat);
        } catch (Exception w) {
            throw new RuntimeException(w);
        }
        
        katalogi = new ArrayList<>();
        var teksty = new ArrayList<String>();
        teksty.add(pkat.toString());
        katalogi.add(pkat);
        var gora = new JPanel();
        gora.setLayout(new BoxLayout(gora, BoxLayout.LINE_AXIS));
        gora.setBorder(BorderFactory.createEmptyBorder(odstep, odstep, odstep, odstep));
        gora.add(new JLabel("Miejsce archiwacji  "));
        // Only root stores that report removable, non-CD and writable are offered; a store that
        // cannot answer these attributes throws and is skipped by the empty catch.
        for(var p: FileSystems.getDefault().getRootDirectories()) {
            try {
                FileStore fs = Files.getFileStore(p);
                if((Boolean)fs.getAttribute("volume:isRemovable") && !(Boolean)fs.getAttribute("volume:isCdrom") && !fs.isReadOnly()) {
                    teksty.add(String.format("%s    %s    wolne %,d", p, fs.name(), fs.getUsableSpace()));
                    katalogi.add(p);
                }
            } catch(Exception e) {}
        }
        final JComboBox<String> cb = new JComboBox<>(teksty.toArray(new String[0]));
        // zrodlo is assigned only further down, so the listener reaches it through
        // ListaArchiwacji.this when a selection event fires.
        cb.addActionListener(z -> ListaArchiwacji.this.zrodlo.katalog(katalogi.get(cb.getSelectedIndex())));
        gora.add(cb);
        this.add(gora, BorderLayout.NORTH);
        
        zrodlo = new ZrodloArchiwacji(katalogi.getFirst());
        lista.setModel(zrodlo);
        naKoniec();
    }
    

    @Override
    protected void wykonczenieDialogu() {
        dialog.setTitle("Archiwacja");
        // Alignments and widths are given in the model's column order: number, time, size,
        // version, description.
        wyrownanieKolumn(new int[]{SwingConstants.CENTER, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.CENTER, SwingConstants.LEFT});
        odczytUkladuKolumn(new int[]{200, 260, 120, 130, 1000});
        przyciski(null, new AbstractAction("Zapis") {
            public void actionPerformed(ActionEvent z) {
                przyciskZapisu();
            }
        }, new AbstractAction("Odczyt") {
            public void actionPerformed(ActionEvent z) {
                przyciskOdczytu();
            }
        }, new AbstractAction("Kasowanie") {
            public void actionPerformed(ActionEvent z) {
                przyciskKasowania();
            }
        }, new AbstractAction("Opis") {
            public void actionPerformed(ActionEvent z) {
                przyciskOpisu();
            }
        }, new AbstractAction("Koniec") {
            public void actionPerformed(ActionEvent z) {
                przyciskNic();
            }
        });
        odczytWspolrzednych(800, 400);
    }

    
    private void przyciskZapisu() {
        // Archiving closes the database, so the user must first confirm that no other instance
        // uses the data.
        if(TTKSeF.pytanie(this, "Wyłączny dostęp", "Utworzenie nowej archiwacji wymaga uzyskania wyłącznego dostępu do danych.\n" + 
                "Przed rozpoczęciem upewnij się, że nie jest uruchomiona żadna inna kopia programu pracująca na tych samych danych.\n\n" + 
                "Czy można kontynuować?")) {
            var n = 0;
            var r = TTKSeF.biezacyRok;
            var m = TTKSeF.biezacyMiesiac;
            // The next number is one above the highest for the current year and month in the
            // listed directory, e.g. existing 001 and 004 give 005.
            for(var a: zrodlo.archiwacje) if(a.rok == r && a.miesiac == m && a.numer > n) n = a.numer;

            // The number has three digits in the name, so 999 is the last one possible.
            if(n == 999) {
                TTKSeF.blad(this, "Za dużo archiwacji", "W katalogu archiwacji znajduje się już archiwacja z bieżącego miesiąca o najwyższym numerze. Proszę poprawić katalog archiwacji lub zadzwonić do serwisu.");
            } else {
                Okno okno = this;
                var plik = zrodlo.katalog.resolve(Archiwacja.nazwa(r, m, n + 1));
                // Archiving runs on its own thread, not on the event thread.
                new Thread(() -> {
                    try {
                        Archiwacja.zapisArchiwacji(okno, TTKSeF.opcje.katalog("katalog-danych"), plik);
                        if(!Files.exists(plik)) return;     //przerwana, plik skasowany
                        // Reading the new file back takes its size, version and time from the file
                        // itself for the table.
                        var a = new Archiwacja(plik);
                        // The table's list and its events belong to the event thread.
                        SwingUtilities.invokeLater(() -> {
                            zrodlo.archiwacje.add(a);
                            zrodlo.sortowanie();
                            naKoniec();
                        });
                    } catch (Exception w) {
                        TTKSeF.bladZWyjatkiem("Archiwacja nieudana", "Błąd podczas próby archiwacji.", w);
                    }
                }, "thArchZ").start();
            }
        }
    }


    private void przyciskOdczytu() {
        // The selected row is used directly as an index into archiwacje.
        int i = lista.getSelectedRow();
        if(i != -1 && TTKSeF.pytanie(this, "Wyłączny dostęp", "Odtworzenie archiwacji wymaga uzyskania wyłącznego dostępu do danych.\n" + 
                "Przed rozpoczęciem upewnij się, że nie jest uruchomiona żadna inna kopia programu pracująca na tych samych danych.\n\n" + 
                "Czy można kontynuować?")) {
            var a = zrodlo.archiwacje.get(i);
            Okno okno = this;
            new Thread(() -> {
                try {
                    Archiwacja.odczytArchiwacji(okno, a.plik, TTKSeF.opcje.katalog("katalog-danych"));
                    // All windows are closed only after a restore that did not throw.
                    zamkniecieWszystkichOkien();
                } catch (Exception w) {
                    TTKSeF.bladZWyjatkiem("Odczyt nieudany", "Błąd podczas próby odczytu archiwacji.", w);
                }
            }, "thArchO").start();
        }
    }

    
    private void przyciskKasowania() {
        var i = lista.getSelectedRow();
        // The list is sorted by creation time, so the last row is the newest archive, and deleting
        // it is refused.
        if(i == zrodlo.archiwacje.size() - 1) {
            TTKSeF.blad(this, "Ostatnia archiwacja", "Nie można kasować ostatniej archiwacji.");
        } else if(i != -1) {
            var a = zrodlo.archiwacje.get(i);
            if(TTKSeF.pytanie(this, "Kasowanie archiwacji", "Czy na pewno chcesz usunąć archiwację numer '" + a.numer() + "' z dnia " + TTKSeF.napisZDaty(a.czas.toLocalDate()) + " i godziny " + TTKSeF.napisZGodziny(a.czas.toLocalTime()) + "?")) {
                try {
                    Files.delete(a.plik);
                    // The row leaves the list only if the file was deleted; sortowanie then
                    // refreshes the table in either case.
                    zrodlo.archiwacje.remove(a);
                } catch (Exception w) {
                    TTKSeF.bladZWyjatkiem("Kasowanie nieudane", "Błąd podczas próby kasowania archiwacji.", w);
                }
                zrodlo.sortowanie();
            }
        }
    }

    
    private void przyciskOpisu() {
        var i = lista.getSelectedRow();
        if(i != -1) {
            var a = zrodlo.archiwacje.get(i);
            var nowy = TTKSeF.dana(this, "Edycja opisu archiwacji", "Opis archiwacji numer '" + a.numer() + "' z dnia " + TTKSeF.napisZDaty(a.czas.toLocalDate()) + " i godziny " + TTKSeF.napisZGodziny(a.czas.toLocalTime()) + ":", a.opis);
            if(nowy != null) {
                try {
                    // The file is rewritten first, so on failure the table keeps showing the old
                    // description.
                    Archiwacja.zmianaOpisu(a.plik, nowy);
                    a.opis = nowy;
                    zrodlo.fireTableRowsUpdated(i, i);
                } catch (Exception w) {
                    TTKSeF.bladZWyjatkiem("Zapis nieudany", "Błąd podczas próby zmiany opisu.", w);
                }
            }
        }
    }

}
