/*
 * Watches the live remote screen in a real window. It captures a band of the video panel with
 * Robot before and after the host types text, then follows an operator resolution change to 800 x
 * 600 and a power-off. Each stage polls with DeviceStandIn.until, because frames arrive
 * asynchronously.
 */
package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** J2: the remote screen live: tile updates, resolution change, no signal. */
class ScreenTest {

    /**
     * Grabs a 400 x 100 band starting 170 px below the panel's top on the real screen, so the test
     * needs a display.
     */
    private static BufferedImage shot(Robot robot, Viewer viewer) {
        java.awt.Point p = viewer.videoPanel.getLocationOnScreen();
        return robot.createScreenCapture(new Rectangle(p.x, p.y + 170, 400, 100));
    }

    /**
     * Compares pixel by pixel and assumes equal sizes, which holds because both images come from
     * shot.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void tilesResolutionAndNoSignal() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            Robot robot = new Robot();
            // The title shows the resolution only after the first frame, so capturing before this
            // point could record an empty panel.
            DeviceStandIn.until(() -> viewer.getTitle().contains("Res: 1024 x 768"), 10000, "the first frame");
            BufferedImage before = shot(robot, viewer);
            device.command("type HELLO FROM THE HOST");
            // Polls until the band differs from the capture taken before the text was typed.
            DeviceStandIn.until(() -> !same(before, shot(robot, viewer)), 10000, "the changed tiles on screen");

            device.command("resolution 800 600");
            DeviceStandIn.until(() -> viewer.videoPanel.getPreferredSize().equals(new java.awt.Dimension(800, 600)),
                    10000, "the new resolution");
            RemoteVideo.ToolBarWindow bar = viewer.videoPanel.toolbar;
            DeviceStandIn.until(() -> "800 X 600".equals(bar.tipLabel.getText()), 5000, "the tip label");
            // Below 900 px wide shows the window shrank from 1024 to about 800 instead of keeping
            // its old size.
            DeviceStandIn.until(() -> viewer.getWidth() < 900, 10000, "the window to follow the image");

            device.command("poweroff");
            // After power-off the device sends frames with negative sizes, and the title switches
            // to No Signal.
            DeviceStandIn.until(() -> viewer.getTitle().contains("No Signal"), 10000, "No Signal");
        }
    }
}
