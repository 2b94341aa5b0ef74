/*
 * Selection field that stores typed, pasted or displayed text in upper case by swapping in its own
 * document model.
 */
package pl.telrelin.ksef.okna.pola;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

/**
 * Pole z wyborem, w którym wpisywane litery są zamieniane na wielkie.
 */
public abstract class PoleZWyboremWielkoliterowe extends PoleZWyborem {

	public PoleZWyboremWielkoliterowe(int dlugosc, String tabela,
			String nazwaKodu, boolean mozliwePuste, PoleBazy zrodlo, Okno okno) {
		super(dlugosc, tabela, nazwaKodu, mozliwePuste, zrodlo, okno);
	}

	@Override
	protected Document createDefaultModel() {
		return new PlainDocument() {
			@Override
			public void insertString(int offset, String tekst,
					AttributeSet atrybuty) throws BadLocationException {
				// A null string inserts nothing. Other strings are converted with toUpperCase in
				// the default locale.
				if (tekst != null) {
					super.insertString(offset, tekst.toUpperCase(), atrybuty);
				}
			}
		};
	}
}
