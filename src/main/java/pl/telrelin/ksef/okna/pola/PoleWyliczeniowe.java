package pl.telrelin.ksef.okna.pola;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/**
 * Pole wyboru wartości z listy. Przechowywane są liczby, odpowiadające
 * kolejnym pozycjom na liście. Liczby 0, 1, 2... mogą być zastąpione innymi
 * wartościami.
 */
public class PoleWyliczeniowe extends JComboBox<String> implements PoleOkna,
		ActionListener {

	/**
	 * Źródło wartości pola (komórka tabeli do zapisania danych z pola).
	 */
	public PoleBazy zrodlo;

	/**
	 * Okno, w którym znajduje się pole.
	 */
	protected Okno okno;

	private final int[] wartosci;

	public PoleWyliczeniowe(String[] opisy, int[] wartosci, PoleBazy zrodlo,
			Okno okno) {
		super(opisy);
		// Without explicit values, position i stores i, e.g. three entries store 0, 1, 2. An array
		// passed in needs at least as many entries as opisy, since zapisanie indexes it by the
		// selected position.
		if (wartosci == null) {
			this.wartosci = new int[opisy.length];
			for (int i = 0; i < this.wartosci.length; i++) {
				this.wartosci[i] = i;
			}
		} else {
			this.wartosci = wartosci;
		}
		this.zrodlo = zrodlo;
		this.okno = okno;
		// The longest description, with two spaces of room, sets the width of the list.
		int m = 0;
		String najdluzszyOpis = null;
		for (String o : opisy) {
			if (o.length() > m) {
				m = o.length();
				najdluzszyOpis = o;
			}
		}
		setPrototypeDisplayValue(najdluzszyOpis + "  ");
		// Runs before the listener is added, because setSelectedIndex fires an action event that
		// would otherwise call wyjsc.
		wyswietlenie();
		addActionListener(this);
	}

	@Override
	public void wyswietlenie() {
		if (zrodlo != null) {
			int i = 0;
			int w = zrodlo.l();
			while (i < wartosci.length && wartosci[i] != w) {
				i++;
			}
			// A stored value missing from wartosci selects the last entry.
			if (i == wartosci.length) {
				i--;
			}
			setSelectedIndex(i);
		}
	}

	@Override
	public void zapisanie() {
		if (zrodlo != null) {
			zrodlo.l(wartosci[getSelectedIndex()]);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		wejscie();
		wyjsc(okno, null);
	}
}
