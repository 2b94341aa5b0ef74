/*
 * Wraps GridBagLayout with one shared set of constraints that the chained setters change and that
 * add(y, x, component) applies at a chosen cell. Settings stick: a value set for one component
 * stays in force for every later add until it is set again, so callers reset gridwidth, fill and
 * the like themselves. The defaults are a cell one column wide and one row high, no weight,
 * top-left anchoring, no fill, 4-pixel vertical and 8-pixel horizontal insets.
 */
package pl.telrelin.ksef.okna;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PanelSiatkowy extends JPanel {
    /**
     * GridBagLayout keeps its own copy of the constraints given with each component, so later
     * changes here do not affect components already added.
     */
    private final GridBagConstraints opcje;

// --------------------------------------------
// panel ułatwiający ustawianie pól siatkowego układu

// domyślnie:
// poziome odstępy 8, pionowe odstępy 4
// justowanie obiektów do GridBagConstraints.NORTHWEST
// bez dopełniania komórek (GridBagConstraints.NONE)

    public PanelSiatkowy() {
        setLayout(new GridBagLayout());
        opcje = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0);
    }

    // dodaje komponent w komórce (y, x) z bieżącymi opcjami
    public <T extends Component> T add(int y, int x, T komponent) {
        // The row comes before the column in the arguments, the reverse of GridBagConstraints' x,
        // y order.
        opcje.gridx = x;
        opcje.gridy = y;
        add(komponent, opcje);
        return komponent;
    }

    // ustawienia opcji dla kolejno dodawanych komponentów

    public PanelSiatkowy gridwidth(int w) {
        opcje.gridwidth = w;
        return this;
    }

    public PanelSiatkowy gridheight(int w) {
        opcje.gridheight = w;
        return this;
    }

    public PanelSiatkowy weightx(double w) {
        opcje.weightx = w;
        return this;
    }

    public PanelSiatkowy weighty(double w) {
        opcje.weighty = w;
        return this;
    }

    public PanelSiatkowy anchor(int w) {
        opcje.anchor = w;
        return this;
    }

    public PanelSiatkowy fill(int w) {
        opcje.fill = w;
        return this;
    }

    public PanelSiatkowy top(int w) {
        // The four inset setters change the single shared Insets object, in pixels.
        opcje.insets.top = w;
        return this;
    }

    public PanelSiatkowy left(int w) {
        opcje.insets.left = w;
        return this;
    }

    public PanelSiatkowy right(int w) {
        opcje.insets.right = w;
        return this;
    }

    public PanelSiatkowy bottom(int w) {
        opcje.insets.bottom = w;
        return this;
    }

    // internal padding
    public PanelSiatkowy ipadx(int w) {
        opcje.ipadx = w;
        return this;
    }

    public PanelSiatkowy ipady(int w) {
        opcje.ipady = w;
        return this;
    }

    // dodaje dwa komponenty w komórce
    public void dwaPolaObokSiebie(int y, int x, Component pierwsze, int odstep, Component drugie) {
        JPanel panel = new JPanel();
        // Both components share one cell through a horizontal BoxLayout panel, which is added with
        // the current options.
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.add(pierwsze);
        // pierwsze pole nie rozciąga się ponad preferowaną szerokość
        pierwsze.setMaximumSize(new Dimension(pierwsze.getPreferredSize().width, 9999));
        panel.add(Box.createRigidArea(new Dimension(odstep, 0)));
        panel.add(drugie);
        add(y, x, panel);
    }
}
