/*
 * Check box bound to a boolean database cell through PoleBazy.o(). The constructor places the
 * label, loads the state and then listens to its own actions. Each click runs wejscie and then
 * wyjsc.
 */
package pl.telrelin.ksef.okna.pola;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/**
 * Pole przełącznika tak-nie.
 */
public class PoleWylacznika extends JCheckBox implements PoleOkna,
		ActionListener {

	/**
	 * Źródło wartości pola (komórka tabeli do zapisania danych z pola).
	 */
	protected PoleBazy zrodlo;

	/**
	 * Okno, w którym znajduje się pole.
	 */
	protected Okno okno;

	public PoleWylacznika(String opis, boolean opisPierwszy, PoleBazy zrodlo,
			Okno okno) {
		super(opis);
		if (opisPierwszy) {
			// Puts the label text to the left of the box.
			setHorizontalTextPosition(SwingConstants.LEFT);
		}
		this.zrodlo = zrodlo;
		this.okno = okno;
		wyswietlenie();
		addActionListener(this);
	}

	/**
	 * Variant without a label, with the label in its default position.
	 */
	public PoleWylacznika(PoleBazy zrodlo, Okno okno) {
		this("", false, zrodlo, okno);
	}

	@Override
	public void wyswietlenie() {
		if (zrodlo != null) {
			setSelected(zrodlo.o());
		}
	}

	@Override
	public void zapisanie() {
		if (zrodlo != null) {
			zrodlo.o(isSelected());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		wejscie();
		// Passes null where the multi-line field passes the component gaining focus.
		wyjsc(okno, null);
	}
}
