/*
 * Table window bound to one Rekord, with the save and cancel rules of OknoRekordu. zapis writes
 * the record only after the table window's own zapis succeeds and only if the record changed.
 * anulowanie closes freely when nothing changed and otherwise asks the user first.
 */
package pl.telrelin.ksef.okna;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;

public abstract class OknoRekorduZTabela extends OknoTabeli {
    public Rekord rekord;

    // --------------------------------------------

    public OknoRekorduZTabela(ZrodloTabeli zrodlo, Rekord rekord) {
        super(zrodlo);
        this.rekord = rekord;
    }

    @Override
    protected boolean zapis() {
        if (super.zapis()) {
            try {
                if (rekord.zmiana())
                    rekord.zapis();
            } catch (Exception w) {
                throw new RuntimeException(w);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean anulowanie() {
        return !rekord.zmiana() || TTKSeF.pytanie(dialog, "Wyjście bez zapisu", "Czy na pewno wyjść bez zapisywania zmian?");
    }
}
