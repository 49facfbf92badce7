package tw.com.evvelio.ikvm.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import tw.com.evvelio.util.Global;

/**
 * Drives the viewer's windows for the job tests: in this JVM through its menu items, buttons and
 * controls (on the event thread), and in a viewer process through real mouse and key events at its
 * windows, which xdotool finds by process and title under the same display.
 */
final class UiDriver {
    private UiDriver() {
    }

    /** Clicks the menu item with the given name; later, on the event thread, as a dialog it opens may be modal. */
    static void click(JMenu menu, String name) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && name.equals(c.getName())) {
                SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
                return;
            }
        }
        throw new AssertionError("no menu item " + name + " in " + menu.getText());
    }

    /** Waits for a showing window of the type and returns it. */
    static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        DeviceStandIn.until(() -> find(type) != null, 10000, "a " + type.getSimpleName());
        return find(type);
    }

    private static <T extends Window> T find(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** A private field (a control) of an object, of its class or a superclass. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs an action on the event thread and waits for it. */
    static void edt(Action action) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Clicks (later, on the event thread) the button labelled with the UI string of key inside the container. */
    static void press(Container in, String key) {
        AbstractButton b = button(in, Global.resUIString.getString(key));
        if (b == null) {
            throw new AssertionError("no button " + key);
        }
        SwingUtilities.invokeLater(b::doClick);
    }

    private static AbstractButton button(Container in, String text) {
        for (Component c : in.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            AbstractButton b = c instanceof Container ? button((Container) c, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Waits for a message box (a dialog holding a JOptionPane) of this JVM, closes it and returns its text. */
    static String dismissMessage() throws Exception {
        DeviceStandIn.until(() -> message() != null, 10000, "a message box");
        String[] text = new String[1];
        edt(() -> {
            JDialog d = message();
            text[0] = String.valueOf(((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
            d.dispose();
        });
        return text[0];
    }

    private static JDialog message() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /** Waits for a shown window of the viewer process whose title contains title; returns its bounds. */
    static Rectangle window(Process viewer, String title) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // xdotool fails now and then while another window closes: ask again
            String ids = xdotool("search", "--onlyvisible", "--all", "--pid", String.valueOf(viewer.pid()), "--name", title);
            String geometry = ids == null ? null : xdotool("getwindowgeometry", "--shell", ids.trim().split("\\s+")[0]);
            if (geometry != null) {
                Rectangle r = new Rectangle();
                for (String line : geometry.split("\n")) {
                    String[] kv = line.split("=");
                    switch (kv[0]) {
                    case "X": r.x = Integer.parseInt(kv[1]); break;
                    case "Y": r.y = Integer.parseInt(kv[1]); break;
                    case "WIDTH": r.width = Integer.parseInt(kv[1]); break;
                    case "HEIGHT": r.height = Integer.parseInt(kv[1]); break;
                    default: break;
                    }
                }
                return r;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the viewer process never showed a window \"" + title + "\"");
    }

    /** Runs xdotool; its output, or null when it failed. */
    private static String xdotool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() == 0 && !out.isBlank() ? out : null;
    }

    /** A real left click at the screen point. */
    static void click(Robot robot, int x, int y) {
        robot.mouseMove(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        robot.delay(300);
    }

    /** Real key strokes. */
    static void keys(Robot robot, int... codes) {
        for (int code : codes) {
            robot.keyPress(code);
            robot.keyRelease(code);
            robot.delay(200);
        }
    }

    /** Waits for a message box of the viewer process, clicks into it and presses Enter (its default button). */
    static void answerMessage(Robot robot, Process viewer, String title) throws Exception {
        Rectangle r = window(viewer, title);
        robot.delay(300); // let it lay out before the click
        click(robot, r.x + 20, r.y + 15);
        keys(robot, java.awt.event.KeyEvent.VK_ENTER);
    }
}
