package tw.com.evvelio.ikvm.ui;

import org.junit.jupiter.api.Test;

/** J16: Keyboard Mouse HotPlug in the Options menu reaches the device. */
class HotPlugTest {

    @Test
    void hotPlugReachesTheDevice() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            UiDriver.click(viewer.menuOption, "Keyboard Mouse HotPlug");
            device.await("session 1 hotplug", 5000);
        }
    }
}
