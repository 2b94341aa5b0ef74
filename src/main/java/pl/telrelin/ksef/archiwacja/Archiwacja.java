/*
 * Packs every file of the data directory into one archive file and unpacks it back, and reads an
 * archive's name and tail to describe it. An archive starts with the four signature bytes. A
 * deflate stream follows, holding an int total of content bytes and then, for each file, an int
 * name length, the UTF-8 name, an int size and the content. Outside the compressed stream come a
 * UTF-8 description, its length as a short, the version as a long and the creation time as a long
 * of seconds. Writing and restoring both close the shared database first and always open a new one
 * in their finally blocks.
 */
package pl.telrelin.ksef.archiwacja;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import pl.telrelin.ksef.Opcje;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.Postep;

public class Archiwacja {
    /**
     * Written raw before the compressed stream; the constructor and the restore both compare the
     * first bytes of a file against it.
     */
    static final byte[] sygnaturaArchiwacji = {'T','T','J','F'};
    /**
     * Archive names are this prefix followed by two year digits, two month digits and three number
     * digits; the constructor's fixed character positions rely on the prefix being five characters
     * long.
     */
    static final String prefiks = "ttXeF";

    
    /**
     * miesiac is zero-based: the month digits of the name minus one.
     */
    int rok, miesiac;
    int numer;
    Path plik;
    String opis;
    String wersja;
    LocalDateTime czas;
    /**
     * Size of the whole archive file in bytes, compressed part and tail included.
     */
    long wielkosc;
    
    private static final int koncowkaPliku = 18;     //2bajty d:s + 2*8bajtów w:j

    
    public Archiwacja(Path plik) throws Exception {
        this.plik = plik;
        var nazwa = plik.getFileName().toString();
        // Digits are read at fixed positions after the prefix, e.g. month and number digits 03012
        // give miesiac 2 and numer 12; a non-digit yields a wrong number rather than an error, and
        // a name shorter than twelve characters throws.
        rok = 2000 + 10 * (nazwa.charAt(5) - '0') + (nazwa.charAt(6) - '0');
        miesiac = 10 * (nazwa.charAt(7) - '0') + (nazwa.charAt(8) - '0') - 1;
        numer = 10 * (10 * (nazwa.charAt(9) - '0') + (nazwa.charAt(10) - '0')) + (nazwa.charAt(11) - '0');
        wielkosc = Files.size(plik);
        try (var f = new RandomAccessFile(plik.toFile(), "r")) {
            var syg = new byte[sygnaturaArchiwacji.length];
            f.read(syg);
            if(!Arrays.equals(syg, sygnaturaArchiwacji)) throw new RuntimeException("niepoprawna sygnatura archiwacji " + nazwa);
            // The tail is the last 18 bytes: description length, version, time; the description
            // sits directly in front of it.
            f.seek(f.length() - koncowkaPliku);
            var d = f.readShort();
            wersja = Opcje.napisZWersji(f.readLong());
            czas = PoleBazy.czasZSekund(f.readLong());
            f.seek(f.length() - koncowkaPliku - d);
            var bopis = new byte[d];
            f.read(bopis);
            opis = new String(bopis, StandardCharsets.UTF_8);
        }
    }
    

    /**
     * Turns the fields back into two year digits, one-based month and three-digit number, e.g.
     * miesiac 2 and numer 12 give month 03 and number 012.
     */
    public String numer() {
        return String.format("%02d-%02d_%03d", rok - 2000, miesiac + 1, numer);
    }

    
    /**
     * Builds the name the constructor parses; with m zero-based and n at most 999 the fields keep
     * their widths of two, two and three digits.
     */
    public static String nazwa(int r, int m, int n) {
        return String.format("%s%02d%02d%03d", prefiks, r - 2000, m + 1, n);
    }

    
    /**
     * The database is closed before the directory is listed so its files are copied while not in
     * use; TTKSeF.db stays null until the finally block opens a new Baza, even on failure.
     */
    static void zapisArchiwacji(Okno okno, Path katalog, Path archiwum) throws Exception {
        Postep postep = null;
        TTKSeF.db.zamkniecie();
        TTKSeF.db = null;
        TTKSeF.log.fine("zapis archiwacji " + archiwum.getFileName().toString());
        try {
            var pliki = new ArrayList<Path>();
            var calosc = 0;
            try (var ds = Files.newDirectoryStream(katalog)) {
                for(var p: ds) {
                    pliki.add(p);
                    // The header holds the total as an int: a larger total is refused before
                    // anything is written.
                    calosc = Math.toIntExact(calosc + Files.size(p));
                }
            }
            
            // The progress fraction is bytes written over calosc.
            postep = new Postep(okno, "Archiwacja bazy danych", "Przerwij", calosc);
            var zapisane = 0;
            var bufor = new byte[1<<20];
            try (var fos = new FileOutputStream(archiwum.toFile())) {
                fos.write(sygnaturaArchiwacji);
                var os = new DeflaterOutputStream(fos);
                os.write(ByteBuffer.allocate(Integer.BYTES).putInt(calosc).array());
                for(var p: pliki) {
                    var nazwa = p.getFileName().toString();
                    var bnaz = nazwa.getBytes(StandardCharsets.UTF_8);
                    os.write(ByteBuffer.allocate(Integer.BYTES).putInt(bnaz.length).array());
                    os.write(bnaz);
                    // The int cast holds because the total check above already bounded every size.
                    var wielkosc = (int)Files.size(p);
                    os.write(ByteBuffer.allocate(Integer.BYTES).putInt(wielkosc).array());
                    try (var fis = new FileInputStream(p.toFile())) {
                        // Copying stops as soon as dalej becomes false, and the break below then
                        // leaves the archive incomplete.
                        while(postep.dalej && wielkosc > 0) {
                            var odczyt = fis.read(bufor);
                            os.write(bufor, 0, odczyt);
                            wielkosc -= odczyt;
                            zapisane += odczyt;
                            postep.stan(1.0 * zapisane / calosc, nazwa);
                        }
                    }
                    if(!postep.dalej) break;
                }
                // Closing the deflater finishes the compressed stream, so the tail appended next
                // lies after it, where the inflater never reads during restore.
                os.close();
            }
            // An interrupted archive still gets its tail and is then deleted, so the caller
            // detects cancellation by the file's absence.
            dopisanieKoncowki(archiwum, TTKSeF.opcje.wersja(), LocalDateTime.now());
            if(!postep.dalej) Files.delete(archiwum);
        } finally {
            TTKSeF.db = new Baza();
            if(postep != null) postep.koniec();
        }
    }

    
    /**
     * Restore replaces the data directory's contents: once the signature matches, every existing
     * file there is deleted, and entries are written until the restored bytes reach the header's
     * total; the progress window gets no cancel label.
     */
    static void odczytArchiwacji(Okno okno, Path archiwum, Path katalog) throws Exception {
        Postep postep = null;
        TTKSeF.db.zamkniecie();
        TTKSeF.db = null;
        TTKSeF.log.fine("odczyt archiwacji " + archiwum.getFileName().toString());
        try (var fis = new FileInputStream(archiwum.toFile())) {
            var bufor = new byte[1<<20];
            var bajty = ByteBuffer.wrap(bufor);
            var czesc = 0;
            // A read may return fewer bytes than asked, so each fixed-size field is filled by
            // looping until complete.
            do {
                czesc += fis.read(bufor, 0, sygnaturaArchiwacji.length - czesc);
            } while(czesc != sygnaturaArchiwacji.length);
            if(!Arrays.equals(sygnaturaArchiwacji, 0, sygnaturaArchiwacji.length, bufor, 0, sygnaturaArchiwacji.length)) throw new RuntimeException("niepoprawna sygnatura pliku archiwacji " + archiwum);
            final var pliki = new ArrayList<Path>();     //usunięcia ma nie interesować
            try (var ds = Files.newDirectoryStream(katalog)) {
                for(var p: ds) pliki.add(p);
            }
            // Existing files are deleted only after the signature has matched, and before anything
            // is inflated.
            for(var p: pliki) Files.delete(p);
            var is = new InflaterInputStream(fis);
            czesc = 0;
            do {
                czesc += is.read(bufor, czesc, Integer.BYTES - czesc);
            } while(czesc < Integer.BYTES);
            // bajty wraps bufor at position 0, so this first getInt reads bytes 0-3; the later
            // reads rewind first.
            var calosc = bajty.getInt();
            postep = new Postep(okno, "Archiwacja bazy danych", null, calosc);
            var odczytane = 0;
            // odczytane counts only content bytes, matching how calosc was summed, e.g. files of 5
            // and 3 bytes give a total of 8 and the loop ends after the second file.
            while(odczytane < calosc) {
                czesc = 0;
                do {
                    czesc += is.read(bufor, czesc, Integer.BYTES - czesc);
                } while(czesc < Integer.BYTES);
                bajty.rewind();
                var dnaz = bajty.getInt();
                czesc = 0;
                do {
                    czesc += is.read(bufor, czesc, dnaz - czesc);
                } while(czesc < dnaz);
                var nazwa = new String(bufor, 0, dnaz, StandardCharsets.UTF_8);
                czesc = 0;
                do {
                    czesc += is.read(bufor, czesc, Integer.BYTES - czesc);
                } while(czesc < Integer.BYTES);
                bajty.rewind();
                var wielkosc = bajty.getInt();
                // Each name must resolve strictly inside the directory, so a name like ../x or an
                // empty name, which resolves to the directory itself, is refused.
                var katalogBezwzgledny = katalog.toAbsolutePath().normalize();
                var cel = katalogBezwzgledny.resolve(nazwa).normalize();
                if(!cel.startsWith(katalogBezwzgledny) || cel.equals(katalogBezwzgledny)) throw new RuntimeException("niepoprawna nazwa pliku w archiwacji " + archiwum);
                try (var fos = new FileOutputStream(cel.toFile())) {
                    while(wielkosc > 0) {
                        // Content is copied in chunks of at most the 1 MiB buffer, e.g. 2.5 MiB
                        // goes as 1, 1 and 0.5 MiB.
                        var odczyt = bufor.length;
                        if(odczyt > wielkosc) odczyt = wielkosc;
                        czesc = 0;
                        do {
                            czesc += is.read(bufor, czesc, odczyt- czesc);
                        } while(czesc < odczyt);
                        fos.write(bufor, 0, odczyt);
                        wielkosc -= odczyt;
                        odczytane += odczyt;
                        postep.stan(1.0 * odczytane / calosc, nazwa);
                    }
                }
            }
            is.close();
        } finally {
            TTKSeF.db = new Baza();
            // The constant-data record is reloaded along with the database, so both reflect the
            // restored files.
            TTKSeF.daneStale = new Rekord("stale", 1L);
            if(postep != null) postep.koniec();
        }
    }
    
    
    /**
     * Writes a tail with description length 0, so a new archive has no description; setLength cuts
     * off anything after the new tail.
     */
    private static void dopisanieKoncowki(Path plik, String wersja, LocalDateTime czas) throws Exception {
        var f = new RandomAccessFile(plik.toFile(), "rw");
        f.seek(f.length());
        f.writeShort(0);
        f.writeLong(Opcje.wersjaZNapisu(wersja));
        f.writeLong(PoleBazy.sekundyZCzasu(czas));
        f.setLength(f.getFilePointer());
        f.close();
    }

    
    /**
     * Overwrites from the old description's start with the new text, then the tail with the kept
     * version and time, then truncates; e.g. replacing a 10-byte description with a 4-byte one
     * writes 22 bytes, and the file shrinks by 6.
     */
    static void zmianaOpisu(Path plik, String nowy) throws Exception {
        var f = new RandomAccessFile(plik.toFile(), "rw");
        f.seek(f.length() - koncowkaPliku);
        var d = f.readShort();
        var w = f.readLong();
        var c = f.readLong();
        f.seek(f.length() - koncowkaPliku - d);
        var n = nowy.getBytes(StandardCharsets.UTF_8);
        f.write(n);
        f.writeShort(n.length);
        f.writeLong(w);
        f.writeLong(c);
        f.setLength(f.getFilePointer());
        f.close();
    }
    
}
