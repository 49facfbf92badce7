/*
 * Types text into the focused viewer and checks that the device reports it as a typed line. It
 * then toggles Caps Lock, first in NORMAL mode and again after switching to STABLE, checking the
 * device's caps report and the local LED state each time.
 */
package tw.com.evvelio.ikvm.ui;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import tw.com.evvelio.ikvm.bean.KeyboardMode;

/** J3: keys typed in the window reach the device, in NORMAL and STABLE mode; lock-key LEDs. */
class KeyboardTest {

    @Test
    void typedTextAndCapsLockReachTheDevice() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            Robot robot = DeviceStandIn.focus(viewer);
            DeviceStandIn.type(robot, "Hello 123\n");
            device.await("typed line \"Hello 123\"", 10000);

            robot.keyPress(KeyEvent.VK_CAPS_LOCK);
            robot.keyRelease(KeyEvent.VK_CAPS_LOCK);
            device.await("caps 1", 5000);
            // Bit value 4 of getLEDstatus is read as the Caps Lock LED; the first toggle sets it
            // and the second clears it.
            DeviceStandIn.until(() -> (viewer.videoPanel.getLEDstatus() & 4) != 0, 5000, "the local Caps Lock LED");

            // The mode is changed during the session; the line typed afterward shows that text
            // still arrives in STABLE.
            DeviceStandIn.options(viewer).setKeyboardMode(KeyboardMode.STABLE);
            robot.keyPress(KeyEvent.VK_CAPS_LOCK);
            robot.keyRelease(KeyEvent.VK_CAPS_LOCK);
            device.await("caps 0", 5000);
            DeviceStandIn.until(() -> (viewer.videoPanel.getLEDstatus() & 4) == 0, 5000, "the local Caps Lock LED off");
            DeviceStandIn.type(robot, "Hello 123\n");
            device.await("typed line \"Hello 123\"", 10000);
        }
    }
}
