package tw.com.evvelio.bean;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import javax.swing.ImageIcon;

import tw.com.evvelio.util.Global;

/**
 * Holds the connection, user, platform and key-macro information of this viewer.
 */
public class InfoRepository {

    /**
     * UI language indices 0..7: English, Japanese, German, French, Spanish, Korean, Italian,
     * Simplified Chinese.
     */
    private static final Locale[] UI_LOCALES = { Locale.ROOT, Locale.JAPANESE, Locale.GERMAN, Locale.FRENCH,
            new Locale("es"), Locale.KOREAN, Locale.ITALIAN, Locale.SIMPLIFIED_CHINESE };

    private final ConnInfo connInfo = new ConnInfo();
    private final PlatformInfo platformInfo = new PlatformInfo();
    private final KeymacrosInfo keymacroInfo = new KeymacrosInfo();
    private UserInfo userInfo;
    private int langIdx;

    public ConnInfo getConnInfo() { return connInfo; }
    public PlatformInfo getPlatformInfo() { return platformInfo; }
    public KeymacrosInfo getKeymacroInfo() { return keymacroInfo; }
    public UserInfo getUserInfo() { return userInfo; }
    public void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }
    public int getLangIdx() { return langIdx; }

    /**
     * Stores the UI language index and, for 0..7, switches Global.resUIString to that language.
     */
    public void setLangIdx(int langIdx) {
        this.langIdx = langIdx;
        if (langIdx >= 0 && langIdx < UI_LOCALES.length) {
            Global.resUIString = ResourceBundle.getBundle("res.UIString", UI_LOCALES[langIdx],
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }
    }

    /**
     * Loads an image from the class path; null when there is none under that name.
     */
    public ImageIcon getImageIcon(String path) {
        URL url = getClass().getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
