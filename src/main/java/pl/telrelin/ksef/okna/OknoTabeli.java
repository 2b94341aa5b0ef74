/*
 * Binds OknoListy's table to a ZrodloTabeli model and adds record picking and editing. wybor shows
 * the window as a modal picker, preselects the closest row and returns the chosen Rekord. Editing
 * opens a dialog supplied by tworzenieDialoguEdycji, reloads the model on success and selects the
 * edited id. Reloads remember the selected record's id rather than its row, because rows can move
 * when the model reloads.
 */
package pl.telrelin.ksef.okna;

import java.util.function.Supplier;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;

// okno tabeli: lista, dialog wyboru oraz edycja rekordów

public class OknoTabeli extends OknoListy {
    public ZrodloTabeli zrodlo;

    // --------------------------------------------

    public OknoTabeli(ZrodloTabeli zrodlo) {
        this.zrodlo = zrodlo;
        lista.setModel(zrodlo);
    }

    // dialog wyboru rekordu; otwarte okno tej samej klasy
    // jest na czas wyboru ukrywane

    public Rekord wybor(String wartosc, String tytul, Okno wlasciciel) {
        // A window of the same class registered in okna has its frame hidden while the picker is
        // open and shown again before returning.
        Okno o = okna.get(this.getClass());
        if (o != null)
            o.ramka.setVisible(false);
        TTKSeF.log.fine("dialog wyboru z "+this.getClass().getName());
        ustawieniaDialogu(wlasciciel);
        int wiersz = najblizszy(tytul, wartosc);
        if (wiersz != -1)
            doWiersza(wiersz);
        Rekord r = null;
        if (wykonanie()) {
            // The selected view row is passed to zrodlo.rekord as it is; r stays null when the
            // dialog is not confirmed or no row is selected.
            int i = lista.getSelectedRow();
            if (i != -1)
                r = zrodlo.rekord(i);
        }
        if (o != null)
            o.ramka.setVisible(true);
        // zamkniecie also stores the column layout through OknoListy.
        zamkniecie();
        return r;
    }

    // w kolumnie, której tytuł zawiera podany tytuł, szuka pierwszego
    // wiersza nie mniejszego od wartości; -1 gdy brak kolumny lub wierszy
    protected int najblizszy(String tytul, String wartosc) {
        int kolumn = lista.getColumnCount();
        int kolumna = 0;
        // An empty tytul matches the first column, since every string contains the empty string.
        while (kolumna < kolumn && !lista.getColumnName(kolumna).contains(tytul))
            ++kolumna;
        if (kolumna >= kolumn)
            return -1;
        int wierszy = lista.getRowCount();
        int wiersz = 0;
        if (wierszy == 0)
            return -1;
        // Example: for the rows "Adam", "Ewa", "Jan" and wartosc "f", "f" compares greater than
        // "Adam" and "Ewa" but not "Jan", so row 2 is returned; "z" passes every row, and the last
        // row is returned.
        while (wiersz < wierszy && wartosc.compareToIgnoreCase((String) lista.getValueAt(wiersz, kolumna)) > 0)
            ++wiersz;
        if (wiersz == wierszy)
            --wiersz;
        return wiersz;
    }

// edycja rekordów

    protected void dopisanieRekordu() {
        try {
            edycjaRekordu(new Rekord(zrodlo.tabela));
        } catch (Exception w) {
            TTKSeF.bladZWyjatkiem("Nowy rekord", "Nieudane tworzenie nowego rekordu w tabeli " + zrodlo.tabela + ".", w);
        }
    }

    protected void edycjaRekordu(Rekord rekord) {
        // The list is reloaded only when the dialog reports success, but the record's id is
        // selected in either case.
        if (Okno.dialog(tworzenieDialoguEdycji(rekord), this).wykonanie())
            zrodlo.odswiezanie();
        zaznaczenie(rekord.id);
    }

    protected Supplier<Okno> tworzenieDialoguEdycji(Rekord rekord) {
        // Subclasses supply the edit dialog here.
        return null;
    }

    // edycja świeżo odczytanej kopii zaznaczonego rekordu
    protected void edycjaBiezacegoRekordu() {
        try {
            int i = lista.getSelectedRow();
            if (i != -1) {
                Rekord r = zrodlo.rekord(i);
                // A freshly read Rekord keeps the edits apart from the copy the model caches.
                edycjaRekordu(new Rekord(r.tabela, r.id));
            }
        } catch (Exception w) {
            TTKSeF.bladZWyjatkiem("Odczyt rekordu", "Nieudany odczyt rekordu z tabeli " + zrodlo.tabela + ".", w);
        }
    }

    protected void zakresListy(String warunek, String kolejnosc) {
        int i = lista.getSelectedRow();
        // The id is kept rather than the row because the reload can move the record; 0 stands for
        // no selection and is reselected only if a record has that id.
        long id = i >= 0 && i < zrodlo.id.size() ? zrodlo.id.get(i) : 0;
        zrodlo.zakres(warunek, kolejnosc);
        zaznaczenie(id);
    }

    protected void odswiezanieListy() {
        int i = lista.getSelectedRow();
        long id = i >= 0 && i < zrodlo.id.size() ? zrodlo.id.get(i) : 0;
        zrodlo.odswiezanie();
        zaznaczenie(id);
    }

    public void zaznaczenie(long id) {
        // indexOf compares boxed Long values with equals; an id that is no longer listed leaves
        // the selection as it is.
        int i = zrodlo.id.indexOf(id);
        if (i != -1)
            lista.setRowSelectionInterval(i, i);
    }

    @Override
    protected String dymek(int wiersz, int kolumna) {
        return zrodlo.dymek(wiersz, kolumna);
    }
}
