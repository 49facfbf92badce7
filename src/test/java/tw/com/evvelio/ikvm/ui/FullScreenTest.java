/*
 * Switches the viewer into full screen from its Option menu and back out with the Alt+F hotkey,
 * and checks where the user list's table sits at each step. The user list is opened first, so the
 * test can watch the open dialog move into an internal frame of the full-screen window and then
 * back into its own window. The bounds saved before the switch are the exact bounds the restored
 * window must have.
 */
package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J9: full screen from the menu and back by the hotkey; an open dialog moves into its internal frame and back. */
class FullScreenTest {

    /**
     * Finds the item by component name rather than by its shown text, so the lookup works in any
     * UI language; it throws AssertionError with the name when no child matches.
     */
    static JMenuItem item(JMenu menu, String name) {
        for (Component c : menu.getMenuComponents()) {
            if (name.equals(c.getName())) {
                return (JMenuItem) c;
            }
        }
        throw new AssertionError("no item " + name);
    }

    @Test
    void fullScreenAndBackWithTheUserList() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            UserListFrame users = RemoteVideo.userListDialog;
            // doClick runs on the event dispatch thread through invokeAndWait, so the menu action
            // has started before the wait below begins.
            SwingUtilities.invokeAndWait(item(viewer.menuPrivilege, "Show user list")::doClick);
            DeviceStandIn.until(users::isShowing, 5000, "the user list");
            // Saved before full screen; the return is checked against these exact bounds.
            Rectangle before = viewer.getBounds();

            SwingUtilities.invokeAndWait(item(viewer.menuOption, "Fit window size")::doClick);
            Rectangle screen = viewer.getGraphicsConfiguration().getBounds();
            // Full screen means the window's bounds equal its screen's bounds; polling allows up
            // to 10 seconds because the switch happens later on the event thread.
            DeviceStandIn.until(() -> viewer.isShowing() && viewer.getBounds().equals(screen), 10000, "the full screen window");
            assertTrue(viewer.isFullScreenMode);
            assertFalse(users.isVisible());
            // The dialog's table panel must now have a JInternalFrame ancestor whose window is the
            // viewer itself.
            JInternalFrame inFrame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, users.getTablePanel());
            assertNotNull(inFrame, "the user list's table in an internal frame");
            assertTrue(inFrame.isShowing());
            assertSame(viewer, SwingUtilities.getWindowAncestor(inFrame));

            // the full screen hotkey leaves it again
            // click into the image away from the internal frame at its top left
            Robot robot = new Robot();
            // Clicking at three quarters of the panel's width and height keeps clear of the
            // internal frame at the top left, so the video panel gets the focus it needs to
            // receive the hotkey.
            Point p = viewer.videoPanel.getLocationOnScreen();
            robot.mouseMove(p.x + viewer.videoPanel.getWidth() * 3 / 4, p.y + viewer.videoPanel.getHeight() * 3 / 4);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            DeviceStandIn.until(viewer.videoPanel::isFocusOwner, 5000, "the keyboard focus");
            robot.keyPress(KeyEvent.VK_ALT);
            robot.keyPress(KeyEvent.VK_F);
            robot.keyRelease(KeyEvent.VK_F);
            robot.keyRelease(KeyEvent.VK_ALT);
            // The failure message is built here, when until is called, so it shows the bounds at
            // that moment, not the bounds when the wait gave up.
            DeviceStandIn.until(() -> !viewer.isFullScreenMode && viewer.isShowing() && viewer.getBounds().equals(before),
                    10000, "the old bounds " + before + ", not " + viewer.getBounds());
            DeviceStandIn.until(users::isShowing, 5000, "the user list dialog again");
            // The table panel's window is the user list dialog again, and the internal frame is
            // hidden.
            assertSame(users, SwingUtilities.getWindowAncestor(users.getTablePanel()));
            assertFalse(inFrame.isVisible());
        }
    }
}
