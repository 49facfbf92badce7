package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.com.evvelio.vstorage.VirtualStorage;

/** J13: a local image file is plugged into the device, read by it and plugged out again. */
class VirtualStorageTest {

    @Test
    void plugInAndOut(@TempDir Path dir) throws Exception {
        // 2048 bytes is at least 1024, so the device also asks for the last 512 bytes at offset
        // 1536.
        byte[] image = new byte[2048];
        // Bytes 510 and 511 of sector 0 hold 0x55 0xAA, which the device reports as boot signature
        // 55AA.
        image[510] = 0x55;
        image[511] = (byte) 0xAA;
        Path file = Files.write(dir.resolve("boot.img"), image);
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer();
            UiDriver.click(viewer.menuVDevice, "Virtual Storage");
            VirtualStorage vs = UiDriver.showing(VirtualStorage.class);
            // The field is private, so it is reached by reflection and set on the event thread.
            UiDriver.edt(() -> UiDriver.<JTextField>field(vs, "fileField").setText(file.toString()));
            UiDriver.press(vs.getJAllDevTPane(), "vs.plugIn");
            device.await("virtual storage plug in \"boot.img\" size 2048", 10000);
            device.await("virtual storage medium: boot.img (2048 bytes), sector 0 read, boot signature 55AA", 10000);
            JTextArea messages = UiDriver.field(vs, "msgArea");
            // The message area shows the device's status text "plugged in <name> <size>".
            DeviceStandIn.until(() -> messages.getText().contains("plugged in boot.img 2048"), 5000,
                    "the device's status in the message area");

            // the host boots from the medium into another resolution: the window is laid out again, the dialog stays
            device.command("resolution 800 600");
            DeviceStandIn.until(() -> viewer.videoPanel.getPreferredSize().width == 800, 10000, "the new resolution");
            // Gives the relayout time to finish, so a dialog closed by it would be caught as not
            // showing.
            Thread.sleep(1500);
            assertTrue(vs.isShowing());

            UiDriver.press(vs.getJAllDevTPane(), "vs.plugOut");
            device.await("virtual storage plug out \"boot.img\"", 10000);
            DeviceStandIn.until(() -> messages.getText().contains("plugged out"), 5000, "plugged out in the message area");
        }
    }
}
