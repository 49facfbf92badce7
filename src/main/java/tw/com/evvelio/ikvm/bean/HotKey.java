/*
 * Holds one hotkey combination and matches key events against it; HotKeyFrame.apply changes the
 * shared objects in place through the setters.
 */
package tw.com.evvelio.ikvm.bean;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * A key code with *_DOWN_MASK modifiers.
 */
public class HotKey {

    /**
     * Only these five bits take part in matching, so mouse-button bits in getModifiersEx never
     * stop a match.
     */
    private static final int MODIFIER_MASK = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK
            | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;

    private int keyCode;
    private int modifier;

    public HotKey(int keyCode, int modifier) {
        this.keyCode = keyCode;
        this.modifier = modifier;
    }

    public int getKeyCode() { return keyCode; }
    public void setKeyCode(int keyCode) { this.keyCode = keyCode; }
    public int getModifier() { return modifier; }
    public void setModifier(int modifier) { this.modifier = modifier; }

    /**
     * True when the event has this key code and exactly these modifiers held.
     */
    public boolean isSameKey(KeyEvent e) {
        // E.g. VK_M with ALT_DOWN_MASK matches Alt+M pressed while a mouse button is held, but not
        // Ctrl+Alt+M.
        return e.getKeyCode() == keyCode && (e.getModifiersEx() & MODIFIER_MASK) == (modifier & MODIFIER_MASK);
    }

    @Override
    public String toString() {
        String mods = InputEvent.getModifiersExText(modifier);
        return (mods.isEmpty() ? "" : mods + "+") + KeyEvent.getKeyText(keyCode);
    }
}
