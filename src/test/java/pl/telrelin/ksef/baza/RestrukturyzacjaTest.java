/*
 * Checks that rebuilding a table with Restrukturyzacja keeps both kinds of SQLite unique index:
 * the automatic one made for a unique column and one created by name.
 */
package pl.telrelin.ksef.baza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;

/** Przebudowa tabeli z kolumną unique (indeks automatyczny) i z indeksem unique: indeksy odtworzone jak były. */
class RestrukturyzacjaTest {
  @Test
  void indeksyPoPrzebudowie() throws Exception {
    Program.start();
    Baza db = TTKSeF.db;
    db.wykonanie("create table proba (id integer primary key autoincrement, kod varchar unique, nazwa varchar)");
    try {
      db.wykonanie("create unique index proba_nazwa on proba (nazwa)");
      db.wykonanie("insert into proba (kod, nazwa) values ('A', 'pierwsza')");
      // The empty anonymous subclass is enough to run the rebuild of proba; the inserted row gives
      // it data to carry over.
      new Restrukturyzacja(db, "proba") {};
      List<String> indeksy = new ArrayList<>();
      try (var r = db.zapytanie("select name, sql from sqlite_master where type = 'index' and tbl_name = 'proba' order by name")) {
        while (r.next())
          indeksy.add(r.getString(1) + " " + r.getString(2));
      }
      // SQLite stores no SQL text for automatic indexes, so that row reads "null"; ordering by
      // name puts the named index first.
      assertEquals(List.of("proba_nazwa CREATE UNIQUE INDEX proba_nazwa on proba (nazwa)", "sqlite_autoindex_proba_1 null"), indeksy);
      assertThrows(Exception.class, () -> db.wykonanie("insert into proba (kod, nazwa) values ('B', 'pierwsza')"));
      assertThrows(Exception.class, () -> db.wykonanie("insert into proba (kod, nazwa) values ('A', 'druga')"));
    } finally {
      // Runs even when an assertion fails, so the table never survives into a later run.
      db.wykonanie("drop table proba");
    }
  }
}
