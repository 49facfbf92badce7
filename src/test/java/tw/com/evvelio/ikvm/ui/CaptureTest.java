package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J10: Capture, Full Screen writes a JPG of the remote screen to the file chosen ('.jpg' added). */
class CaptureTest {

    static boolean chooserShowing() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponentCount() > 0
                    && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                return w.getFocusOwner() != null;
            }
        }
        return false;
    }

    static boolean near(int rgb, Color c) {
        Color p = new Color(rgb);
        return Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) + Math.abs(p.getBlue() - c.getBlue()) < 30;
    }

    /** Capture, Full Screen, then the path typed into the save dialog. */
    static void save(JMenuItem capture, String path) throws Exception {
        SwingUtilities.invokeLater(capture::doClick);
        DeviceStandIn.until(CaptureTest::chooserShowing, 10000, "the save dialog");
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        // typed without waiting for idle after each key: the chooser keeps the event queue busy
        for (char c : (path + "\n").toCharArray()) {
            int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
            if (Character.isUpperCase(c)) {
                robot.keyPress(KeyEvent.VK_SHIFT);
            }
            robot.keyPress(code);
            robot.keyRelease(code);
            if (Character.isUpperCase(c)) {
                robot.keyRelease(KeyEvent.VK_SHIFT);
            }
        }
    }

    /** The program keeps its snapshot in the temporary folder; remove it. */
    static void deleteSnapshot(Viewer viewer) throws Exception {
        java.lang.reflect.Field tmp = RemoteVideo.class.getDeclaredField("tmpImagePath");
        tmp.setAccessible(true);
        new File((String) tmp.get(viewer.videoPanel)).delete();
    }

    @Test
    void capturesTheRemoteScreenToAJpg() throws Exception {
        File dir = new File("target/capture-test").getAbsoluteFile();
        dir.mkdirs();
        File shot = new File(dir, "shot.jpg");
        shot.delete();
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            DeviceStandIn.until(() -> viewer.getTitle().contains("Res: 1024 x 768"), 10000, "the first frame");
            JMenuItem capture = null;
            for (Component c : viewer.menuCapture.getMenuComponents()) {
                capture = "Full Screen".equals(c.getName()) ? (JMenuItem) c : capture;
            }
            save(capture, dir.getPath() + "/shot");
            DeviceStandIn.until(() -> shot.length() > 0, 10000, "the file " + shot);
            SwingUtilities.invokeAndWait(() -> { }); // the menu action, copying the file, has ended
            deleteSnapshot(viewer);

            BufferedImage image = ImageIO.read(shot);
            assertNotNull(image, "a JPG image");
            assertEquals(1024, image.getWidth());
            assertEquals(768, image.getHeight());
            // the stand-in host's title bar and background
            assertTrue(near(image.getRGB(600, 5), new Color(50, 80, 130)), Integer.toHexString(image.getRGB(600, 5)));
            assertTrue(near(image.getRGB(600, 600), new Color(20, 28, 44)), Integer.toHexString(image.getRGB(600, 600)));

            // a folder that does not exist: the failed save is reported, and the viewer goes on
            save(capture, dir.getPath() + "/missing/shot");
            assertTrue(UiDriver.dismissMessage().contains("missing/shot.jpg"));
            deleteSnapshot(viewer);
            assertTrue(viewer.isDisplayable());
        } finally {
            shot.delete();
        }
    }
}
