/*
 * Maps column names to typed field objects for one table row, read through TTKSeF.db and written
 * back by zapis. Constructors build an empty new row from column metadata, read an existing row by
 * id, by condition or by chosen columns, wrap a positioned ResultSet, or take explicit name/field
 * pairs with no table. Column one becomes id and the other columns become PoleBazy objects chosen
 * by SQL type. zapis inserts when id is 0 and otherwise updates only flagged fields.
 */
package pl.telrelin.ksef.baza;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.time.LocalDate;
import java.util.HashMap;

import pl.telrelin.ksef.TTKSeF;

public class Rekord extends HashMap<String, PoleBazy> {
  public String tabela;
  public long id;

  public Rekord(String tabela) throws Exception { 
    // The where id = 0 query is run only for its metadata; no row is read, so every field starts
    // at its type's default.
    try (ResultSet r = TTKSeF.db.zapytanie("select * from "+tabela+" where id = 0")) {
      ResultSetMetaData md = r.getMetaData();
      int n = md.getColumnCount();
      this.tabela = md.getTableName(1);
      this.id = 0L; //rekord jeszcze nie zapisany w bazie danych
      // Starts at 2 because column 1 is treated as the id, which goes into the id field rather
      // than into the map.
      for (int i = 2; i <= n; i++) {
        String columnName = md.getColumnName(i);
        PoleBazy pole = switch (md.getColumnType(i)) {
          case Types.TINYINT, Types.INTEGER, Types.SMALLINT -> new PoleCalkowiteBazy(0);
          case Types.BIGINT, Types.TIMESTAMP -> new PoleDuzeBazy(0L);
          case Types.DATE -> new PoleDatyBazy(null);
          case Types.VARCHAR -> new PoleTekstoweBazy("");
          case Types.REAL -> new PoleRzeczywisteBazy(0);
          case Types.BOOLEAN -> new PoleLogiczneBazy(false);
          // Column types outside the listed cases are stored as null entries.
          default -> null; 
        };
        put(columnName, pole);
      }
    }
  }

  public Rekord(String tabela, long id) throws Exception { 
    try (ResultSet r = TTKSeF.db.zapytanie("select * from "+tabela+" where id = "+id)) {
      if (!r.next()) throw new RuntimeException("brak rekordu "+id+" w tabeli "+tabela);
      wypelnieniePol(r);
    }
  }

  public Rekord(String tabela, String warunek) throws Exception { 
    try (ResultSet r = TTKSeF.db.zapytanie("select * from "+tabela+" where "+warunek)) {
      if (!r.next()) throw new RuntimeException("brak rekordu '"+warunek+"' w tabeli "+tabela);
      wypelnieniePol(r);
    }
  }

  /**
   * Utworzenie rekordu odczytanego z bazy danych, z wybranymi polami
   * 
   * @param tabela nazwa tabeli
   * @param warunek warunek wyboru, dla ktorego zakladamy, ze zapewnione jest tylko jedno trafienie
   * @param pole nazwa pierwszego pola pobieranego z rekordu
   * @param pola nazwy pozostalych pol pobieranych z rekordu
   * @throws Exception
   */
  public Rekord(String tabela, String warunek, String pole, String... pola) throws Exception { 
    // id is always selected first so wypelnieniePol can read it from column 1; e.g. pole "nazwa"
    // with pola {"nip"} gives select id,nazwa,nip from tabela where warunek.
    StringBuilder s = new StringBuilder("select id,").append(pole);
    for (String p : pola) s.append(",").append(p);
    s.append(" from ").append(tabela).append(" where ").append(warunek);
    try (ResultSet r = TTKSeF.db.zapytanie(s.toString())) {
      if (!r.next()) throw new RuntimeException("błąd rekordu '"+s+"'");
      wypelnieniePol(r);
    }
  }

  /**
   * The caller must already have moved r onto a row; only that current row is read.
   */
  public Rekord(ResultSet r) throws Exception { 
    wypelnieniePol(r);
  }

  public Rekord(String pierwszaNazwa, PoleBazy pierwszePole, Object... nazwyIPola) { 
    // With no table, zapis skips this record entirely.
    tabela = null;
    id = 0L; //rekord jeszcze nie zapisany w bazie danych
    int n = nazwyIPola.length;
    // After the first pair, names and fields must come in pairs, so an odd count such as three
    // extra arguments is rejected.
    if (n % 2 == 1) throw new RuntimeException("niepoprawna liczba nazw/pól");
    put(pierwszaNazwa, pierwszePole);
    for (int i = 0; i < n; i += 2) {
      if (nazwyIPola[i] instanceof String nazwa && nazwyIPola[i+1] instanceof PoleBazy pole) put(nazwa, pole);
      else throw new RuntimeException("niepoprawna para "+(i/2+1)+" nazwa/pole");
    }
  }

  private void wypelnieniePol(ResultSet r) throws Exception { 
    ResultSetMetaData md = r.getMetaData();
    int n = md.getColumnCount();
    tabela = md.getTableName(1);
    id = r.getLong(1);
    for (int i = 2; i <= n; i++) {
      String columnName = md.getColumnName(i);
      PoleBazy pole = switch (md.getColumnType(i)) {
        case Types.TINYINT, Types.INTEGER, Types.SMALLINT -> new PoleCalkowiteBazy(r.getInt(i));
        case Types.BIGINT, Types.TIMESTAMP -> new PoleDuzeBazy(r.getLong(i));
        case Types.DATE -> {
          long d = r.getLong(i);
          // A DATE column is read as a count of days since the epoch; checking wasNull after
          // getLong tells SQL NULL apart from day 0, which would otherwise give a real date.
          yield new PoleDatyBazy(r.wasNull() ? null : LocalDate.ofEpochDay(d));
        }
        case Types.VARCHAR -> new PoleTekstoweBazy(r.getString(i));
        case Types.REAL -> new PoleRzeczywisteBazy(r.getDouble(i));
        case Types.BOOLEAN -> new PoleLogiczneBazy(r.getBoolean(i));
        default -> null; 
      };
      put(columnName, pole);
    }
  }

  public boolean zmiana() {
    // A record with id 0 has never been saved, so it counts as changed whatever its field flags
    // say.
    if (id == 0L) return true;
    for (PoleBazy pole : values()) if (pole.zmiana) return true;
    return false;
  }

  /**
   * Zapis rekordu do bazy: wstawienie nowego (id == 0) lub aktualizacja zmienionych pol.
   */
  public void zapis() throws Exception {
    if (tabela != null) { //tylko rekord powiazany z tabela
      if (id == 0L) {
        // Builds insert into t (a,b) values (x,y) over every field in map order; the trailing
        // commas are removed after the loop.
        StringBuilder zmienne = new StringBuilder("insert into ").append(tabela).append(" (");
        StringBuilder wartosci = new StringBuilder(") values (");
        for (String pole : keySet()) {
          PoleBazy p = get(pole);
          zmienne.append(pole).append(",");
          wartosci.append(p.wartoscSQL()).append(",");
          p.zmiana = false; //po dokonaniu zapisu
        }
        wartosci.deleteCharAt(wartosci.length()-1).append(")");
        // The value returned by dodanie becomes the id, so a later zapis takes the update path.
        id = TTKSeF.db.dodanie(zmienne.deleteCharAt(zmienne.length()-1).append(wartosci).toString());
      }
      else { //zmiana istniejacej
        StringBuilder sql = new StringBuilder("update ").append(tabela).append(" set ");
        int mod = 0;
        for (String pole : keySet()) {
          PoleBazy p = get(pole);
          if (p.zmiana) {
            mod++;
            sql.append(pole).append("=").append(p.wartoscSQL()).append(",");
            p.zmiana = false; //po dokonaniu zapisu
          }
        }
        // When no field changed, no update is sent.
        if (mod != 0) TTKSeF.db.wykonanie(sql.deleteCharAt(sql.length()-1).append(" where id = ").append(id).toString());
      }
    }
  }
}
