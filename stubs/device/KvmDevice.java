/*
 * Stand-in of the managed server and its management controller, for testing the viewer without
 * real hardware. One source file, run as
 *   java stubs/device/KvmDevice.java <port> <user> <password> [platformHex=59] [maxSessions=4] [secureboot]
 * It listens on 127.0.0.1:<port>, keeps a simulated 1024x768 host screen (typed text, pointer,
 * lock LEDs, power state, plugged medium), sends changed 16x16 tiles and the cursor to every
 * viewer session and prints every command it receives. Operator commands come on stdin.
 *
 * WIRE PROTOCOL (TCP, big-endian). Every message: u8 type, u32 payload length, payload.
 * "i32" is a signed 32-bit int, "str" UTF-8 bytes up to the end of the payload.
 * Viewer session, client -> device:
 *   0x01 LOGIN      user, 0x00, password, 0x00          (must be the first message)
 *   0x02 KEY        i32 usbHidUsage, i32 action (0 up, 1 down, 2 click = down+up)
 *   0x03 MOUSE      i32 x, i32 y, i32 buttons (1 left, 2 middle, 4 right), i32 wheel
 *                   (absolute pixels, or deltas when the device's mouse mode is 3 = single)
 *   0x04 POWER      i32 op (0 off, 1 on, 2 soft off, 3 reset), i32 bootToBios
 *   0x05 QUALITY    i32 level, i32 yuv (444 or 422)
 *   0x06 ENCRYPT    i32 mode (0 none, 1 RC4, 2 AES), str key
 *   0x07 MOUSEMODE  i32 mode (1 absolute, 2 relative, 3 single; other values are ignored)
 *   0x08 SYNCMOUSE  -          0x09 REFRESH -  (send me a full frame)     0x0A HOTPLUG -
 *   0x0B SETLANG    i32 language, i32 keyboardLayout, i32 sessionTimeout
 *   0x0C GETLANG    -  (answered by 0x88)            0x10 INFO - (answered by 0x87)
 *   0x0D QOS        i32 a, i32 b, i32 c              0x0F KEEPALIVE -
 *   0x0E PRIV       i32 session, i32 type, bytes data. Types: 0 acknowledge (of events 3,5,6,8;
 *                   the device then closes the session), 9 request the keyboard/mouse privilege,
 *                   10 accept a request, 11 kick. For 10 and 11 the target session is the
 *                   session field when it differs from the sender's own id, else the number that
 *                   starts data (e.g. "3 bob 127.0.0.1\0"). Other types are printed only.
 *   0x11 HANDOVER   i32 previousSessionId (after a reconnect: take the keyboard/mouse back)
 * Viewer session, device -> client:
 *   0x81 LOGIN_OK   i32 sessionId, u8 video, u8 keyboardMouse, u8 mayKick, u8 vstorage, i32 platform
 *   0x82 LOGIN_FAIL -  (wrong account; the device closes the connection)
 *   0x83 CONFIG     i32 sessionId, u8 video, u8 keyboardMouse, u8 mayKick, u8 vstorage (rights changed)
 *   0x84 FRAME      i32 width, i32 height, i32 full (1 = all tiles follow), i32 count, then count
 *                   tiles: u16 column, u16 row, u8 w, u8 h, w*h*3 bytes R,G,B (row major).
 *                   width/height < 1 (sent as minus the size) = no signal (host powered off).
 *   0x85 CURSOR     i32 x, i32 y, i32 w, i32 h, i32 visible (1 draw it), w*h*3 bytes R,G,B
 *                   (x,y = top-left of the image; the image is already blended with the screen)
 *   0x86 EVENT      i32 session, i32 type, bytes data: 1 joined / 2 left "<id> <user> <ip>\0",
 *                   3 web logout, 4 maximum sessions, 5 IP reset, 6 port change, 8 session
 *                   timeout (3,5,6,8 carry "<id> <user> <ip>\0" of the receiver and want a PRIV
 *                   type 0 back), 7 LEDs {0,0,0,bits} bits num 1 caps 2 scroll 4, 9 privilege
 *                   request "<id> <user> <ip>\0" of the requester, 10 privilege granted,
 *                   11 kicked, 12 power {bits,0,0,0} bit0 on, bit6 secure boot.
 *   0x87 INFO       i32 platform, i32 power (as event 12), i32 quality, i32 yuv, i32 mouseMode,
 *                   i32 encryptionMode, str encryptionKey
 *   0x88 LANG       i32 language, i32 keyboardLayout, i32 sessionTimeout
 *   0x89 PING       -  (every 2 s; a client may treat 10 s of silence as a lost connection)
 * Sessions: the first one (or any while nobody holds the privilege) gets {1,1,1,1}, later ones
 * {1,0,0,0}; keys, mouse, power and hot plug of view-only sessions are printed and ignored.
 *
 * VIRTUAL STORAGE: a separate TCP connection to the same port, same framing.
 *   client -> device: 0x40 VS_LOGIN user, 0x00, password, 0x00 (first message)
 *                     0x41 PLUG_IN  i64 sizeInBytes, str name
 *                     0x42 DATA     i64 offset, bytes (the answer to one READ; fewer bytes than
 *                                   asked only at the end of the medium, none = read error)
 *                     0x43 PLUG_OUT -
 *   device -> client: 0xC1 VS_OK -   0xC2 VS_FAIL - (then closed)
 *                     0xC3 READ     i64 offset, i32 length (answer each with one 0x42, in order)
 *                     0xC4 STATUS   str text ("plugged in <name> <size>", "plugged out", ...)
 * After PLUG_IN the device reads sector 0 (offset 0, 512 bytes) and, for media of 1024 bytes or
 * more, the last 512 bytes; then it shows name, size and the boot signature on its screen.
 * The operator command "read <offset> <length>" sends one more READ.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class KvmDevice {
    static final int LOGIN = 1, KEY = 2, MOUSE = 3, POWER = 4, QUALITY = 5, ENCRYPT = 6, MOUSEMODE = 7,
            SYNCMOUSE = 8, REFRESH = 9, HOTPLUG = 10, SETLANG = 11, GETLANG = 12, QOS = 13, PRIV = 14,
            KEEPALIVE = 15, INFO = 16, HANDOVER = 17, VS_LOGIN = 0x40, VS_PLUGIN = 0x41, VS_DATA = 0x42,
            VS_PLUGOUT = 0x43;
    static final int LOGIN_OK = 0x81, LOGIN_FAIL = 0x82, CONFIG = 0x83, FRAME = 0x84, CURSOR = 0x85,
            EVENT = 0x86, INFO_ANS = 0x87, LANG_ANS = 0x88, PING = 0x89, VS_OK = 0xC1, VS_FAIL = 0xC2,
            VS_READ = 0xC3, VS_STATUS = 0xC4;
    static final byte[] END = new byte[0];

    static String user, pass;
    static int platform = 0x59, maxSessions = 4;
    static boolean secureBoot;
    // everything below is guarded by S
    static final Object S = new Object();
    static int W = 1024, H = 768;
    static BufferedImage img;
    static int[] last;
    static boolean dirty = true, cursorDirty = true, power = true, bios;
    static int quality = 5, yuv = 444, mouseMode = 1, encMode, qosA, qosB, qosC, lang, kbLayout, sessTimeout = 30;
    static String encKey = "", media = "none", combo = "-", note = "";
    static int leds = 1, px = 512, py = 384, buttons, nextId = 1;
    static final List<Point> clicks = new ArrayList<>();
    static final StringBuilder text = new StringBuilder();
    static final Map<Integer, Session> sessions = new LinkedHashMap<>();
    static Session holder, storage;

    /** Message builder: type, length placeholder, payload. */
    static final class Msg {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Msg(int type) { b.write(type); b.writeBytes(new byte[4]); }
        Msg i(int... v) { for (int x : v) { b.write(x >>> 24); b.write(x >>> 16); b.write(x >>> 8); b.write(x); } return this; }
        Msg l(long v) { return i((int) (v >>> 32), (int) v); }
        Msg s(int v) { b.write(v >>> 8); b.write(v); return this; }
        Msg u8(int... v) { for (int x : v) b.write(x); return this; }
        Msg raw(byte[] a) { b.write(a, 0, a.length); return this; }
        Msg str(String s) { return raw(s.getBytes(StandardCharsets.UTF_8)); }
        byte[] done() { byte[] a = b.toByteArray(); ByteBuffer.wrap(a, 1, 4).putInt(a.length - 5); return a; }
    }

    static final class Session {
        final Socket sock;
        final DataInputStream in;
        final LinkedBlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
        final Set<Integer> down = new HashSet<>();
        int id, sentW, sentH, pendingClose;
        String user = "?", ip;
        boolean km, kick, vs, wantFull = true, cursorDue = true;
        volatile boolean closed;

        Session(Socket s) throws IOException {
            sock = s;
            in = new DataInputStream(s.getInputStream());
            ip = s.getInetAddress().getHostAddress();
            OutputStream os = s.getOutputStream();
            Thread w = new Thread(() -> {
                try {
                    for (byte[] m = q.take(); m != END; m = q.take()) os.write(m);
                } catch (Exception e) { /* closed */ }
                close();
            });
            w.setDaemon(true);
            w.start();
        }
        void send(byte[] m) { if (!closed) q.add(m); }
        void closeLater() { q.add(END); }
        void close() { closed = true; q.add(END); try { sock.close(); } catch (IOException e) { /* ignore */ } }
        byte[] who() { return (id + " " + user + " " + ip + "\0").getBytes(StandardCharsets.UTF_8); }
        String name() { return "session " + id; }
    }

    static void log(String s) { System.out.println(s); System.out.flush(); }

    public static void main(String[] a) throws Exception {
        if (a.length < 3) {
            System.out.println("usage: java stubs/device/KvmDevice.java <port> <user> <password> "
                    + "[platformHex=59] [maxSessions=4] [secureboot]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(a[0]);
        user = a[1];
        pass = a[2];
        if (a.length > 3) platform = Integer.parseInt(a[3], 16);
        if (a.length > 4) maxSessions = Integer.parseInt(a[4]);
        secureBoot = a.length > 5 && a[5].matches("(?i)secureboot|1|true|yes");
        img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        log(String.format("device stand-in on 127.0.0.1:%d user %s platform 0x%x max sessions %d secure boot %s",
                port, user, platform, maxSessions, secureBoot ? "on" : "off"));
        log("operator commands: resolution W H | poweroff | poweron | logout ID | resetip | portchange | "
                + "timeout ID | drop ID | sessions | type TEXT | read OFFSET LENGTH | quit");
        daemon(KvmDevice::renderLoop);
        daemon(KvmDevice::console);
        while (true) {
            Socket s = ss.accept();
            s.setTcpNoDelay(true);
            daemon(() -> serve(s));
        }
    }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    static byte[] readMsg(Session s, int[] type) throws IOException {
        type[0] = s.in.readUnsignedByte();
        int n = s.in.readInt();
        if (n < 0 || n > (64 << 20)) throw new IOException("bad length " + n);
        byte[] p = new byte[n];
        s.in.readFully(p);
        return p;
    }

    static void serve(Socket sock) {
        Session s = null;
        try {
            s = new Session(sock);
            int[] t = new int[1];
            byte[] p = readMsg(s, t);
            String[] acct = new String(p, StandardCharsets.UTF_8).split("\0", -1);
            boolean ok = acct.length >= 2 && acct[0].equals(user) && acct[1].equals(pass);
            if (t[0] == VS_LOGIN) {
                log("virtual storage login " + (ok ? "accepted" : "refused") + " for \"" + acct[0] + "\" from " + s.ip);
                s.send(new Msg(ok ? VS_OK : VS_FAIL).done());
                if (ok) storage(s);
            } else if (t[0] == LOGIN) {
                if (!ok) {
                    log("login refused for \"" + acct[0] + "\" from " + s.ip);
                    s.send(new Msg(LOGIN_FAIL).done());
                } else if (login(s, acct[0])) {
                    while (true) {
                        p = readMsg(s, t);
                        synchronized (S) { command(s, t[0], ByteBuffer.wrap(p)); }
                    }
                }
            } else {
                log("connection from " + s.ip + " closed: unknown first message 0x" + Integer.toHexString(t[0]));
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            if (s != null) { end(s); s.closeLater(); }
        }
    }

    static boolean login(Session s, String name) {
        synchronized (S) {
            s.user = name;
            s.id = nextId++;
            if (sessions.size() >= maxSessions) {
                log(s.name() + " of " + name + " refused: maximum of " + maxSessions + " sessions reached");
                s.send(new Msg(LOGIN_OK).i(s.id).u8(1, 0, 0, 0).i(platform).done());
                s.send(event(s.id, 4, s.who()));
                closeSoon(s, 10000); // the viewer closes it itself; not counted as a session
                return true;
            }
            boolean full = holder == null;
            if (full) holder = s;
            s.km = s.kick = s.vs = full;
            sessions.put(s.id, s);
            s.send(new Msg(LOGIN_OK).i(s.id).u8(1, full ? 1 : 0, full ? 1 : 0, full ? 1 : 0).i(platform).done());
            for (Session o : sessions.values()) if (o != s) s.send(event(o.id, 1, o.who()));
            broadcast(event(s.id, 1, s.who()));
            s.send(event(s.id, 7, new byte[] { 0, 0, 0, (byte) leds }));
            s.send(event(s.id, 12, new byte[] { (byte) powerBits(), 0, 0, 0 }));
            log(s.name() + " login " + name + " from " + s.ip + (full ? " (full rights)" : " (view only)"));
            return true;
        }
    }

    static void end(Session s) {
        synchronized (S) {
            if (storage == s) { storage = null; media = "none"; dirty = true; log("virtual storage connection closed"); }
            if (sessions.get(s.id) != s) return;
            sessions.remove(s.id);
            if (holder == s) holder = null;
            broadcast(event(s.id, 2, s.who()));
            log(s.name() + " closed");
        }
    }

    static byte[] event(int session, int type, byte[] data) { return new Msg(EVENT).i(session, type).raw(data).done(); }
    static void broadcast(byte[] m) { for (Session s : sessions.values()) s.send(m); }
    static int powerBits() { return (power ? 1 : 0) | (secureBoot ? 0x40 : 0); }
    static byte[] rest(ByteBuffer b) { byte[] r = new byte[b.remaining()]; b.get(r); return r; }
    static String printable(byte[] d) { return new String(d, StandardCharsets.UTF_8).replace("\0", "\\0"); }

    /** Handles one viewer command; runs holding S. */
    static void command(Session s, int type, ByteBuffer b) {
        String n = s.name() + " ";
        String viewOnly = s.km ? "" : " (ignored: view only)";
        switch (type) {
            case KEY: {
                int k = b.getInt(), act = b.getInt();
                log(n + "key " + (act == 0 ? "up" : act == 1 ? "down" : "click") + String.format(" 0x%02x (%s)", k, keyName(k)) + viewOnly);
                if (!s.km) break;
                if (act != 0) keyDown(s, k);
                if (act != 1) s.down.remove(k);
                break;
            }
            case MOUSE: {
                int x = b.getInt(), y = b.getInt(), bt = b.getInt(), wh = b.getInt();
                log(n + "mouse " + x + "," + y + " buttons " + bt + (wh != 0 ? " wheel " + wh : "") + viewOnly);
                if (!s.km) break;
                px = Math.max(0, Math.min(W - 1, mouseMode == 3 ? px + x : x));
                py = Math.max(0, Math.min(H - 1, mouseMode == 3 ? py + y : y));
                if ((bt & ~buttons) != 0) { clicks.add(new Point(px, py)); if (clicks.size() > 5) clicks.remove(0); }
                buttons = bt;
                dirty = cursorDirty = true;
                break;
            }
            case POWER: {
                int op = b.getInt(), toBios = b.getInt();
                log(n + "power " + new String[] { "off", "on", "soft off", "reset" }[op & 3] + (toBios != 0 ? " boot to BIOS" : "") + viewOnly);
                if (s.km) setPower(op, toBios != 0);
                break;
            }
            case QUALITY:
                quality = b.getInt();
                yuv = b.getInt();
                log(n + "quality " + quality + " yuv " + yuv);
                dirty = true;
                break;
            case ENCRYPT:
                encMode = b.getInt();
                encKey = new String(rest(b), StandardCharsets.UTF_8);
                log(n + "encryption " + encMode + " key \"" + encKey + "\"");
                dirty = true;
                break;
            case MOUSEMODE: {
                int m = b.getInt();
                log(n + "mousemode " + m + (m >= 1 && m <= 3 ? "" : " (ignored)"));
                if (m >= 1 && m <= 3) { mouseMode = m; dirty = true; }
                break;
            }
            case SYNCMOUSE: log(n + "syncmouse"); break;
            case REFRESH: log(n + "refresh (full frame)"); s.wantFull = true; break;
            case HOTPLUG:
                log(n + "hotplug" + viewOnly);
                if (s.km) { note = "keyboard/mouse re-plugged by " + s.name(); dirty = true; }
                break;
            case SETLANG:
                lang = b.getInt();
                kbLayout = b.getInt();
                sessTimeout = b.getInt();
                log(n + "language " + lang + " kb " + kbLayout + " timeout " + sessTimeout);
                dirty = true;
                break;
            case GETLANG:
                log(n + "get language");
                s.send(new Msg(LANG_ANS).i(lang, kbLayout, sessTimeout).done());
                break;
            case QOS:
                qosA = b.getInt();
                qosB = b.getInt();
                qosC = b.getInt();
                log(n + "qos " + qosA + " " + qosB + " " + qosC);
                dirty = true;
                break;
            case PRIV: privilege(s, b.getInt(), b.getInt(), rest(b)); break;
            case KEEPALIVE: log(n + "keepalive"); break;
            case INFO:
                log(n + "info request");
                s.send(new Msg(INFO_ANS).i(platform, powerBits(), quality, yuv, mouseMode, encMode).str(encKey).done());
                break;
            case HANDOVER: {
                int prev = b.getInt();
                boolean ok = holder == null || holder == s || holder.id == prev;
                log(n + "handover from session " + prev + (ok ? "" : " (refused: session " + holder.id + " holds it)"));
                if (ok) grant(s, false);
                break;
            }
            default: log(n + "unknown message 0x" + Integer.toHexString(type) + " (" + b.remaining() + " bytes)");
        }
    }

    static void privilege(Session s, int sid, int type, byte[] data) {
        String n = s.name() + " ";
        Session target = sessions.get(sid != s.id ? sid : leadingInt(data));
        switch (type) {
            case 0:
                log(n + "acknowledge \"" + printable(data) + "\"");
                if (s.pendingClose != 0) s.closeLater();
                break;
            case 9:
                log(n + "requests the keyboard/mouse privilege");
                if (holder == null || holder == s) grant(s, true);
                else holder.send(event(s.id, 9, s.who()));
                break;
            case 10:
                log(n + "accepts the privilege request of " + (target == null ? "unknown session" : target.name()));
                if (holder == s && target != null) grant(target, true);
                break;
            case 11:
                log(n + "kicks " + (target == null ? "unknown session" : target.name()) + (s.kick ? "" : " (ignored: no right)"));
                if (s.kick && target != null && target != s) { target.send(event(target.id, 11, target.who())); closeSoon(target, 2000); }
                break;
            default: log(n + "privilege type " + type + " session " + sid + " data \"" + printable(data) + "\"");
        }
    }

    static int leadingInt(byte[] d) {
        String t = new String(d, StandardCharsets.UTF_8).trim().split("[^0-9]", 2)[0];
        return t.isEmpty() ? -1 : Integer.parseInt(t);
    }

    static void grant(Session target, boolean announce) {
        if (holder != null && holder != target) {
            holder.km = holder.kick = holder.vs = false;
            holder.send(new Msg(CONFIG).i(holder.id).u8(1, 0, 0, 0).done());
            log(holder.name() + " is now view only");
        }
        holder = target;
        target.km = target.kick = target.vs = true;
        target.send(new Msg(CONFIG).i(target.id).u8(1, 1, 1, 1).done());
        if (announce) target.send(event(target.id, 10, target.who()));
        log(target.name() + " now holds the keyboard/mouse privilege");
    }

    static void setPower(int op, boolean toBios) {
        if (op == 1 || (op == 3 && power)) {
            if (op == 3 || !power) text.setLength(0); // the host (re)boots
            power = true;
            bios = toBios;
        } else if (op == 0 || op == 2) {
            power = false;
        }
        dirty = cursorDirty = true;
        broadcast(event(0, 12, new byte[] { (byte) powerBits(), 0, 0, 0 }));
    }

    // ---- keyboard: HID usage -> character ----
    static final String PLAIN = "1234567890\n\u001b\b\t -=[]\\#;'`,./", SHIFTED = "!@#$%^&*()\n\u001b\b\t _+{}|~:\"~<>?";
    static final Map<Integer, String> NAMES = new HashMap<>();
    static {
        String[] n = ("28 Enter,29 Esc,2a Backspace,2b Tab,2c Space,39 CapsLock,46 PrintScreen,47 ScrollLock,48 Pause,"
                + "49 Insert,4a Home,4b PageUp,4c Del,4d End,4e PageDown,4f Right,50 Left,51 Down,52 Up,53 NumLock,"
                + "58 KPEnter,64 \\,65 Menu,e0 LCtrl,e1 LShift,e2 LAlt,e3 LWin,e4 RCtrl,e5 RShift,e6 RAlt,e7 RWin").split(",");
        for (String e : n) NAMES.put(Integer.parseInt(e.substring(0, 2), 16), e.substring(3));
    }

    static String keyName(int k) {
        if (k >= 0x04 && k <= 0x1d) return String.valueOf((char) ('A' + k - 4));
        if (k >= 0x3a && k <= 0x45) return "F" + (k - 0x39);
        if (k >= 0x54 && k <= 0x63) return "KP" + "/*-+\n1234567890.".charAt(k - 0x54);
        if (NAMES.containsKey(k)) return NAMES.get(k);
        char c = charOf(k, false, false);
        return c != 0 ? String.valueOf(c) : "?";
    }

    static char charOf(int k, boolean shift, boolean caps) {
        if (k >= 0x04 && k <= 0x1d) return (char) ((shift ^ caps ? 'A' : 'a') + k - 4);
        if (k >= 0x1e && k <= 0x38) return (shift ? SHIFTED : PLAIN).charAt(k - 0x1e);
        if (k >= 0x54 && k <= 0x58) return "/*-+\n".charAt(k - 0x54);
        if (k >= 0x59 && k <= 0x63) return (leds & 1) != 0 ? "1234567890.".charAt(k - 0x59) : 0;
        if (k == 0x64) return shift ? '|' : '\\';
        return 0;
    }

    static void keyDown(Session s, int k) {
        if (k >= 0xe0 && k <= 0xe7) { s.down.add(k); return; }
        boolean ctrl = s.down.contains(0xe0) || s.down.contains(0xe4), alt = s.down.contains(0xe2) || s.down.contains(0xe6);
        boolean win = s.down.contains(0xe3) || s.down.contains(0xe7), shift = s.down.contains(0xe1) || s.down.contains(0xe5);
        s.down.add(k);
        dirty = true;
        if (ctrl || alt || win) {
            combo = (ctrl ? "Ctrl+" : "") + (alt ? "Alt+" : "") + (shift ? "Shift+" : "") + (win ? "Win+" : "") + keyName(k);
            log(s.name() + " combo " + combo);
        } else if (k == 0x39 || k == 0x53 || k == 0x47) {
            leds ^= k == 0x53 ? 1 : k == 0x39 ? 2 : 4;
            log("LEDs now num " + (leds & 1) + " caps " + (leds >> 1 & 1) + " scroll " + (leds >> 2 & 1));
            broadcast(event(0, 7, new byte[] { 0, 0, 0, (byte) leds }));
        } else if (bios) {
            if (k == 0x29 || k == 0x43) bios = false;
        } else {
            char c = charOf(k, shift, (leds & 2) != 0);
            if (c == '\b') { if (text.length() > 0) text.setLength(text.length() - 1); }
            else if (c == '\t') text.append("    ");
            else if (c >= ' ' || c == '\n') text.append(c);
            if (c == '\n') {
                String[] lines = text.toString().split("\n", -1);
                log(s.name() + " typed line \"" + lines[lines.length - 2] + "\"");
            }
        }
    }

    // ---- screen ----
    static final String[] ARROW = { "X", "XX", "X#X", "X##X", "X###X", "X####X", "X#####X", "X######X", "X#######X",
            "X########X", "X#########X", "X######XXXXX", "X###X##X", "X##XX##X", "X#X..X##X", "XX...X##X",
            "X.....X##X", "......X##X", ".......XX" };

    static void draw() {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
        FontMetrics fm = g.getFontMetrics();
        int lh = fm.getHeight(), cw = Math.max(1, fm.charWidth('m'));
        if (bios) {
            g.setColor(new Color(0, 0, 170));
            g.fillRect(0, 0, W, H);
            g.setColor(Color.WHITE);
            String[] l = { "Stand-in BIOS Setup Utility", "", "Boot to BIOS was requested.", "",
                    "Press Esc or F10 to continue booting." };
            for (int i = 0; i < l.length; i++) g.drawString(l[i], 40, 60 + i * lh);
            g.dispose();
            return;
        }
        g.setColor(new Color(20, 28, 44));
        g.fillRect(0, 0, W, H);
        g.setColor(new Color(50, 80, 130));
        g.fillRect(0, 0, W, 30);
        g.setColor(Color.WHITE);
        g.drawString("Stand-in host  " + W + "x" + H + "  power on", 10, 21);
        String[] ledNames = { "NUM", "CAPS", "SCROLL" };
        for (int i = 0; i < 3; i++) {
            int x = W - 270 + i * 90;
            g.setColor((leds >> i & 1) != 0 ? new Color(60, 220, 60) : new Color(70, 70, 70));
            g.fillRect(x, 8, 14, 14);
            g.setColor(Color.WHITE);
            g.drawString(ledNames[i], x + 18, 21);
        }
        g.setColor(new Color(200, 210, 230));
        String[] st = {
                "Pointer " + px + "," + py + "  buttons " + ((buttons & 1) != 0 ? "L" : "-") + ((buttons & 2) != 0 ? "M" : "-")
                        + ((buttons & 4) != 0 ? "R" : "-") + "  mouse mode " + mouseMode,
                "Quality " + quality + "  YUV " + yuv + "  encryption " + encMode + "  QoS " + qosA + "/" + qosB + "/" + qosC,
                "Language " + lang + "  keyboard layout " + kbLayout + "  session timeout " + sessTimeout,
                "Media: " + media, "Last combo: " + combo + "  " + note };
        for (int i = 0; i < st.length; i++) g.drawString(st[i], 10, 50 + i * lh);
        int top = 50 + st.length * lh;
        g.drawLine(0, top - lh + 6, W, top - lh + 6);
        List<String> lines = new ArrayList<>();
        int cols = Math.max(1, (W - 20) / cw);
        for (String l : (text + "_").split("\n", -1)) {
            do { lines.add(l.substring(0, Math.min(cols, l.length()))); l = l.substring(Math.min(cols, l.length())); } while (!l.isEmpty());
        }
        int rows = Math.max(1, (H - top) / lh);
        g.setColor(Color.WHITE);
        for (int i = Math.max(0, lines.size() - rows), y = top + 4; i < lines.size(); i++, y += lh) g.drawString(lines.get(i), 10, y);
        g.setColor(Color.ORANGE);
        for (Point p : clicks) g.drawOval(p.x - 5, p.y - 5, 10, 10);
        g.dispose();
    }

    static int[] pixels() { return ((DataBufferInt) img.getRaster().getDataBuffer()).getData(); }

    static byte[] frameMsg(boolean full, List<Integer> tiles) {
        int tw = (W + 15) / 16;
        int[] p = pixels();
        Msg m = new Msg(FRAME).i(W, H, full ? 1 : 0, tiles.size());
        byte[] row = new byte[48];
        for (int t : tiles) {
            int c = t % tw, r = t / tw, x0 = c * 16, y0 = r * 16, w = Math.min(16, W - x0), h = Math.min(16, H - y0);
            m.s(c).s(r).u8(w, h);
            for (int y = y0; y < y0 + h; y++) {
                for (int x = 0; x < w; x++) {
                    int v = p[y * W + x0 + x];
                    row[x * 3] = (byte) (v >> 16);
                    row[x * 3 + 1] = (byte) (v >> 8);
                    row[x * 3 + 2] = (byte) v;
                }
                m.b.write(row, 0, w * 3);
            }
        }
        return m.done();
    }

    static byte[] cursorMsg() {
        if (!power) return new Msg(CURSOR).i(0, 0, 0, 0, 0).done();
        int w = Math.min(12, W - px), h = Math.min(ARROW.length, H - py);
        int[] p = pixels();
        Msg m = new Msg(CURSOR).i(px, py, w, h, 1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = x < ARROW[y].length() ? ARROW[y].charAt(x) : '.';
                int v = c == 'X' ? 0 : c == '#' ? 0xffffff : p[(py + y) * W + px + x];
                m.u8(v >> 16 & 255, v >> 8 & 255, v & 255);
            }
        }
        return m.done();
    }

    static void renderLoop() {
        for (long tick = 0;; tick++) {
            try { Thread.sleep(40); } catch (InterruptedException e) { return; }
            synchronized (S) {
                if (tick % 50 == 0) broadcast(new Msg(PING).done());
                int tw = (W + 15) / 16, th = (H + 15) / 16;
                List<Integer> changed = new ArrayList<>(), all = new ArrayList<>();
                for (int t = 0; t < tw * th; t++) all.add(t);
                if (dirty) {
                    dirty = false;
                    draw();
                    int[] p = pixels();
                    for (int t : all) {
                        int x0 = t % tw * 16, y0 = t / tw * 16, w = Math.min(16, W - x0);
                        boolean same = last != null;
                        for (int y = y0; same && y < Math.min(y0 + 16, H); y++)
                            same = Arrays.equals(p, y * W + x0, y * W + x0 + w, last, y * W + x0, y * W + x0 + w);
                        if (!same) {
                            changed.add(t);
                            if (x0 < px + 12 && px < x0 + 16 && y0 < py + 19 && py < y0 + 16) cursorDirty = true;
                        }
                    }
                    last = p.clone();
                }
                byte[] delta = null, full = null, cur = null;
                for (Session s : sessions.values()) {
                    if (!power) {
                        if (s.sentW != -W || s.sentH != -H) {
                            s.send(new Msg(FRAME).i(-W, -H, 0, 0).done());
                            s.send(cursorMsg());
                            s.sentW = -W;
                            s.sentH = -H;
                        }
                        continue;
                    }
                    if (s.q.size() > 64) { s.wantFull = true; continue; } // slow reader: resend all later
                    if (s.wantFull || s.sentW != W || s.sentH != H) {
                        s.send(full = full != null ? full : frameMsg(true, all));
                        s.wantFull = false;
                        s.sentW = W;
                        s.sentH = H;
                        s.cursorDue = true;
                    } else if (!changed.isEmpty()) {
                        s.send(delta = delta != null ? delta : frameMsg(false, changed));
                    }
                    if (cursorDirty || s.cursorDue) { s.send(cur = cur != null ? cur : cursorMsg()); s.cursorDue = false; }
                }
                cursorDirty = false;
            }
        }
    }

    // ---- virtual storage connection ----
    static void storage(Session s) throws IOException {
        int[] t = new int[1];
        String name = null;
        long size = 0;
        while (true) {
            ByteBuffer b = ByteBuffer.wrap(readMsg(s, t));
            synchronized (S) {
                if (t[0] == VS_PLUGIN) {
                    size = b.getLong();
                    name = new String(rest(b), StandardCharsets.UTF_8);
                    storage = s;
                    log("virtual storage plug in \"" + name + "\" size " + size);
                    media = name + " (" + size + " bytes), reading...";
                    dirty = true;
                    s.send(new Msg(VS_READ).l(0).i(512).done());
                    if (size >= 1024) s.send(new Msg(VS_READ).l(size - 512).i(512).done());
                    s.send(new Msg(VS_STATUS).str("plugged in " + name + " " + size).done());
                } else if (t[0] == VS_DATA) {
                    long off = b.getLong();
                    byte[] d = rest(b);
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < Math.min(16, d.length); i++) hex.append(String.format("%02x ", d[i]));
                    log("virtual storage read at " + off + ": " + d.length + " bytes: " + hex.toString().trim());
                    if (off == 0 && name != null) {
                        boolean sig = d.length >= 512 && (d[510] & 255) == 0x55 && (d[511] & 255) == 0xaa;
                        media = name + " (" + size + " bytes), sector 0 " + (d.length == 0 ? "unreadable"
                                : "read, boot signature " + (sig ? "55AA" : "none"));
                        log("virtual storage medium: " + media);
                        dirty = true;
                    }
                } else if (t[0] == VS_PLUGOUT) {
                    log("virtual storage plug out" + (name != null ? " \"" + name + "\"" : ""));
                    name = null;
                    media = "none";
                    dirty = true;
                    s.send(new Msg(VS_STATUS).str("plugged out").done());
                } else {
                    log("virtual storage: unknown message 0x" + Integer.toHexString(t[0]));
                }
            }
        }
    }

    // ---- operator console ----
    static void console() {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = r.readLine()) != null;) {
                String[] a = line.trim().split("\\s+");
                synchronized (S) {
                    try {
                        operator(a, line.trim());
                    } catch (RuntimeException e) {
                        log("bad command: " + line + " (" + e + ")");
                    }
                }
            }
        } catch (IOException e) {
            // no console
        }
    }

    static void operator(String[] a, String line) {
        Session s = a.length > 1 && a[1].matches("\\d+") ? sessions.get(Integer.parseInt(a[1])) : null;
        switch (a[0]) {
            case "resolution":
                int w = Integer.parseInt(a[1]), h = Integer.parseInt(a[2]);
                if (w < 64 || h < 64 || w > 1920 || h > 1200) { log("resolution must be within 64x64..1920x1200"); return; }
                W = w;
                H = h;
                img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
                last = null;
                px = Math.min(px, W - 1);
                py = Math.min(py, H - 1);
                dirty = cursorDirty = true;
                log("resolution now " + W + "x" + H);
                break;
            case "poweroff": setPower(0, false); log("power off"); break;
            case "poweron": setPower(1, false); log("power on"); break;
            case "logout": case "timeout":
                if (s == null) { log("no such session"); return; }
                s.pendingClose = a[0].equals("logout") ? 3 : 8;
                s.send(event(s.id, s.pendingClose, s.who()));
                closeSoon(s, 5000);
                log(s.name() + (s.pendingClose == 3 ? " logged out by the web page" : " timed out"));
                break;
            case "resetip": case "portchange":
                for (Session o : sessions.values()) {
                    o.pendingClose = a[0].equals("resetip") ? 5 : 6;
                    o.send(event(o.id, o.pendingClose, o.who()));
                    closeSoon(o, 5000);
                }
                log(a[0] + " sent to " + sessions.size() + " session(s)");
                break;
            case "drop":
                if (s == null) { log("no such session"); return; }
                s.close();
                log(s.name() + " dropped");
                end(s);
                break;
            case "sessions":
                if (sessions.isEmpty()) log("no sessions");
                for (Session o : sessions.values())
                    log(o.name() + " " + o.user + " " + o.ip + (o == holder ? " keyboard/mouse" : " view only"));
                break;
            case "type":
                text.append(line.substring(4).trim()).append('\n');
                dirty = true;
                break;
            case "read":
                if (storage == null) { log("no virtual storage connection"); return; }
                storage.send(new Msg(VS_READ).l(Long.parseLong(a[1])).i(Integer.parseInt(a[2])).done());
                break;
            case "quit":
                log("device stopping");
                for (Session o : sessions.values()) o.close();
                if (storage != null) storage.close();
                System.exit(0);
                break;
            case "": break;
            default: log("unknown command: " + line);
        }
    }

    /** Closes the session after ms if the viewer has not acknowledged and left by then. */
    static void closeSoon(Session s, int ms) {
        daemon(() -> {
            try { Thread.sleep(ms); } catch (InterruptedException e) { return; }
            if (!s.closed) s.closeLater();
        });
    }
}
