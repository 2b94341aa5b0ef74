package pl.telrelin.ksef.okna.pola;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.OknoRekordu;

/**
 * Pole do wprowadzenia tekstu wielowierszowego, które nie może być puste.
 */
public class PoleWielowierszoweNiepuste extends PoleWielowierszowe {

	public PoleWielowierszoweNiepuste(int wierszy, PoleBazy zrodlo,
			OknoRekordu okno) {
		super(wierszy, zrodlo, okno);
	}

	@Override
	public String kontrola() {
		// Text of only whitespace counts as empty. Returns null when the field is valid.
		return !getText().isBlank() ? null : "Pole nie może być puste.";
	}
}
