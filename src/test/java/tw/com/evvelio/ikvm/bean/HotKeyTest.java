/*
 * Checks that HotKey.isSameKey accepts a key press only when the key code matches and the keyboard
 * modifiers equal the hot key's exactly, with held mouse buttons left out of the comparison.
 */
package tw.com.evvelio.ikvm.bean;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JPanel;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class HotKeyTest {

    /**
     * Builds a KEY_PRESSED event with time 0 and no key char; a throwaway JPanel serves as the
     * event's required source.
     */
    private static KeyEvent press(int keyCode, int modifiersEx) {
        return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, modifiersEx, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    void matchesKeyAndExactModifiers() {
        HotKey altR = new HotKey(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK);
        assertTrue(altR.isSameKey(press(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK)));
        assertFalse(altR.isSameKey(press(KeyEvent.VK_R, 0)));
        // Alt held together with Ctrl fails: containing the hot key's modifiers is not enough.
        assertFalse(altR.isSameKey(press(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)));
        assertFalse(altR.isSameKey(press(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK)));
        // mouse buttons held are no modifiers
        assertTrue(altR.isSameKey(press(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK)));
    }

    @Test
    void plainKeyWithoutModifiers() {
        HotKey f1 = new HotKey(KeyEvent.VK_F1, 0);
        assertTrue(f1.isSameKey(press(KeyEvent.VK_F1, 0)));
        assertFalse(f1.isSameKey(press(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK)));
    }
}
