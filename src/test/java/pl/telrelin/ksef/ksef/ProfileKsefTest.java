/*
 * Drives the KSeF profile list and its edit dialog through the Swing UI, then checks the saved
 * "profile" rows and the stored current-profile id. The helpers build on each other: para writes a
 * fresh certificate and encrypted key to disk, wypelnienie fills the open dialog field by field
 * and through the file chooser, and ok saves and then waits for the dialog to close. The first
 * test walks through create, make current, edit and delete. The second saves two valid profiles,
 * then makes four refused save attempts in one dialog before leaving it without saving. Both tests
 * share the started program and its database, so profile names carry a suffix that varies from run
 * to run.
 */
package pl.telrelin.ksef.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.telrelin.ksef.Program;
import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.Rekord;
import pl.telrelin.ksef.okna.Okno;
import pl.telrelin.ksef.okna.pola.PoleOkna;

/** System -> Profile KSeF: Nowy z plikami CRT i KEY, Bieżący, Edycja, Usuwanie; odmowy zapisu profilu. */
class ProfileKsefTest {
  @BeforeAll
  static void start() throws Exception {
    Program.start();
  }

  /** Para plików PEM jak z poleceń openssl README: certyfikat i zaszyfrowany hasłem klucz PKCS#8. */
  static Path[] para(String nazwa, String algorytm, String haslo) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(algorytm);
    // Only "EC" gets an explicit curve, secp256r1; any other algorithm, such as "RSA", keeps the
    // generator's default size.
    if (algorytm.equals("EC"))
      g.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair kp = g.generateKeyPair();
    X500Name n = new X500Name("CN=" + nazwa);
    // Self-signed: subject and issuer are the same CN, the serial is 1, and validity runs from now
    // for 365 days (86_400_000 ms a day). It is signed with SHA256withECDSA or SHA256withRSA to
    // match the key type.
    var c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE, new Date(),
        new Date(System.currentTimeMillis() + 86_400_000L * 365), n, kp.getPublic())
        .build(new JcaContentSignerBuilder(algorytm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA").build(kp.getPrivate())));
    // Each call gets its own temporary directory, so calls that pass the same name never overwrite
    // each other's files.
    Path kat = Files.createTempDirectory("para"), crt = kat.resolve(nazwa + ".crt"), key = kat.resolve(nazwa + ".key");
    try (JcaPEMWriter w = new JcaPEMWriter(Files.newBufferedWriter(crt))) {
      w.writeObject(c);
    }
    try (JcaPEMWriter w = new JcaPEMWriter(Files.newBufferedWriter(key))) {
      // The key is written as encrypted PKCS#8 with AES-256-CBC and an HMAC-SHA256 PRF, so it
      // opens only with haslo as the password.
      w.writeObject(new JcaPKCS8Generator(kp.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
          .setProvider(new BouncyCastleProvider()).setPRF(PKCS8Generator.PRF_HMACSHA256).setPassword(haslo.toCharArray()).build()));
    }
    // Callers rely on this order: index 0 is the certificate and index 1 is the key.
    return new Path[] { crt, key };
  }

  /** Wpisanie do pola jak przez użytkownika: wejście, tekst, wyjście z kontrolą. */
  static void wpisz(Okno okno, JTextField pole, String tekst) throws Exception {
    // Runs on the event thread. Calling wejscie before the text change and wyjsc after it mimics
    // focus entering and leaving the field, and the assertion fails the test if wyjsc refuses the
    // value.
    Program.naEdt(() -> {
      ((PoleOkna) pole).wejscie();
      pole.setText(tekst);
      assertTrue(((PoleOkna) pole).wyjsc(okno, null));
    });
  }

  /** Przycisk "Znajdź plik ..." i wybór pliku w otwartym oknie wyboru. */
  static void plik(EdycjaProfilu e, String przycisk, Path plik) throws Exception {
    Program.kliknij(e, przycisk);
    // Polls until some visible JDialog holds a JFileChooser. Returning null means "not found yet",
    // the same convention every czekanie call in these tests uses.
    JFileChooser fc = Program.czekanie(() -> {
      for (var w : java.awt.Window.getWindows())
        if (w.isShowing() && w instanceof JDialog d)
          for (JFileChooser f : Program.komponenty(d.getContentPane(), JFileChooser.class, x -> true))
            return f;
      return null;
    });
    // Selecting and approving on the event thread hands the file to the dialog as if the user had
    // picked it.
    Program.naEdt(() -> {
      fc.setSelectedFile(new File(plik.toString()));
      fc.approveSelection();
    });
  }

  /** Wypełnienie dialogu nowego lub edytowanego profilu; null pomija pole. */
  static EdycjaProfilu wypelnienie(String nazwa, String nip, Path[] pliki, String haslo) throws Exception {
    EdycjaProfilu e = Program.dialog(EdycjaProfilu.class);
    // Only text fields that are PoleOkna are collected. Indexes 0, 1 and 4 are used as name, NIP
    // and password, in the order komponenty returns them.
    List<JTextField> pola = Program.naEdt(() -> Program.komponenty(e, JTextField.class, p -> p instanceof PoleOkna));
    if (nazwa != null)
      wpisz(e, pola.get(0), nazwa);
    if (nip != null)
      wpisz(e, pola.get(1), nip);
    // Both choosers are opened only when files are given, so pliki must then hold at least two
    // paths.
    if (pliki != null) {
      plik(e, "Znajdź plik CRT", pliki[0]);
      plik(e, "Znajdź plik KEY", pliki[1]);
    }
    if (haslo != null)
      wpisz(e, pola.get(4), haslo);
    // Every fill ends by clicking the first radio button whose label starts with "TEST ", so each
    // saved profile gets the TEST environment, as the first test asserts.
    Program.naEdt(() -> Program.komponenty(e, JRadioButton.class, b -> b.getText().startsWith("TEST ")).getFirst().doClick());
    return e;
  }

  /**
   * Opens the menu entry and waits until the registry of open windows holds a ListaProfili.
   */
  static ListaProfili lista() throws Exception {
    Program.menu("Profile KSeF");
    return Program.czekanie(() -> (ListaProfili) Okno.okna.get(ListaProfili.class));
  }

  /**
   * The current profile's id, as kept in the program's constant data under "profil_ksef_id".
   */
  static long biezacy() {
    return TTKSeF.daneStale.get("profil_ksef_id").i();
  }

  /** Zaznaczenie wiersza profilu o tej nazwie i naciśnięcie przycisku listy. */
  static void przycisk(ListaProfili lp, String nazwa, String przycisk) throws Exception {
    Program.naEdt(() -> {
      // The row is found by the record id of the profile with this name, so the name must match
      // exactly one saved profile.
      lp.zaznaczenie(new Rekord("profile", "nazwa = '" + nazwa + "'").id);
    });
    Program.kliknij(lp, przycisk);
  }

  /**
   * Use only for saves expected to succeed: it waits until the dialog is hidden, which never
   * happens after a refused save.
   */
  static void ok(EdycjaProfilu e) throws Exception {
    Program.kliknij(e, "Ok");
    Program.czekanie(() -> e.isShowing() ? null : e);
  }

  @Test
  void nowyBiezacyEdycjaUsuwanie() throws Exception {
    // Suffixes are nanoTime modulo 10 000, so 0 to 9999, which lets reruns on the same database
    // usually avoid the existing-name refusal.
    String a = "PROFIL A" + System.nanoTime() % 10_000, b = "PROFIL B" + System.nanoTime() % 10_000;
    ListaProfili lp = lista();
    Path[] p = para("Profil", "EC", "haslo");
    Program.kliknij(lp, "Nowy");
    ok(wypelnienie(a, "1111111111", p, "haslo"));
    Rekord ra = new Rekord("profile", "nazwa = '" + a + "'");
    assertEquals("1111111111", ra.get("nip").t());
    assertEquals(Ksef.Srodowiska.TEST.ordinal(), ra.get("srodowisko").l());
    assertEquals(Ksef.odczytPlikuBeginEnd(p[0].toString()), ra.get("certyfikat").t());
    assertEquals(Ksef.odczytPlikuBeginEnd(p[1].toString()), ra.get("klucz").t());
    assertEquals("haslo", ra.get("haslo").t());
    // nowy profil staje się bieżącym, oznaczonym w liście
    assertEquals(ra.id, biezacy());
    // Column 0 marks the current profile with "●". Column 4 shows the certificate subject, here
    // "CN=Profil" from para("Profil", ...).
    assertEquals("●", Program.naEdt(() -> lp.zrodlo.getValueAt(lp.zrodlo.id.indexOf(ra.id), 0)));
    assertEquals("CN=Profil", Program.naEdt(() -> lp.zrodlo.getValueAt(lp.zrodlo.id.indexOf(ra.id), 4)));

    // drugi profil z certyfikatem i kluczem przejętymi z bieżącego
    Program.kliknij(lp, "Nowy");
    // Only the name is typed; no NIP, files or password are given.
    ok(wypelnienie(b, null, null, null));
    long rb = new Rekord("profile", "nazwa = '" + b + "'").id;
    assertEquals(rb, biezacy());
    // Saving b moves the mark away, leaving a's column 0 empty.
    assertEquals("", Program.naEdt(() -> lp.zrodlo.getValueAt(lp.zrodlo.id.indexOf(ra.id), 0)));

    przycisk(lp, a, "Bieżący");
    // The effect of the button is polled for rather than assumed to be immediate.
    Program.czekanie(() -> biezacy() == ra.id ? lp : null);
    assertEquals("●", Program.naEdt(() -> lp.zrodlo.getValueAt(lp.zrodlo.id.indexOf(ra.id), 0)));

    przycisk(lp, b, "Edycja");
    // Editing keeps the record id, so rb still finds the renamed row with its new NIP.
    ok(wypelnienie(b + "X", "2222222222", null, null));
    assertEquals("2222222222", new Rekord("profile", rb).get("nip").t());
    assertEquals(b + "X", new Rekord("profile", rb).get("nazwa").t());

    // usunięcie bieżącego: bieżącym zostaje pierwszy pozostały
    przycisk(lp, a, "Usuwanie");
    // The confirmation text must start with "Usuwanie profilu", and it is answered "Tak" so the
    // deletion goes ahead.
    assertTrue(Program.odpowiedz("Tak").startsWith("Usuwanie profilu"));
    Program.czekanie(() -> biezacy() != ra.id ? lp : null);
    assertFalse(TTKSeF.db.istnieje("profile", "id = " + ra.id));
    // After the deletion, the current id equals the first id in the list source, and row 0 carries
    // the mark.
    assertEquals(Program.naEdt(() -> lp.zrodlo.id.getFirst()), biezacy());
    assertEquals("●", Program.naEdt(() -> lp.zrodlo.getValueAt(0, 0)));
    Program.naEdt(() -> lp.zamkniecie());
  }

  @Test
  void odmowyZapisuProfilu() throws Exception {
    String nazwa = "PROFIL C" + System.nanoTime() % 10_000;
    // Both pairs use the same password; "Inny" is EC and "Rsa" is RSA, so they can later be mixed
    // into a mismatched pair.
    Path[] ec = para("Inny", "EC", "dobre"), rsa = para("Rsa", "RSA", "dobre");
    ListaProfili lp = lista();
    Program.kliknij(lp, "Nowy");
    ok(wypelnienie(nazwa, "3333333333", ec, "dobre"));
    // para RSA
    Program.kliknij(lp, "Nowy");
    ok(wypelnienie(nazwa + "R", "3333333333", rsa, "dobre"));
    // The count is taken after the two valid saves; the final assertion checks that none of the
    // refused attempts adds a row.
    int profili = TTKSeF.db.listaId("profile", "1", null).size();
    Program.kliknij(lp, "Nowy");
    // A blank name " " with valid EC files and password. Each refusal is dismissed with "nic", and
    // the same dialog e stays open for the next attempt.
    EdycjaProfilu e = wypelnienie(" ", null, ec, "dobre");
    Program.kliknij(e, "Ok");
    assertTrue(Program.odpowiedz("nic").startsWith("Brak nazwy"));
    // Later fills reuse the open dialog and ignore the returned reference. Null arguments leave
    // fields as they were, so the EC files chosen above remain.
    wypelnienie(nazwa, null, null, null);
    Program.kliknij(e, "Ok");
    assertTrue(Program.odpowiedz("nic").startsWith("Istniejąca nazwa"));
    // A new unique name passes the name checks, so only the wrong password "złe" is left to be
    // refused.
    wypelnienie(nazwa + "D", null, null, "złe");
    Program.kliknij(e, "Ok");
    assertTrue(Program.odpowiedz("nic").startsWith("Niepoprawny klucz prywatny"));
    // certyfikat RSA z kluczem EC
    wypelnienie(null, null, new Path[] { rsa[0], ec[1] }, "dobre");
    Program.kliknij(e, "Ok");
    assertTrue(Program.odpowiedz("nic").startsWith("Niezgodność certyfikatu z kluczem"));
    // Clicking "nic" and answering "Tak" leaves the dialog without saving, as the unchanged count
    // below confirms.
    Program.kliknij(e, "nic");
    Program.odpowiedz("Tak");
    Program.czekanie(() -> e.isShowing() ? null : e);
    assertEquals(profili, TTKSeF.db.listaId("profile", "1", null).size());
    Program.naEdt(() -> lp.zamkniecie());
  }
}
