package tw.com.evvelio.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.KVMParam;
import tw.com.evvelio.ikvm.bean.HotKey;
import tw.com.evvelio.ikvm.bean.OptionInfo;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

/**
 * Hotkey Settings dialog. It edits the HotKey array shared with RemoteVideo: settingPanel lists
 * the seven hotkeys, monitorPanel captures the next key combination for the selected one, and
 * buttonPanel applies, restores the defaults or closes. RemoteVideo.frameSwitch moves the three
 * panels between this dialog and an internal frame, so they work in either host.
 */
public class HotKeyFrame extends JDialog {

    private static final long serialVersionUID = 1L;

    public JPanel settingPanel = new JPanel(new BorderLayout());
    public JPanel monitorPanel = new JPanel(new BorderLayout(5, 5));
    public JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    /** The array RemoteVideo reads; loadHotKey may replace its elements, so never cache them. */
    private final HotKey[] hotkeys;
    /** The combinations being edited, applied to hotkeys only by Apply. */
    private final HotKey[] edited;

    private final HotKeyTableModel model = new HotKeyTableModel();
    private final JTable table = new JTable(model);
    private final JLabel pressLabel = new JLabel();
    private final JTextField captureField = new JTextField(16);
    private final JButton applyButton = new JButton();
    private final JButton defaultButton = new JButton();
    private final JButton closeButton = new JButton();
    /** Set once the dialog has been placed over the viewer the first time it is shown. */
    private boolean placed = false;
    private final Viewer parent;

    public HotKeyFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, HotKey[] hotkeys) {
        // not owned by the viewer, whose dispose on each new window size would close this dialog too
        super((java.awt.Frame) null);
        this.parent = parent;
        this.hotkeys = hotkeys;
        this.edited = new HotKey[hotkeys.length];

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(430, table.getRowHeight() * hotkeys.length));
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showSelection();
                if (table.getSelectedRow() >= 0) {
                    SwingUtilities.invokeLater(captureField::requestFocusInWindow);
                }
            }
        });
        settingPanel.add(new JScrollPane(table), BorderLayout.CENTER);
        settingPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The field only captures keys: Tab and the other traversal keys are captured too.
        captureField.setEditable(false);
        captureField.setEnabled(false);
        captureField.setFocusTraversalKeysEnabled(false);
        captureField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                capture(e);
            }
        });
        monitorPanel.add(pressLabel, BorderLayout.NORTH);
        monitorPanel.add(captureField, BorderLayout.CENTER);
        monitorPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        applyButton.addActionListener(e -> apply());
        defaultButton.addActionListener(e -> {
            for (int i = 0; i < edited.length; i++) {
                edited[i] = new HotKey(KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i], KVMParam.DEFAULT_HOST_KEY_MODIFIER[i]);
            }
            model.fireTableRowsUpdated(0, edited.length - 1);
            showSelection();
        });
        closeButton.addActionListener(e -> {
            JInternalFrame inFrame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, buttonPanel);
            if (inFrame != null) {
                inFrame.setVisible(false);
            } else {
                setVisible(false);
            }
        });
        buttonPanel.add(applyButton);
        buttonPanel.add(defaultButton);
        buttonPanel.add(closeButton);

        // Each time the panels are shown (in this dialog or in the internal frame) the editor starts
        // from the active hotkeys, so closing without Apply discards the edits.
        settingPanel.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && settingPanel.isShowing()) {
                updateApplyAllHotKeyStrings();
                JInternalFrame inFrame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, settingPanel);
                if (inFrame != null) {
                    inFrame.setTitle(Global.resUIString.getString("op.hk.hotkeySettings"));
                }
            }
        });

        getContentPane().setLayout(new BorderLayout());
        add(settingPanel, BorderLayout.NORTH);
        add(monitorPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        updateApplyAllHotKeyStrings();
        changeUILanguage();
    }

    /**
     * Centres the dialog over the viewer the first time it is shown; the viewer is not yet on the
     * screen when RemoteVideo creates this dialog.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible && !placed) {
            pack();
            setLocationRelativeTo(parent);
            placed = true;
        }
        super.setVisible(visible);
    }

    /**
     * Reloads the editor from the shared hotkey array, e.g. after RemoteVideo.loadHotKey.
     */
    public void updateApplyAllHotKeyStrings() {
        for (int i = 0; i < hotkeys.length; i++) {
            edited[i] = new HotKey(hotkeys[i].getKeyCode(), hotkeys[i].getModifier());
        }
        model.fireTableRowsUpdated(0, edited.length - 1);
        showSelection();
    }

    /**
     * Relabels every text from Global.resUIString after the UI language changed.
     */
    public void changeUILanguage() {
        setTitle(Global.resUIString.getString("op.hk.hotkeySettings"));
        applyButton.setText(Global.resUIString.getString("hk.apply"));
        defaultButton.setText(Global.resUIString.getString("hk.default"));
        closeButton.setText(Global.resUIString.getString("hk.close"));
        int row = table.getSelectedRow();
        model.fireTableStructureChanged(); // rereads the column names
        if (row >= 0) {
            table.setRowSelectionInterval(row, row);
        }
        showSelection();
        pack();
    }

    private String functionName(int i) {
        return Global.resUIString.getString("hk.name" + i);
    }

    /** Shows the selected hotkey and its edited combination in monitorPanel. */
    private void showSelection() {
        int row = table.getSelectedRow();
        captureField.setEnabled(row >= 0);
        if (row < 0) {
            pressLabel.setText(Global.resUIString.getString("hk.select"));
            captureField.setText("");
            return;
        }
        pressLabel.setText(Global.resUIString.getString("hk.press") + " " + functionName(row));
        captureField.setText(edited[row].toString());
    }

    /**
     * Takes a pressed combination for the selected hotkey. A bare modifier press is ignored, and a
     * combination another hotkey already uses is refused.
     */
    private void capture(KeyEvent e) {
        int row = table.getSelectedRow();
        int code = e.getKeyCode();
        e.consume();
        if (row < 0 || code == KeyEvent.VK_UNDEFINED || code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL
                || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH
                || code == KeyEvent.VK_WINDOWS) {
            return;
        }
        int modifier = e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK
                | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK);
        for (int i = 0; i < edited.length; i++) {
            if (i != row && edited[i].getKeyCode() == code && edited[i].getModifier() == modifier) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(captureField),
                        Global.resUIString.getString("hk.inUse") + " " + functionName(i),
                        Global.resUIString.getString("op.hk.hotkeySettings"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        edited[row] = new HotKey(code, modifier);
        captureField.setText(edited[row].toString());
        model.fireTableRowsUpdated(row, row);
    }

    /**
     * Writes the edited combinations into the shared array in place and into the Preferences node
     * and keys RemoteVideo.loadHotKey reads.
     */
    private void apply() {
        Preferences prefs = Preferences.userNodeForPackage(RemoteVideo.class);
        for (int i = 0; i < hotkeys.length; i++) {
            hotkeys[i].setKeyCode(edited[i].getKeyCode());
            hotkeys[i].setModifier(edited[i].getModifier());
            prefs.putInt(KVMParam.HOT_KEY_STRING[i] + "_KeyCode", edited[i].getKeyCode());
            prefs.putInt(KVMParam.HOT_KEY_STRING[i] + "_Modifier", edited[i].getModifier());
            Log.DLOG_INFO("HotKeyFrame: " + KVMParam.HOT_KEY_STRING[i] + " = " + edited[i]);
        }
        try {
            prefs.flush();
        } catch (BackingStoreException ex) {
            Log.DLOG_ERR("HotKeyFrame: cannot save the hotkeys: " + ex.getMessage());
        }
    }

    /** Two read-only columns: function name and its edited combination. */
    private class HotKeyTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        public int getRowCount() { return edited.length; }
        public int getColumnCount() { return 2; }

        @Override
        public String getColumnName(int col) {
            return Global.resUIString.getString(col == 0 ? "hk.function" : "hk.hotkey");
        }

        public Object getValueAt(int row, int col) {
            return col == 0 ? functionName(row) : (edited[row] == null ? "" : edited[row].toString());
        }
    }
}
