/*
 * Holds one long value for a table column. Each setter sets the inherited zmiana flag only when
 * the stored value really changes, so Rekord.zapis writes just the modified columns.
 */
package pl.telrelin.ksef.baza;

import java.time.LocalDateTime;

public class PoleDuzeBazy extends PoleBazy {
	private long wartosc;

	public PoleDuzeBazy(long wartosc) {
		this.wartosc = wartosc;
	}

	public long k() {
		return wartosc;
	}

	public void k(long wartosc) {
		if (this.wartosc != wartosc) {
			this.wartosc = wartosc;
			zmiana = true;
		}
	}

	public long i() {
		return wartosc;
	}

	public void i(long wartosc) {
		if (this.wartosc != wartosc) {
			this.wartosc = wartosc;
			zmiana = true;
		}
	}

	public LocalDateTime c() {
		return czasZSekund(wartosc);
	}

	/**
	 * The comparison happens after sekundyZCzasu converts the time, so a time that converts to the
	 * stored long leaves zmiana unset.
	 */
	public void c(LocalDateTime wartosc) {
		long w = sekundyZCzasu(wartosc);
		if (this.wartosc != w) {
			this.wartosc = w;
			zmiana = true;
		}
	}
	
	public String wartoscSQL() {
		return Baza.napisSQL(wartosc);
	}
	
	public PoleBazy kopia() {
		return new PoleDuzeBazy(wartosc);
	}
}
