package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * J14: two viewers on one device. The viewer process logs in first and holds the keyboard/mouse;
 * the viewer in this JVM is view only, asks for the privilege, gets it, and kicks the process.
 */
class UserListTest {

    @Test
    void requestAcceptAndKick() throws Exception {
        Process first = null;
        try (DeviceStandIn device = new DeviceStandIn()) {
            first = device.startViewerProcess(DeviceStandIn.USER, DeviceStandIn.PASSWORD);
            device.await("session 1 get language", 20000);
            Rectangle frame = UiDriver.window(first, "Res: 1024 x 768"); // its window is up
            Viewer viewer = device.startViewer();
            // out of the way of the process's window, whose menu bar and dialogs are clicked
            UiDriver.edt(() -> viewer.setLocation(253, 232));
            Robot robot = DeviceStandIn.focus(viewer);
            DeviceStandIn.type(robot, "no\n"); // view only: these keys must not reach the host
            UiDriver.click(viewer.menuPrivilege, "Show user list");
            UserListFrame list = RemoteVideo.userListDialog;
            JTable table = UiDriver.field(list, "table");
            DeviceStandIn.until(() -> list.isShowing() && table.getRowCount() == 2, 10000, "both sessions in the list");
            UiDriver.edt(() -> list.setLocation(700, 600)); // away from the process's menu bar and dialogs too
            UiDriver.press(list.getButtonPanel(), "ul.requestPrivilege");
            UiDriver.dismissMessage();
            device.await("session 2 requests the keyboard/mouse privilege", 5000);

            // the process shows the request; its user list then accepts it with a click on the row's Accept cell
            UiDriver.answerMessage(robot, first, "Message");
            // its menu bar: the first menu, three to the left is the user list menu, its item
            UiDriver.click(robot, frame.x + 10, frame.y + 10);
            UiDriver.keys(robot, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
            Rectangle other = UiDriver.window(first, "User List");
            // the process's list is laid out as ours, with the request column as the last of four
            Point cell = SwingUtilities.convertPoint(table, 0, 0, list);
            UiDriver.click(robot, other.x + cell.x + table.getWidth() * 7 / 8,
                    other.y + cell.y + table.getRowHeight() * 3 / 2);
            device.await("session 1 accepts the privilege request of session 2", 5000);
            UiDriver.dismissMessage();

            Point video = viewer.videoPanel.getLocationOnScreen();
            UiDriver.click(robot, video.x + 900, video.y + 700);
            DeviceStandIn.type(robot, "yes\n");
            // the line holds only what was typed after the privilege came
            device.await("session 2 typed line \"yes\"", 10000);

            UiDriver.edt(() -> table.setRowSelectionInterval(0, 0));
            UiDriver.press(list.getButtonPanel(), "ul.kick");
            device.await("session 2 kicks session 1", 5000);
            UiDriver.answerMessage(robot, first, "Session Issue");
            assertTrue(first.waitFor(20, TimeUnit.SECONDS), "the kicked viewer exits");
            assertEquals(0, first.exitValue());
            DeviceStandIn.until(() -> table.getRowCount() == 1, 10000, "the kicked session to leave the list");
        } finally {
            if (first != null) {
                first.destroy();
            }
        }
    }
}
