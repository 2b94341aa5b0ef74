package pl.telrelin.ksef.okna.pola;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/**
 * Pole wyboru wartości z listy. Wartość to jeden z elementów listy.
 */
public class PoleZMenu extends JComboBox<String> implements PoleOkna,
		ActionListener {

	/**
	 * Źródło wartości pola (komórka tabeli do zapisania danych z pola).
	 */
	protected PoleBazy zrodlo;

	/**
	 * Okno, w którym znajduje się pole.
	 */
	protected Okno okno;

	/**
	 * Liczba znaków, które są zapamiętywane.
	 */
	private final int dlugosc;

	public PoleZMenu(int dlugosc, String[] opisy, PoleBazy zrodlo, Okno okno) {
		super(opisy);
		this.dlugosc = dlugosc;
		this.zrodlo = zrodlo;
		this.okno = okno;
		// The popup shows at most 32 rows, fewer for a shorter list.
		setMaximumRowCount(Math.min(opisy.length, 32));
		// Runs before the listener is added, so the initial selection does not trigger wyjsc.
		wyswietlenie();
		addActionListener(this);
	}

	@Override
	public void wyswietlenie() {
		if (zrodlo != null) {
			String s = zrodlo.t();
			int i = 0;
			// Selects the first entry not smaller than the stored text. This gives an exact match
			// only when opisy are in ascending order; text above every entry selects the last one.
			while (i < getItemCount() && s.compareTo(getItemAt(i)) > 0) {
				i++;
			}
			if (i == getItemCount()) {
				i--;
			}
			setSelectedIndex(i);
		}
	}

	@Override
	public void zapisanie() {
		if (zrodlo != null) {
			String s = (String) getSelectedItem();
			// Keeps at most dlugosc characters, e.g. dlugosc 3 and "ABCDE" store "ABC".
			zrodlo.t(s.substring(0, Math.min(s.length(), dlugosc)));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		wejscie();
		wyjsc(okno, null);
	}
}
