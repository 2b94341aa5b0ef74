/*
 * Dialog asking for the start and end dates of one incremental download. The caller fills in
 * default dates, shows the dialog, and reads dataOd and dataDo once wykonanie returns true. zapis
 * rejects a reversed range or one longer than three months.
 */
package pl.telrelin.ksef.ksef;

/** Pytanie o zakres dat jednego pobierania. */
public class PytanieODaty extends pl.telrelin.ksef.okna.Okno {
    public pl.telrelin.ksef.okna.pola.PoleDaty dataOd;
    public pl.telrelin.ksef.okna.pola.PoleDaty dataDo;

    public PytanieODaty() {
        pl.telrelin.ksef.okna.PanelSiatkowy p = new pl.telrelin.ksef.okna.PanelSiatkowy();
        p.gridwidth(4).top(8).bottom(0).add(0, 0, new javax.swing.JLabel("Zakres dat faktur pobieranych przyrostowo"));

        p.gridwidth(1).add(2, 0, new javax.swing.JLabel("Od dnia"));
        p.add(2, 3, new javax.swing.JLabel("Do dnia"));

        dataOd = new pl.telrelin.ksef.okna.pola.PoleDaty(null, this);
        p.top(4).bottom(4).add(2, 1, dataOd);

        dataDo = new pl.telrelin.ksef.okna.pola.PoleDaty(null, this);
        p.top(4).bottom(4).add(2, 4, dataDo);

        p.add(1, 2, javax.swing.Box.createRigidArea(new java.awt.Dimension(20, 10))); // rozdzielacz dat
        add(p, java.awt.BorderLayout.NORTH);
    }

    @Override protected void wykonczenieDialogu() {
        dialog.setTitle("Zakres dat");
        przyciski("Ok", "nic");
        odczytWspolrzednych();
        uklad(null);
    }

    @Override protected boolean zapis() {
        // Example: from 15 January, plusMonths(3) gives 15 April, so 15 April is accepted and 16
        // April is rejected.
        if (dataOd.getDate().isAfter(dataDo.getDate()) || dataOd.getDate().plusMonths(3).isBefore(dataDo.getDate())) {
            bladPola("Zakres dat", "Zakres dat nie może być większy od 3 miesięcy ani mniejszy od zera.", null);
            return false;
        } else return super.zapis();
    }
}
