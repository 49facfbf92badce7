/*
 * Changes the Refresh hotkey to Alt+G in the Hotkey Settings dialog. The device then must see
 * Alt+G refresh the frame while Alt+R arrives as a plain combination. A second viewer process
 * started with the same preferences root must act on the new binding too. The static initializer
 * sets java.util.prefs.userRoot to a temp directory before any test runs, and the second process
 * gets the same path through a -D option.
 */
package tw.com.evvelio.ikvm.ui;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** J5: a hotkey changed in the Hotkey Settings dialog works at once and is kept for the next start. */
class HotkeySettingsTest {
    /** Preferences go to a private root, so the test leaves nothing under ~/.java. */
    static final File PREFS;
    static {
        try {
            // A checked IOException cannot leave a static initializer, so it is wrapped; the class
            // then fails to load.
            PREFS = Files.createTempDirectory("hotkey-prefs").toFile();
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set before the viewer starts, so the viewer's Preferences read and write under this
        // root.
        System.setProperty("java.util.prefs.userRoot", PREFS.getPath());
    }

    @AfterAll
    static void removePrefs() throws Exception {
        // Reverse path order puts each file before its parent directory, so each directory is
        // already empty when it is deleted.
        Files.walk(PREFS.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    @Test
    void changedRefreshHotkeyWorksAndIsKept() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            Robot robot = DeviceStandIn.focus(viewer);
            // Found by component name; get() throws if no item has that name.
            JMenuItem setHotkey = (JMenuItem) java.util.Arrays.stream(viewer.menuOption.getMenuComponents())
                    .filter(c -> "Set Hotkey".equals(c.getName())).findFirst().get();
            SwingUtilities.invokeAndWait(setHotkey::doClick);
            HotKeyFrame frame = viewer.videoPanel.hotKeyDialog;
            DeviceStandIn.until(frame::isShowing, 5000, "the Hotkey Settings dialog");
            // Relies on the settings panel's first child being a scroll pane whose view is the
            // hotkey table.
            JTable table = (JTable) ((javax.swing.JScrollPane) frame.settingPanel.getComponent(0)).getViewport().getView();
            // the Refresh row, then Alt+G in the capture field
            java.awt.Rectangle row = table.getCellRect(3, 0, true);
            Point at = table.getLocationOnScreen();
            robot.mouseMove(at.x + row.x + 20, at.y + row.y + row.height / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // Capture is ready once a JTextField owns the dialog's focus.
            DeviceStandIn.until(() -> frame.getFocusOwner() instanceof javax.swing.JTextField, 5000, "the capture field");
            HotkeyTest.press(robot, KeyEvent.VK_G);
            DeviceStandIn.until(() -> "Alt+G".equals(table.getValueAt(3, 1)), 5000, "the captured Alt+G");
            // Apply, then Close
            SwingUtilities.invokeAndWait(() -> ((JButton) frame.buttonPanel.getComponent(0)).doClick());
            SwingUtilities.invokeAndWait(() -> ((JButton) frame.buttonPanel.getComponent(2)).doClick());
            DeviceStandIn.until(() -> !frame.isShowing(), 5000, "the dialog to close");

            // The viewer is focused again because the dialog held the focus.
            robot = DeviceStandIn.focus(viewer);
            HotkeyTest.press(robot, KeyEvent.VK_G);
            // Alt still goes to the device as a key down before the new hotkey's refresh.
            device.await("session 1 key down 0xe2 (LAlt)", 5000);
            device.await("session 1 refresh (full frame)", 5000);
            // Alt+R is no longer bound, so it reaches the device as an ordinary combination.
            HotkeyTest.press(robot, KeyEvent.VK_R);
            device.await("session 1 combo Alt+R", 5000);

            // a new viewer reads the change from the same preferences
            Process second = device.startViewerProcess(DeviceStandIn.USER, DeviceStandIn.PASSWORD,
                    "-Djava.util.prefs.userRoot=" + PREFS.getPath());
            try {
                // its window opens over the first one, at the same place; let its layout settle as startViewer does
                device.await("session 2 get language", 15000);
                // A fixed pause lets the second window's layout settle before it is clicked.
                Thread.sleep(2000);
                // The first viewer's panel position is used because the second window opens over
                // it at the same place; the click at 300,300 focuses the second window, as the
                // session 2 mouse report confirms.
                Point p = viewer.videoPanel.getLocationOnScreen();
                robot.mouseMove(p.x + 300, p.y + 300);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                device.await("session 2 mouse 300,300 buttons 1", 5000);
                // In session 2, R alone arrives as a key and Alt+G triggers the refresh.
                HotkeyTest.press(robot, KeyEvent.VK_R);
                device.await("session 2 key down 0x15 (R)", 5000);
                HotkeyTest.press(robot, KeyEvent.VK_G);
                device.await("session 2 refresh (full frame)", 5000);
            } finally {
                // Destroyed in finally so the second process does not outlive a failed wait.
                second.destroy();
            }
        }
    }
}
