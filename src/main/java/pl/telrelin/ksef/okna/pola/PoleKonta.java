/*
 * Bank account field whose kontrola strips spaces, validates the number and, on success, writes
 * back a grouped form. With no letter prefix, or with PL, the number is domestic: it must have 26
 * digits and pass the mod-97 check. Any other two-letter prefix is upper-cased and kept, and skips
 * both tests.
 */
package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/** Pole na numer konta bankowego z obsługą formatowania i kontroli */
public class PoleKonta extends PoleTekstowe {
    public PoleKonta(PoleBazy zrodlo, OknoRekordu okno) {
        super(28, zrodlo, okno);
    }

    @Override
    public String kontrola() {
        var s = getText().replace(" ", "");
        int dlugosc = s.length();
        if (s.isEmpty()) {
            setText(s);
            return null;
        }
        // Also guarantees that the two charAt calls below are in range.
        if (dlugosc < 20) {
            return "Numer konta jest za krótki.";
        }
        final var bufor = new StringBuilder(dlugosc);
        boolean krajowy = true;

        // Konwersja do postaci liczbowej
        int i = 0;
        char c0 = s.charAt(0);
        char c1 = s.charAt(1);
        if (Character.isLetter(c0) && Character.isLetter(c1)) {
            if (Character.toUpperCase(c0) != 'P' || Character.toUpperCase(c1) != 'L') {
                bufor.append(Character.toUpperCase(c0)).append(Character.toUpperCase(c1));
                krajowy = false;
            }
            i += 2;
        }
        final var cyfry = new int[30];
        // Slots 24–27 hold 2,5,2,1, the numbers for P (25) and L (21). The first two digits go to
        // slots 28–29, so the array reads digits 3–26, then PL, then the check digits, as the IBAN
        // mod-97 rule orders them.
        cyfry[24] = 2; cyfry[25] = 5; cyfry[26] = 2; cyfry[27] = 1;
        int licznik = 0;
        while (i < dlugosc) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)) {
                return "Numer konta powinien się składać wyłącznie z cyfr.";
            }
            // Only the first 26 digits take part in the checksum; more are counted and shown.
            if (licznik < 26)
                cyfry[licznik < 2 ? licznik + 28 : licznik - 2] = c - '0';
            // A space goes before digit indexes 2, 6, 10 and so on, giving "12 3456 7890 …".
            if (licznik++ % 4 == 2) {
                bufor.append(' ');
            }
            bufor.append(c);
            i++;
        }
        if (krajowy && licznik != 26) {
            return "Numer konta powinien składać się z 26 cyfr.";
        }

        // Modulo 97
        int reszta = 0;
        for (i = 0; i < cyfry.length; i++) {
            // Horner's scheme keeps the remainder under 97, so the 30-digit value never overflows
            // int. A valid number leaves 1.
            reszta = (10 * reszta + cyfry[i]) % 97;
        }
        if (krajowy && reszta != 1) {
            return "Numer konta jest niepoprawny (nie zgadza się suma kontrolna).";
        }

        setText(bufor.toString());
        return null;
    }
}
