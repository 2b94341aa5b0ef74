/*
 * Edits a KSeF profile record: name, NIP, environment, certificate, private key and key password.
 * A new profile is prefilled with the NIP from the fixed data and with the certificate, key and
 * password of the profile whose id is in "profil_ksef_id". wyborPliku loads the certificate and
 * key from files into the record as text. PoleSkrotu shows that text shortened, and a label beside
 * it describes the decoded certificate or key. zapis requires a unique name, a parsable
 * certificate, a key that decodes with the password, and an RSA or ECDSA pair, before the
 * superclass save runs.
 */
package pl.telrelin.ksef.ksef;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Baza;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.OknoRekordu;
import pl.telrelin.ksef.okna.PanelSiatkowy;
import pl.telrelin.ksef.okna.pola.PoleHasla;
import pl.telrelin.ksef.okna.pola.PoleNIP;
import pl.telrelin.ksef.okna.pola.PolePrzelacznika;
import pl.telrelin.ksef.okna.pola.PoleTekstowe;
import pl.telrelin.ksef.okna.pola.PoleTekstoweWielkoliterowe;

public class EdycjaProfilu extends OknoRekordu
  {
  /**
   * The name field is kept so that the name errors in zapis can point at it.
   */
  private final PoleTekstoweWielkoliterowe poleNazwy;
  /**
   * The file chooser opens in this directory. It is reset to the parent of each chosen file, so
   * the next chooser starts where the last one ended.
   */
  private Path katalogDomyslny;

  public EdycjaProfilu(Rekord rekord)
    {
    super(rekord);
    // For a new record (id 0) the environment defaults to PROD, stored as its ordinal.
    if (rekord.id==0)
      {
      rekord.get("nip").t(TTKSeF.daneStale.get("nip").t());
      rekord.get("srodowisko").l(Ksef.Srodowiska.PROD.ordinal());
      // Copying from the default profile is best effort: any exception, for example a missing
      // profile, is swallowed, and the new profile simply starts without certificate, key and
      // password.
      try
        {
        Rekord domyslny = new Rekord("profile",TTKSeF.daneStale.get("profil_ksef_id").i());
        rekord.get("certyfikat").t(domyslny.get("certyfikat").t());
        rekord.get("klucz").t(domyslny.get("klucz").t());
        rekord.get("haslo").t(domyslny.get("haslo").t());
        }
      catch (Exception z) {}
      }

    PanelSiatkowy p = new PanelSiatkowy();
    // A weight of 0 and no fill keep each field at its preferred width.
    p.weightx(0).fill(GridBagConstraints.NONE);

    p.top(8).bottom(0).add(0,0,new JLabel("Nazwa"));
    poleNazwy = new PoleTekstoweWielkoliterowe(16,JTextField.LEFT,rekord.get("nazwa"),this);
    p.top(4).add(0,1,poleNazwy);
    p.top(8).bottom(0).add(1,0,new JLabel("NIP"));
    p.top(4).add(1,1,new PoleNIP(rekord.get("nip"),this));

    p.top(8).add(0,2,new JLabel("Środowisko"));
    // The labels are built in ordinal order, the same form used for the environment value written
    // for new profiles. Each label shows the constant's name followed by its url.
    String[] sr = new String[Ksef.Srodowiska.values().length];
    for (int i=0;i<sr.length;i++)
      {
      sr[i] = Ksef.Srodowiska.values()[i].name() + " " + Ksef.Srodowiska.values()[i].url;
      }
    // The switch spans three grid rows, and gridheight is reset to 1 right after so later cells
    // are not affected.
    p.gridheight(3).add(0,3,new PolePrzelacznika(sr,null,BoxLayout.PAGE_AXIS,rekord.get("srodowisko"),this));
    p.gridheight(1);

    p.add(2,0,new JLabel("Certyfikat"));
    PoleSkrotu poleCertyfikatu = new PoleSkrotu(18,rekord.get("certyfikat"),this);
    p.top(4).add(2,1,poleCertyfikatu);
    String s;
    // If the stored certificate is missing or cannot be parsed, the label shows a single space.
    // This keeps a text height, which the fixed label size below is based on.
    try
      {
      s = Ksef.opisCertyfikatu(Ksef.certyfikatZBase64(rekord.get("certyfikat").t()));
      }
    catch (Exception e)
      {
      s = " ";
      }
    JLabel plikCertyfikatu = new JLabel(s);
    // Both description labels share this fixed 720-pixel width, so a long description does not
    // resize the grid.
    Dimension d = new Dimension(720,plikCertyfikatu.getPreferredSize().height);
    plikCertyfikatu.setPreferredSize(d);
    p.add(2,2,new JButton(new AbstractAction("Znajdź plik CRT")
      { public void actionPerformed(ActionEvent e) { EdycjaProfilu.this.wyborPliku("certyfikatu","crt",poleCertyfikatu,plikCertyfikatu); }}));
    // The description sits on its own row under the field, spanning four columns.
    p.gridwidth(4).bottom(8).add(3,1,plikCertyfikatu);
    p.gridwidth(1).bottom(0);

    p.add(4,0,new JLabel("Klucz"));
    PoleSkrotu poleKlucza = new PoleSkrotu(18,rekord.get("klucz"),this);
    p.top(4).add(4,1,poleKlucza);
    try
      {
      // The key is decoded with the current password, so a wrong or missing password leaves the
      // label blank.
      PrivateKey klucz = Ksef.kluczPrywatnyZBase64(rekord.get("klucz").t(),rekord.get("haslo").t());
      s = klucz.getAlgorithm() + "/" + klucz.getFormat();
      }
    catch (Exception e)
      {
      s = " ";
      }
    JLabel plikKlucza = new JLabel(s);
    plikKlucza.setPreferredSize(d);
    p.add(4,2,new JButton(new AbstractAction("Znajdź plik KEY")
      { public void actionPerformed(ActionEvent e) { EdycjaProfilu.this.wyborPliku("klucza","key",poleKlucza,plikKlucza); }}));
    p.gridwidth(4).bottom(8).add(5,1,plikKlucza);
    p.gridwidth(1).bottom(0);

    p.top(8).add(6,0,new JLabel("Haslo"));
    p.top(4).add(6,1,new PoleHasla(16,rekord.get("haslo"),this));

    add(p,BorderLayout.NORTH);

    // The chooser starts in the Downloads folder under the user's home, or in the home itself if
    // that folder is missing.
    katalogDomyslny = Path.of(System.getProperty("user.home")).resolve("Downloads");
    if (!Files.isDirectory(katalogDomyslny))
      katalogDomyslny = Path.of(System.getProperty("user.home"));
    }

  private void wyborPliku(String ktory,String typ,PoleSkrotu pole,JLabel plik)
    {
    JFileChooser d = new JFileChooser(katalogDomyslny.toString());
    d.setDialogTitle("Plik "+ktory);
    d.setFileSelectionMode(JFileChooser.FILES_ONLY);
    d.setFileFilter(new FileNameExtensionFilter("(*."+typ+")",typ));
    // The file is accepted only if it is readable and its size is between 1 and 100000 bytes.
    if (d.showOpenDialog(dialog)==JFileChooser.APPROVE_OPTION)
      {
      String s = d.getSelectedFile().getAbsolutePath();
      Path p = Path.of(s);
      katalogDomyslny = p.getParent();
      if (Files.isReadable(p))
        {
        try
          {
          long wielkosc = Files.size(p);
          if (wielkosc==0)
            throw new Exception("plik jest pusty");
          if (wielkosc>100000)
            throw new Exception("plik jest za duży");
          // The content is written straight into the record field, since PoleSkrotu is disabled
          // and cannot be typed into. It stays there even if decoding below fails, so only zapis
          // rejects a bad certificate.
          pole.zrodlo.t(Ksef.odczytPlikuBeginEnd(s));
          pole.wyswietlenie();
          if (typ.equals("crt"))
            plik.setText(Ksef.opisCertyfikatu(Ksef.certyfikatZBase64(pole.zrodlo.t())));
          else
            {
            // A key that will not decode yet, for example because the password has not been
            // entered, is still kept. The label then shows the file path instead of an error.
            try
              {
              PrivateKey klucz = Ksef.kluczPrywatnyZBase64(pole.zrodlo.t(),rekord.get("haslo").t());
              plik.setText(klucz.getAlgorithm() + "/" + klucz.getFormat());
              }
            catch (Exception z)
              {
              plik.setText(s);
              }
            }
          }
        catch (Exception w)
          {
          // On any failure the label shows the path and an error dialog names the file and the
          // exception.
          plik.setText(s);
          TTKSeF.blad(this,"Niepoprawny plik","Plik '"+s+"' jest niepoprawny: "+w);
          }
        }
      else
        TTKSeF.blad(this,"Brak pliku","Nie można odczytać pliku '"+s+"'.");
      }
    }

  @Override
  protected void wykonczenieDialogu()
    {
    if (rekord.id==0)
      dialog.setTitle("Nowy profil");
    else
      dialog.setTitle("Edycja profilu");
    przyciski("Ok","nic");
    odczytWspolrzednych();
    }

  @Override
  protected boolean zapis()
    {
    String nazwa = rekord.get("nazwa").t();
    if (nazwa.isBlank())
      {
      bladPola("Brak nazwy","Pole nazwy musi być wypełnione.",poleNazwy);
      return false;
      }
    // Only the first id in the list, sorted by "id", is compared. For example, a record with id 5
    // is rejected when a row with id 3 has the same name. A new record (id 0) is rejected on any
    // match.
    List<Long> lid = TTKSeF.db.listaId("profile", "nazwa = " + Baza.napisSQL(nazwa), "id");
    if (!lid.isEmpty() && lid.getFirst()!=rekord.id)
      {
      bladPola("Istniejąca nazwa","Profil o tej nazwie już istnieje.",poleNazwy);
      return false;
      }
    X509Certificate xc;
    try
      {
      xc = Ksef.certyfikatZBase64(rekord.get("certyfikat").t());
      // The description is built only to make an unusable certificate fail here; the result is
      // discarded.
      Ksef.opisCertyfikatu(xc);
      }
    catch (Exception e)
      {
      // A null field is passed because the certificate has no editable field to point at.
      bladPola("Niepoprawny certyfikat","Podany certyfikat jest niepoprawny.",null);
      return false;
      }
    PrivateKey klucz;
    try
      {
      klucz = Ksef.kluczPrywatnyZBase64(rekord.get("klucz").t(),rekord.get("haslo").t());
      }
    catch (Exception e)
      {
      bladPola("Niepoprawny klucz prywatny","Podany klucz prywatny jest niepoprawny lub podane hasło jest błędne.",null);
      return false;
      }
    // The certificate and key are accepted if they match as either an RSA pair or an ECDSA pair.
    if (!Ksef.paraRsa(xc,klucz) && !Ksef.paraEcdsa(xc,klucz))
      {
      bladPola("Niezgodność certyfikatu z kluczem","Podany certyfikat jest niezgodny z podanym kluczem prywatnym.",null);
      return false;
      }
    return super.zapis();
    }

  // Pole tylko do odczytu, pokazuje długi tekst skrócony do początku i końca
  private static class PoleSkrotu extends PoleTekstowe
    {
    /**
     * The field is disabled, so its value changes only through wyborPliku.
     */
    public PoleSkrotu(int dlugosc,PoleBazy zrodlo,Okno okno)
      {
      super(dlugosc,zrodlo,okno);
      setEnabled(false);
      }

    @Override
    public void wyswietlenie()
      {
      // With no bound value the shown text is left unchanged.
      if (zrodlo!=null)
        {
        String s = zrodlo.t();
        int dlugosc = getColumns();
        if (s.length()<=dlugosc)
          setText(s);
        else
          {
          // For example, with 18 columns and a 1000-character text, d is 8, so the field shows the
          // first 8 characters, "..", and the last 8: 18 characters in total.
          int d = dlugosc/2 - 1;
          setText(s.substring(0,d) + ".." + s.substring(s.length()-d));
          }
        }
      }

    @Override
    public void zapisanie()
      {
      // Saving only redisplays the value, so nothing in the field is ever written back to the
      // record.
      wyswietlenie();
      }
    }
  }
