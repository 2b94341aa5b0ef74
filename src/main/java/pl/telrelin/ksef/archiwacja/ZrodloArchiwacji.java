/*
 * Table model over the archives found in one directory, one row per file whose name starts with
 * the archive prefix, ordered by creation time. katalog clears and rescans the list, and is called
 * again whenever another directory is picked; the column constants index both the header names and
 * the cell values.
 */
package pl.telrelin.ksef.archiwacja;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

import pl.telrelin.ksef.TTKSeF;

class ZrodloArchiwacji extends AbstractTableModel {
    Path katalog;
    ArrayList<Archiwacja> archiwacje = new ArrayList<>();
    
    static final int kNumer = 0, kCzas = 1, kWielkosc = 2, kWersja = 3, kOpis = 4;
    static final int liczbaKolumn = 5;
    
    
    public ZrodloArchiwacji(Path katalog) {
        katalog(katalog);
    }

    
    void katalog(Path katalog) {
        archiwacje.clear();
        this.katalog = katalog;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(katalog, Archiwacja.prefiks + "*")) {
            for(var plik: ds) {
                try {
                    // A file that fails to parse, such as one with a wrong signature or too short
                    // a name, is left out without notice.
                    archiwacje.add(new Archiwacja(plik));
                } catch (Exception e) {
                }
            }
        } catch(Exception w) {
            TTKSeF.bladZWyjatkiem("Błąd odczytu", "Błąd odczytu archiwacji.", w);
        }
        sortowanie();
    }

    
    void sortowanie() {
        // Rows are ordered by the time read from each tail, not by name, and this order decides
        // which row counts as the last.
        archiwacje.sort(Comparator.comparing((m) -> m.czas));
        fireTableDataChanged();
    }
    
        
    @Override
    public int getColumnCount() {
        return liczbaKolumn;
    }

    @Override
    public int getRowCount() {
        return archiwacje.size();
    }

    @Override
    public String getColumnName(int column) {
         return switch(column) {
            case kNumer -> "Numer";
            case kCzas -> "Czas utworzenia";
            case kWielkosc -> "Wielkość";
            case kWersja -> "Wersja";
            case kOpis -> "Opis";
            default -> "";
        };
 
    }

    
    @Override
    public Object getValueAt(int row, int column) {
        return switch(column) {
            case kNumer -> archiwacje.get(row).numer();
            case kCzas -> TTKSeF.napisZCzasu(archiwacje.get(row).czas);
            // Whole file size in bytes.
            case kWielkosc -> Long.toString(archiwacje.get(row).wielkosc);
            case kWersja -> archiwacje.get(row).wersja;
            case kOpis -> archiwacje.get(row).opis;
            default -> null;
        };
    }
    
}
