/*
 * Pins the key mapping from AWT virtual keys and characters to USB HID usage codes. It covers the
 * letter and digit ranges, lock keys, modifiers by location, the numeric-pad Enter, extended keys,
 * the character fallback, and -1 for keys with no mapping.
 */
package tw.com.evvelio.ikvm.util;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KeyMapTest {

    @Test
    void lettersDigitsAndLockKeys() {
        // Letters run from 0x04, so Z, 25 letters later, is 0x1D.
        assertEquals(0x04, KeyMap.VKtoHID(VK_A, KEY_LOCATION_STANDARD));
        assertEquals(0x1D, KeyMap.VKtoHID(VK_Z, KEY_LOCATION_STANDARD));
        // Digits run 1 to 9 and then 0, so 1 is 0x1E and 0 is 0x27.
        assertEquals(0x1E, KeyMap.VKtoHID(VK_1, KEY_LOCATION_STANDARD));
        assertEquals(0x27, KeyMap.VKtoHID(VK_0, KEY_LOCATION_STANDARD));
        // The one-argument overload, used for keys with no side.
        assertEquals(0x39, KeyMap.VKtoHID(VK_CAPS_LOCK));
        assertEquals(0x47, KeyMap.VKtoHID(VK_SCROLL_LOCK));
        assertEquals(0x53, KeyMap.VKtoHID(VK_NUM_LOCK));
    }

    @Test
    void modifiersFollowTheirLocation() {
        // Left modifiers are 0xE0 to 0xE3 and right ones are 0xE4 to 0xE7, each right code being
        // its left code plus 4.
        assertEquals(0xE0, KeyMap.VKtoHID(VK_CONTROL, KEY_LOCATION_LEFT));
        assertEquals(0xE4, KeyMap.VKtoHID(VK_CONTROL, KEY_LOCATION_RIGHT));
        assertEquals(0xE1, KeyMap.VKtoHID(VK_SHIFT, KEY_LOCATION_LEFT));
        assertEquals(0xE5, KeyMap.VKtoHID(VK_SHIFT, KEY_LOCATION_RIGHT));
        // Without a location, Alt maps to the left code.
        assertEquals(0xE2, KeyMap.VKtoHID(VK_ALT));
        assertEquals(0xE6, KeyMap.VKtoHID(VK_ALT, KEY_LOCATION_RIGHT));
        assertEquals(0xE3, KeyMap.VKtoHID(VK_WINDOWS, KEY_LOCATION_LEFT));
        assertEquals(0xE7, KeyMap.VKtoHID(VK_WINDOWS, KEY_LOCATION_RIGHT));
        // Numeric-pad Enter is 0x58, distinct from the main Enter.
        assertEquals(0x58, KeyMap.VKtoHID(VK_ENTER, KEY_LOCATION_NUMPAD));
    }

    @Test
    void extendedKeysAndCharFallback() {
        assertTrue(KeyMap.isExtendedKey(VK_DELETE));
        assertTrue(KeyMap.isExtendedKey(VK_WINDOWS));
        assertFalse(KeyMap.isExtendedKey(VK_A));
        // Characters map to the key that types them, ignoring Shift: 'h' is the eighth letter,
        // 0x04 + 7 = 0x0B.
        assertEquals(0x0B, KeyMap.ChartoHID('h'));
        assertEquals(0x0B, KeyMap.ChartoHID('H'));
        // '!' shares the 1 key (0x1E), and '?' shares the '/' key (0x38).
        assertEquals(0x1E, KeyMap.ChartoHID('!'));
        assertEquals(0x2C, KeyMap.ChartoHID(' '));
        assertEquals(0x38, KeyMap.ChartoHID('?'));
        assertEquals(-1, KeyMap.VKtoHID(VK_UNDEFINED));
        assertEquals(-1, KeyMap.ChartoHID('\u00e9'));
    }
}
