package pl.telrelin.ksef.baza;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.telrelin.ksef.Opcje;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.faktury.Faktura;
import pl.telrelin.ksef.ksef.Ksef;
import pl.telrelin.ksef.okna.Postep;
import pl.telrelin.ksef.pomoce.XML;

/**
 * Obsługa bazy danych SQLite
 */
public class Baza {
    
  /*
   * tabele
   */
  
  Connection baza;
  
  // ustawienia stałe
  public static final String tabStale = "stale";
  
  // kody klasyfikacyjne
  public static final String tabKodyKlasyfikacyjne = "kodyklas";
  
  // grupy towarowe
  public static final String tabGrupyTowarowe = "grupytow";
  
  // towary
  public static final String tabTowary = "towary";
  
  // klienci, odbiorcy, kontrahenci
  public static final String tabKlienci = "klienci";
  
  // faktury
  public static final String tabFaktury = "faktury";
  
  // cenniki
  public static final String tabCenniki = "cenniki";
  
  // specyfikacja (towarów) faktur lub cenników
  public static final String tabSpecyfikacja = "specyfikacja";
  
  // profile KSeF
  public static final String tabProfile = "profile";
  
  // pobrane (faktury)
  public static final String tabPobrane = "pobrane";
  
  
  /*
   * restrukturyzacja po aktualizacjach
   */
    
  // wersje danych wymagające restrukturyzacji, od najnowszej do najstarszej
  private final long[] wersjeRestrukturyzacji = {
      0x100020000L,
      0x100010000L,
      0x100000000L,
      0x000e0000L,
      0x000d0000L,
      0x000c0000L,
      0x000b0000L,
      0x000a0000L,
      0x00090000L,
      0x00080000L,
      0x00070000L,
      0x00060000L,
      0x00050000L,
      0x00010000L,
      0
  };
    
  /**
   * Brings the database up to the newest entry of wersjeRestrukturyzacji by running, in order,
   * every step newer than the version stored in stale. The array must stay sorted from newest to
   * oldest and end with 0. A new version goes in front, and its step becomes case length-2, which
   * leaves the existing case numbers unchanged.
   */
  private void kontrolaWersji() {
    long wersjaProgramu = Opcje.wersjaZNapisu(TTKSeF.opcje.wersja());
    // The program may not be older than the newest restructuring, because the final update writes
    // that version into stale.
    if (wersjaProgramu < wersjeRestrukturyzacji[0])
      TTKSeF.bladKrytyczny(
          "Wewnętrzny błąd programu",
          "Ten program ma numer wersji " + Opcje.napisZWersji(wersjaProgramu) +
              ", podczas gdy procedura restrukturyzacji jest do wersji " + Opcje.napisZWersji(wersjeRestrukturyzacji[0]) +
              ". Proszę uruchomić poprawną wersję programu.", null);
    try {
      // sqlite_master lists the existing tables, so this tells an empty database file apart from
      // one that already holds data.
      ResultSet rs = zapytanie("select type from sqlite_master where name = 'stale'");
      long wersjaDanych;
      if (rs.next()) {
        rs.close();
        // tabela stale istnieje i należy pobrać numer wersji danych, które zawiera
        rs = zapytanie("select wersja from stale");
        wersjaDanych = Opcje.wersjaZNapisu(rs.getString("wersja"));
      } else
        // tabela stale nie istnieje i jest to najpewniej pusta baza wymagająca tworzenia przez 0 restrukturyzacji
        wersjaDanych = 0;
      rs.close();
      // jeśli dane pochodzą z nowszej wersji programu, to nie wiadomo co dalej z nimi zrobić
      if (wersjaDanych > wersjaProgramu)
        TTKSeF.bladKrytyczny(
            "Niezgodność wersji",
            "Ten program ma numer wersji " + Opcje.napisZWersji(wersjaProgramu) +
            ", podczas gdy dane w katalogu '" + TTKSeF.opcje.tekst("katalog-danych") +
            "' pochodzą z programu o nowszej wersji " + Opcje.napisZWersji(wersjaDanych) + ".", null);
      // czy restrukturyzacja?
      int numerWersji = 0;
      // Finds the index of the first version not newer than the data; every entry before it is a
      // pending step. The trailing 0 stops the scan for any non-negative data version. Example:
      // data at 0x000e0000 stops at index 3, giving three steps.
      while (wersjeRestrukturyzacji[numerWersji] > wersjaDanych)
        numerWersji++;
      if (numerWersji > 0) {
        TTKSeF.log.info("restrukturyzacja z " + Opcje.napisZWersji(wersjaDanych) + " do " + Opcje.napisZWersji(wersjeRestrukturyzacji[0]));
        // Progress is reported as a fraction of the step count: part p of step k out of n steps is
        // (k + p) / n.
        Postep postep = new Postep(null, "Restrukturyzacja", null, 1000000);
        int krokow = numerWersji;
        int krok = 0;
        do {
          // krok restrukturyzacji
          numerWersji--;
          TTKSeF.log.fine("krok z " + Opcje.napisZWersji(wersjeRestrukturyzacji[numerWersji + 1]) + " do " + Opcje.napisZWersji(wersjeRestrukturyzacji[numerWersji]));
          // Maps the array index of the target version to a fixed step number. With 15 entries,
          // going to index 13 is case 0 and going to index 0 is case 13. In the example above,
          // data at index 3 runs cases 11, 12 and 13.
          switch (wersjeRestrukturyzacji.length - numerWersji - 2) {
            case 0: // nowa baza danych
              // ustawienia stałe
              wykonanie(
                  "create table " + tabStale + " (id integer primary key autoincrement, wersja varchar, nip varchar, nazwa varchar, adres_1 varchar, email varchar," +
                          " telefon varchar, nr_rachunku_1 varchar, nazwa_banku_1 varchar, nr_rachunku_2 varchar, nazwa_banku_2 varchar, stopka_faktury varchar," +
                          " cennik_z_vat boolean, biezacy_rok smallint, biezacy_miesiac smallint, druk_z_kopia boolean, liczba_dni_przelewu smallint, wyswietlac_stawki_vat boolean," +
                          " krotka_faktura_korygujaca boolean, sprzedaz_od_netto boolean, domyslny_kod_faktury varchar, domyslna_grupa_towarowa varchar," +
                          " klucz_do_gus varchar, token_ksef varchar)");
              postep.stan((krok + 0.5) / krokow, krok + ".1");
              // The version '0.0.0' is replaced by the newest version after the last step. The
              // defaults 'SP' and 'US' match the rows inserted in case 1.
              wykonanie( // ustawienia stale
                  "insert into " + tabStale + " (wersja, liczba_dni_przelewu, domyslny_kod_faktury, domyslna_grupa_towarowa) values ('0.0.0', 14, 'SP', 'US')");
              break;
            case 1: // stworzenie tabel: kody klasyfikacyjne, grupy towarowe, towary, klienci
              wykonanie( // kody klasyfikacyjne
                  "create table " + tabKodyKlasyfikacyjne + " (id integer primary key autoincrement, kod varchar, opis varchar)");
              wykonanie( // kody klasyfikacyjne - baza
                  "insert into " + tabKodyKlasyfikacyjne + " (kod, opis) values ('SP', 'faktura sprzedaży')");
              postep.stan((krok + 0.25) / krokow, krok + ".1");
              wykonanie( // grupy towarowe
                  "create table " + tabGrupyTowarowe + " (id integer primary key autoincrement, grupa varchar, opis varchar)");
              wykonanie( // grupy towarowe - baza
                  "insert into " + tabGrupyTowarowe + " (grupa, opis) values ('US', 'usługi/towary')");
              postep.stan((krok + 0.5) / krokow, krok + ".2");
              wykonanie( // towary
                  "create table " + tabTowary + " (id integer primary key autoincrement, indeks varchar, nazwa varchar, grupa varchar, jednostka varchar," +
                          " cena_sp_1 bigint, cena_sp_2 bigint, cena_sp_dew integer, stawka_vat smallint, gtu varchar, procedura varchar)");
              postep.stan((krok + 0.75) / krokow, krok + ".3");
              wykonanie( // klienci
                  "create table " + tabKlienci + " (id integer primary key autoincrement, nr_klienta varchar, nip varchar, nazwa varchar, adres_1 varchar," +
                          " kod_ue varchar, kod_kraju varchar, email varchar, telefon varchar, uwagi varchar, seryjny boolean)");
              break;
            case 2: // w tabeli towary jest cena dewizowa zamiast cena_sp_dew
              // Only the field list is edited in zmiany: cena_sp_dew becomes cena_dewizowa of type
              // bigint, with its value taken from cena_sp_dew.
              new Restrukturyzacja(this, tabTowary) {
                @Override
                protected void zmiany() {
                  Pole p = pole("cena_sp_dew");
                  p.nazwa = "cena_dewizowa";
                  p.typ = "bigint";
                  p.wartosc = "cena_sp_dew";
                }
              };
              break;
            case 3: // tworzenie tabel: faktury, cenniki, specyfikacja
              wykonanie( // faktury
                  "create table " + tabFaktury + " (id integer primary key autoincrement, kod_faktury varchar, nr_ksef varchar, p2_nrkl varchar, p3_nrkl varchar, kod_waluty varchar," +
                          " data_wystawienia date, nr_faktury varchar, data_sprzedazy date, rodzaj_faktury tinyint, klucz varchar, wartosc varchar, vat_w_cenie boolean," +
                          " przyczyna_korekty varchar, data_f_kor date, nr_f_kor varchar, oznacznik_ksef tinyint, nr_ksef_f_kor varchar, zaplacono tinyint," +
                          " data_zaplaty date, zaplata_cz bigint, termin date, opis_terminu varchar, forma_platnosci tinyint, stopka_faktury varchar)");
              postep.stan((krok + 0.4) / krokow, krok + ".1");
              wykonanie( // cenniki
                  "create table " + tabCenniki + " (id integer primary key autoincrement, p2_nip varchar, data_aktualizacji date, p2_nrkl varchar, p3_nrkl varchar, vat_w_cenie boolean," +
                          " uwagi varchar)");
              postep.stan((krok + 0.8) / krokow, krok + ".2");
              wykonanie( // specyfikacja (towary) faktur lub cenników
                  "create table " + tabSpecyfikacja + " (id integer primary key autoincrement, cennik boolean, faktura_id bigint, towar_id bigint, nr_wiersza integer, ilosc real," +
                          " cena bigint, stawka_vat smallint, stan_przed real)");
              break;
            case 4: // usunięcie pola stopka_faktury z tabeli faktury
              new Restrukturyzacja(this, tabFaktury) {
                @Override
                protected void zmiany() {
                  pola.remove(pole("stopka_faktury"));
                }
              };
              break;
            case 5: // ustawienie bieżącego miesiąca i roku w ustawieniach
              // Every row of stale gets January of the year the program started.
              wykonanie("update " + tabStale + " set biezacy_miesiac = 1, biezacy_rok = " + TTKSeF.czasStartu.getYear());
              break;
            case 6: // usunięcie pól bieżący miesiąc i rok
              new Restrukturyzacja(this, tabStale) {
                @Override
                protected void zmiany() {
                  pola.remove(pole("biezacy_miesiac"));
                  pola.remove(pole("biezacy_rok"));
                }
              };
              break;
            case 7: // dodanie znacznika seryjna do faktur
              postep.stan((krok + 0.0) / krokow, "dodawanie pola seryjna");
              // The column must exist before oznaczenieFakturSeryjnych writes it through Rekord.
              wykonanie("alter table " + tabFaktury + " add column seryjna boolean");
              postep.stan((krok + 0.5) / krokow, "wypełnianie pola seryjna");
              oznaczenieFakturSeryjnych();
              break;
            case 8: // dodanie tabeli profile, nowych pól do stale i faktury
              postep.stan((krok + 0.0) / krokow, "tworzenie tabeli profile");
              wykonanie( // profile KSeF
                  "create table " + tabProfile + " (id integer primary key autoincrement, nazwa varchar, srodowisko tinyint," +
                          " certyfikat varchar, klucz varchar, haslo varchar, token_dostepu varchar, waznosc_dostepu timestamp," +
                          " token_odswiezania varchar, waznosc_odswiezania timestamp)");
              postep.stan((krok + 0.4) / krokow, "dodawanie pola profil_ksef_id do stale");
              wykonanie("alter table " + tabStale + " add column profil_ksef_id bigint");
              postep.stan((krok + 0.5) / krokow, "dodawanie pola status do faktury");
              wykonanie("alter table " + tabFaktury + " add column status integer");
              postep.stan((krok + 0.6) / krokow, "dodawanie pola sesja_ksef do faktury");
              wykonanie("alter table " + tabFaktury + " add column sesja_ksef varchar");
              postep.stan((krok + 0.7) / krokow, "dodawanie pola nr_w_sesji do faktury");
              wykonanie("alter table " + tabFaktury + " add column nr_w_sesji varchar");
              postep.stan((krok + 0.8) / krokow, "dodawanie pola upo do faktury");
              wykonanie("alter table " + tabFaktury + " add column upo varchar");
              postep.stan((krok + 0.9) / krokow, "dodawanie pola qr do faktury");
              wykonanie("alter table " + tabFaktury + " add column qr varchar");
              break;
            case 9: { // tabela profile - dodanie pól klucz_publiczny i nip, tworzenie tabeli pobrane
              postep.stan((krok + 0.0) / krokow, "dodawanie pola klucz_publiczny do profile");
              wykonanie("alter table " + tabProfile + " add column klucz_publiczny varchar");
              postep.stan((krok + 0.2) / krokow, "dodawanie pola nip do profile");
              wykonanie("alter table " + tabProfile + " add column nip varchar");
              postep.stan((krok + 0.4) / krokow, "wypełnienie pola nip w profile");
              // The profile NIP is copied from the first stale row; with no row or a null NIP, ten
              // zeros are used. The update has no condition, so every profile gets the same value.
              ResultSet r = zapytanie("select nip from " + tabStale);
              String nip = null;
              if (r.next())
                nip = r.getString(1);
              r.close();
              if (nip == null)
                nip = "0000000000";
              wykonanie("update " + tabProfile + " set nip = " + Baza.napisSQL(nip));
              postep.stan((krok + 0.6) / krokow, "tworzenie tabeli pobrane");
              wykonanie( // pobrane
                      "create table " + tabPobrane + " (id integer primary key autoincrement, nr_faktury varchar, nr_ksef varchar," +
                              " czas timestamp, p1_nip varchar, meta varchar, xml varchar)");
            } break;
            case 10: // pobrane: dodanie pól p2_nip i p3_nip i ich wypełnienie
              postep.stan((krok + 0.0) / krokow, "dodawanie pola p2_nip do pobrane");
              wykonanie("alter table " + tabPobrane + " add column p2_nip varchar");
              postep.stan((krok + 0.3) / krokow, "dodawanie pola p3_nip do pobrane");
              wykonanie("alter table " + tabPobrane + " add column p3_nip varchar");
              postep.stan((krok + 0.6) / krokow, "wypełnienie pól p2_nip i p3_nip w pobrane");
              // Runs only after both columns exist, since each record writes p2_nip and p3_nip.
              wypelnieniePolNipowNabywcyIOdbiorcy();
              break;
            case 11: // stale: dodanie pola formy płatności
              wykonanie("alter table " + tabStale + " add column forma_platnosci tinyint");
              wykonanie("update " + tabStale + " set forma_platnosci = " + Faktura.plPrzelew); // domyślna forma płatności
              break;
            case 12: // dodanie pól certyfikatu (ważność i numer)
              postep.stan((krok + 0.0) / krokow, "dodawanie pola waznosc_publicznego do profile");
              wykonanie("alter table " + tabProfile + " add column waznosc_publicznego timestamp");
              postep.stan((krok + 0.2) / krokow, "dodawanie pola id_publicznego do profile");
              wykonanie("alter table " + tabProfile + " add column id_publicznego varchar");
              postep.stan((krok + 0.4) / krokow, "wyzerowanie pola klucz_publiczny w profile");
              wykonanie("update profile set klucz_publiczny = ''");
              break;
            case 13: { // pobrane: dodanie pola czas_wpisu
              postep.stan((krok + 0.0) / krokow, "dodawanie pola czas_wpisu do pobrane");
              wykonanie("alter table " + tabPobrane + " add column czas_wpisu timestamp");
              postep.stan((krok + 0.2) / krokow, "wypełnienie pól p2_nip i p3_nip w pobrane");
              // The id list is read once before the loop, so its size fixes the progress scale.
              List<Long> listaId = listaId(tabPobrane, null, null);
              int i = 0;
              TTKSeF.db = this; // Rekord korzysta z bazy danych udostępnionej w TTKSeF
              for (long id : listaId) {
                Rekord r = new Rekord(Baza.tabPobrane, "id = " + id, "meta", "czas_wpisu");
                // czas_wpisu comes from permanentStorageDate in the JSON stored in meta. A record
                // whose meta is not JSON or lacks that key throws, which ends the restructuring
                // with a fatal error.
                r.get("czas_wpisu").c(Ksef.czasZHttp(new JSONObject(r.get("meta").t()).getString("permanentStorageDate")));
                r.zapis();
                i++;
                // Progress is refreshed only every 32 records.
                if (i % 32 == 0)
                  postep.stan((krok + (0.2 + 0.8 * i / listaId.size())) / krokow, "pobrane " + i);
              }
            } break;
          }
          krok++;
          postep.stan((1.0 * krok) / krokow, Integer.toString(krok));
        } while (numerWersji > 0);
        // zapisanie numeru aktualnej wersji w bazie danych
        wykonanie("update " + tabStale + " set wersja = '" + Opcje.napisZWersji(wersjeRestrukturyzacji[0]) + "'");
        postep.koniec();
      }
    }
    catch (Exception e) {
      // Any failure in the check or in a step ends the program. The version in stale is written
      // only after the last step, so after a failure it still names the old version.
      TTKSeF.bladKrytyczny("Błąd danych", "Błąd kontroli/restrukturyzacji danych.", e);
    }
  } // kontrolaWersji
  
  
  /**
   * Wypełnia pola NIP nabywcy (p2_nip) i odbiorcy (p3_nip) w tabeli {@link Baza#tabPobrane} dla wpisów z niepustym XML,
   * na podstawie XML w tym rekordzie.
   */
  private void wypelnieniePolNipowNabywcyIOdbiorcy() {
    // Each record is handled on its own and its exceptions are ignored, so one unparsable XML
    // leaves only that record's NIP fields unset. Records with blank XML are skipped.
    TTKSeF.db = this; // Rekord korzysta z bazy danych udostępnionej w TTKSeF
    for (long id: listaId(Baza.tabPobrane, null, null)) {
      try {
        Rekord r = new Rekord(Baza.tabPobrane, id);
        String xml = r.get("xml").t();
        if (!xml.isBlank()) {
          XML x = new XML(xml);
          r.get("p2_nip").t(x.t(x.e(x.glowny(), "Podmiot2", "DaneIdentyfikacyjne", "NIP")));
          r.get("p3_nip").t(x.t(x.e(x.glowny(), "Podmiot3", "DaneIdentyfikacyjne", "NIP")));
          r.zapis();
        }
      } catch (Exception ignored) {}
    }
  } // wypelnieniePolNipowNabywcyIOdbiorcy
  
  
  /**
   * Wypełnia pole seryjna w tabeli {@link Baza#tabFaktury} na podstawie {@link Faktura#seryjna}
   * i ustawia kod waluty na PLN.
   */
  private void oznaczenieFakturSeryjnych() {
    // zmiana is set by hand so both fields are saved even when the new value equals the one read,
    // because setters flag only real changes. Every invoice also gets kod_waluty PLN. An error
    // skips only that record.
    TTKSeF.db = this; // Rekord korzysta z bazy danych udostępnionej w TTKSeF
    for (long id: listaId(Baza.tabFaktury, null, null)) {
      try {
        Rekord r = new Rekord(Baza.tabFaktury, id);
        PoleBazy p = r.get("seryjna");
        p.o(Faktura.seryjna(r) != 0);
        p.zmiana = true;
        p = r.get("kod_waluty");
        p.t("PLN");
        p.zmiana = true;
        r.zapis();
      } catch (Exception ignored) {}
    }
  } // oznaczenieFakturSeryjnych
  
  
  public Baza() {
    try {
      // katalog musi istnieć
      Path p = TTKSeF.opcje.katalog("katalog-danych");
      // createDirectories accepts an existing directory. The SQLite driver then creates the
      // database file if it is absent, and kontrolaWersji sees that as version 0.
      Files.createDirectories(p);
      // dopisanie pliku bazy danych
      p = p.resolve(TTKSeF.opcje.program + ".sqlite");
      String plik = p.toString();
      TTKSeF.log.info("otwarcie bazy danych " + plik);
      Class.forName("org.sqlite.JDBC");
      baza = DriverManager.getConnection("jdbc:sqlite:" + plik);
      // The restructuring steps set TTKSeF.db to this object themselves, since Rekord reads the
      // database from there.
      kontrolaWersji();
    }
    catch (Exception e) {
      // Any failure creating the directory, loading the driver, connecting or checking the version
      // is fatal.
      TTKSeF.bladKrytyczny("Błąd bazy danych", "Nie można otworzyć bazy danych.", e);
    }
  }
  
  /**
   * Zamyka połączenie z bazą danych.
   */
  public void zamkniecie() {
    // Errors on close are ignored; if opening failed, baza stays null and nothing is closed.
    if (baza != null)
      try {
        TTKSeF.log.info("zamknięcie bazy danych");
        baza.close();
      }
      catch (Exception ignored) {}
  } // zamkniecie                                                 
  
  /**
   * Wykonuje zapytanie do bazy danych
   * @param sql zapytanie SQL
   * @return obiekt {@link ResultSet}
   * @throws Exception w razie błędu
   */
  public ResultSet zapytanie(String sql) throws Exception {
    Statement st = baza.createStatement();
    // The statement closes together with its ResultSet, so callers must close the returned
    // ResultSet to free it.
    st.closeOnCompletion();
    return st.executeQuery(sql);
  } // zapytanie
  
  /**
   * Wykonuje polecenie do bazy danych
   * @param sql polecenie
   * @throws Exception w razie błędu
   */
  public void wykonanie(String sql) throws Exception {
    try (Statement st = baza.createStatement()) {
      st.executeUpdate(sql);
    }
  } // wykonanie
  
  /**
   * Dodaje rekord do bazy danych
   * @param sql polecenie dodania rekordu
   * @return id dodanego rekordu
   * @throws Exception w razie błędu
   */
  public long dodanie(String sql) throws Exception {
    try (Statement st = baza.createStatement()) {
      // Returns the key generated for the inserted row; zero affected rows or no key raise
      // SQLException.
      int i = st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
      if (i == 0)
        throw new SQLException("nieudane dodanie rekordu \"" + sql + "\"");
      // Closing the statement closes its key result set too.
      ResultSet r = st.getGeneratedKeys();
      if (!r.next())
        throw new SQLException("brak id \"" + sql + "\"");
      long id = r.getLong(1);
      r.close();
      return id;
    }
  } // dodanie
  
  /**
   * Usuwa rekord
   * @param tabela tabela
   * @param id identyfikator rekordu
   * @throws Exception w razie błędu
   */
  public void usuniecie(String tabela, long id) throws Exception {
    wykonanie("delete from " + tabela + " where id = " + id);
  } // usuniecie
  
  /**
   * Sprawdza istnienie rekordu
   * @param tabela tabela bazy danych
   * @param warunek warunek dla rekordu
   * @return true, jeśli rekord istnieje
   */
  public boolean istnieje(String tabela, String warunek) {
    try {
      // Any SQL error, including a malformed warunek, reads as no record.
      ResultSet r = zapytanie("select id from " + tabela + " where " + warunek);
      boolean jest = r.next();
      r.close();
      return jest;
    }
    catch (Exception e) {
      return false;
    }
  } // istnieje
  
  /**
   * Pobiera rekord z bazy danych
   * @param tabela tabela bazy danych
   * @param warunek warunek wyboru rekordu lub null dla pierwszego
   * @param pola pola lub puste na wszystkie
   * @return rekord lub null w razie błędu
   */
  public Rekord rekord(String tabela, String warunek, String ... pola) {
    Rekord r;
    try {
      // konstruowanie zapytania
      StringBuilder s = new StringBuilder("select ");
      // When fields are named, id is always selected in front of them.
      if (pola.length == 0)
        s.append("*");
      else {
        s.append("id");
        for (String p: pola)
          s.append(",").append(p);
      }
      s.append(" from ").append(tabela);
      if (warunek != null)
        s.append(" where ").append(warunek);
      // wykonanie zapytania - pobranie rekordu
      ResultSet o = TTKSeF.db.zapytanie(s.toString());
      if (o.next())
        r = new Rekord(o);
      else
        r = null;
      o.close();
    }
    catch (Exception e) {
      r = null;
    }
    return r;
  } // rekord
  
  /**
   * Tworzy listę identyfikatorów id rekordów
   * @param tabela nazwa tabeli
   * @param warunek warunek dla rekordów lub null dla braku
   * @param kolejnosc kolejność będąca listą pól rozdzieloną przecinkami lub null dla braku
   * @return lista identyfikatorów id
   */
  public List<Long> listaId(String tabela, String warunek, String kolejnosc) {
    List<Long> identyfikatory = new ArrayList<>();
    try {
      // konstruowanie zapytania
      StringBuilder s = new StringBuilder("select id from ");
      s.append(tabela);
      if (warunek != null)
        s.append(" where ").append(warunek);
      if (kolejnosc != null)
        s.append(" order by ").append(kolejnosc);
      // wykonanie zapytania - pobranie listy id
      ResultSet o = zapytanie(s.toString());
      // On error the list holds only the ids read so far, possibly none.
      while (o.next())
        identyfikatory.add(o.getLong(1));
      o.close();
    }
    catch (Exception ignored) {
    }
    return identyfikatory;
  } // listaId
  
  /**
   * Tworzy listę rekordów
   * @param tabela nazwa tabeli
   * @param warunek warunek dla rekordów lub null dla braku
   * @param kolejnosc kolejność będąca listą pól rozdzieloną przecinkami lub null dla braku
   * @param pola pola do zwrócenia lub puste dla wszystkich
   * @return lista rekordów
   */
  public List<Rekord> listaRekordow(String tabela, String warunek, String kolejnosc, String ... pola) {
    List<Rekord> rekordy = new ArrayList<>();
    try {
      // konstruowanie zapytania
      StringBuilder s = new StringBuilder("select ");
      if (pola.length == 0)
        s.append("*");
      else {
        s.append("id");
        for (String p: pola)
          s.append(",").append(p);
      }
      s.append(" from ").append(tabela);
      if (warunek != null)
        s.append(" where ").append(warunek);
      if (kolejnosc != null)
        s.append(" order by ").append(kolejnosc);
      // wykonanie zapytania - pobranie listy rekordów
      ResultSet o = TTKSeF.db.zapytanie(s.toString());
      while (o.next())
        rekordy.add(new Rekord(o));
      o.close();
    }
    catch (Exception ignored) {
    }
    return rekordy;
  } // listaRekordow
  
  /**
   * @param dana wartość danej
   * @return wartość danej sformatowana do postaci akceptowanej przez bazę danych
   */
  public static String napisSQL(String dana) {
    // Doubles each single quote and wraps the text in quotes: ab'c becomes 'ab''c'. A null
    // argument throws NullPointerException.
    return "'" + dana.replace("'","''") + "'";
  } // napisSQL
  
  /**
   * @param dana wartość danej
   * @return wartość danej sformatowana do postaci akceptowanej przez bazę danych
   */
  public static String napisSQL(long dana) {
    return Long.toString(dana);
  } // napisSQL
  
  /**
   * @param dana wartość danej lub null
   * @return wartość danej sformatowana do postaci akceptowanej przez bazę danych
   */
  public static String napisSQL(LocalDate dana) {
    // Dates are stored as day numbers counted from 1970-01-01: 1970-01-11 becomes 10.
    return (dana == null ? "NULL" : Long.toString(dana.toEpochDay()));
  } // napisSQL
  
  /**
   * @param dana wartość danej
   * @return wartość danej sformatowana do postaci akceptowanej przez bazę danych
   */
  public static String napisSQL(double dana) {
    return Double.toString(dana);
  } // napisSQL
    
  /**
   * @param dana wartość danej
   * @return wartość danej sformatowana do postaci akceptowanej przez bazę danych
   */
  public static String napisSQL(boolean dana) {
    // Booleans are stored as 1 or 0.
    return (dana ? "1" : "0");
  } // napisSQL

} // Baza
