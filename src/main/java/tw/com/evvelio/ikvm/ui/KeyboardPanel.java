package tw.com.evvelio.ikvm.ui;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import tw.com.evvelio.ikvm.util.KeyMap;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

/**
 * The keys of the on-screen keyboard: a full PC keyboard (function row, main block, editing
 * keys, arrows, numeric keypad) whose buttons type on the device through
 * {@link RemoteVideo#keyboardActionWithHold}. Every key sends the USB HID usage of its position,
 * taken from the US key code there; the layout {@link #m_nLanguage} only changes the labels and,
 * for ISO, Japanese and Korean keyboards, the few keys that differ in place.
 * Shift, Ctrl, Alt, AltGr and Windows latch (shown pressed) until the next ordinary key; the lock
 * keys go down and up at once. A right click opens the layout menu.
 * The keys are laid out in key units scaled to the panel's size, so the panel fits both the
 * stand-alone window and the internal frame of full-screen mode.
 */
public class KeyboardPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Layout code: 1 English (US), 3 Chinese, 4 Japanese, 5 German, 6 French, 7 Spanish,
     * 8 Korean, 9 Italian, 10 English (UK). */
    public int m_nLanguage = 1;
    /** Layout items of the right-click menu, for m_nLanguage 1 and 3..10 in that order. */
    public JRadioButtonMenuItem rb10 = new JRadioButtonMenuItem(), rb12 = new JRadioButtonMenuItem(),
            rb13 = new JRadioButtonMenuItem(), rb14 = new JRadioButtonMenuItem(), rb15 = new JRadioButtonMenuItem(),
            rb16 = new JRadioButtonMenuItem(), rb17 = new JRadioButtonMenuItem(), rb18 = new JRadioButtonMenuItem(),
            rb19 = new JRadioButtonMenuItem();

    private static final int[] LANGS = {1, 3, 4, 5, 6, 7, 8, 9, 10};
    private static final String[] TITLE_KEYS = {"vk.English(US)KB", "vk.ChineseKB", "vk.JapaneseKB",
            "vk.GermanKB", "vk.FrenchKB", "vk.SpanishKB", "vk.KoreanKB", "vk.ItalianKB", "vk.English(UK)KB"};
    /** Key arrangement of each layout (order of LANGS): 0 ANSI, 1 ISO, 2 JIS, 3 Korean. */
    private static final int[] GEOMETRY = {0, 0, 2, 1, 1, 1, 3, 1, 1};

    /** US keys of the printable positions; the label strings follow this order, then EXTRA_HID. */
    private static final String US_POS = "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./";
    /** Printable positions no US key has: ISO key left of Z, ISO key left of Enter, JIS Ro, JIS Yen. */
    private static final int[] EXTRA_HID = {0x64, 0x32, 0x87, 0x89};
    /** Labels of the printable positions per layout (order of LANGS), unshifted and shifted;
     * a space means no character. */
    private static final String[][] LABELS = {
        {"`1234567890-=QWERTYUIOP[]\\ASDFGHJKL;'ZXCVBNM,./    ", "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?    "},
        {"`1234567890-=QWERTYUIOP[]\\ASDFGHJKL;'ZXCVBNM,./    ", "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?    "},
        {" 1234567890-^QWERTYUIOP@[]ASDFGHJKL;:ZXCVBNM,./ ]\\¥", " !\"#$%&'() =~QWERTYUIOP`{}ASDFGHJKL+*ZXCVBNM<>? }_|"},
        {"^1234567890ß´QWERTZUIOPÜ+#ASDFGHJKLÖÄYXCVBNM,.-<#  ", "°!\"§$%&/()=?`QWERTZUIOPÜ*'ASDFGHJKLÖÄYXCVBNM;:_>'  "},
        {"²&é\"'(-è_çà)=AZERTYUIOP^$*QSDFGHJKLMùWXCVBN,;:!<*  ", " 1234567890°+AZERTYUIOP¨£µQSDFGHJKLM%WXCVBN?./§>µ  "},
        {"º1234567890'¡QWERTYUIOP`+çASDFGHJKLÑ´ZXCVBNM,.-<ç  ", "ª!\"·$%&/()=?¿QWERTYUIOP^*ÇASDFGHJKLÑ¨ZXCVBNM;:_>Ç  "},
        {"`1234567890-=QWERTYUIOP[]₩ASDFGHJKL;'ZXCVBNM,./    ", "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?    "},
        {"\\1234567890'ìQWERTYUIOPè+ùASDFGHJKLòàZXCVBNM,.-<ù  ", "|!\"£$%&/()=?^QWERTYUIOPé*§ASDFGHJKLç°ZXCVBNM;:_>§  "},
        {"`1234567890-=QWERTYUIOP[]#ASDFGHJKL;'ZXCVBNM,./\\#  ", "¬!\"£$%^&*()_+QWERTYUIOP{}~ASDFGHJKL:@ZXCVBNM<>?|~  "},
    };

    /*
     * Rows of keys. A token is a US key character (printable position), "xHH" (printable position
     * of HID usage HH), a name of NAMED, or "_" (a gap); ":w" and ":w:h" give the size in key units
     * (default 1). The function row is at y 0, the five main rows from y 1.25; every main row ends
     * at x 15 and continues with the same RIGHT part.
     */
    private static final String FROW = "Esc _ F1 F2 F3 F4 _:.5 F5 F6 F7 F8 _:.5 F9 F10 F11 F12 _:.5 PrtSc ScrLk Pause";
    private static final String[] RIGHT = {
        "_:.5 Ins Home PgUp _:.5 NumLk N/ N* N-",
        "_:.5 Del End PgDn _:.5 N7 N8 N9 N+:1:2",
        "_:4 N4 N5 N6",
        "_:1.5 Up _:1.5 N1 N2 N3 NEnter:1:2",
        "_:.5 Left Down Right _:.5 N0:2 N."};
    private static final String ROW0 = "` 1 2 3 4 5 6 7 8 9 0 - = BS:2";
    private static final String ANSI1 = "Tab:1.5 q w e r t y u i o p [ ] \\:1.5";
    private static final String ANSI2 = "Caps:1.75 a s d f g h j k l ; ' Enter:2.25";
    private static final String ANSI3 = "LShift:2.25 z x c v b n m , . / RShift:2.75";
    private static final String ISO1 = "Tab:1.5 q w e r t y u i o p [ ] Enter:1.5:2";
    private static final String ISO2 = "Caps:1.5 a s d f g h j k l ; ' x32";
    private static final String[][] MAIN = {
        {ROW0, ANSI1, ANSI2, ANSI3,
         "LCtrl:1.25 LWin:1.25 LAlt:1.25 Space:6.25 RAlt:1.25 RWin:1.25 Menu:1.25 RCtrl:1.25"},
        {ROW0, ISO1, ISO2 + " _:1.5", "LShift:1.25 x64 z x c v b n m , . / RShift:2.75",
         "LCtrl:1.25 LWin:1.25 LAlt:1.25 Space:6.25 AltGr:1.25 RWin:1.25 Menu:1.25 RCtrl:1.25"},
        {"Hankaku 1 2 3 4 5 6 7 8 9 0 - = x89 BkSp", ISO1, ISO2 + " _:1.5",
         "LShift:2.25 z x c v b n m , . / x87 RShift:1.75",
         "LCtrl:1.25 LWin:1.25 LAlt:1.25 Muhenkan:1.25 Space:3.75 Henkan:1.25 Kana:1.25 RAlt:1.25 Menu:1.25 RCtrl:1.25"},
        {ROW0, ANSI1, ANSI2, ANSI3,
         "LCtrl:1.25 LWin:1.25 LAlt:1.25 Hanja Space:4.25 HanYeong RAlt:1.25 RWin:1.25 Menu:1.25 RCtrl:1.25"},
    };
    private static final double UNITS_X = 23, UNITS_Y = 6.25;

    /** Named keys: label ("native|latin" when a font may lack the native one), US key code (or minus the HID usage when Java has none), key location. */
    private static final Map<String, Object[]> NAMED = new HashMap<String, Object[]>();

    private static void named(String name, String label, int vk, int location) {
        NAMED.put(name, new Object[] {label, vk, location});
    }

    static {
        final int L = KeyEvent.KEY_LOCATION_LEFT, R = KeyEvent.KEY_LOCATION_RIGHT, N = KeyEvent.KEY_LOCATION_NUMPAD;
        named("Esc", "Esc", KeyEvent.VK_ESCAPE, L);
        named("BS", "Backspace", KeyEvent.VK_BACK_SPACE, L);
        named("BkSp", "BkSp", KeyEvent.VK_BACK_SPACE, L);
        named("Tab", "Tab", KeyEvent.VK_TAB, L);
        named("Caps", "Caps Lock", KeyEvent.VK_CAPS_LOCK, L);
        named("Enter", "Enter", KeyEvent.VK_ENTER, L);
        named("Space", "", KeyEvent.VK_SPACE, L);
        named("LShift", "Shift", KeyEvent.VK_SHIFT, L);
        named("RShift", "Shift", KeyEvent.VK_SHIFT, R);
        named("LCtrl", "Ctrl", KeyEvent.VK_CONTROL, L);
        named("RCtrl", "Ctrl", KeyEvent.VK_CONTROL, R);
        named("LWin", "Win", KeyEvent.VK_WINDOWS, L);
        named("RWin", "Win", KeyEvent.VK_WINDOWS, R);
        named("LAlt", "Alt", KeyEvent.VK_ALT, L);
        named("RAlt", "Alt", KeyEvent.VK_ALT_GRAPH, L);
        named("AltGr", "AltGr", KeyEvent.VK_ALT_GRAPH, L);
        named("Menu", "Menu", KeyEvent.VK_CONTEXT_MENU, L);
        named("PrtSc", "PrtSc", KeyEvent.VK_PRINTSCREEN, L);
        named("ScrLk", "ScrLk", KeyEvent.VK_SCROLL_LOCK, L);
        named("Pause", "Pause", KeyEvent.VK_PAUSE, L);
        named("Ins", "Ins", KeyEvent.VK_INSERT, L);
        named("Home", "Home", KeyEvent.VK_HOME, L);
        named("PgUp", "PgUp", KeyEvent.VK_PAGE_UP, L);
        named("Del", "Del", KeyEvent.VK_DELETE, L);
        named("End", "End", KeyEvent.VK_END, L);
        named("PgDn", "PgDn", KeyEvent.VK_PAGE_DOWN, L);
        named("Up", "\u2191", KeyEvent.VK_UP, L);
        named("Left", "\u2190", KeyEvent.VK_LEFT, L);
        named("Down", "\u2193", KeyEvent.VK_DOWN, L);
        named("Right", "\u2192", KeyEvent.VK_RIGHT, L);
        named("NumLk", "NumLk", KeyEvent.VK_NUM_LOCK, L);
        named("N/", "/", KeyEvent.VK_DIVIDE, N);
        named("N*", "*", KeyEvent.VK_MULTIPLY, N);
        named("N-", "-", KeyEvent.VK_SUBTRACT, N);
        named("N+", "+", KeyEvent.VK_ADD, N);
        named("N.", ".", KeyEvent.VK_DECIMAL, N);
        named("NEnter", "Enter", KeyEvent.VK_ENTER, N);
        named("Hankaku", "半/全|Hankaku", KeyEvent.VK_HALF_WIDTH, L);
        named("Muhenkan", "無変換|Muhenkan", KeyEvent.VK_NONCONVERT, L);
        named("Henkan", "変換|Henkan", KeyEvent.VK_CONVERT, L);
        named("Kana", "かな|Kana", KeyEvent.VK_KATAKANA, L);
        named("HanYeong", "한/영|Hangul", -0x90, L);
        named("Hanja", "한자|Hanja", -0x91, L);
        for (int i = 0; i < 12; i++) {
            named("F" + (i + 1), "F" + (i + 1), KeyEvent.VK_F1 + i, L);
        }
        for (int i = 0; i < 10; i++) {
            named("N" + i, String.valueOf(i), KeyEvent.VK_NUMPAD0 + i, N);
        }
    }

    /** One key: its place in key units, what it sends, its label and its button. */
    private static class Key {
        double x, y, w, h;
        int hid, ext;
        int pos = -1;      // index into the label strings, -1 for named keys
        boolean down;      // an ordinary key held by the mouse
        AbstractButton button;
    }

    private final onScreenKeyboard owner;
    private final RemoteVideo rv;
    private final List<Key> keys = new ArrayList<Key>();
    private final JRadioButtonMenuItem[] layoutItems = {rb10, rb12, rb13, rb14, rb15, rb16, rb17, rb18, rb19};
    private final JPopupMenu popup = new JPopupMenu();
    private final Font keyFont = new Font("Dialog", Font.PLAIN, 14), nameFont = new Font("Dialog", Font.PLAIN, 10);
    private int layoutIndex;

    /**
     * @param owner the on-screen keyboard window whose title follows the layout
     * @param rv the video panel the keys go out through
     */
    public KeyboardPanel(onScreenKeyboard owner, RemoteVideo rv) {
        this.owner = owner;
        this.rv = rv;
        setLayout(null);
        setBackground(onScreenKeyboard.RGBBACKGROUND);
        setPreferredSize(new java.awt.Dimension(995, 270));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < layoutItems.length; i++) {
            final int lang = LANGS[i];
            group.add(layoutItems[i]);
            popup.add(layoutItems[i]);
            layoutItems[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    m_nLanguage = lang;
                    loadKeyboard(lang);
                }
            });
        }
        setComponentPopupMenu(popup);
        // Held keys must not stay down on the device once the keyboard is closed or moved.
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing()) {
                    releaseKeys();
                }
            }
        });
        changeUILanguage();
    }

    /**
     * Builds the keys of a layout (m_nLanguage code; an unknown code gives English (US)), selects
     * its menu item and sets the window titles.
     */
    public void loadKeyboard(int language) {
        releaseKeys();
        layoutIndex = 0;
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i] == language) {
                layoutIndex = i;
            }
        }
        if (LANGS[layoutIndex] != language) {
            Log.DLOG_WARNING("onScreenKeyboard: unknown layout " + language + ", English (US) used");
        }
        m_nLanguage = LANGS[layoutIndex];
        removeAll();
        keys.clear();
        addRow(FROW, 0);
        String[] main = MAIN[GEOMETRY[layoutIndex]];
        for (int r = 0; r < main.length; r++) {
            addRow(main[r] + " " + RIGHT[r], 1.25 + r);
        }
        relabel();
        layoutItems[layoutIndex].setSelected(true);
        updateTitles();
        revalidate();
        repaint();
        Log.DLOG_INFO("onScreenKeyboard: layout " + m_nLanguage + " loaded");
    }

    /** Hides the layout menu. */
    public void releaseKeyboardPopMenu() {
        popup.setVisible(false);
    }

    /** Relabels the layout menu and the titles in the current UI language. */
    public void changeUILanguage() {
        for (int i = 0; i < layoutItems.length; i++) {
            layoutItems[i].setText(Global.resUIString.getString(TITLE_KEYS[i]));
        }
        updateTitles();
    }

    private void updateTitles() {
        String title = Global.resUIString.getString(TITLE_KEYS[layoutIndex]);
        if (owner != null) {
            owner.setTitle(title);
        }
        if (rv != null) {
            rv.setInteranlFrameTitle(title);
        }
    }

    /** Adds the keys of one row description at height y (key units). */
    private void addRow(String row, double y) {
        double x = 0;
        for (String token : row.split(" ")) {
            int colon = token.indexOf(':', 1);
            String name = colon < 0 ? token : token.substring(0, colon);
            double w = 1, h = 1;
            if (colon >= 0) {
                String[] size = token.substring(colon + 1).split(":");
                w = Double.parseDouble(size[0]);
                if (size.length > 1) {
                    h = Double.parseDouble(size[1]);
                }
            }
            if (!name.equals("_")) {
                addKey(name, x, y, w, h);
            }
            x += w;
        }
    }

    private void addKey(String name, double x, double y, double w, double h) {
        final Key key = new Key();
        key.x = x;
        key.y = y;
        key.w = w;
        key.h = h;
        String label = "";
        Object[] named = NAMED.get(name);
        if (named != null) {
            int vk = (Integer) named[1];
            label = (String) named[0];
            key.hid = vk < 0 ? -vk : KeyMap.VKtoHID(vk, (Integer) named[2]);
            key.ext = vk > 0 && KeyMap.isExtendedKey(vk) ? 1 : 0;
        } else if (name.length() == 1) {
            int vk = KeyEvent.getExtendedKeyCodeForChar(name.charAt(0));
            key.hid = KeyMap.VKtoHID(vk);
            key.ext = KeyMap.isExtendedKey(vk) ? 1 : 0;
            key.pos = US_POS.indexOf(name.charAt(0));
        } else {
            key.hid = Integer.parseInt(name.substring(1), 16);
            for (int i = 0; i < EXTRA_HID.length; i++) {
                if (EXTRA_HID[i] == key.hid) {
                    key.pos = US_POS.length() + i;
                }
            }
        }
        int bar = label.indexOf('|');
        if (bar >= 0) {
            label = nameFont.canDisplayUpTo(label.substring(0, bar)) < 0 ? label.substring(0, bar) : label.substring(bar + 1);
        }
        final boolean latch = key.hid >= 0xE0 && key.hid <= 0xE7;
        key.button = latch ? new JToggleButton(label) : new JButton(label);
        key.button.setFont(label.length() > 1 ? nameFont : keyFont);
        key.button.setMargin(new java.awt.Insets(0, 0, 0, 0));
        key.button.setFocusable(false);
        key.button.setInheritsPopupMenu(true);
        if (latch) {
            key.button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    send(key, key.button.isSelected() ? 1 : 0);
                    relabel();
                }
            });
        }
        key.button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!latch && SwingUtilities.isLeftMouseButton(e)) {
                    press(key);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && key.down) {
                    key.down = false;
                    send(key, 0);
                    releaseLatched();
                }
                // In full-screen mode a click selects the internal frame; the local keyboard
                // must keep typing into the video.
                if (rv != null) {
                    rv.requestFocusInWindow();
                }
            }
        });
        keys.add(key);
        add(key.button);
    }

    /** Mouse down on a key that does not latch: lock keys click at once, others go down. */
    private void press(Key key) {
        send(key, 1);
        if (key.hid == 0x39 || key.hid == 0x53 || key.hid == 0x47) {
            send(key, 0);
        } else {
            key.down = true;
        }
    }

    /** Sends one key action (1 down, 0 up) to the device. */
    private void send(Key key, int action) {
        Log.DLOG_DEBUG("onScreenKeyboard: HID 0x" + Integer.toHexString(key.hid) + (action == 1 ? " down" : " up"));
        if (rv != null && key.hid > 0) {
            rv.keyboardActionWithHold(key.hid, key.hid, key.ext, action, 0, 0, 0);
        }
    }

    /** Releases the latched modifiers, as after an ordinary key. */
    private void releaseLatched() {
        boolean changed = false;
        for (Key key : keys) {
            if (key.button instanceof JToggleButton && key.button.isSelected()) {
                key.button.setSelected(false);
                send(key, 0);
                changed = true;
            }
        }
        if (changed) {
            relabel();
        }
    }

    /** Releases every key this panel holds down on the device. */
    private void releaseKeys() {
        for (Key key : keys) {
            if (key.down) {
                key.down = false;
                send(key, 0);
            }
        }
        releaseLatched();
    }

    /** Labels the printable keys with what they type now: shifted while a Shift is latched. */
    private void relabel() {
        boolean shift = false;
        for (Key key : keys) {
            shift |= (key.hid == 0xE1 || key.hid == 0xE5) && key.button.isSelected();
        }
        String[] labels = LABELS[layoutIndex];
        for (Key key : keys) {
            if (key.pos >= 0) {
                char c = labels[shift ? 1 : 0].charAt(key.pos);
                key.button.setText(String.valueOf(c == ' ' ? labels[0].charAt(key.pos) : c).trim());
            }
        }
    }

    /** Places the keys in key units scaled to the current size. */
    @Override
    public void doLayout() {
        double ux = (getWidth() - 8) / UNITS_X, uy = (getHeight() - 8) / UNITS_Y;
        for (Key key : keys) {
            int x = 4 + (int) Math.round(key.x * ux), y = 4 + (int) Math.round(key.y * uy);
            key.button.setBounds(x, y, 4 + (int) Math.round((key.x + key.w) * ux) - x - 2,
                    4 + (int) Math.round((key.y + key.h) * uy) - y - 2);
        }
    }
}
