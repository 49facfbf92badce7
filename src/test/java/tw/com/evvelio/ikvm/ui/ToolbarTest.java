package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J6: Toggle UI Style swaps menu bar and OSD toolbar; the move button drags the toolbar; the tip label. */
class ToolbarTest {

    static AbstractButton named(Component[] components, String name) {
        for (Component c : components) {
            if (c instanceof AbstractButton && name.equals(c.getName())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no " + name);
    }

    static Point centre(Component c) {
        Point p = c.getLocationOnScreen();
        return new Point(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
    }

    /** Drags the toolbar's move button by dx, dy in ten steps. */
    static void drag(Robot robot, RemoteVideo.ToolBarWindow bar, int dx, int dy) {
        Point p = centre(named(bar.getComponents(), "Move OSD"));
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 10; i++) {
            robot.mouseMove(p.x + dx * i / 10, p.y + dy * i / 10);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    @Test
    void toggleStyleDragToolbarAndTipLabel() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            RemoteVideo.ToolBarWindow bar = viewer.videoPanel.toolbar;
            assertTrue(viewer.menuBar.isVisible());
            assertFalse(bar.isVisible());
            JMenuItem toggle = (JMenuItem) named(viewer.menuOption.getMenuComponents(), "Toggle UI Style");
            SwingUtilities.invokeAndWait(toggle::doClick);
            DeviceStandIn.until(() -> bar.isShowing() && !viewer.menuBar.isVisible(), 5000, "the OSD toolbar");

            // hover a button: its tip; leave it: the resolution again
            Robot robot = new Robot();
            robot.setAutoDelay(30);
            AbstractButton hotkey = named(bar.getComponents(), "Set Hotkey");
            Point p = centre(hotkey);
            robot.mouseMove(p.x, p.y - 40);
            robot.mouseMove(p.x, p.y);
            DeviceStandIn.until(() -> hotkey.getToolTipText().equals(bar.tipLabel.getText()), 5000, "the button's tip");
            robot.mouseMove(p.x, p.y - 40);
            DeviceStandIn.until(() -> "1024 X 768".equals(bar.tipLabel.getText()), 5000, "the resolution");

            // drag the move button up and left by 200, 100
            Point start = bar.getLocation();
            drag(robot, bar, -200, -100);
            DeviceStandIn.until(() -> bar.getLocation().equals(new Point(start.x - 200, start.y - 100)), 5000,
                    "the toolbar at " + (start.x - 200) + "," + (start.y - 100) + ", not " + bar.getLocation());

            // at 50% a drag far right and down is held inside the picture as shown, 512 x 384
            SwingUtilities.invokeAndWait(((JMenuItem) viewer.menuScale.getMenuComponent(0))::doClick);
            DeviceStandIn.until(() -> viewer.videoPanel.getPreferredSize().width == 512, 10000, "the scaled image");
            Thread.sleep(1500);
            drag(robot, bar, 500, 200);
            assertTrue(bar.getX() + bar.getWidth() <= 512 && bar.getY() + bar.getHeight() <= 384, bar.getBounds().toString());

            // the toolbar's own toggle button goes back to the menu bar
            p = centre(named(bar.getComponents(), "Toggle UI Style"));
            robot.mouseMove(p.x, p.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            DeviceStandIn.until(() -> !bar.isVisible() && viewer.menuBar.isVisible(), 5000, "the menu bar again");
        }
    }
}
