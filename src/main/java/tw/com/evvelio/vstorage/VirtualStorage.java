package tw.com.evvelio.vstorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;

import tw.com.evvelio.bean.ConnInfo;
import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.bean.UserInfo;
import tw.com.evvelio.ikvm.ui.Viewer;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

/**
 * Virtual Storage dialog: plugs a local image file into the device as a virtual medium and out
 * again. jAllDevTPane holds one tab per virtual device (here one: image file, Browse, Plug In,
 * Plug Out); jMsgScreenPanel logs every step. RemoteVideo.frameSwitch moves both panes between
 * this dialog and an internal frame with a null layout, so both keep fixed bounds.
 * <p>
 * Plug In opens a TCP connection of its own to the device (VS_LOGIN, then PLUG_IN with size and
 * name); a background thread answers each READ of the device with DATA from the file and shows
 * its STATUS texts. Plug Out sends PLUG_OUT, waits for "plugged out" and closes the connection.
 */
public class VirtualStorage extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Message types of the virtual storage connection: u8 type, u32 length, payload. */
    private static final int VS_LOGIN = 0x40, VS_PLUGIN = 0x41, VS_DATA = 0x42, VS_PLUGOUT = 0x43;
    private static final int VS_OK = 0xC1, VS_READ = 0xC3, VS_STATUS = 0xC4;
    /** Longest READ served; longer ones, and longer incoming messages, count as errors. */
    private static final int MAX_LENGTH = 16 << 20;
    private static final int CONNECT_TIMEOUT = 5000, PLUG_OUT_TIMEOUT = 3000, MAX_LINES = 2000;

    /** Connection states; the buttons follow them. */
    private static final int IDLE = 0, BUSY = 1, PLUGGED = 2;

    private final InfoRepository infoRepository;
    private final JTabbedPane jAllDevTPane = new JTabbedPane();
    private final JTextArea msgArea = new JTextArea();
    private final JScrollPane jMsgScreenPanel = new JScrollPane(msgArea);
    private final JLabel fileLabel = new JLabel();
    private final JTextField fileField = new JTextField();
    private final JButton browseButton = new JButton();
    private final JButton plugInButton = new JButton();
    private final JButton plugOutButton = new JButton();
    private final Object sendLock = new Object();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private File lastDir;
    private boolean placed;
    private final Viewer parent;
    private volatile int state = IDLE;
    /** Set when the user or VS_Terminate ends the connection; errors are then expected. */
    private volatile boolean closing;
    private volatile Socket socket;
    private DataOutputStream out; // guarded by sendLock
    private volatile Thread ioThread;

    public VirtualStorage(Viewer parent, InfoRepository info) {
        // not owned by the viewer, whose dispose on each new window size would close this dialog too
        super((java.awt.Frame) null);
        this.parent = parent;
        this.infoRepository = info;
        setResizable(false);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Sized for the internal frame too: its title bar and borders take about what the
        // window decorations take here.
        setSize(508, 385);
        getContentPane().setLayout(null);

        JPanel devPanel = new JPanel(null);
        fileLabel.setBounds(10, 15, 80, 25);
        fileField.setBounds(90, 15, 250, 25);
        browseButton.setBounds(346, 15, 120, 25);
        plugInButton.setBounds(220, 55, 120, 25);
        plugOutButton.setBounds(346, 55, 120, 25);
        devPanel.add(fileLabel);
        devPanel.add(fileField);
        devPanel.add(browseButton);
        devPanel.add(plugInButton);
        devPanel.add(plugOutButton);
        jAllDevTPane.addTab("", devPanel);
        jAllDevTPane.setBounds(10, 10, 480, 125);

        msgArea.setEditable(false);
        msgArea.setLineWrap(true);
        msgArea.setWrapStyleWord(true);
        jMsgScreenPanel.setBounds(10, 145, 480, 190);

        add(jAllDevTPane);
        add(jMsgScreenPanel);

        browseButton.addActionListener(e -> browse());
        plugInButton.addActionListener(e -> plugIn());
        plugOutButton.addActionListener(e -> {
            Thread t = new Thread(this::plugOut, "VirtualStorage-PlugOut");
            t.setDaemon(true);
            t.start();
        });
        changeUILanguage();
        updateButtons();
    }

    public JTabbedPane getJAllDevTPane() {
        return jAllDevTPane;
    }

    public JScrollPane getJMsgScreenPanel() {
        return jMsgScreenPanel;
    }

    /** Places the dialog over the viewer the first time it is shown. */
    @Override
    public void setVisible(boolean b) {
        if (b && !placed) {
            setLocationRelativeTo(parent);
            placed = true;
        }
        super.setVisible(b);
    }

    /** Relabels the dialog after Global.resUIString changed; logged lines stay as they are. */
    public void changeUILanguage() {
        setTitle(Global.resUIString.getString("vm.virtualStorage"));
        jAllDevTPane.setTitleAt(0, Global.resUIString.getString("vs.device"));
        fileLabel.setText(Global.resUIString.getString("vs.imageFile"));
        browseButton.setText(Global.resUIString.getString("vs.browse"));
        plugInButton.setText(Global.resUIString.getString("vs.plugIn"));
        plugOutButton.setText(Global.resUIString.getString("vs.plugOut"));
        jMsgScreenPanel.setBorder(BorderFactory.createTitledBorder(Global.resUIString.getString("vs.messages")));
    }

    /**
     * Ends virtual storage when the viewer closes: plugs the medium out if it is plugged in,
     * closes the connection and disposes the dialog. May be called from any thread.
     */
    public void VS_Terminate() {
        plugOut();
        if (SwingUtilities.isEventDispatchThread()) {
            dispose();
        } else {
            SwingUtilities.invokeLater(this::dispose);
        }
    }

    private static String text(String key, Object... args) {
        return MessageFormat.format(Global.resUIString.getString(key), args);
    }

    /** Appends a time-stamped line to the message area (from any thread) and to the log. */
    private void message(String msg) {
        Log.DLOG_INFO("VirtualStorage: " + msg);
        String line = timeFormat.format(new Date()) + "  " + msg + "\n";
        SwingUtilities.invokeLater(() -> {
            msgArea.append(line);
            try {
                int extra = msgArea.getLineCount() - MAX_LINES;
                if (extra > 0) {
                    msgArea.replaceRange("", 0, msgArea.getLineEndOffset(extra - 1));
                }
            } catch (BadLocationException e) {
                // the text only grows here
            }
            msgArea.setCaretPosition(msgArea.getDocument().getLength());
        });
    }

    /** Logs an error and shows it in a message box over whichever host holds the panes. */
    private void error(String msg) {
        message(msg);
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(jAllDevTPane, msg,
                Global.resUIString.getString("vm.virtualStorage"), JOptionPane.ERROR_MESSAGE));
    }

    private void setState(int s) {
        state = s;
        SwingUtilities.invokeLater(this::updateButtons);
    }

    private void updateButtons() {
        boolean idle = state == IDLE;
        fileField.setEnabled(idle);
        browseButton.setEnabled(idle);
        plugInButton.setEnabled(idle);
        plugOutButton.setEnabled(state == PLUGGED);
    }

    private void browse() {
        JFileChooser chooser = new JFileChooser(lastDir);
        chooser.setDialogTitle(Global.resUIString.getString("vs.chooseImage"));
        chooser.setFileFilter(new FileNameExtensionFilter(Global.resUIString.getString("vs.imageFilter"),
                "iso", "img", "ima"));
        String path = fileField.getText().trim();
        if (!path.isEmpty()) {
            chooser.setSelectedFile(new File(path));
        }
        if (chooser.showOpenDialog(jAllDevTPane) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            lastDir = f.getParentFile();
            fileField.setText(f.getAbsolutePath());
        }
    }

    /** Plug In button: checks the chosen file and starts the connection thread. */
    private void plugIn() {
        String path = fileField.getText().trim();
        if (path.isEmpty()) {
            error(Global.resUIString.getString("vs.noFile"));
            return;
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            error(text("vs.badFile", path));
            return;
        }
        closing = false;
        setState(BUSY);
        ioThread = new Thread(() -> serve(file), "VirtualStorage");
        ioThread.setDaemon(true);
        ioThread.start();
    }

    /**
     * Connection thread: logs in, plugs the file in, then answers READ requests and shows
     * STATUS texts until the device reports "plugged out" or the connection ends.
     */
    private void serve(File file) {
        ConnInfo conn = infoRepository.getConnInfo();
        UserInfo user = Global.infoRepository.getUserInfo();
        String failure = null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); Socket s = new Socket()) {
            socket = s;
            message(text("vs.connecting", conn.getIp(), String.valueOf(conn.getPort())));
            s.connect(new InetSocketAddress(conn.getIp(), conn.getPort()), CONNECT_TIMEOUT);
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            synchronized (sendLock) {
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            }
            send(VS_LOGIN, (user.getUserName() + "\0" + user.getPassword() + "\0").getBytes(StandardCharsets.UTF_8));
            int[] type = new int[1];
            receive(in, type);
            if (type[0] != VS_OK) {
                throw new IOException(Global.resUIString.getString("vs.loginRefused"));
            }
            if (closing) {
                throw new IOException("closed before plug in");
            }
            long size = raf.length();
            message(text("vs.pluggingIn", file.getName(), String.valueOf(size)));
            byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
            send(VS_PLUGIN, ByteBuffer.allocate(8 + name.length).putLong(size).put(name).array());
            setState(PLUGGED);
            while (true) {
                ByteBuffer p = ByteBuffer.wrap(receive(in, type));
                if (type[0] == VS_READ) {
                    long offset = p.getLong();
                    int length = p.getInt();
                    byte[] data = readImage(raf, offset, length);
                    send(VS_DATA, ByteBuffer.allocate(8 + data.length).putLong(offset).put(data).array());
                    message(text("vs.read", String.valueOf(length), String.valueOf(offset),
                            String.valueOf(data.length)));
                } else if (type[0] == VS_STATUS) {
                    String status = new String(p.array(), StandardCharsets.UTF_8);
                    message(text("vs.status", status));
                    if (status.startsWith("plugged out")) {
                        break;
                    }
                } else {
                    Log.DLOG_WARNING("VirtualStorage: unknown message 0x" + Integer.toHexString(type[0]));
                }
            }
        } catch (EOFException e) {
            if (!closing) {
                failure = Global.resUIString.getString("vs.connLost");
            }
        } catch (IOException e) {
            if (!closing) {
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        } finally {
            synchronized (sendLock) {
                out = null;
            }
            socket = null;
            setState(IDLE);
        }
        if (failure != null) {
            error(text("vs.error", failure));
        }
        message(Global.resUIString.getString("vs.closed"));
    }

    /** Reads one message; returns its payload and stores its type in type[0]. */
    private static byte[] receive(DataInputStream in, int[] type) throws IOException {
        type[0] = in.readUnsignedByte();
        int length = in.readInt();
        if (length < 0 || length > MAX_LENGTH) {
            throw new IOException("bad message length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    private void send(int type, byte[] payload) throws IOException {
        synchronized (sendLock) {
            if (out == null) {
                throw new IOException("not connected");
            }
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /**
     * Bytes the device asked for: fewer at the end of the file, none when the request is out of
     * range or the file cannot be read (the device takes that as a read error).
     */
    private byte[] readImage(RandomAccessFile raf, long offset, int length) {
        try {
            if (offset < 0 || length < 0 || length > MAX_LENGTH || offset >= raf.length()) {
                return new byte[0];
            }
            byte[] buf = new byte[(int) Math.min(length, raf.length() - offset)];
            raf.seek(offset);
            raf.readFully(buf);
            return buf;
        } catch (IOException e) {
            message(text("vs.error", e.getMessage()));
            return new byte[0];
        }
    }

    /**
     * Plugs the medium out (sends PLUG_OUT and waits for the connection thread to see the
     * device's "plugged out"), then makes sure the connection is closed. Blocks up to
     * PLUG_OUT_TIMEOUT, so the button runs it off the event thread.
     */
    private void plugOut() {
        Thread t = ioThread;
        if (t == null || !t.isAlive()) {
            return;
        }
        closing = true;
        Socket s = socket;
        if (state == PLUGGED) {
            setState(BUSY);
            message(Global.resUIString.getString("vs.pluggingOut"));
            try {
                send(VS_PLUGOUT, new byte[0]);
            } catch (IOException e) {
                Log.DLOG_WARNING("VirtualStorage: plug out not sent: " + e);
            }
            try {
                t.join(PLUG_OUT_TIMEOUT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
