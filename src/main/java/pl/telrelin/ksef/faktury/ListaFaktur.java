/*
 * Window listing invoices, optionally limited to one client through the klient field, with actions
 * for new VAT invoices, corrections, proformas, editing, deletion and printing. The filter and the
 * title are applied each time the window gains focus, so klient can be set after construction. A
 * new record gets its rodzaj_faktury before editing, and tworzenieDialoguEdycji picks the edit
 * dialog from that kind. Number and code cells are coloured by ZrodloFaktur.wyglad.
 */
package pl.telrelin.ksef.faktury;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.FormatKomorkiListy;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoTabeli;
import pl.telrelin.ksef.pomoce.Wydruk;

public class ListaFaktur extends OknoTabeli {
    /** Jeżeli różne od null, to numer klienta, którego faktury są wyświetlane. */
    public String klient;

    public ListaFaktur() { super(new ZrodloFaktur());
                           // Several rows may be selected so that printing can handle them
                           // together; deletion and correction act only on getSelectedRow, the
                           // first selected row.
                           lista.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                            }

    @Override protected void wykonczenieRamki() {
        wyrownanieKolumn(new int[]{SwingConstants.LEFT,SwingConstants.CENTER,SwingConstants.LEFT,SwingConstants.LEFT,SwingConstants.LEFT,SwingConstants.RIGHT,SwingConstants.LEFT,SwingConstants.LEFT});
        // The default appearance is applied first and the source then overrides the foreground, so
        // the kind-based colours win; the renderer is only set on the number and code columns.
        TableCellRenderer tcr=new FormatKomorkiListy(SwingConstants.LEFT) {
                                                     @Override protected void wyglad(int wiersz, int kolumna, boolean zaznaczone, boolean biezace, JLabel komorka) {
                                                         super.wyglad(wiersz, kolumna, zaznaczone, biezace, komorka);
                                                         zrodlo.wyglad(wiersz,kolumna,zaznaczone,biezace,komorka);
                                                     }
                                                 };
        lista.getColumnModel().getColumn(0).setCellRenderer(tcr); lista.getColumnModel().getColumn(1).setCellRenderer(tcr);
        // Eight widths, matching the eight columns of ZrodloFaktur.
        odczytUkladuKolumn(new int[]{100,30,70,100,400,100,340,220});
        przyciski("Edycja", new AbstractAction("Nowa faktura") {
                                                              @Override public void actionPerformed(ActionEvent z) {
                                                                  dopisanieFaktury(Faktura.rodzajVat);
                                                              }
                                                          },
                            new AbstractAction("Korekta") {
                                                              @Override public void actionPerformed(ActionEvent z) {
                                                                  dopisanieKorygujacej();
                                                              }
                                                          },
                            new AbstractAction("Nowa proforma") {
                                                              @Override public void actionPerformed(ActionEvent z) {
                                                                  dopisanieFaktury(Faktura.rodzajPro);
                                                              }
                                                          },
                            new AbstractAction("Edycja") {
                                                              @Override public void actionPerformed(ActionEvent z) {
                                                                  edycjaBiezacegoRekordu();
                                                              }
                                                          },
                            new AbstractAction("Usuwanie") {
                                                              @Override public void actionPerformed(ActionEvent z) {
                                                                  kasowanieFaktury();
                                                              }
                                                          },
                            new AbstractAction("Wydruk") {
                                                              @Override public void actionPerformed(ActionEvent z) {
                                                                  drukowanieZaznaczonych();
                                                              }
                                                          }
        );
        odczytWspolrzednych(1372,400);
        // Re-reading on every focus gain means a klient value assigned while the window is open
        // takes effect the next time it is focused.
        ramka.addWindowFocusListener(new WindowAdapter() {
                                                          @Override public void windowGainedFocus(WindowEvent z) { odswiezanieKlienta(); }
                                                      });
    }

    /**
     * With no client set, every invoice is listed. Otherwise the client record supplies the title;
     * if that lookup throws, for example for an unknown number, the title becomes "..." and the
     * list range is left as it was.
     */
    private void odswiezanieKlienta() {
        try {
            if (klient == null) {
                ramka.setTitle("Lista faktur"); zakresListy("1","data_wystawienia, id");
            }
            else {
                Rekord kl=new Rekord("klienci","nr_klienta = "+Baza.napisSQL(klient));
                ramka.setTitle("Lista faktur "+kl.get("nr_klienta").t()+' '+kl.get("nazwa").t()+' '+kl.get("nip").t());
                zakresListy(Faktura.warunekSQLKlienta(klient),"data_wystawienia, id");
            }
        }
        catch (Exception e) { ramka.setTitle("..."); }
    }

    /**
     * Invoices that already have a KSeF number are skipped silently, without a question. Otherwise
     * the non-price-list specification rows are deleted before the invoice so that none are left
     * pointing at it.
     */
    private void kasowanieFaktury() {
        try {
            int i=lista.getSelectedRow(); if (i == -1) return; Rekord r=zrodlo.rekord(i);
            List<Long> spec=TTKSeF.db.listaId("specyfikacja","not cennik and faktura_id = "+r.id,null);
            int n=spec.size();
            if (r.get("nr_ksef").t().isBlank() && TTKSeF.pytanie(this,"Usuwanie faktury",
                                    "Czy na pewno chcesz usunąć fakturę '"+r.get("nr_faktury").t()+
                                    "'"+(n == 0 ? "" :
                                         " wraz z "+n+TTKSeF.jednostka(n," wierszem specyfikacji"," wierszami specyfikacji"," wierszami specyfikacji"))+"?"))
            {
                for (long id : spec) TTKSeF.db.usuniecie("specyfikacja",id);
                TTKSeF.db.usuniecie("faktury",r.id); zrodlo.odswiezanie();
            }
        }
        catch (Exception e) { TTKSeF.bladZWyjatkiem("Usuwanie faktury","Nieudane usuwanie faktury.",e); }
    }

    /**
     * The kind is set before editing so that tworzenieDialoguEdycji opens the matching dialog.
     */
    private void dopisanieFaktury(int rodzaj) {
        try { Rekord r=new Rekord("faktury"); r.get("rodzaj_faktury").l(rodzaj); edycjaRekordu(r); }
        catch (Exception e) { TTKSeF.bladZWyjatkiem("Nowy rekord","Nieudane tworzenie nowej faktury.",e); }
    }

    private void drukowanieZaznaczonych() {
        int[] zaznaczone=lista.getSelectedRows();
        // Each selected row is printed on its own, so one failure is reported with its row index
        // and the selection size and the remaining rows still print.
        for (int i : zaznaczone) { try { Wydruk.wydruk(new WydrukFakturyLubCennika(new FakturaWpisana(new Rekord("faktury",zrodlo.id.get(i))))); }
                    catch (Exception  e) { TTKSeF.bladZWyjatkiem("Druk faktur","Nieudane drukowanie faktury "+i+"/"+zaznaczone.length+".",e); } }
    }

    /**
     * Creates a correction only for a plain VAT invoice that has a KSeF number; any other
     * selection returns without a message. The new record carries the corrected invoice's KSeF
     * number.
     */
    private void dopisanieKorygujacej() {
        try {
            int i=lista.getSelectedRow(); if (i == -1) return; Rekord r=zrodlo.rekord(i);
            // korygować można tylko zwykłą fakturę wysłaną do KSeF
            String nrKsef=r.get("nr_ksef").t(); if (!(r.get("rodzaj_faktury").l() == Faktura.rodzajVat && !nrKsef.isBlank())) return;
            r=new Rekord("faktury"); r.get("rodzaj_faktury").l(Faktura.rodzajKor); r.get("nr_ksef_f_kor").t(nrKsef); edycjaRekordu(r);
        }
        catch (Exception e) { TTKSeF.bladZWyjatkiem("Korekta faktury","Nieudane tworzenie faktury korygującej.",e); }
    }

    /**
     * The dialog is created lazily by the supplier: corrections and proformas get their own
     * dialogs, and every other kind value, including unknown ones, falls back to EdycjaVat.
     */
    @Override protected Supplier<Okno> tworzenieDialoguEdycji(Rekord rekord) { return () -> {
        EdycjaFakturyLubCennika edycja;
        switch (rekord.get("rodzaj_faktury").l()) {
            case Faktura.rodzajKor: edycja=new EdycjaKorygujacej(rekord); break;
            case Faktura.rodzajPro: edycja=new EdycjaProforma(rekord); break;
            default: edycja=new EdycjaVat(rekord);
        }
        return edycja;
                                                                                                                       };
    }
}
