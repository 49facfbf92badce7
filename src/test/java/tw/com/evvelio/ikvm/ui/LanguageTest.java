/*
 * Starts the viewer with JPN and compares its menu texts and the Options dialog's title with the
 * Japanese resource bundle. It first checks that the bundle itself holds Japanese text, so the
 * comparison cannot pass on English text in both places.
 */
package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/** J15: started with the language JPN, the viewer's menus and dialogs are in Japanese. */
class LanguageTest {

    /**
     * True if any code point is Hiragana, Katakana or Han; an empty string gives false.
     */
    static boolean japanese(String text) {
        return text.codePoints().anyMatch(c -> {
            Character.UnicodeScript s = Character.UnicodeScript.of(c);
            return s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA
                    || s == Character.UnicodeScript.HAN;
        });
    }

    @Test
    void startsInJapanese() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer("JPN");
            ResourceBundle ja = ResourceBundle.getBundle("res.UIString", Locale.JAPANESE);
            String options = ja.getString("menu.options");
            assertTrue(japanese(options), "the Japanese bundle has the menu names in Japanese: " + options);
            // Compared after trim, so surrounding spaces do not matter; the wait allows up to 10
            // seconds for the language to be applied.
            DeviceStandIn.until(() -> viewer.menuOption.getText().trim().equals(options)
                    && viewer.menuExit.getText().trim().equals(ja.getString("menu.exit")), 10000, "Japanese menus");
            // the dialogs follow: the Options dialog's title
            UiDriver.click(viewer.menuOption, "Options");
            OptionFrame dialog = UiDriver.showing(OptionFrame.class);
            assertEquals(options, dialog.getTitle());
        }
    }
}
