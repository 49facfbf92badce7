package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** J18: Exit from the menu of a viewer process asks, then closes the session and exits with 0. */
class ExitTest {

    @Test
    void exitFromTheMenuClosesTheSession() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Process viewer = device.startViewerProcess(DeviceStandIn.USER, DeviceStandIn.PASSWORD);
            try {
                device.await("session 1 get language", 20000);
                Robot robot = new Robot();
                Rectangle frame = UiDriver.window(viewer, "Res: 1024 x 768"); // once the first frame is shown
                // open the menu bar's first menu, go left to the last one, Exit, and choose its item
                UiDriver.click(robot, frame.x + 10, frame.y + 10);
                UiDriver.keys(robot, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
                // the confirmation; Yes is its default button
                UiDriver.answerMessage(robot, viewer, "Are you sure");
                device.await("session 1 closed", 10000);
                assertTrue(viewer.waitFor(20, TimeUnit.SECONDS), "the viewer exits");
                assertEquals(0, viewer.exitValue());
            } finally {
                viewer.destroy();
            }
        }
    }
}
