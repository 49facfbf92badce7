/*
 * Starts the device as a child JVM whose printed lines a daemon reader thread collects into a
 * shared list. That list's monitor guards it and signals new lines to await. await consumes lines
 * up to each match, so tests follow device events in order, while command writes to the device's
 * standard input. The viewer helpers start a viewer in this JVM or as its own process against the
 * same port, and close ends the device.
 */
package tw.com.evvelio.ikvm.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/device/KvmDevice.java on a free loopback port for a test, keeps what it prints and
 * sends it operator commands.
 */
class DeviceStandIn implements AutoCloseable {
    static final String USER = "admin";
    static final String PASSWORD = "secret";
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    final int port;
    private final Process process;
    private final PrintWriter stdin;
    private final List<String> lines = new ArrayList<String>();

    DeviceStandIn(String... extraArgs) throws IOException {
        // Binding port 0 picks a free port; the socket is closed again so the device can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "stubs/device/KvmDevice.java",
                String.valueOf(port), USER, PASSWORD));
        cmd.addAll(Arrays.asList(extraArgs));
        // Standard error is merged into the output so the reader thread sees the device's errors
        // as lines too.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Autoflush sends each command line to the device as soon as command prints it.
        stdin = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = r.readLine()) != null;) {
                    System.out.println("device: " + line);
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the device ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only once the device reports it is taking commands, and throws
        // AssertionError after 30 s otherwise.
        await("operator commands", 30000);
    }

    /** Waits until the device has printed a line containing text; returns that line. */
    String await(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            // seen persists across waits, so after a wake-up only the newly added lines are
            // scanned.
            for (int seen = 0;; ) {
                for (; seen < lines.size(); seen++) {
                    if (lines.get(seen).contains(text)) {
                        String found = lines.get(seen);
                        // Drops the match and every line before it, matched or not: with lines [a,
                        // login admin, b], await("login") returns the second and leaves [b], so a
                        // later await never returns an earlier line.
                        lines.subList(0, seen + 1).clear();
                        return found;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("device never printed \"" + text + "\"");
                }
                try {
                    // wait releases the monitor so the reader can add lines; the deadline is
                    // rechecked after each wake-up.
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    void command(String line) {
        stdin.println(line);
    }

    /** Starts a viewer process against this device and returns it; -D arguments go to its JVM. */
    Process startViewerProcess(String user, String password, String... extraArgs) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Djava.library.path=target/native", "-cp",
                "target/classes"));
        List<String> args = new ArrayList<String>(Arrays.asList("tw.com.evvelio.ikvm.ui.Viewer", "127.0.0.1",
                String.valueOf(port), user, password));
        for (String a : extraArgs) {
            (a.startsWith("-D") ? cmd : args).add(a);
        }
        cmd.addAll(args);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/viewer-" + port + ".log"))
                .start();
    }

    /** Starts the viewer in this JVM through its start, Viewer.main, and returns its window. */
    Viewer startViewer(String... extraArgs) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("127.0.0.1", String.valueOf(port), USER, PASSWORD));
        args.addAll(Arrays.asList(extraArgs));
        Viewer.main(args.toArray(new String[0]));
        await("login " + USER, 10000);
        // the window is laid out again after the device's language answer; let that settle
        await("get language", 10000);
        Thread.sleep(2000);
        // Returns the first Frame of this JVM that is a Viewer.
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            if (f instanceof Viewer) {
                return (Viewer) f;
            }
        }
        throw new AssertionError("no viewer window");
    }

    /** The option values of the viewer's panel. */
    static tw.com.evvelio.ikvm.bean.OptionInfo options(Viewer viewer) throws Exception {
        java.lang.reflect.Field f = RemoteVideo.class.getDeclaredField("kvmInfoRepository");
        f.setAccessible(true);
        return ((tw.com.evvelio.ikvm.bean.KVMInfoRepository) f.get(viewer.videoPanel)).getOptinoInfo();
    }

    /** Waits until the condition holds. */
    static void until(java.util.function.BooleanSupplier condition, long millis, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each 100 ms sleep, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Clicks into the video panel so that it has the keyboard focus. */
    static java.awt.Robot focus(Viewer viewer) throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(30);
        until(() -> viewer.videoPanel.isShowing(), 10000, "the video panel");
        java.awt.Point p = viewer.videoPanel.getLocationOnScreen();
        // Clicks 300 pixels right of and below the panel's top-left corner on screen.
        robot.mouseMove(p.x + 300, p.y + 300);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        until(() -> viewer.videoPanel.isFocusOwner(), 5000, "the keyboard focus");
        return robot;
    }

    /** Types US-keyboard text with real key events. */
    static void type(java.awt.Robot robot, String text) {
        // shifted and plain line up by index: a character found in shifted is typed as Shift plus
        // the plain character at the same index, so ':' (index 15) becomes Shift+';'.
        final String shifted = "!@#$%^&*()_+{}|:\"<>?~", plain = "1234567890-=[]\\;',./`";
        for (char c : text.toCharArray()) {
            int i = shifted.indexOf(c);
            boolean shift = Character.isUpperCase(c) || i >= 0;
            char key = i >= 0 ? plain.charAt(i) : Character.toLowerCase(c);
            // Newline becomes Enter; every other character is looked up as the key for its
            // lowercase or unshifted form.
            int code = c == '\n' ? java.awt.event.KeyEvent.VK_ENTER : java.awt.event.KeyEvent.getExtendedKeyCodeForChar(key);
            if (shift) {
                robot.keyPress(java.awt.event.KeyEvent.VK_SHIFT);
            }
            robot.keyPress(code);
            robot.keyRelease(code);
            if (shift) {
                robot.keyRelease(java.awt.event.KeyEvent.VK_SHIFT);
            }
            robot.waitForIdle();
        }
    }

    @Override
    public void close() {
        // Ending the device also ends its output, so the reader thread's loop stops.
        process.destroy();
    }
}
