/*
 * Presents a stored invoice or price-list record through the Faktura interface, reading each value
 * from the record when it is asked for rather than copying it. Whether the document is a price
 * list depends only on the record's table name, and that choice steers which specification rows
 * are loaded and which column holds the remarks. Seller data, bank accounts and the footer come
 * from the shared TTKSeF.daneStale record, while buyer and recipient are looked up in klienci by
 * the numbers stored in p2_nrkl and p3_nrkl. The nested Klient and Specyfikacja classes wrap
 * single records in the same on-demand way.
 */
package pl.telrelin.ksef.faktury;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.ksef.Ksef;
import pl.telrelin.ksef.pomoce.VAT;

/** Faktura bądź cennik zapisany w bazie, udostępniany jako {@link Faktura}. */
public class FakturaWpisana extends Faktura {
    /** Rekord faktury. */
    private final Rekord rekord;

    /**
     * @param rekord rekord faktury
     */
    public FakturaWpisana(Rekord rekord) { this.rekord=rekord; }

    /**
     * Wraps either a klienci row or the constant-data record; only a klienci row has a client
     * number, so for any other table nrKlienta gives an empty string.
     */
    public static class Klient extends Faktura.Klient {
        /** Rekord klienta bądź danych stałych. */
        private final Rekord klient;

        public Klient(Rekord klient) { this.klient=klient; }

        @Override public String nrKlienta() { return klient.tabela.equals("klienci") ? klient.get("nr_klienta").t() : ""; }
        @Override public String nip() { return klient.get("nip").t(); }
        @Override public String nazwa() { return klient.get("nazwa").t(); }
        @Override public String adres1() { return klient.get("adres_1").t(); }
        @Override public String email() { return klient.get("email").t(); }
        @Override public String telefon() { return klient.get("telefon").t(); }
    }

    /**
     * A fresh wrapper over the constant-data record on every call, so the seller's nrKlienta is
     * always empty.
     */
    @Override public Klient sprzedawca() { return new Klient(TTKSeF.daneStale); }

    /**
     * Returns null when no client has the stored buyer number, so callers must check for null
     * before using the result.
     */
    @Override public Klient nabywca() { Rekord r=TTKSeF.db.rekord("klienci","nr_klienta = "+rekord.get("p2_nrkl").wartoscSQL());
                                    return r==null ? null : new Klient(r); }

    /**
     * Same lookup as nabywca but on p3_nrkl; gives null when no client row matches.
     */
    @Override public Klient odbiorca() { Rekord r=TTKSeF.db.rekord("klienci","nr_klienta = "+rekord.get("p3_nrkl").wartoscSQL());
                                    return r==null ? null : new Klient(r); }

    public static class Specyfikacja extends Faktura.Specyfikacja {
        protected final Rekord spec;
        /** Rekord towaru. */
        private final Rekord towar;

        /**
         * The product record is loaded here, so a specification row whose towar_id has no product
         * fails at construction with a RuntimeException, and specyfikacja() then stops at that
         * row.
         */
        public Specyfikacja(Rekord spec) {
            this.spec=spec;
            try { towar=new Rekord("towary",spec.get("towar_id").i()); }
                catch (Exception e) { throw new RuntimeException("brak towaru "+e); }
        }

        @Override public int nrWiersza() { return spec.get("nr_wiersza").l(); }
        @Override public double ilosc() { return spec.get("ilosc").r(); }
        @Override public String gtu() { return towar.get("gtu").t(); }
        @Override public String indeks() { return towar.get("indeks").t(); }
        @Override public String procedura() { return towar.get("procedura").t(); }
        @Override public String nazwa() { return towar.get("nazwa").t(); }
        @Override public int stawkaVat() { return spec.get("stawka_vat").l(); }
        /**
         * stawka_vat is used directly as an index into VAT.nazwy; a value outside that array's
         * range throws ArrayIndexOutOfBoundsException.
         */
        @Override public String nazwaStawkiVat() { return VAT.nazwy[spec.get("stawka_vat").l()]; }
        /**
         * The price is stored as an integer in hundredths; for example 1999 becomes 19.99.
         */
        @Override public double cena() { return spec.get("cena").k()/100.0; }
        /**
         * No discount is stored for these rows, so it is always zero.
         */
        @Override public double rabat() { return 0; }
        @Override public String jednostka() { return towar.get("jednostka").t(); }
    }

    /**
     * First entry of a correction pair: reports stan_przed as its quantity and marks itself as the
     * state before correction.
     */
    public static class SpecyfikacjaKorygujacejPrzed extends Specyfikacja {
        public SpecyfikacjaKorygujacejPrzed(Rekord spec) { super(spec); }

        @Override public boolean stanPrzed() { return true; }

        @Override public double ilosc() { return spec.get("stan_przed").r(); }
    }

    /**
     * Second entry of a correction pair: the quantity is stan_przed minus ilosc, so stan_przed 10
     * and ilosc 3 give 7.
     */
    public static class SpecyfikacjaKorygujacejZostalo extends Specyfikacja {
        public SpecyfikacjaKorygujacejZostalo(Rekord spec) { super(spec); }

        @Override public double ilosc() { return spec.get("stan_przed").r()-spec.get("ilosc").r(); }
    }

    @Override public Specyfikacja[] specyfikacja() {
        // Price-list and invoice rows share the specyfikacja table; the boolean cennik column
        // tells them apart, faktura_id points at this record's id, and rows come back ordered by
        // nr_wiersza.
        List<Rekord> lr=TTKSeF.db.listaRekordow("specyfikacja", (cennik() ? "cennik" : "not cennik")+" and faktura_id = "+rekord.id, "nr_wiersza");
        Specyfikacja[] spec;
        // For a correction (rodzaj 1) the array is twice the row count: each row yields its
        // "before" entry followed by its "remaining" entry, in that order. Any other kind, and a
        // price list (it has no rodzaj_faktury), yields one entry per row.
        if (cennik() || rodzaj() != rodzajKor) {
            spec=new Specyfikacja[lr.size()];
            int i=0;
            for (Rekord r : lr) spec[i++]=new Specyfikacja(r);
        }
        else {
            // korekta: dla każdego wiersza stan przed i stan po korekcie
            spec=new Specyfikacja[lr.size()*2];
            int i=0;
            for (Rekord r : lr) {
                spec[i++]=new SpecyfikacjaKorygujacejPrzed(r);
                spec[i++]=new SpecyfikacjaKorygujacejZostalo(r);
            }
        }
        return spec;
    }

    /**
     * Builds date_client[_number]_email and then passes it through znakiPlikowe; the recipient
     * number is preferred and the buyer number is used when it is blank, and price lists have no
     * number part. With client K7, number F/5 and no e-mail on file, the name before cleanup ends
     * in _K7_F/5_.
     */
    @Override public String nazwaPliku() {
        String nrkl=rekord.get("p3_nrkl").t(); if (nrkl.isBlank()) nrkl=rekord.get("p2_nrkl").t();
        // Only the email column is fetched; an unknown client number leaves the e-mail part empty.
        Rekord r=TTKSeF.db.rekord("klienci","nr_klienta = "+Baza.napisSQL(nrkl),"email"); String email=r==null ? "" : r.get("email").t();
        StringBuilder nazwa=new StringBuilder(TTKSeF.dataWNazwiePliku()).append('_').append(nrkl);
        if (!cennik()) nazwa.append('_').append(nrFaktury());
        nazwa.append('_').append(email);
        return TTKSeF.znakiPlikowe(nazwa.toString());
    }

    /** Czy to cennik (dla faktury false). */
    @Override public boolean cennik() { return rekord.tabela.equals("cenniki"); }

    /** @return 0 – faktura, 1 – korygująca, 2 – proforma (dla cennika bez znaczenia) */
    @Override public int rodzaj() { return rekord.get("rodzaj_faktury").l(); }

    /**
     * The per-document flag, as opposed to globalnyVatWCenie, which reads the program-wide
     * price-list setting.
     */
    @Override public boolean vatWCenie() { return rekord.get("vat_w_cenie").o(); }

    @Override public boolean globalnyVatWCenie() { return TTKSeF.daneStale.get("cennik_z_vat").o(); }

    /** Kod QR wystawionej faktury bądź null. */
    @Override public BufferedImage qr() {
        // The QR code needs the KSeF number, the matching pobrane row's meta JSON and the KSeF
        // profile named in the constant data. Any exception, such as a missing row or unparsable
        // JSON, yields null rather than propagating.
        try { String nrKsef=nrKsef(); if (nrKsef == null) return null;
              Rekord pobrana=new Rekord("pobrane","nr_ksef = "+Baza.napisSQL(nrKsef),"meta");
              return Ksef.qr(new Rekord("profile",TTKSeF.daneStale.get("profil_ksef_id").i()), new JSONObject(pobrana.get("meta").t()), 1, 2);
        } catch (Exception e) { return null; }
    }

    @Override public String nrFaktury() { return rekord.get("nr_faktury").t(); }

    /**
     * No correction reason is stored, so it is always empty.
     */
    @Override public String przyczynaKorekty() { return ""; }

    @Override public String nrFakturyKorygowanej() { return rekord.get("nr_f_kor").t(); }

    @Override public String nrKsefFakturyKorygowanej() { return rekord.get("nr_ksef_f_kor").t(); }

    @Override public String nrKsef() { return rekord.get("nr_ksef").t(); }

    @Override public LocalDate dataWystawienia() { return rekord.get("data_wystawienia").d(); }

    @Override public LocalDate dataWystawieniaKorygowanej() { return rekord.get("data_f_kor").d(); }

    @Override public LocalDate dataSprzedazy() { return rekord.get("data_sprzedazy").d(); }

    @Override public int zaplacono() { return rekord.get("zaplacono").l(); }

    @Override public LocalDate terminPlatnosci() { return rekord.get("termin").d(); }

    @Override public int formaPlatnosci() { return rekord.get("forma_platnosci").l(); }

    @Override public long zaplataCzesciowa() { return rekord.get("zaplata_cz").k(); }

    @Override public LocalDate dataZaplaty() { return rekord.get("data_zaplaty").d(); }

    /**
     * Same fallback as nazwaPliku: the recipient number, or the buyer number when the recipient is
     * blank.
     */
    @Override public String skrotOdbiorcyLubNabywcy() {
        String s=rekord.get("p3_nrkl").t(); if (s.isBlank()) s=rekord.get("p2_nrkl").t(); return s;
    }

    @Override public LocalDate dataAktualizacji() { return rekord.get("data_aktualizacji").d(); }

    @Override public List<DodatkowyOpis> uwagi() {
        List<DodatkowyOpis> u=new ArrayList<>();
        // Price lists keep remarks in uwagi and invoices in wartosc; a blank value yields an empty
        // list.
        String uwagi=rekord.get(cennik() ? "uwagi" : "wartosc").t(); if (!uwagi.isBlank()) u.add(new DodatkowyOpis(0,"Uwagi",uwagi));
        return u;
    }

    /**
     * Bank details and the footer are taken from the constant data, not from the document, so
     * every document shows the current values.
     */
    @Override public String nazwaBanku1() { return TTKSeF.daneStale.get("nazwa_banku_1").t(); }

    @Override public String nrRachunku1() { return TTKSeF.daneStale.get("nr_rachunku_1").t(); }

    @Override public String nazwaBanku2() { return TTKSeF.daneStale.get("nazwa_banku_2").t(); }

    @Override public String nrRachunku2() { return TTKSeF.daneStale.get("nr_rachunku_2").t(); }

    @Override public String stopkaFaktury() { return TTKSeF.daneStale.get("stopka_faktury").t(); }

    /**
     * Documents built from the database never report an attachment.
     */
    @Override public boolean zalacznik() { return false; }
}
