package tw.com.evvelio.ikvm;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * The seven hotkeys, in the order doHotKey acts on them: 0 mouse sync, 1 exit, 2 full screen,
 * 3 refresh, 4 Ctrl+Alt+Del, 5 switch cursor, 6 show toolbar or menu bar.
 */
public class KVMParam {

    /**
     * Preferences key prefixes, read as "<name>_KeyCode" and "<name>_Modifier".
     */
    public static final String[] HOT_KEY_STRING = { "MouseSync", "Exit", "FullScreen", "Refresh", "CtrlAltDel",
            "SwitchCursor", "ShowToolbar" };

    public static final int[] DEFAULT_HOST_KEY_KEY_CODE = { KeyEvent.VK_M, KeyEvent.VK_X, KeyEvent.VK_F,
            KeyEvent.VK_R, KeyEvent.VK_D, KeyEvent.VK_C, KeyEvent.VK_T };

    public static final int[] DEFAULT_HOST_KEY_MODIFIER = { InputEvent.ALT_DOWN_MASK, InputEvent.ALT_DOWN_MASK,
            InputEvent.ALT_DOWN_MASK, InputEvent.ALT_DOWN_MASK, InputEvent.ALT_DOWN_MASK, InputEvent.ALT_DOWN_MASK,
            InputEvent.ALT_DOWN_MASK };
}
