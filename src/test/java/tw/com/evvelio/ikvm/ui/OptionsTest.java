/*
 * Opens the Options dialog from the menu and sets its controls on the event thread, found by field
 * name. It confirms with OK and waits for the device to report each sent setting. A second test
 * chooses encryption without a key, expects a message, and checks that the dialog stays open. Both
 * tests share one device and viewer, started in @BeforeAll and closed in @AfterAll, so values set
 * in one test carry into the other.
 */
package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.*;
import static tw.com.evvelio.ikvm.ui.UiDriver.*;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J11: the Options dialog sends what is changed in it to the device; RC4/AES without a key is refused. */
class OptionsTest {
    // one viewer for both tests: the native library holds one connection a process
    static DeviceStandIn device;
    /**
     * Static so that both tests drive the same viewer, which is started once.
     */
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

    /**
     * Clicks Options in the Option menu and returns the OptionFrame once it is showing.
     */
    static OptionFrame openOptions() throws Exception {
        click(viewer.menuOption, "Options");
        return showing(OptionFrame.class);
    }

    @Test
    void changedValuesReachTheDevice() throws Exception {
        OptionFrame options = openOptions();
        // Swing components are changed on the event dispatch thread.
        edt(() -> {
            UiDriver.<JSlider>field(options, "qualitySlider").setValue(8);
            UiDriver.<JComboBox<?>>field(options, "yuvCombo").setSelectedIndex(1);
            UiDriver.<JComboBox<?>>field(options, "mouseCombo").setSelectedIndex(1);
            UiDriver.<JComboBox<?>>field(options, "langCombo").setSelectedIndex(2);
            UiDriver.<JSpinner>field(options, "timeoutSpinner").setValue(45);
        });
        // The QoS settings open in their own dialog, which must be confirmed with its own OK
        // before the main OK.
        press(options.getButtonPane(), "opt.qosButton");
        SettingPane qos = options.getSettingPane();
        DeviceStandIn.until(qos::isFrameVisible, 5000, "the QoS settings");
        edt(() -> {
            UiDriver.<JSpinner>field(qos, "outgoSpinner").setValue(20);
            UiDriver.<JSpinner>field(qos, "incomeSpinner").setValue(30);
            UiDriver.<JSlider>field(qos, "sensiSlider").setValue(7);
        });
        press(UiDriver.<JDialog>field(qos, "dialog"), "ui.ok");
        // The QoS values go out as soon as their dialog is confirmed, before the main OK.
        device.await("qos 20 30 7", 5000);
        press(options.getButtonPane(), "ui.ok");
        // After the main OK, the device reports language index 2 with timeout 45, yuvCombo index 1
        // as yuv 422, and mouseCombo index 1 as mousemode 2.
        device.await("language 2 kb 0 timeout 45", 5000);
        device.await("quality 8 yuv 422", 5000);
        device.await("mousemode 2", 5000);

        // Reopening the dialog shows the values kept from the last OK; Cancel then closes it.
        OptionFrame again = openOptions();
        assertEquals(8, UiDriver.<JSlider>field(again, "qualitySlider").getValue());
        assertEquals(45, UiDriver.<JSpinner>field(again, "timeoutSpinner").getValue());
        press(again.getButtonPane(), "ui.cancel");
        DeviceStandIn.until(() -> !again.isShowing(), 5000, "the options to close");
    }

    @Test
    void encryptionWithoutAKeyIsRefused() throws Exception {
        OptionFrame options = openOptions();
        edt(() -> UiDriver.<JComboBox<?>>field(options, "encCombo").setSelectedIndex(1));
        press(options.getButtonPane(), "ui.ok");
        // dismissMessage returns the dismissed message's text, which must be the bundle's
        // opt.encKeyMissing string.
        assertEquals(tw.com.evvelio.util.Global.resUIString.getString("opt.encKeyMissing"), dismissMessage());
        assertTrue(options.isShowing(), "the options stay open");
        edt(() -> UiDriver.<JTextComponent>field(options, "encKeyField").setText("k3y"));
        // With a key filled in, the same OK is accepted.
        press(options.getButtonPane(), "ui.ok");
        // the first RC4 line the device prints has the key: nothing went out without one
        assertTrue(device.await("encryption 1", 5000).endsWith("key \"k3y\""));
    }
}
