/*
 * Opens the virtual keyboard and types a line with a latched Shift using real mouse clicks. It
 * then switches to the German layout through the right-click menu and checks what a key sends and
 * that the window title follows. clickKey makes every press through Robot, so the panel's own
 * mouse handling is exercised.
 */
package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/** J12: the on-screen keyboard types on the device; its German layout sends the usage of the key's position. */
class OnScreenKeyboardTest {

    /** Clicks the first key labelled text with real mouse events (button 1, or 3 for the layout menu). */
    static void clickKey(Robot robot, KeyboardPanel keys, String text, int button) throws Exception {
        // Waiting first makes sure the labels a latched Shift changes are current before the
        // search.
        robot.waitForIdle();
        // Only direct children of the panel are searched, and the first match wins.
        for (Component c : keys.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                Point p = c.getLocationOnScreen();
                robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
                robot.mousePress(button);
                robot.mouseRelease(button);
                robot.waitForIdle();
                // The 200 ms delay after waitForIdle spaces out consecutive key clicks.
                robot.delay(200);
                return;
            }
        }
        throw new AssertionError("no key " + text);
    }

    @Test
    void typesAndFollowsTheGermanLayout() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            UiDriver.click(viewer.menuVDevice, "Virtual Keyboard");
            onScreenKeyboard kb = UiDriver.showing(onScreenKeyboard.class);
            KeyboardPanel keys = kb.mKeyboardPanel;
            Robot robot = new Robot();
            // Robot then pauses 30 ms after each event it generates.
            robot.setAutoDelay(30);
            // a latched Shift relabels the keys: the 1 key shows "!" then
            for (String key : new String[] { "Shift", "H", "I", "Shift", "!", "Enter" }) {
                clickKey(robot, keys, key, InputEvent.BUTTON1_DOWN_MASK);
            }
            device.await("typed line \"Hi!\"", 10000);

            // Button 3 on a key opens the layout menu; rb14 is the item clicked in it.
            clickKey(robot, keys, "Esc", InputEvent.BUTTON3_DOWN_MASK);
            DeviceStandIn.until(keys.rb14::isShowing, 5000, "the layout menu");
            Point item = keys.rb14.getLocationOnScreen();
            robot.mouseMove(item.x + 20, item.y + keys.rb14.getHeight() / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // m_nLanguage turns 5 once the German layout is chosen.
            DeviceStandIn.until(() -> keys.m_nLanguage == 5, 5000, "the German layout");
            clickKey(robot, keys, "Z", InputEvent.BUTTON1_DOWN_MASK);
            // The awaited code belongs to the key's position, not to the letter the German layout
            // shows on it.
            device.await("key down 0x1c", 5000);
            assertEquals(tw.com.evvelio.util.Global.resUIString.getString("vk.GermanKB"), kb.getTitle());
        }
    }
}
