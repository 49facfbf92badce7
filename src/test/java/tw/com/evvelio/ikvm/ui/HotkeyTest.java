/*
 * Presses each default Alt hotkey in a running viewer and waits for the result it should cause.
 * For refresh, Ctrl+Alt+Del and mouse sync that is the device's report; for the cursor, the menu
 * bar and the exit question it is the change in the local UI. A static initializer points
 * Preferences at a directory under target, so the defaults apply whatever the user's own settings
 * hold. HotkeySettingsTest also uses press.
 */
package tw.com.evvelio.ikvm.ui;

import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J5: each default hotkey does its action. */
class HotkeyTest {
    static {
        // the defaults, whatever the user's own preferences hold; nothing is written there
        System.setProperty("java.util.prefs.userRoot", new File("target/hotkey-test-prefs").getAbsolutePath());
    }

    /**
     * Holds Alt around one key press and release, releasing the keys in reverse order. waitForIdle
     * then lets queued events be processed before the caller waits on the device.
     */
    static void press(Robot robot, int code) {
        robot.keyPress(KeyEvent.VK_ALT);
        robot.keyPress(code);
        robot.keyRelease(code);
        robot.keyRelease(KeyEvent.VK_ALT);
        robot.waitForIdle();
    }

    @Test
    void defaultHotkeysDoTheirActions() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            Robot robot = DeviceStandIn.focus(viewer);
            press(robot, KeyEvent.VK_R);
            // The refresh comes between Alt going down and Alt coming up on the device.
            device.await("key down 0xe2 (LAlt)", 5000);
            device.await("refresh (full frame)", 5000);
            device.await("key up 0xe2 (LAlt)", 5000);

            press(robot, KeyEvent.VK_D);
            // Each line is awaited in turn: the three key downs, the combination, then the three
            // key ups.
            for (String line : new String[] { "key down 0xe0 (LCtrl)", "key down 0xe2 (LAlt)", "key down 0x4c (Del)",
                    "combo Ctrl+Alt+Del", "key up 0x4c (Del)", "key up 0xe0 (LCtrl)", "key up 0xe2 (LAlt)" }) {
                device.await(line, 5000);
            }

            press(robot, KeyEvent.VK_M);
            // After the sync the pointer is reported at 0,0 with no buttons held.
            device.await("syncmouse", 5000);
            device.await("mouse 0,0 buttons 0", 5000);

            press(robot, KeyEvent.VK_C);
            // A hidden cursor is recognised by the custom cursor's name; the second press must
            // bring back DEFAULT_CURSOR.
            DeviceStandIn.until(() -> "MyCursor".equals(viewer.videoPanel.getCursor().getName()), 5000, "a hidden cursor");
            press(robot, KeyEvent.VK_C);
            DeviceStandIn.until(() -> viewer.videoPanel.getCursor().getType() == java.awt.Cursor.DEFAULT_CURSOR, 5000, "the cursor");

            press(robot, KeyEvent.VK_T);
            DeviceStandIn.until(() -> !viewer.menuBar.isVisible(), 5000, "the menu bar to hide");
            press(robot, KeyEvent.VK_T);
            DeviceStandIn.until(() -> viewer.menuBar.isVisible(), 5000, "the menu bar to show");

            // exit asks first; closing the question keeps the viewer running
            press(robot, KeyEvent.VK_X);
            DeviceStandIn.until(() -> confirmation() != null, 5000, "the exit confirmation");
            // The No button is found by the look and feel's own text for it, so the match holds in
            // the current locale.
            JButton no = button(confirmation(), javax.swing.UIManager.getString("OptionPane.noButtonText"));
            SwingUtilities.invokeAndWait(no::doClick);
            robot = DeviceStandIn.focus(viewer);
            // The click that focuses the viewer again reaches the device as button 1.
            device.await("buttons 1", 5000);
            // the Alt held into the dialog was let up on the device; a new Alt press goes out again
            press(robot, KeyEvent.VK_E);
            device.await("key down 0xe2 (LAlt)", 5000);
            device.await("key down 0x08 (E)", 5000);
            press(robot, KeyEvent.VK_R);
            device.await("refresh (full frame)", 5000);
        }
    }

    /**
     * Returns the first showing JDialog whose content pane's first child is a JOptionPane, or null
     * if none; the count check keeps getComponent(0) from failing on an empty pane.
     */
    static JDialog confirmation() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * A depth-first search for a JButton with exactly this text. A button that does not match is
     * searched as a container too, and the result is null when nothing matches.
     */
    static JButton button(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            JButton b = child instanceof JButton && text.equals(((JButton) child).getText()) ? (JButton) child
                    : child instanceof java.awt.Container ? button((java.awt.Container) child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
