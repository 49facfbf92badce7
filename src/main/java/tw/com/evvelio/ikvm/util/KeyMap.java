/*
 * Converts Java key codes and typed characters into USB HID usage codes, using two static tables
 * that the static initializer fills once. VK_HID holds the general key-code mapping, and
 * NUMPAD_HID holds the keypad keys as they arrive with Num Lock off. VKtoHID checks NUMPAD_HID
 * only for events at the keypad location, otherwise falls back to VK_HID, and moves the left-hand
 * modifiers to their right-hand usages. ChartoHID instead finds a character's position in two
 * parallel strings laid out in HID order. isExtendedKey is a separate fixed list of key codes.
 */
package tw.com.evvelio.ikvm.util;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps Java key codes (with their key location) and characters to USB HID usages.
 */
public class KeyMap {

    /**
     * Several key codes can share one usage: VK_BACK_QUOTE, VK_DEAD_GRAVE, VK_HALF_WIDTH and
     * VK_FULL_WIDTH all give 0x35.
     */
    private static final Map<Integer, Integer> VK_HID = new HashMap<Integer, Integer>();
    /**
     * Consulted only at KEY_LOCATION_NUMPAD. A code missing here falls through to VK_HID, so
     * VK_NUMPAD5 still gives 0x5D.
     */
    private static final Map<Integer, Integer> NUMPAD_HID = new HashMap<Integer, Integer>();
    // Both strings list characters in HID usage order from 0x04; 0x32 has no US key (a space stands in).
    private static final String US_CHARS = "abcdefghijklmnopqrstuvwxyz1234567890\n\u001b\b\t -=[]\\ ;'`,./";
    /**
     * Uses the same positions as US_CHARS, so '!' at index 26 gives 0x04 + 26 = 0x1E, the usage of
     * the 1 key.
     */
    private static final String US_SHIFT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\n\u001b\b\t _+{}| :\"~<>?";

    /**
     * Map.put replaces an existing entry, so a later call for the same key code wins.
     */
    private static void put(Map<Integer, Integer> map, int hid, int... vks) {
        for (int vk : vks) {
            map.put(vk, hid);
        }
    }

    static {
        // VK_A through VK_Z are consecutive in KeyEvent, which gives 0x04 through 0x1D.
        for (int i = 0; i < 26; i++) {
            put(VK_HID, 0x04 + i, KeyEvent.VK_A + i);
        }
        // Covers only the digits 1 to 9, because Java puts VK_0 before VK_1 while HID puts 0 after
        // 9 (0x27). The zeros are therefore mapped on their own below. For example, VK_5 is VK_1 +
        // 4, giving 0x1E + 4 = 0x22.
        for (int i = 0; i < 9; i++) {
            put(VK_HID, 0x1E + i, KeyEvent.VK_1 + i);
            put(VK_HID, 0x59 + i, KeyEvent.VK_NUMPAD1 + i);
        }
        for (int i = 0; i < 12; i++) {
            put(VK_HID, 0x3A + i, KeyEvent.VK_F1 + i);
            // VK_F13 through VK_F24 are consecutive as well, which gives 0x68 through 0x73.
            put(VK_HID, 0x68 + i, KeyEvent.VK_F13 + i);
        }
        put(VK_HID, 0x27, KeyEvent.VK_0);
        put(VK_HID, 0x62, KeyEvent.VK_NUMPAD0);
        put(VK_HID, 0x28, KeyEvent.VK_ENTER);
        put(VK_HID, 0x29, KeyEvent.VK_ESCAPE);
        put(VK_HID, 0x2A, KeyEvent.VK_BACK_SPACE);
        put(VK_HID, 0x2B, KeyEvent.VK_TAB);
        put(VK_HID, 0x2C, KeyEvent.VK_SPACE);
        put(VK_HID, 0x2D, KeyEvent.VK_MINUS);
        put(VK_HID, 0x2E, KeyEvent.VK_EQUALS);
        put(VK_HID, 0x2F, KeyEvent.VK_OPEN_BRACKET);
        put(VK_HID, 0x30, KeyEvent.VK_CLOSE_BRACKET);
        put(VK_HID, 0x31, KeyEvent.VK_BACK_SLASH);
        put(VK_HID, 0x33, KeyEvent.VK_SEMICOLON);
        put(VK_HID, 0x34, KeyEvent.VK_QUOTE);
        put(VK_HID, 0x35, KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_DEAD_GRAVE);
        put(VK_HID, 0x36, KeyEvent.VK_COMMA);
        put(VK_HID, 0x37, KeyEvent.VK_PERIOD);
        put(VK_HID, 0x38, KeyEvent.VK_SLASH);
        put(VK_HID, 0x39, KeyEvent.VK_CAPS_LOCK);
        put(VK_HID, 0x46, KeyEvent.VK_PRINTSCREEN);
        put(VK_HID, 0x47, KeyEvent.VK_SCROLL_LOCK);
        put(VK_HID, 0x48, KeyEvent.VK_PAUSE);
        put(VK_HID, 0x49, KeyEvent.VK_INSERT);
        put(VK_HID, 0x4A, KeyEvent.VK_HOME);
        put(VK_HID, 0x4B, KeyEvent.VK_PAGE_UP);
        put(VK_HID, 0x4C, KeyEvent.VK_DELETE);
        put(VK_HID, 0x4D, KeyEvent.VK_END);
        put(VK_HID, 0x4E, KeyEvent.VK_PAGE_DOWN);
        put(VK_HID, 0x4F, KeyEvent.VK_RIGHT, KeyEvent.VK_KP_RIGHT);
        put(VK_HID, 0x50, KeyEvent.VK_LEFT, KeyEvent.VK_KP_LEFT);
        put(VK_HID, 0x51, KeyEvent.VK_DOWN, KeyEvent.VK_KP_DOWN);
        put(VK_HID, 0x52, KeyEvent.VK_UP, KeyEvent.VK_KP_UP);
        put(VK_HID, 0x53, KeyEvent.VK_NUM_LOCK);
        put(VK_HID, 0x54, KeyEvent.VK_DIVIDE);
        put(VK_HID, 0x55, KeyEvent.VK_MULTIPLY);
        put(VK_HID, 0x56, KeyEvent.VK_SUBTRACT);
        put(VK_HID, 0x57, KeyEvent.VK_ADD);
        put(VK_HID, 0x63, KeyEvent.VK_DECIMAL);
        put(VK_HID, 0x65, KeyEvent.VK_CONTEXT_MENU);
        put(VK_HID, 0x64, KeyEvent.VK_LESS);
        put(VK_HID, 0x87, KeyEvent.VK_UNDERSCORE);
        put(VK_HID, 0x88, KeyEvent.VK_KATAKANA, KeyEvent.VK_HIRAGANA, KeyEvent.VK_KANA);
        put(VK_HID, 0x8A, KeyEvent.VK_CONVERT);
        put(VK_HID, 0x8B, KeyEvent.VK_NONCONVERT);
        put(VK_HID, 0x35, KeyEvent.VK_HALF_WIDTH, KeyEvent.VK_FULL_WIDTH);
        put(VK_HID, 0xE0, KeyEvent.VK_CONTROL);
        put(VK_HID, 0xE1, KeyEvent.VK_SHIFT);
        put(VK_HID, 0xE2, KeyEvent.VK_ALT);
        put(VK_HID, 0xE3, KeyEvent.VK_WINDOWS, KeyEvent.VK_META);
        put(VK_HID, 0xE6, KeyEvent.VK_ALT_GRAPH);
        // keys of the numeric keypad with Num Lock off
        put(NUMPAD_HID, 0x58, KeyEvent.VK_ENTER);
        put(NUMPAD_HID, 0x59, KeyEvent.VK_END);
        put(NUMPAD_HID, 0x5A, KeyEvent.VK_DOWN, KeyEvent.VK_KP_DOWN);
        put(NUMPAD_HID, 0x5B, KeyEvent.VK_PAGE_DOWN);
        put(NUMPAD_HID, 0x5C, KeyEvent.VK_LEFT, KeyEvent.VK_KP_LEFT);
        put(NUMPAD_HID, 0x5D, KeyEvent.VK_BEGIN, KeyEvent.VK_CLEAR);
        put(NUMPAD_HID, 0x5E, KeyEvent.VK_RIGHT, KeyEvent.VK_KP_RIGHT);
        put(NUMPAD_HID, 0x5F, KeyEvent.VK_HOME);
        put(NUMPAD_HID, 0x60, KeyEvent.VK_UP, KeyEvent.VK_KP_UP);
        put(NUMPAD_HID, 0x61, KeyEvent.VK_PAGE_UP);
        put(NUMPAD_HID, 0x62, KeyEvent.VK_INSERT);
        put(NUMPAD_HID, 0x63, KeyEvent.VK_DELETE);
    }

    /**
     * HID usage of a key code at no particular location; -1 when unknown.
     */
    public static int VKtoHID(int keyCode) {
        // At KEY_LOCATION_UNKNOWN neither the keypad table nor the right-hand shift applies, so
        // VK_ENTER gives 0x28 and VK_SHIFT gives 0xE1.
        return VKtoHID(keyCode, KeyEvent.KEY_LOCATION_UNKNOWN);
    }

    /**
     * HID usage of a key code at a key location; -1 when unknown. Ctrl, Shift, Alt and Windows
     * give their right-hand usage at KEY_LOCATION_RIGHT, the left-hand one elsewhere.
     */
    public static int VKtoHID(int keyCode, int keyLocation) {
        // The keypad lookup comes first because the same codes stand for other keys elsewhere:
        // VK_ENTER at the keypad gives 0x58, and in the main block it gives 0x28.
        if (keyLocation == KeyEvent.KEY_LOCATION_NUMPAD && NUMPAD_HID.containsKey(keyCode)) {
            return NUMPAD_HID.get(keyCode);
        }
        Integer hid = VK_HID.get(keyCode);
        if (hid == null) {
            return -1;
        }
        // Only 0xE0 to 0xE3 are moved; AltGraph is already 0xE6 and stays as it is. For example,
        // VK_CONTROL at KEY_LOCATION_RIGHT gives 0xE0 + 4 = 0xE4.
        boolean isLeftModifier = hid >= 0xE0 && hid <= 0xE3;
        return isLeftModifier && keyLocation == KeyEvent.KEY_LOCATION_RIGHT ? hid + 4 : hid;
    }

    /**
     * True for the keys that a PC keyboard sends with the extended (E0) prefix.
     */
    public static boolean isExtendedKey(int keyCode) {
        // The answer depends on the key code alone, whatever the key location of the event.
        switch (keyCode) {
        case KeyEvent.VK_INSERT:
        case KeyEvent.VK_DELETE:
        case KeyEvent.VK_HOME:
        case KeyEvent.VK_END:
        case KeyEvent.VK_PAGE_UP:
        case KeyEvent.VK_PAGE_DOWN:
        case KeyEvent.VK_UP:
        case KeyEvent.VK_DOWN:
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_DIVIDE:
        case KeyEvent.VK_NUM_LOCK:
        case KeyEvent.VK_PRINTSCREEN:
        case KeyEvent.VK_WINDOWS:
        case KeyEvent.VK_CONTEXT_MENU:
        case KeyEvent.VK_ALT_GRAPH:
            return true;
        default:
            return false;
        }
    }

    /**
     * HID usage of the key that types a character on a US keyboard; -1 when none does.
     */
    public static int ChartoHID(char c) {
        // The unshifted string is searched first, so characters found in both strings (Enter,
        // Escape, Backspace, Tab, space) resolve there. For example, ' ' first matches at index
        // 40, giving 0x2C. The result does not say whether Shift is needed.
        int index = US_CHARS.indexOf(c);
        if (index < 0) {
            index = US_SHIFT_CHARS.indexOf(c);
        }
        // For example, '\n' is at index 36 and gives 0x28, and '/' is at index 52 and gives 0x38.
        return index < 0 ? -1 : 0x04 + index;
    }
}
