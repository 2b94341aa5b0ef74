package pl.telrelin.ksef.ksef;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.faktury.Faktura;

/** Pomoc testów pobierania: profile KSeF (certyfikat EC, zaszyfrowany klucz PKCS#8) i faktury wysłane programem. */
final class DanePobranych {
  private static long towar;

  /** Nowy profil o tym NIP i środowisku (0 = TEST, stand-in programu). */
  static long profil(String nazwa, String nip, int srodowisko) throws Exception {
    return WysylkaTest.profil(nazwa, nip, srodowisko, ProfileKsefTest.para(nazwa, "EC", "haslo"), "haslo");
  }

  /** Nowa faktura VAT (jeden wiersz, 100,00 zł netto) dla klienta o tym NIP, zakładanego przy pierwszym użyciu. */
  static Rekord faktura(String numer, String nipNabywcy) throws Exception {
    if (TTKSeF.db.listaId("klienci", "nr_klienta = 'K" + nipNabywcy + "'", null).isEmpty()) {
      Rekord k = new Rekord("klienci");
      k.get("nr_klienta").t("K" + nipNabywcy);
      k.get("nip").t(nipNabywcy);
      k.get("nazwa").t("Nabywca " + nipNabywcy);
      k.get("adres_1").t("ul. Testowa 1, 00-001 Miasto");
      k.zapis();
    }
    if (towar == 0) {
      Rekord t = new Rekord("towary");
      t.get("nazwa").t("Usługa pobierana");
      t.get("jednostka").t("szt.");
      t.zapis();
      towar = t.id;
    }
    Rekord f = new Rekord("faktury");
    f.get("kod_faktury").t("SP");
    f.get("nr_faktury").t(numer);
    f.get("p2_nrkl").t("K" + nipNabywcy);
    f.get("data_wystawienia").d(LocalDate.now());
    f.get("data_sprzedazy").d(LocalDate.now());
    f.get("forma_platnosci").l(Faktura.plPrzelew);
    f.get("status").l(Faktura.ksKolejka);
    f.zapis();
    Rekord s = new Rekord("specyfikacja");
    s.get("faktura_id").i(f.id);
    s.get("towar_id").i(towar);
    s.get("nr_wiersza").l(1);
    s.get("ilosc").r(1);
    s.get("cena").k(10000);
    s.zapis();
    return f;
  }

  /** Wysyłka faktur programem (Ksef.fakturaDoWysylki) jako sprzedawca o tym NIP, po kolei z profili, i czekanie na status Faktura.ksWyslana. */
  static void wysylka(String nipSprzedawcy, List<Rekord> faktury, long... profile) throws Exception {
    String nip = TTKSeF.daneStale.get("nip").t();
    TTKSeF.daneStale.get("nip").t(nipSprzedawcy);
    try {
      for (int i = 0; i < faktury.size(); i++)
        Ksef.fakturaDoWysylki(profile[i % profile.length], faktury.get(i), null);
      for (Rekord f : faktury)
        Program.czekanie(() -> new Rekord("faktury", f.id).get("status").l() == Faktura.ksWyslana ? f : null);
    } finally {
      TTKSeF.daneStale.get("nip").t(nip);
    }
  }

  /** Ksef.pobieraniePaczkiFaktur z dzisiejszego dnia i czekanie na koniec. */
  static void pobranie(long profil) throws Exception {
    CountDownLatch koniec = new CountDownLatch(1);
    Ksef.pobieraniePaczkiFaktur(profil, LocalDate.now().atStartOfDay(), LocalDate.now().plusDays(1).atStartOfDay(), (odp, id) -> {
      if (odp == Ksef.OdpowiedzZwrotnej.koniec)
        koniec.countDown();
    });
    if (!koniec.await(120, TimeUnit.SECONDS))
      throw new AssertionError("pobieranie się nie skończyło");
  }
}
