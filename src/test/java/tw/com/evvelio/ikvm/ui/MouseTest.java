package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** J4: the pointer reaches the device at the same remote pixel, unscaled, scaled and centred; the wheel. */
class MouseTest {

    @Test
    void pointerClickAndWheelAtTheRemotePixel() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            Robot robot = DeviceStandIn.focus(viewer);
            device.await("buttons 1", 5000);
            Point p = viewer.videoPanel.getLocationOnScreen();
            robot.mouseMove(p.x + 100, p.y + 50);
            device.await("mouse 100,50 buttons 0", 5000);
            robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
            device.await("mouse 100,50 buttons 4", 5000);
            robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            robot.mouseWheel(1);
            device.await("wheel 1", 5000);

            // the Scale menu's 50% choice: the image is drawn at half size, so a point is sent doubled
            ((JMenuItem) viewer.menuScale.getMenuComponent(0)).doClick();
            DeviceStandIn.until(() -> viewer.videoPanel.getPreferredSize().width == 512, 10000, "the scaled image");
            Thread.sleep(1500);
            // the window keeps the menu bar's width, so the smaller image is centred in the panel
            p = viewer.videoPanel.getLocationOnScreen();
            int left = Math.max(0, (viewer.videoPanel.getWidth() - 512) / 2);
            int top = Math.max(0, (viewer.videoPanel.getHeight() - 384) / 2);
            robot.mouseMove(p.x + left + 100, p.y + top + 50);
            device.await("mouse 200,100", 5000);
            robot.mouseWheel(1); // at the same remote pixel as the move
            device.await("mouse 200,100 buttons 0 wheel 1", 5000);
            assertEquals(384, viewer.videoPanel.getPreferredSize().height);
        }
    }
}
