package pl.telrelin.ksef.okna.pola;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;

/**
 * Pole wyboru przez wskazanie rekordu w bazie danych.
 */
public abstract class PoleZWyborem extends PoleTekstowe {

	private final String tabela;

	private final String nazwaKodu;

	protected Rekord wybor;

	private final boolean mozliwePuste;

	/**
	 * Okno z listą wyborów uruchamiane przez wybór pola.
	 */
	public abstract Rekord wybor(String kod);

	public PoleZWyborem(int dlugosc, String tabela, String nazwaKodu,
			boolean mozliwePuste, PoleBazy zrodlo, Okno okno) {
		super(dlugosc, JTextField.LEFT, zrodlo, okno);
		this.tabela = tabela;
		this.nazwaKodu = nazwaKodu;
		wybor = null;
		this.mozliwePuste = mozliwePuste;
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (isEnabled()) {
					// F9 or a left click opens the list filtered by the current text, only while
					// the field is enabled.
					if (e.getKeyCode() == KeyEvent.VK_F9) {
						wyborKoduZListy(getText());
					}
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (isEnabled()
						&& e.getButton() == MouseEvent.BUTTON1) {
					wyborKoduZListy(getText());
				}
			}
		});
		wyswietlenie();
	}

	/**
	 * Podczas kontroli wartość pola musi być znaleziona w bazie pod podaną
	 * nazwą kodu w tabeli podanej przy definiowaniu pola.
	 */
	@Override
	public String kontrola() {
		String w = super.kontrola();
		if (w == null) {
			String kod = getText();
			// An empty code is accepted only with mozliwePuste, and then no record is chosen.
			if (mozliwePuste && kod.isBlank()) {
				wybor = null;
			} else {
				znalezienieRekordu(kod);
				// A code not found directly opens the list with the typed text. If nothing is
				// chosen there either, the error is returned.
				if (wybor == null) {
					wyborKoduZListy(kod);
				}
				if (wybor == null) {
					w = "Brak wartości '" + kod + "'.";
				}
			}
		}
		return w;
	}

	/**
	 * Szukanie rekordu o wskazanym w polu kodzie.
	 * 
	 * @param kod
	 *            kod wpisany w polu.
	 */
	private void znalezienieRekordu(String kod) {
		// Queries the table only when the text differs from the code of the cached record. An
		// unknown code leaves wybor null.
		if (wybor == null || !kod.equals(wybor.get(nazwaKodu).t())) {
			wybor = TTKSeF.db.rekord(tabela,
					nazwaKodu + " = " + Baza.napisSQL(kod));
		}
	}

	/**
	 * Wybór kodu z listy wyboru.
	 * 
	 * @param kod
	 *            kod wpisany w polu, który posłuży do ustalenia filtra
	 *            wyboru.
	 */
	public void wyborKoduZListy(String kod) {
		// A null result from the list also clears the previous wybor.
		wybor = wybor(kod);
		if (wybor != null) {
			zrodlo.t(wybor.get(nazwaKodu).t());
			// Redisplaying also refreshes wybor from the stored code.
			wyswietlenie();
		}
	}

	/**
	 * Wyświetlenie identyfikatora.
	 */
	@Override
	public void wyswietlenie() {
		if (zrodlo != null) {
			String k = zrodlo.t();
			setText(k);
			znalezienieRekordu(k);
		}
	}
}
