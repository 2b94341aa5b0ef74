/*
 * Multi-line text area bound to a database cell through PoleBazy.t(). The constructor loads the
 * cell's text, and gaining focus selects it all. An InputVerifier hands the decision to leave the
 * field to wyjsc. zapisanie writes the text back to the cell and reloads it.
 */
package pl.telrelin.ksef.okna.pola;

import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextArea;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/**
 * Pole do wprowadzenia tekstu wielowierszowego.
 */
public class PoleWielowierszowe extends JTextArea implements PoleOkna {

	/**
	 * Źródło wartości pola (komórka tabeli do zapisania danych z pola).
	 */
	protected PoleBazy zrodlo;

	/**
	 * Okno, w którym znajduje się pole.
	 */
	protected Okno okno;

	public PoleWielowierszowe(int wierszy, PoleBazy zrodlo, Okno okno) {
		setRows(wierszy);
		this.zrodlo = zrodlo;
		this.okno = okno;
		// Selecting everything on focus gain means typing replaces the whole previous text.
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				wejscie();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		// verify accepts any text. Whether focus may move is decided by wyjsc, which gets the
		// component about to receive focus.
		setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent komp) {
				return true;
			}

			@Override
			public boolean shouldYieldFocus(JComponent pole, JComponent drugie) {
				return wyjsc(okno, drugie);
			}
		});
		// A JTextArea normally inserts Tab as a character. Consuming the key and moving focus
		// makes Tab and Shift+Tab step between fields.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					if (e.isShiftDown()) {
						e.consume();
						KeyboardFocusManager.getCurrentKeyboardFocusManager()
								.focusPreviousComponent();
					} else {
						e.consume();
						KeyboardFocusManager.getCurrentKeyboardFocusManager()
								.focusNextComponent();
					}
				}
			}
		});
		// Runs after zrodlo is assigned, because wyswietlenie reads from it.
		wyswietlenie();
	}

	@Override
	public void wejscie() {
		selectAll();
	}

	@Override
	public void wyswietlenie() {
		// With no source the field neither loads nor saves anything.
		if (zrodlo != null) {
			setText(zrodlo.t());
		}
	}

	@Override
	public void zapisanie() {
		if (zrodlo != null) {
			zrodlo.t(getText());
			// Reloading after the write shows the value as the cell returns it.
			wyswietlenie();
		}
	}
}
