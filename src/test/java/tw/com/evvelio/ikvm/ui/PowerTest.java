package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J8: the power items reach the device and follow its reported power state; Force Boot To BIOS. */
class PowerTest {

    /**
     * Matches on the component name, not the visible label, so a changed label does not break the
     * lookup.
     */
    static JMenuItem item(Viewer viewer, String name) {
        for (Component c : viewer.menuPowerCtr.getMenuComponents()) {
            if (name.equals(c.getName())) {
                return (JMenuItem) c;
            }
        }
        // Fails the test when no item has the name, rather than returning null.
        throw new AssertionError("no item " + name);
    }

    static void click(Viewer viewer, String name) throws Exception {
        // invokeAndWait lets a state check made straight after the click see the click's effect.
        SwingUtilities.invokeAndWait(item(viewer, name)::doClick);
    }

    /** Waits until On is enabled exactly when the host is off, and Off, Soft Off and Reset when it is on. */
    static void itemsFor(Viewer viewer, boolean on) throws InterruptedException {
        // Polls for up to 5000 ms, because the enabled states change only after the device's power
        // event arrives.
        DeviceStandIn.until(() -> item(viewer, "Set Power On").isEnabled() == !on
                && item(viewer, "Set Power Off").isEnabled() == on && item(viewer, "Set Sft Power Off").isEnabled() == on
                && item(viewer, "Set Power Reset").isEnabled() == on, 5000, "the items of a host powered " + (on ? "on" : "off"));
    }

    @Test
    void powerItemsReachTheDeviceAndFollowItsState() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            itemsFor(viewer, true);
            assertTrue(item(viewer, "Force Boot To BIOS").isEnabled());

            // With the checkbox selected, the Reset is expected to carry the boot-to-BIOS flag, so
            // the device prints "power reset boot to BIOS".
            click(viewer, "Force Boot To BIOS");
            assertTrue(item(viewer, "Force Boot To BIOS").isSelected());
            click(viewer, "Set Power Reset");
            device.await("power reset boot to BIOS", 5000);
            click(viewer, "Set Power Off");
            device.await("power off", 5000);
            itemsFor(viewer, false);
            click(viewer, "Set Power On");
            // The checkbox is still selected, so Power On carries the flag too.
            device.await("power on boot to BIOS", 5000);
            itemsFor(viewer, true);

            // unchecked, the next power commands go without it
            click(viewer, "Force Boot To BIOS");
            assertFalse(item(viewer, "Force Boot To BIOS").isSelected());
            click(viewer, "Set Sft Power Off");
            // The endsWith check fails if any text such as a boot-to-BIOS marker follows "power
            // soft off".
            assertTrue(device.await("power soft off", 5000).endsWith("power soft off"));
            itemsFor(viewer, false);
            // An operator command on the device side; the items must follow the state the device
            // reports, with no click in the viewer.
            device.command("poweron");
            itemsFor(viewer, true);
            click(viewer, "Set Power Reset");
            assertTrue(device.await("power reset", 5000).endsWith("power reset"));
            device.command("poweroff");
            itemsFor(viewer, false);
        }
    }
}
