package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J8: a device with secure boot disables Force Boot To BIOS, and Reset goes without it. */
class PowerSecureBootTest {

    @Test
    void secureBootDisablesForceBootToBios() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn("59", "4", "secureboot")) {
            Viewer viewer = device.startViewer();
            PowerTest.itemsFor(viewer, true);
            DeviceStandIn.until(() -> !PowerTest.item(viewer, "Force Boot To BIOS").isEnabled(), 5000,
                    "Force Boot To BIOS disabled");
            PowerTest.click(viewer, "Force Boot To BIOS");
            PowerTest.click(viewer, "Set Power Reset");
            assertTrue(device.await("power reset", 5000).endsWith("power reset"));
        }
    }
}
