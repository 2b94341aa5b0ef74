/*
 * Builds the FA (3) XML document for an invoice straight from its database record, and declares
 * the abstract invoice model that concrete invoice classes implement. xmlFA3 reads the invoice
 * Rekord, the buyer and the optional recipient from the klienci table, the line items from
 * specyfikacja and the seller's own data from TTKSeF.daneStale. It then emits the header, the
 * parties, the Fa block, the line rows, the VAT totals, payment and the footer, in that order.
 * Amounts travel as long hundredths and become text only in the static formatting helpers at the
 * end, which also format dates and quantities.
 */
package pl.telrelin.ksef.faktury;

import java.awt.image.BufferedImage;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.pomoce.Para;
import pl.telrelin.ksef.pomoce.SumaZVat;
import pl.telrelin.ksef.pomoce.VAT;
import pl.telrelin.ksef.pomoce.XML;

// Klasa abstrakcyjna Faktury oraz metody pomocnicze do budowy dokumentu XML FA (3) z rekordu faktury.
public abstract class Faktura
{
  /**
   * Invoice kind codes as read from rodzaj_faktury; xmlFA3 tells only rodzajKor apart and writes
   * every other value as a VAT invoice.
   */
  public static final int rodzajVat=0;
  public static final int rodzajKor=1;
  public static final int rodzajPro=2;
  public static final int rodzajZal=3;
  /**
   * Labels indexed by the kind code: indexes 0 to 2 match rodzajVat, rodzajKor and rodzajPro.
   */
  public static final String[] rodzaje=new String[]{"VAT", "korygująca", "proforma"};
  /**
   * FA (3) RodzajFaktury values; xmlFA3 writes only fa3VAT and fa3KOR.
   */
  public static final String fa3VAT="VAT", fa3KOR="KOR", fa3ZAL="ZAL",
                  fa3ROZ="ROZ",fa3UPR="UPR",fa3KOR_ZAL="KOR_ZAL",fa3KOR_ROZ="KOR_ROZ";
  public static final int oznSpacja=0, oznJeden=1;
  /**
   * Payment state codes stored in zaplacono; xmlFA3 writes full payment details for zaplCalosc,
   * partial payment details for zaplCzesc, and neither for any other value.
   */
  public static final int zaplNic=0, zaplCzesc=1, zaplCalosc=2;
  public static final HashMap<Integer,String> zaplaty=new HashMap<Integer,String>();
  /**
   * Payment form codes; the number itself goes into FormaPlatnosci, and -1 means no form is
   * written.
   */
  public static final int plBrakFormyPlatnosci=-1,  // formaPlatnosci()
                          plGotowka=1,
                          plKarta=2,
                          plPrzelew=6;
  public static final HashMap<Integer,String> formy=new HashMap<Integer,String>();
  // stany faktury w KSeF
  public static final int ksNic=0, ksKolejka=1, ksZgloszona=2, ksNumer=3, ksUpo=4, ksWyslana=5;
  /**
   * Filled once when the class loads; formy has no entry for plBrakFormyPlatnosci, so HashMap.get
   * with that code returns null.
   */
  static
  {
    zaplaty.put(zaplNic,"nie");
    zaplaty.put(zaplCzesc,"częściowo");
    zaplaty.put(zaplCalosc,"tak");
    formy.put(plGotowka,"gotówka");
    formy.put(plKarta,"karta");
    formy.put(plPrzelew,"przelew");
  }

  // wyliczenie wartości brutto towarów faktury -- cenników albo nie cenników; przy błędzie 0
  public static long wartosc(long id, boolean cennik, boolean cenyTowarowZVat)
  { try
    { SumaZVat szv=new SumaZVat();
      // Each matching row adds round(cena*ilosc), with cena a long in hundredths and ilosc a
      // fractional quantity, e.g. 1250 at 2.5 gives 3125; the third argument tells SumaZVat
      // whether that value already includes VAT. Rows are chosen by the cennik flag and the
      // invoice id, and any exception, such as a failed query, yields 0 instead of propagating.
      for (Rekord towar: TTKSeF.db.listaRekordow("specyfikacja",(cennik?"cennik":"not cennik")+" and faktura_id = "+id,
                                                  null,
                                                  "ilosc","cena","stawka_vat"))
        szv.dod(Math.round(towar.get("cena").k()*towar.get("ilosc").r()),towar.get("stawka_vat").l(),cenyTowarowZVat);
      return(szv.suma.brutto);
    }
    catch(Exception w)
    { return(0);
    }
  }

  // skrót klienta faktury -- odbiorca, a jeśli go nie ma, nabywca
  public static String klient(Rekord faktura)
  { return(klient(faktura.get("p2_nrkl").t(),faktura.get("p3_nrkl").t()));
  }
  
  /**
   * A blank recipient, including one made only of whitespace, falls back to the buyer.
   */
  public static String klient(String nabywca, String odbiorca)
  { return(odbiorca.isBlank()?nabywca:odbiorca);
  }  
  
  // tekst dla części z SQL'a select, identyfikujący faktury klienta
  public static String warunekSQLKlienta(String skrot)
  { skrot=Baza.napisSQL(skrot);
    // Mirrors klient(): matches a recipient equal to skrot, or no recipient and a buyer equal to
    // skrot. The text has a top-level or, so a caller joining it with and must wrap it in
    // parentheses.
    return("p3_nrkl = "+skrot+" or (p3_nrkl = '' and p2_nrkl = "+skrot+")");
  }
  
  // tekst dla części z SQL'a select, identyfikujący faktury firmy
  public static String warunekSQLProfilu(String nip)
  { nip=Baza.napisSQL(nip);
    // Matches the NIP in any of the three party columns; the same top-level or needs parentheses
    // when combined with and.
    return("p1_nip = "+nip+" or p2_nip = "+nip+" or p3_nip = "+nip);
  }
  
  // numer faktury w numeracji seryjnej (RRMM-NNN) z kolejnego numeru i daty sprzedaży
  public static String numerSeryjnej(int n, LocalDate dataSprzedazy)
  { return(String.format("%02d%02d-%03d",dataSprzedazy.getYear()-2000,dataSprzedazy.getMonthValue(),n));
  }
  
  // nr seryjnej z nr_faktury i daty sprzedaży, jeśli prawidłowy, inaczej 0
  public static int seryjna(Rekord faktura)
  { return(seryjna(faktura.get("nr_faktury").t(),faktura.get("data_sprzedazy").d()));
  }
  
  /**
   * Reverse of numerSeryjnej: accepts exactly eight characters in the form YYMM-NNN, where 2000
   * plus YY and MM must equal the sale date's year and month. With month 3 and a number ending in
   * 03-042 it returns 42; a wrong length, year or month, a missing dash or a non-digit gives 0, as
   * does a counter of 000.
   */
  public static int seryjna(String numer, LocalDate dataSprzedazy)
  { int n=numer.length();
    if (n!=8)
      return(0);
    int c1=numer.charAt(0), c2=numer.charAt(1);
    if (c1<'0' || c1>'9' || c2<'0' || c2>'9' || 2000+(c1-'0')*10+(c2-'0')!=dataSprzedazy.getYear())
      return(0);
    c1=numer.charAt(2);
    c2=numer.charAt(3);
    if (c1<'0' || c1>'9' || c2<'0' || c2>'9' || (c1-'0')*10+(c2-'0')!=dataSprzedazy.getMonthValue())
      return(0);
    if (numer.charAt(4)!='-')
      return(0);
    c1=numer.charAt(5);
    c2=numer.charAt(6);
    int c3=numer.charAt(7);
    if (c1<'0' || c1>'9' || c2<'0' || c2>'9' || c3<'0' || c3>'9')
      return(0);
    return((c1-'0')*100+(c2-'0')*10+c3-'0');
  }  
    
  // dokument XML faktury w schemacie FA (3), zbudowany z rekordu faktury
  public static XML xmlFA3(Rekord faktura)
  { try
    { XML x=new XML()
              { public NowyElement g()
                { return(n("Faktura","xmlns","http://crd.gov.pl/wzor/2025/06/25/13775/","xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance","xmlns:xsd","http://www.w3.org/2001/XMLSchema")
                        .e(n("Naglowek").e(n("KodFormularza","kodSystemowy","FA (3)","wersjaSchemy","1-0E","FA"))
                                        .e(n("WariantFormularza","3"))
                                        .e(n("DataWytworzeniaFa",Instant.now().toString()))
                                        .e(n("SystemInfo",TTKSeF.klasaProgramu.getSimpleName()))));
                }
              };

      // strona 1 faktury (sprzedawca)
      Element podmiot1=x.n("Podmiot1").e(x.n("DaneIdentyfikacyjne").e(x.n("NIP",TTKSeF.daneStale.get("nip").t()))
                                                                             .e(x.n("Nazwa",TTKSeF.daneStale.get("nazwa").t())))
                                                        .e(x.n("Adres").e(x.n("KodKraju","PL"))
                                                                       .e(x.n("AdresL1",TTKSeF.daneStale.get("adres_1").t())))
                                              .w();
      // DaneKontaktowe is attached even when empty; the email goes in only if it has at least 3
      // characters and contains '@', the phone whenever it is non-blank, and the same rule repeats
      // for the buyer and the recipient. x.n(parent,name,text) adds a child to parent directly,
      // while x.n(name,...) chained with .e and .w builds a detached subtree that is appended
      // afterwards.
      Element dk=x.n("DaneKontaktowe").w();
      String s; 
      if (!(s=TTKSeF.daneStale.get("email").t()).isBlank() && s.length()>=3 && s.indexOf('@')!=-1)
        x.n(dk,"Email",s);
      if (!(s=TTKSeF.daneStale.get("telefon").t()).isBlank())
        x.n(dk,"Telefon",s);
      podmiot1.appendChild(dk);
      x.glowny().appendChild(podmiot1);

      // strona 2 faktury, nabywca
      Rekord nab=new Rekord("klienci","nr_klienta = "+Baza.napisSQL(faktura.get("p2_nrkl").t()));
      // The buyer is looked up by p2_nrkl; NrKlienta, JST and GV follow the contact data, and
      // their order inside Podmiot2 is the order of these calls.
      Element podmiot2=x.n("Podmiot2").e(x.n("DaneIdentyfikacyjne").e(x.n("NIP",nab.get("nip").t()))
                                                                          .e(x.n("Nazwa",nab.get("nazwa").t())))
                                              .e(x.n("Adres").e(x.n("KodKraju","PL"))
                                                             .e(x.n("AdresL1",nab.get("adres_1").t())))
                                              .w();
      dk=x.n("DaneKontaktowe").w();
      if (!(s=nab.get("email").t()).isBlank() && s.length()>=3 && s.indexOf('@')!=-1)
        x.n(dk,"Email",s);
      if (!(s=nab.get("telefon").t()).isBlank())
        x.n(dk,"Telefon",s);
      podmiot2.appendChild(dk);
      x.n(podmiot2,"NrKlienta",nab.get("nr_klienta").t());
      x.n(podmiot2,"JST","2");
      x.n(podmiot2,"GV","2");
      x.glowny().appendChild(podmiot2);
      
      // strona 3 faktury (tylko jeśli jest -- inny odbiorca niż nabywca), odbiorca
      if (!(s=faktura.get("p3_nrkl").t()).isBlank())
      { Rekord odb=new Rekord("klienci","nr_klienta = "+Baza.napisSQL(s));
        // Podmiot3 is created already attached to the root, so it lands right after Podmiot2; a
        // recipient with a blank NIP gets BrakID instead of NIP.
        Element podmiot3=x.n(x.glowny(),"Podmiot3");
        Element da=x.n(podmiot3,"DaneIdentyfikacyjne");
        if ((s=odb.get("nip").t()).isBlank())
          x.n(da,"BrakID","1");
        else
          x.n(da,"NIP",s);
        x.n(da,"Nazwa",odb.get("nazwa").t());
        podmiot3.appendChild(x.n("Adres").e(x.n("KodKraju","PL")).e(x.n("AdresL1",odb.get("adres_1").t()))  
                              .w());
        dk=x.n("DaneKontaktowe").w();
        if (!(s=odb.get("email").t()).isBlank() && s.length()>=3 && s.indexOf('@')!=-1)
          x.n(dk,"Email",s);
        if (!(s=odb.get("telefon").t()).isBlank())
          x.n(dk,"Telefon",s);
        podmiot3.appendChild(dk);
        x.n(podmiot3,"Rola","2");
        x.n(podmiot3,"NrKlienta",odb.get("nr_klienta").t());
      }
      
      // A missing sale date falls back to the issue date, so P_6 repeats P_1 in that case.
      LocalDate dw=faktura.get("data_wystawienia").d(), ds=faktura.get("data_sprzedazy").d();
      ds=ds==null?dw:ds;
      int rodzajFaktury=faktura.get("rodzaj_faktury").l();
      // The Fa children are appended in this fixed order; the totals are later inserted before
      // Adnotacje, while everything else added after the row loop goes to the end.
      Element fa=x.n("Fa").e(x.n("KodWaluty","PLN"))
                          .e(x.n("P_1",napisZDatyDoXml(dw)))
                          .e(x.n("P_2",faktura.get("nr_faktury").t()))
                          .e(x.n("P_6",napisZDatyDoXml(ds)))
                          .e(x.n("Adnotacje").e(x.n("P_16","2"))
                                             .e(x.n("P_17","2"))
                                             .e(x.n("P_18","2"))
                                             .e(x.n("P_18A","2"))
                                             .e(x.n("Zwolnienie").e(x.n("P_19N","1")))
                                             .e(x.n("NoweSrodkiTransportu").e(x.n("P_22N","1")))
                                             .e(x.n("P_23","2"))
                                             .e(x.n("PMarzy").e(x.n("P_PMarzyN","1"))))
                          .e(x.n("RodzajFaktury",rodzajFaktury==rodzajKor?fa3KOR:fa3VAT))
                   .w();
      x.glowny().appendChild(fa);
      // DaneFaKorygowanej, jeśli jest korekta
      if (rodzajFaktury==rodzajKor)
      { fa.appendChild(x.n("DaneFaKorygowanej").e(x.n("DataWystFaKorygowanej",napisZDatyDoXml(faktura.get("data_f_kor").d())))
                                               .e(x.n("NrFaKorygowanej",faktura.get("nr_f_kor").t()))
                                               .e(x.n("NrKSeF","1"))
                                               .e(x.n("NrKSeFFaKorygowanej",faktura.get("nr_ksef_f_kor").t()))
                                  .w());
      }
      // DodatkowyOpis
      s=faktura.get("klucz").t();
      String s1=faktura.get("wartosc").t();
      // DodatkowyOpis is written only when both key and value are non-blank.
      if (!s.isBlank() && !s1.isBlank())
        fa.appendChild(x.n("DodatkowyOpis").e(x.n("Klucz",s)).e(x.n("Wartosc",s1)).w());
      // <FaWiersz>
      List<Long> specId=TTKSeF.db.listaId("specyfikacja","not cennik and faktura_id = "+faktura.id,"nr_wiersza");
      // dsvwc, the global setting, says whether stored prices include VAT and drives the
      // arithmetic; fvwc, the invoice's own flag, only picks whether gross (P_9B, P_11A) or net
      // (P_9A, P_11) columns are written.
      boolean dsvwc=TTKSeF.daneStale.get("cennik_z_vat").o(), fvwc=faktura.get("vat_w_cenie").o();
      // szv accumulates current quantities, and szvk, created only for corrections, accumulates
      // the before-correction quantities; each dod call leaves that row's amounts in ostatnia,
      // which the row output reads right after.
      SumaZVat szv=new SumaZVat(), szvk=null;
      if (rodzajFaktury==rodzajKor)
        szvk=new SumaZVat();
      for (long id: specId)
      { Rekord spec=new Rekord("specyfikacja",id);
        double ilosc=spec.get("ilosc").r(), przed=spec.get("stan_przed").r();
        // A row with both quantities zero gets no FaWiersz and adds nothing to the sums, so
        // NrWierszaFa values may have gaps.
        if (ilosc==0 && przed==0)
          continue;
        Rekord towar=new Rekord("towary",spec.get("towar_id").i());
        int stawka=spec.get("stawka_vat").l();
        long cena=spec.get("cena").k();
        szv.dod(Math.round(cena*ilosc),stawka,dsvwc);
        // Both unit prices come from the one stored price: with gross prices the VAT part from
        // VAT.bvat is subtracted to get net, with net prices VAT.vat is added to get gross.
        long cenaNetto=cena-(dsvwc?VAT.bvat(cena,stawka):0),
             cenaBrutto=cena+(dsvwc?0:VAT.vat(cena,stawka));
        FaWiersz fw=new FaWiersz(x,fvwc,
                                  spec.get("nr_wiersza").l(),
                                  towar.get("nazwa").t(),
                                  towar.get("jednostka").t(),
                                  cenaBrutto,
                                  cenaNetto,
                                  stawka,
                                  towar.get("gtu").t(),
                                  towar.get("procedura").t());
        // A normal invoice gets one row. A correction gets a StanPrzed row with the before
        // quantity, then a row whose quantity is przed minus ilosc and whose values are szvk's
        // last amounts minus szv's; e.g. przed 5 and ilosc 3 give quantity 2.
        if (rodzajFaktury!=rodzajKor)
        fa.appendChild(fw.e(false,ilosc,szv.ostatnia.brutto,szv.ostatnia.netto));
      else
      { szvk.dod(Math.round(cena*przed),stawka,dsvwc);
        fa.appendChild(fw.e(true,przed,szvk.ostatnia.brutto,szvk.ostatnia.netto));
        fa.appendChild(fw.e(false,przed-ilosc,szvk.ostatnia.brutto-szv.ostatnia.brutto,
                                         szvk.ostatnia.netto-szv.ostatnia.netto));
      }
      
      }
      // The totals must precede Adnotacje, so each one is inserted before it; kor flips the sign
      // of every total for a correction, e.g. a 23% net of 10000 becomes P_13_1 -100.00.
      Element ad=x.e(fa,"Adnotacje");
      int kor=rodzajFaktury==rodzajKor?-1:1;
      // P_13_1 (P_14_1) -- jeśli są niezerowe wartości
      if (szv.dlaStawki[VAT.v23].netto!=0 || szv.dlaStawki[VAT.v23].vat()!=0)
      { fa.insertBefore(x.n("P_13_1",napisZKwotyDoXml(szv.dlaStawki[VAT.v23].netto*kor)).w(),ad);
        fa.insertBefore(x.n("P_14_1",napisZKwotyDoXml(szv.dlaStawki[VAT.v23].vat()*kor)).w(),ad);
      }
      // The 8% and 7% buckets are reported together in P_13_2 and P_14_2.
      if (szv.dlaStawki[VAT.v8].netto!=0 || szv.dlaStawki[VAT.v8].vat()!=0 || szv.dlaStawki[VAT.v7].netto!=0 || szv.dlaStawki[VAT.v7].vat()!=0)
      { fa.insertBefore(x.n("P_13_2",napisZKwotyDoXml((szv.dlaStawki[VAT.v8].netto+szv.dlaStawki[VAT.v7].netto)*kor)).w(),ad);
        fa.insertBefore(x.n("P_14_2",napisZKwotyDoXml((szv.dlaStawki[VAT.v8].vat()+szv.dlaStawki[VAT.v7].vat())*kor)).w(),ad);
      }
      if (szv.dlaStawki[VAT.v5].netto!=0 || szv.dlaStawki[VAT.v5].vat()!=0)
      { fa.insertBefore(x.n("P_13_3",napisZKwotyDoXml(szv.dlaStawki[VAT.v5].netto*kor)).w(),ad);
        fa.insertBefore(x.n("P_14_3",napisZKwotyDoXml(szv.dlaStawki[VAT.v5].vat()*kor)).w(),ad);
      }
      // The zero-rate and exempt buckets carry no VAT, so only their net goes out.
      if (szv.dlaStawki[VAT.v0].netto!=0)
        fa.insertBefore(x.n("P_13_6_1",napisZKwotyDoXml(szv.dlaStawki[VAT.v0].netto*kor)).w(),ad);
      if (szv.dlaStawki[VAT.vZw].netto!=0)
        fa.insertBefore(x.n("P_13_7",napisZKwotyDoXml(szv.dlaStawki[VAT.vZw].netto*kor)).w(),ad);
      // P_15, the gross total, is written even when it is zero.
      fa.insertBefore(x.n("P_15",napisZKwotyDoXml(szv.suma.brutto*kor)).w(),ad);
      // Platnosc
      Element platnosc=x.n(fa,"Platnosc");
      // Platnosc is appended at the end of Fa. zaplCalosc writes the paid flag with its date,
      // zaplCzesc writes the partial amount with data_zaplaty as its date, and any other state
      // writes neither.
      int zaplacono=faktura.get("zaplacono").l();
      if (zaplacono==zaplCalosc)
      { x.n(platnosc,"Zaplacono","1");
        x.n(platnosc,"DataZaplaty",napisZDatyDoXml(faktura.get("data_zaplaty").d()));
      }
      else
      { if (zaplacono==zaplCzesc)
        { x.n(platnosc,"ZnacznikZaplatyCzesciowej","1");
          platnosc.appendChild(x.n("ZaplataCzesciowa").e(x.n("KwotaZaplatyCzesciowej",napisZKwotyDoXml(faktura.get("zaplata_cz").k())))
                                                      .e(x.n("DataZaplatyCzesciowej",napisZDatyDoXml(faktura.get("data_zaplaty").d())))
                                          .w());
        }
      }
      // TerminPlatnosci appears only when a due date is stored.
      LocalDate tp=faktura.get("termin").d();
      if (tp!=null)
        platnosc.appendChild(x.n("TerminPlatnosci").e(x.n("Termin",napisZDatyDoXml(tp))).w());
        
      // forma_platnosci is written as its bare number, e.g. 6 for plPrzelew; plBrakFormyPlatnosci
      // writes no FormaPlatnosci.
      if (faktura.get("forma_platnosci").l()!=plBrakFormyPlatnosci)
        x.n(platnosc,"FormaPlatnosci",Integer.toString(faktura.get("forma_platnosci").l()));
      // 1. i/lub 2. rachunek
      if (!(s=TTKSeF.daneStale.get("nr_rachunku_1").t()).isBlank())
      { Element rb=x.n(platnosc,"RachunekBankowy");
        // Up to two RachunekBankowy blocks are written, each only when its account number is
        // non-blank; the bank name inside it is optional.
        x.n(rb,"NrRB",s);
        if (!(s=TTKSeF.daneStale.get("nazwa_banku_1").t()).isBlank())
          x.n(rb,"NazwaBanku",s);
      }
      if (!(s=TTKSeF.daneStale.get("nr_rachunku_2").t()).isBlank())
      { Element rb=x.n(platnosc,"RachunekBankowy");
        x.n(rb,"NrRB",s);
        if (!(s=TTKSeF.daneStale.get("nazwa_banku_2").t()).isBlank())
          x.n(rb,"NazwaBanku",s);
      }
      
      // Stopka
      String stopka=TTKSeF.daneStale.get("stopka_faktury").t();
      // Stopka is appended last, after Fa, and only for a non-blank footer.
      if (!stopka.isBlank())
        x.glowny().appendChild(x.n("Stopka").e(x.n("Informacje").e(x.n("StopkaFaktury",stopka)))
                                    .w());
      // Any failure above is rethrown as a RuntimeException whose message carries the original
      // exception's text; the original is not attached as the cause.
      return(x);
    }
    catch (Exception w)
    { throw new RuntimeException("formatowanie faktury do dokumentu XML FA (3)\n"+w);
    }
  }
  
  /**
   * Holds the fixed data of one specification row so that e() can emit it more than once, since a
   * correction needs two rows sharing the name, unit, prices, rate, GTU and procedure.
   */
  private static class FaWiersz
  { private final XML x;
    private final boolean fvwc;
    private final int nr, stawka;
    private final String nazwa, jed, gtu, proc;
    private final long cenaBrutto, cenaNetto;
    
    private FaWiersz(XML x, boolean fvwc, int nr, String nazwa, String jed, long cenaBrutto, long cenaNetto, int stawka, String gtu, String proc)
    { this.x=x;
      this.fvwc=fvwc;
      this.nr=nr;
      this.nazwa=nazwa;
      this.jed=jed;
      this.cenaBrutto=cenaBrutto;
      this.cenaNetto=cenaNetto;
      this.stawka=stawka;
      this.gtu=gtu;
      this.proc=proc;
    }
    
    /**
     * Each call builds a new detached FaWiersz element for the caller to append; the quantity uses
     * the XML formatter, so it has a dot and no trailing zeros.
     */
    private Element e(boolean stanPrzed, double ilosc, long wartoscBrutto, long wartoscNetto)
    { Element faWiersz=x.n("FaWiersz").e(x.n("NrWierszaFa",Integer.toString(nr)))
                                      .e(x.n("P_7",nazwa))
                                      .e(x.n("P_8A",jed))
                                      .e(x.n("P_8B",napisZIlosciBezZerDoXml(ilosc)))
                             .w();
      if (fvwc)
      { x.n(faWiersz,"P_9B",napisZKwotyDoXml(cenaBrutto));
        x.n(faWiersz,"P_11A",napisZKwotyDoXml(wartoscBrutto));
      }
      else
      { x.n(faWiersz,"P_9A",napisZKwotyDoXml(cenaNetto));
        x.n(faWiersz,"P_11",napisZKwotyDoXml(wartoscNetto));
      }
      // A stawka of VAT.vPusta leaves the row without P_12; any other value is used as an index into
      // VAT.FA3.
      if (stawka!=VAT.vPusta)
        x.n(faWiersz,"P_12",VAT.FA3[stawka]);
      if (!gtu.isBlank())
        x.n(faWiersz,"GTU",gtu);
      if (!proc.isBlank())
        faWiersz.appendChild(x.n("Procedura",proc).w());
      // StanPrzed marks the row that holds the state before correction.
      if (stanPrzed)
        faWiersz.appendChild(x.n("StanPrzed","1").w());
      return(faWiersz);
    }
  }
  
  // strony faktury
  public abstract Klient sprzedawca();
  public abstract Klient nabywca();
  public abstract Klient odbiorca();
  
  /**
   * Party data accessors that concrete invoice classes supply.
   */
  public abstract static class Klient
  { public abstract String nrKlienta();
    public abstract String nip();
    public abstract String nazwa();
    public abstract String adres1();
    public abstract String email();
    public abstract String telefon();
  }

  // jedna pozycja specyfikacji faktury
  public abstract static class Specyfikacja
  { public abstract int nrWiersza();
    public abstract double ilosc(); 
    /**
     * Defaults to false unless a subclass overrides it for before-correction rows.
     */
    public boolean stanPrzed()
    { return(false);
    }
    public abstract String gtu();
    public abstract String indeks();
    public abstract String procedura();
    public abstract String nazwa();
    public abstract int stawkaVat();
    public abstract String nazwaStawkiVat();
    public abstract double cena();
    public abstract double rabat();
    public abstract String jednostka();  
  }
  
  public abstract Specyfikacja[] specyfikacja();
  
  // ewentualne korekty tabelki VAT po podsumowaniu specyfikacji
  public void korektaTabelkiVat(SumaZVat stawki) {}
  
  public abstract String nazwaPliku();
  
  public boolean cennik()
  { return(false);
  }
  public abstract int rodzaj();
  public abstract boolean vatWCenie();
  public abstract boolean globalnyVatWCenie();
  public abstract BufferedImage qr();

  public abstract String nrFaktury();
  public abstract String przyczynaKorekty();
  public abstract String nrFakturyKorygowanej();
  public abstract String nrKsefFakturyKorygowanej();
  public abstract String nrKsef();
  public abstract LocalDate dataWystawienia();
  public abstract LocalDate dataWystawieniaKorygowanej();
  public abstract LocalDate dataSprzedazy();
  public abstract int zaplacono();
  public abstract LocalDate terminPlatnosci();
  public abstract long zaplataCzesciowa();
  public abstract LocalDate dataZaplaty();
  public abstract int formaPlatnosci();
  /**
   * Defaults to null unless a subclass overrides it.
   */
  public String skrotOdbiorcyLubNabywcy()
  { return(null);
  }
  
  /**
   * Defaults to null unless a subclass overrides it.
   */
  public LocalDate dataAktualizacji()
  { return(null);
  }
  
  public abstract List<DodatkowyOpis> uwagi();

  // dodatkowy opis faktury; nrWiersza 0 dotyczy całej faktury, inny numer jej wiersza
  public static class DodatkowyOpis
  { public final int nrWiersza;
    public final String klucz, wartosc;
    /**
     * Stores the three values as given, with no checks.
     */
    public DodatkowyOpis(int nrWiersza, String klucz, String wartosc)
    { this.nrWiersza=nrWiersza;
      this.klucz=klucz;
      this.wartosc=wartosc;
    }
  }
  
  // rachunki bankowe
  public abstract String nazwaBanku1();
  public abstract String nrRachunku1();
  public abstract String nazwaBanku2();
  public abstract String nrRachunku2();
  
  public abstract String stopkaFaktury();
    
  public abstract boolean zalacznik();

  // ilość bez końcowych zer (i bez separatora dziesiętnego, gdy zbędny)
  public static String napisZIlosciBezZer(double ilosc)
  { String s=String.format("%1.5f",ilosc);
    // Formats with five decimals in the default locale, strips trailing zeros and then drops a
    // bare decimal separator: 2.5 gives 2.50000, then 2.5; 3 gives 3.00000, then 3., then 3.
    // Digits beyond the fifth decimal are rounded away by the format first.
    int d=s.length();
    while (s.charAt(--d)=='0')
      ;
    if (s.charAt(d)<'0' || s.charAt(d)>'9')
      --d;
    return(s.substring(0,d+1));
  }

  // j.w., ale przyjazne XML
  public static String napisZIlosciBezZerDoXml(double ilosc)
  { String s=String.format((Locale)null,"%1.5f",ilosc);
    // Same stripping, but a null locale applies no localization, so the separator is always '.',
    // whatever the default locale uses.
    int d=s.length();
    while (s.charAt(--d)=='0')
      ;
    if (s.charAt(d)<'0' || s.charAt(d)>'9')
      --d;
    return(s.substring(0,d+1));
  }
  
  /**
   * kwota is in hundredths; dividing by 100. and formatting with two decimals and no localization
   * turns 12345 into 123.45 and -10000 into -100.00.
   */
  public static String napisZKwotyDoXml(long kwota)
  { return(String.format((Locale)null,"%1.2f",kwota/100.));
  }
  
  /**
   * A null date gives an empty string instead of an exception; any other date gives the ISO
   * yyyy-MM-dd form.
   */
  public static String napisZDatyDoXml(LocalDate data)
  { return(data==null?"":data.format(DateTimeFormatter.ISO_LOCAL_DATE));
  }
}
