package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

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

    @Test
    void wrongPasswordEndsWithExitCodeOne() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Process viewer = device.startViewerProcess(DeviceStandIn.USER, "wrong", "-Djava.awt.headless=true");
            assertTrue(viewer.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, viewer.exitValue());
            device.await("login refused", 5000);
        }
    }
}
