/*
 * Rebuilds an SQLite table. It reads the table's create statement and index definitions from
 * sqlite_master and lets a subclass edit the column list in zmiany. It then renames the table to
 * tmp, creates it afresh, copies the rows, drops tmp and recreates the indexes. Each Pole pairs a
 * column definition with the expression wartosc that fills it from the old table. Each Indeks
 * keeps its name, uniqueness and column list.
 */
package pl.telrelin.ksef.baza;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;

public class Restrukturyzacja {

  protected Baza db;
  protected ArrayList<Pole> pola;
  protected ArrayList<Indeks> indeksy;


  protected Restrukturyzacja(Baza db, String tabela) throws Exception {
    this.db = db;
    // Fixed name for the old copy; the rename needs no table of that name to exist already.
    String tmp = "tmp";
    odczytPol(tabela);
    odczytIndeksow(tabela);
    zmiany();
    // In SQLite the indexes stay with the renamed table and are dropped together with tmp, which
    // is why they are read beforehand and recreated at the end.
    db.wykonanie("alter table "+tabela+" rename to "+tmp);
    kopiowaniePol(tmp, tabela);
    db.wykonanie("drop table "+tmp);
    tworzenieIndeksow(tabela);
  }


  /**
   * odczytPol sets wartosc to the column's own name, so an unchanged column copies itself; zmiany
   * can set another expression or add a Pole for a new column.
   */
  protected static class Pole {
    String nazwa, typ, wartosc;
    Pole() {}
    Pole(String nazwa, String typ, String wartosc) {
      this.nazwa = nazwa;
      this.typ = typ;
      this.wartosc = wartosc;
    }
  }


  protected static class Indeks {
    String nazwa;
    boolean unikalny;
    ArrayList<String> pola;
    Indeks() {}
    Indeks(String nazwa, String... pola) {
      this.nazwa = nazwa;
      this.pola = new ArrayList<>(); Collections.addAll(this.pola, pola);
    }
  }


  /**
   * Skips to the first '(' and then splits the text into columns. Each name runs up to a space,
   * and the rest of the definition runs up to a top-level ',' or ')'. Quoted text and nested
   * parentheses are skipped so their commas do not split. E.g. (id integer primary key, kwota real
   * default (0)) gives id with "integer primary key" and kwota with "real default (0)".
   */
  private void odczytPol(String tabela) throws Exception {
    pola = new ArrayList<>();
    ResultSet r = db.zapytanie("select sql from sqlite_master where name = '"+tabela+"'");
    r.next();
    char[] znaki = r.getString(1).toCharArray();
    r.close();
    int poz = 0;
    while (poz < znaki.length && znaki[poz] != '(') poz++;
    poz++;
    while (poz < znaki.length && znaki[poz] != ')') {
      Pole pole = new Pole();
      while (poz < znaki.length && (znaki[poz] == ' ' || znaki[poz] == ',')) poz++; //spacje przed nazwa pola
      int kon, start = poz;
      while (poz < znaki.length && znaki[poz] != ' ') poz++; //do spacji za nazwa pola
      pole.nazwa = new String(znaki, start, poz-start);
      pole.wartosc = pole.nazwa;
      while (poz < znaki.length && znaki[poz] == ' ') poz++;
      start = poz;
      while (poz < znaki.length && znaki[poz] != ',' && znaki[poz] != ')') {
        if (znaki[poz] == '\'') {
          do poz++; while (poz < znaki.length && znaki[poz] != '\'');
        }
        else if (znaki[poz] == '(') {
          int glebokosc = 1;
          while (glebokosc > 0) {
            poz++;
            if (znaki[poz] == '(') glebokosc++;
            else if (znaki[poz] == ')') glebokosc--;
          }
        }
        poz++;
      }
      // Walks back over trailing spaces so typ ends at its last non-space character.
      for (kon = poz-1; znaki[kon] == ' '; kon--); //spacje na koncu definicji pola
      pole.typ = new String(znaki, start, kon-start+1);
      pola.add(pole);
    }
  }


  private void kopiowaniePol(String tmp, String tabela) throws Exception {
    StringBuilder sql = new StringBuilder("create table ").append(tabela).append(" (");
    for (Pole pole : pola) {
      sql.append(pole.nazwa).append(' ').append(pole.typ).append(", ");
    }
    sql.delete(sql.length()-2, sql.length()).append(')');
    db.wykonanie(sql.toString());
    // insert ... select copies positionally, so the select list follows pola order, e.g. insert
    // into t select id, kwota from tmp.
    sql = new StringBuilder("insert into ").append(tabela).append(" select ");
    for (Pole pole : pola) {
      sql.append(pole.wartosc).append(", ");
    }
    sql.delete(sql.length()-2, sql.length()).append(" from ").append(tmp);
    db.wykonanie(sql.toString());
  }


  private void odczytIndeksow(String tabela) throws Exception {
    indeksy = new ArrayList<>();
    try (ResultSet r = db.zapytanie("select sql from sqlite_master where type = 'index' and tbl_name = '"+tabela+"'")) {
      while (r.next()) {
        if (r.getString(1) == null) continue; //indeks automatyczny (unique, klucz) powstaje razem z tabela
        Indeks indeks = new Indeks();
        // Parses create [unique] index name on t (cols): the second word decides unikalny, the
        // name may be in double quotes, and the columns are split on top-level commas as in
        // odczytPol.
        char[] znaki = r.getString(1).toCharArray();
        int poz = 0, kon, start;
        while (poz < znaki.length && znaki[poz] == ' ') poz++; //spacje przed slowem 'create'
        while (poz < znaki.length && znaki[poz] != ' ') poz++; //za slowem 'create'
        while (poz < znaki.length && znaki[poz] == ' ') poz++; //spacje przed slowem 'index'
        start = poz;
        while (poz < znaki.length && znaki[poz] != ' ') poz++; //za slowem 'index'
        if (new String(znaki, start, poz-start).equalsIgnoreCase("unique")) { //'unique index'
          indeks.unikalny = true;
          while (poz < znaki.length && znaki[poz] == ' ') poz++;
          while (poz < znaki.length && znaki[poz] != ' ') poz++;
        }
        while (poz < znaki.length && (znaki[poz] == ' ' || znaki[poz] == '"')) poz++; //spacje przed nazwa indeksu
        start = poz;
        while (poz < znaki.length && znaki[poz] != ' ' && znaki[poz] != '"') poz++; //do spacji za nazwa indeksu
        indeks.nazwa = new String(znaki, start, poz-start);
        indeks.pola = new ArrayList<>();
        while (poz < znaki.length && znaki[poz] != '(') poz++;
        poz++;
        while (poz < znaki.length && znaki[poz] != ')') {
          while (poz < znaki.length && (znaki[poz] == ' ' || znaki[poz] == ',')) poz++; //spacje przed nazwa pola
          start = poz;
          while (poz < znaki.length && znaki[poz] != ',' && znaki[poz] != ')') {
            if (znaki[poz] == '\'') {
              do poz++; while (poz < znaki.length && znaki[poz] != '\'');
            }
            else if (znaki[poz] == '(') {
              int glebokosc = 1;
              while (glebokosc > 0) {
                poz++;
                if (znaki[poz] == '(') glebokosc++;
                else if (znaki[poz] == ')') glebokosc--;
              }
            }
            poz++;
          }
          for (kon = poz-1; znaki[kon] == ' '; kon--); //spacje na koncu definicji pola
          indeks.pola.add(new String(znaki, start, kon-start+1));
        }
        indeksy.add(indeks);
      }
    }
  }


  private void tworzenieIndeksow(String tabela) throws Exception {
    for (Indeks indeks : indeksy) {
      // Recreates each index under its old name on the new table, e.g. create unique index ix on t
      // (a, b).
      StringBuilder sql = new StringBuilder(indeks.unikalny ? "create unique index " : "create index ").append(indeks.nazwa).append(" on ").append(tabela).append(" (");
      for (String pole : indeks.pola) {
        sql.append(pole).append(", ");
      }
      sql.delete(sql.length()-2, sql.length()).append(")");
      db.wykonanie(sql.toString());
    }
  }


  /**
   * Lets zmiany find a column by exact name; returns null when there is none.
   */
  protected Pole pole(String nazwa) {
    for (Pole p : pola) if (p.nazwa.equals(nazwa)) return p;
    return null;
  }


  /**
   * Hook called after columns and indexes are read and before the rename; this version changes
   * nothing, so the table is rebuilt with the same structure.
   */
  protected void zmiany() {}

}
