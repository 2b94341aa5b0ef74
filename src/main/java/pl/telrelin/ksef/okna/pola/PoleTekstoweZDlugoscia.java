/*
 * Adds an upper limit on the number of characters to a text field, checked in kontrola only after
 * the superclass check passes.
 */
package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/**
 * Pole tekstowe o stałej liczbie znaków. Większa liczba jest dopuszczana do
 * odfiltrowania w procedurze kontrolnej.
 */
public class PoleTekstoweZDlugoscia extends PoleTekstowe {

	private final int dlugosc;

	public PoleTekstoweZDlugoscia(int dlugosc, int wyrownanie, PoleBazy zrodlo,
			Okno okno) {
		// The superclass gets one more than dlugosc, while kontrola checks against dlugosc itself.
		// For example, with dlugosc 10 the superclass receives 11, and an 11-character text is
		// reported by kontrola.
		super(dlugosc + 1, wyrownanie, zrodlo, okno);
		this.dlugosc = dlugosc;
	}

	@Override
	public String kontrola() {
		// A message from the superclass is returned first, so the length message only appears for
		// text the superclass accepts.
		String w = super.kontrola();
		if (w != null) {
			return w;
		}
		if (getText().length() > dlugosc) {
			return "Tekst w polu nie może być dłuższy niż " + dlugosc + " "
					+ TTKSeF.jednostka(dlugosc, "znak", "znaki", "znaków");
		} else {
			return null;
		}
	}
}
