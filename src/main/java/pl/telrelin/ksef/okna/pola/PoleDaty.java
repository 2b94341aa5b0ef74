/*
 * Date field built on LGoodDatePicker and bound to a PoleBazy date value. The constructor sets
 * formats, Polish labels, fonts and an icon-only button, then shows the stored date. Its text
 * field selects everything when it gains focus. When it loses focus it calls wyjsc, which runs
 * kontrola (null by default), then zapisanie writes getDate() to the source and redisplays it.
 * dataZNapisu is a separate static parser that turns typed day/month/year text into a LocalDate.
 */
package pl.telrelin.ksef.okna.pola;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.time.LocalDate;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JTextField;

import pl.telrelin.ksef.TTKSeF;
import pl.telrelin.ksef.baza.PoleBazy;
import pl.telrelin.ksef.okna.Okno;

public class PoleDaty extends DatePicker implements PoleOkna {
    /**
     * Three digit runs, each pair split by any single non-digit, so "15.03.2024", "15/03/24" and
     * "2024-03-15" all match.
     */
    private static final Pattern dmr=Pattern.compile("([0-9]+)[^0-9]([0-9]+)[^0-9]([0-9]+)");
    private static final Pattern dm=Pattern.compile("([0-9]+)[^0-9]([0-9]+)");
    public PoleBazy zrodlo;
    protected Okno okno;

    public PoleDaty(PoleBazy zrodlo, Okno okno) {
        this.zrodlo=zrodlo;
        this.okno=okno;
        var ustawienia=new DatePickerSettings();
        ustawienia.setFormatForDatesCommonEra(TTKSeF.formatDaty);
        ustawienia.setFormatForDatesBeforeCommonEra("uuuu-MM-dd");
        ustawienia.setFormatForTodayButton(TTKSeF.formatDaty);
        ustawienia.setTranslationArrayStandaloneLongMonthNames(TTKSeF.miesiace);
        ustawienia.setTranslationClear("nic");
        ustawienia.setTranslationToday("dziś");
        ustawienia.setFontMonthAndYearNavigationButtons(new Font(Font.SANS_SERIF,Font.PLAIN,12));
        ustawienia.setFontCalendarWeekdayLabels(new Font(Font.SANS_SERIF,Font.BOLD,12));
        ustawienia.setFontCalendarDateLabels(new Font(Font.SANS_SERIF,Font.BOLD,12));
        ustawienia.setGapBeforeButtonPixels(0);
        var czcionka=getFont();
        // Minimum width is the rendered width of a formatted sample date plus "888" in the current
        // font, so a full date fits.
        ustawienia.setSizeTextFieldMinimumWidth((int)(czcionka.getStringBounds(TTKSeF.napisZDaty(LocalDate.of(2088,12,28))+"888",
            getFontMetrics(czcionka).getFontRenderContext()).getWidth()));
        setSettings(ustawienia);
        var przycisk=getComponentToggleCalendarButton();
        przycisk.setText("");
        przycisk.setIcon(new ImageIcon(TTKSeF.opcje.ikona("kalendarz")));
        // Sets the width to the height so the button is square.
        var d=przycisk.getPreferredSize();d.width=d.height;przycisk.setPreferredSize(d);
        var pole=getComponentDateTextField();
        pole.setHorizontalAlignment(JTextField.CENTER);
        pole.addFocusListener(new FocusListener() {
            @Override public void focusGained(FocusEvent zdarzenie){wejscie();}
            @Override public void focusLost(FocusEvent zdarzenie){wyjsc(okno,null);}
        });
        wyswietlenie();
    }

    @Override public void wyswietlenie(){if(zrodlo!=null)setDate(zrodlo.d());}
    /**
     * Redisplays after storing so the field shows the date as the source now holds it.
     */
    @Override public void zapisanie(){if(zrodlo!=null){zrodlo.d(getDate());wyswietlenie();}}
    @Override public void wejscie(){getComponentDateTextField().selectAll();}

    public static LocalDate dataZNapisu(String s) {
        // A blank text maps to LocalDate.MIN rather than throwing.
        if(s.isBlank()) return LocalDate.MIN;
        int d,m,r;
        var dopasowanie=dmr.matcher(s);
        // lookingAt anchors only at the start, so trailing text after the last number is ignored.
        if(dopasowanie.lookingAt()) {
            d=Integer.parseInt(dopasowanie.group(1));
            m=Integer.parseInt(dopasowanie.group(2));
            r=Integer.parseInt(dopasowanie.group(3));
        } else {
            dopasowanie=dm.matcher(s);
            if(dopasowanie.lookingAt()) {
                d=Integer.parseInt(dopasowanie.group(1));
                m=Integer.parseInt(dopasowanie.group(2));
                // With only day and month given, the year comes from TTKSeF.czasStartu.
                r=TTKSeF.czasStartu.getYear();
            } else throw new RuntimeException("brak pól d/m/r");
        }
        // A first number above 1970 is read as a year: "2024-03-15" gives LocalDate.of(2024,3,15).
        // An impossible day or month makes LocalDate.of throw DateTimeException.
        if(d>1970)return LocalDate.of(d,m,r);
        if(r>99)return LocalDate.of(r,m,d);
        // Two-digit years: "15.03.85" gives 1985 and "15.03.24" gives 2024.
        if(r>70)return LocalDate.of(1900+r,m,d);
        return LocalDate.of(2000+r,m,d);
    }
}
