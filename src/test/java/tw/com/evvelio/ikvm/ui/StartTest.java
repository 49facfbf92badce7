package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tw.com.evvelio.util.Global;

/** J1: start, log in, open the window; a wrong password is refused. */
class StartTest {

    @Test
    void logsInAndShowsStatisticsInTheTitle() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            assertTrue(viewer.isVisible());
            DeviceStandIn.until(() -> viewer.getTitle().contains("Res: 1024 x 768"), 10000, "the statistics title");
            assertTrue(viewer.getTitle().contains("[127.0.0.1]"), viewer.getTitle());
            assertTrue(viewer.getTitle().contains("FPS"), viewer.getTitle());
        }
    }

    /** Starts a headless viewer process; asserts its exit code 1 and the message it logged. */
    static void refused(DeviceStandIn device, String password, String messageKey) throws Exception {
        Process viewer = device.startViewerProcess(DeviceStandIn.USER, password, "-Djava.awt.headless=true");
        assertTrue(viewer.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, viewer.exitValue());
        String log = Files.readString(Paths.get("target/viewer-" + device.port + ".log"));
        assertTrue(log.contains(Global.resUIString.getString(messageKey)), log);
    }

    @Test
    void wrongPasswordOrNoDeviceEndsWithExitCodeOne() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        try (device) {
            refused(device, "wrong", "dialog.loginFailed");
            device.await("login refused", 5000);
        }
        // nothing listens on the port any more: the connection is lost, not the login refused
        Thread.sleep(1000);
        refused(device, DeviceStandIn.PASSWORD, "dialog.disconnected");
    }
}
