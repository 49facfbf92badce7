package tw.com.evvelio.ikvm.ui;

import java.awt.Component;
import java.awt.Robot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tw.com.evvelio.ikvm.bean.KeyboardMode;

/** J7: built-in and user-defined macros reach the device as their combination; Hold Right Alt; Windows key. */
class MacroTest {

    /** The item of a menu with this name or, failing that, this text. */
    static JMenuItem item(JMenu menu, String name) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && (name.equals(c.getName()) || name.equals(((JMenuItem) c).getText()))) {
                return (JMenuItem) c;
            }
        }
        throw new AssertionError("no item " + name + " in " + menu.getText());
    }

    static void click(JMenuItem item) throws Exception {
        SwingUtilities.invokeAndWait(item::doClick);
    }

    @Test
    void macrosHoldAltAndWindowsKey() throws Exception {
        Path file = Files.createTempFile("macros", ".txt");
        Files.write(file, Arrays.asList("Ctrl+Shift+Esc,27,192"));
        try (DeviceStandIn device = new DeviceStandIn()) {
            Viewer viewer = device.startViewer("NONE", file.toString());
            Robot robot = DeviceStandIn.focus(viewer);
            JMenu macros = (JMenu) item(viewer.menuActionMacro, "Macros");
            click(item(macros, "Alt+F4"));
            device.await("key down 0xe2 (LAlt)", 5000);
            device.await("combo Alt+F4", 5000);
            device.await("key up 0x3d (F4)", 5000);
            device.await("key up 0xe2 (LAlt)", 5000);

            // the user's macro from the file given at the start
            click(item(macros, "Ctrl+Shift+Esc"));
            device.await("combo Ctrl+Shift+Esc", 5000);
            device.await("key up 0xe1 (LShift)", 5000);

            // Right Alt stays down on the device, so a typed key is a combination, until unchecked
            click(item(viewer.menuActionMacro, "Hold Right Alt Key"));
            device.await("key down 0xe6 (RAlt)", 5000);
            DeviceStandIn.type(robot, "x");
            device.await("combo Alt+X", 5000);
            click(item(viewer.menuActionMacro, "Hold Right Alt Key"));
            device.await("key up 0xe6 (RAlt)", 5000);
            DeviceStandIn.type(robot, "ok\n");
            device.await("typed line \"ok\"", 5000);

            // the Right Windows key pressed and released: down, up in NORMAL mode; a click in STABLE
            JMenuItem win = item((JMenu) item(viewer.menuActionMacro, "Right Windows Key"), "Type Right Windows Key");
            click(win);
            device.await("key down 0xe7 (RWin)", 5000);
            device.await("key up 0xe7 (RWin)", 5000);
            DeviceStandIn.options(viewer).setKeyboardMode(KeyboardMode.STABLE);
            click(win);
            device.await("key click 0xe7 (RWin)", 5000);
        } finally {
            Files.delete(file);
        }
    }
}
