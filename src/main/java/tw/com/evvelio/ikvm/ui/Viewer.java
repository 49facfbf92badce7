package tw.com.evvelio.ikvm.ui;

import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.bean.UserInfo;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.OptionInfo;
import tw.com.evvelio.ikvm.jni.RMConnection;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

/**
 * The viewer window: the menu bar and a scroll pane holding the remote video panel.
 */
public class Viewer extends JFrame {

    private static final int[] IMAGE_SCALES = { 50, 75, 100, 125, 150 };

    public JMenuBar menuBar;
    public JMenu menuExit, menuOption, menuPrivilege, menuScale, menuSetHotKey, menuVDevice, menuActionMacro,
            menuPowerCtr, menuCapture;
    public JScrollPane scrollPane;
    public boolean isFullScreenMode = false;
    public GraphicsDevice savedCurrGraphicsDevice;
    public RemoteVideo videoPanel;

    public Viewer(InfoRepository info, final KVMInfoRepository kvmInfo) {
        super("iKVM Viewer [" + info.getConnInfo().getIp() + "]");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        menuBar = new JMenuBar();
        menuOption = new JMenu(" " + Global.resUIString.getString("menu.options") + " ");
        menuScale = new JMenu(" " + Global.resUIString.getString("menu.scale") + " ");
        menuVDevice = new JMenu(" " + Global.resUIString.getString("menu.virtualMedia") + " ");
        menuActionMacro = new JMenu(" " + Global.resUIString.getString("menu.macro") + " ");
        menuPowerCtr = new JMenu(" " + Global.resUIString.getString("menu.powerControl") + " ");
        menuPrivilege = new JMenu(" " + Global.resUIString.getString("menu.userlist") + " ");
        menuCapture = new JMenu(Global.resUIString.getString("menu.capture"));
        menuExit = new JMenu(" " + Global.resUIString.getString("menu.exit") + " ");
        menuSetHotKey = new JMenu(" " + Global.resUIString.getString("op.hk.hotkeySettings") + " ");
        menuBar.add(menuOption);
        menuBar.add(menuScale);
        menuBar.add(menuVDevice);
        menuBar.add(menuActionMacro);
        menuBar.add(menuPowerCtr);
        menuBar.add(menuPrivilege);
        menuBar.add(menuCapture);
        menuBar.add(menuExit);

        videoPanel = new RemoteVideo(this, info, kvmInfo);
        scrollPane = new JScrollPane(videoPanel);
        add(scrollPane);

        // image scale choices; OptionTask resizes the window when the options change
        ButtonGroup scaleGroup = new ButtonGroup();
        for (final int scale : IMAGE_SCALES) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(scale + "%", scale == kvmInfo.getOptinoInfo().getImageScale());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    OptionInfo optionInfo = kvmInfo.getOptinoInfo();
                    optionInfo.setImageScale(scale);
                    optionInfo.setOptionChanged(true);
                }
            });
            scaleGroup.add(item);
            menuScale.add(item);
        }
        JMenuItem fitItem = new JMenuItem("Fit remote size");
        fitItem.setName("Fit remote size");
        fitItem.addActionListener(videoPanel.toolbar);
        menuScale.addSeparator();
        menuScale.add(fitItem);

        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                videoPanel.windowActivated();
            }

            public void windowDeactivated(WindowEvent e) {
                videoPanel.windowDeactivated();
                // the releases of keys held now go to another window: let them up on the device
                videoPanel.releasePressedKeys();
            }

            public void windowClosing(WindowEvent e) {
                // A close that the panel sends itself (connection lost, session ended) comes from
                // a device thread and needs no confirmation; the close box comes from the user.
                if (EventQueue.isDispatchThread() && JOptionPane.showConfirmDialog(Viewer.this,
                        Global.resUIString.getString("menu.exit") + "?", Global.resUIString.getString("ex.sure") + "?",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                videoPanel.closeRemoteVideo();
                System.exit(0);
            }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                videoPanel.resetToolbarLocation();
            }

            // Shown again after dispose() (a new size, full screen), the window's expose may be answered
            // from the back buffer of before, with the old menus, layout and scale: paint it anew.
            public void componentShown(ComponentEvent e) {
                repaint();
                // the dialogs live beside the viewer, not owned by it: the open ones stay in front of it
                for (Window w : getWindows()) {
                    if (w instanceof JDialog && w.isVisible()) {
                        w.toFront();
                    }
                }
            }
        });
        pack();
    }

    /**
     * Starts the viewer: ip port user password [language code, e.g. ENG or JPN] [key macro file].
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: Viewer <ip> <port> <user> <password> [ENG|JPN|GER|FRN|SPN|KOR|ITA|CHN|NONE] [macro file]");
            System.exit(2);
        }
        InfoRepository info = new InfoRepository();
        info.getConnInfo().setIp(args[0]);
        info.getConnInfo().setPort(Integer.parseInt(args[1]));
        info.setUserInfo(new UserInfo(args[2], args[3]));
        if (args.length > 4) {
            info.getConnInfo().setLangStr(args[4]);
        }
        if (args.length > 5) {
            info.getKeymacroInfo().load(args[5]);
        }
        Global.infoRepository = info;

        boolean reached = RMConnection.keepActive(info.getConnInfo());
        if (!reached || RMConnection.checkValidUser(info.getUserInfo()) != 0) {
            // no device at the address is a lost connection, as errorHandler reports it; else the login was refused
            String message = reached ? Global.resUIString.getString("dialog.loginFailed") + " " + args[0] + ":" + args[1]
                    : Global.resUIString.getString("dialog.disconnected");
            Log.DLOG_ERR(message);
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, message,
                        Global.resUIString.getString(reached ? "dialog.error" : "dialog.networkIssue"), JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
        }

        Viewer viewer = new Viewer(info, new KVMInfoRepository());
        viewer.setVisible(true);
        viewer.videoPanel.go();
    }
}
