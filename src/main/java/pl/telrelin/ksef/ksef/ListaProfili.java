/*
 * Lists KSeF profiles from the "profile" table, sorted by name. The current profile is the one
 * stored as profil_ksef_id in daneStale and saved through zmianaBiezacegoProfilu. Deleting the
 * current profile moves the choice to the first remaining row, or 0 if none is left. A newly
 * stored profile becomes current. Editing is refused while the profile has an entry in
 * Ksef.sesjeWysylania.
 */
package pl.telrelin.ksef.ksef;

import javax.swing.SwingConstants;

import pl.telrelin.ksef.baza.Rekord;

/** Lista profili KSeF. */
public class ListaProfili extends pl.telrelin.ksef.okna.OknoTabeli {

    @SuppressWarnings("OverridableMethodCallInConstructor")
    public ListaProfili() {
        super(new ZrodloProfili());
        // The condition "1" matches every row.
        zakresListy("1", "nazwa");
    }

    @Override protected void wykonczenieRamki() {
        ramka.setTitle("Lista profili KSeF");
        wyrownanieKolumn(new int[] {SwingConstants.CENTER, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT});
        odczytUkladuKolumn(new int[] {18, 70, 70, 40, 708}); // domyślna szerokość kolumn
        przyciski("Edycja", new javax.swing.AbstractAction("Bieżący") {
            @Override public void actionPerformed(java.awt.event.ActionEvent z) { biezacy(); }
        }, new javax.swing.AbstractAction("Nowy") {
            @Override public void actionPerformed(java.awt.event.ActionEvent z) { dopisanieRekordu(); }
        }, new javax.swing.AbstractAction("Edycja") {
            @Override public void actionPerformed(java.awt.event.ActionEvent z) { edycjaBiezacegoRekordu(); }
        }, new javax.swing.AbstractAction("Usuwanie") {
            @Override public void actionPerformed(java.awt.event.ActionEvent z) { kasowanieRekordu(); }
        });
        odczytWspolrzednych(928, 300);
    }

    /**
     * Asks for confirmation using the name in column 1. It deletes from the database before
     * dropping the id from the source, so a failed delete leaves the list unchanged.
     */
    protected void kasowanieRekordu() {
        int usuwany = lista.getSelectedRow();
        if (usuwany == -1) return;
        if (!pl.telrelin.ksef.TTKSeF.pytanie(this, "Usuwanie profilu", "Czy na pewno chcesz usunąć profil '" + zrodlo.getValueAt(usuwany, 1) + "'? Upewnij się najpierw, że profil nie jest obecnie używany do wysyłki!")) return;
        try {
            long id = zrodlo.id.get(usuwany);
            pl.telrelin.ksef.TTKSeF.db.usuniecie("profile", id);
            zrodlo.id.remove(usuwany);
            // Deleting the current profile switches to the first remaining id, or 0 when the list
            // is now empty. Either branch refreshes the list.
            if (id == pl.telrelin.ksef.TTKSeF.daneStale.get("profil_ksef_id").i()) zmianaBiezacegoProfilu(zrodlo.id.isEmpty() ? 0 : zrodlo.id.getFirst());
            else odswiezanieListy();
        } catch (Exception w) {
            pl.telrelin.ksef.TTKSeF.bladZWyjatkiem("Błąd usuwania", "Podczas usuwania profilu wystąpił błąd.", w);
        }
    }

    @Override protected java.util.function.Supplier<pl.telrelin.ksef.okna.Okno> tworzenieDialoguEdycji(Rekord rekord) {
        return () -> new EdycjaProfilu(rekord);
    }

    private void biezacy() {
        int b = lista.getSelectedRow();
        if (b != -1) zmianaBiezacegoProfilu(zrodlo.id.get(b));
    }

    /**
     * The in-memory choice is set before saving, so if the save fails the choice still holds for
     * this run and the list is still refreshed.
     */
    private void zmianaBiezacegoProfilu(long id) {
        pl.telrelin.ksef.TTKSeF.daneStale.get("profil_ksef_id").i(id);
        try {
            pl.telrelin.ksef.TTKSeF.daneStale.zapis();
        } catch (Exception e) { pl.telrelin.ksef.TTKSeF.bladZWyjatkiem("Błąd zapisu", "Nie udało się zapisać wyboru bieżącego profilu.", e); }
        odswiezanieListy();
    }

    @Override protected void edycjaBiezacegoRekordu() {
        int i = lista.getSelectedRow();
        if (i == -1) return;
        if (Ksef.sesjeWysylania.containsKey(zrodlo.rekord(i).id)) pl.telrelin.ksef.TTKSeF.blad(this, "Profil używany", "Nie można modyfikować obecnie używanego profilu.");
        else super.edycjaBiezacegoRekordu();
    }

    @Override protected void dopisanieRekordu() {
        try {
            Rekord r = new Rekord(zrodlo.tabela);
            edycjaRekordu(r);
            // A nonzero id after edycjaRekordu means the record was stored; only then does it
            // become the current profile.
            if (r.id != 0) zmianaBiezacegoProfilu(r.id);
        } catch (Exception w) {
            pl.telrelin.ksef.TTKSeF.bladZWyjatkiem("Nowy profil", "Nieudane tworzenie nowego profilu " + zrodlo.tabela + ".", w);
        }
    }
}
