package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J17: a dropped connection is reconnected; a web logout ends the session with its message. */
class ConnectionTest {
    // one device for both tests: the viewer in this JVM stays connected until all have run
    static DeviceStandIn device;
    static Viewer viewer;

    @BeforeAll
    static void start() throws Exception {
        device = new DeviceStandIn();
        viewer = device.startViewer();
    }

    @AfterAll
    static void stop() {
        device.close();
    }

    /** The session number of a device line "session N ...". */
    static String session(String line) {
        return line.split(" ")[1];
    }

    @Test
    void reconnectsAfterADropAndTypesAgain() throws Exception {
        device.command("sessions");
        String old = session(device.await("127.0.0.1 keyboard/mouse", 5000)); // the holder: this viewer
        device.command("drop " + old);
        device.await("session " + old + " dropped", 5000);
        String now = session(device.await("login admin", 20000));
        device.await("session " + now + " handover from session", 5000);
        Robot robot = DeviceStandIn.focus(viewer);
        DeviceStandIn.type(robot, "back\n");
        device.await("session " + now + " typed line \"back\"", 10000);
    }

    @Test
    void webLogoutShowsItsMessageAndExits() throws Exception {
        Process other = device.startViewerProcess(DeviceStandIn.USER, DeviceStandIn.PASSWORD);
        try {
            String id = session(device.await("login admin", 20000));
            device.await("session " + id + " get language", 20000);
            device.command("logout " + id);
            device.await("session " + id + " acknowledge \"" + id + " admin 127.0.0.1\\0\"", 5000);
            device.await("session " + id + " closed", 5000);
            // its message box's title names the session issue; OK there ends the viewer
            UiDriver.answerMessage(new Robot(), other, "Session Issue");
            assertTrue(other.waitFor(20, TimeUnit.SECONDS), "the viewer exits");
            assertEquals(0, other.exitValue());
        } finally {
            other.destroy();
        }
    }
}
