package tw.com.evvelio.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

/**
 * The user list: one row per session logged in to the device (session id, user, IP, privilege
 * request) and the buttons Kick, Request privilege, Accept and Close. RemoteVideo feeds the rows
 * from privilegeCtrl and moves the table panel and the button panel into an internal frame in
 * full screen (frameSwitch), so the panels never assume they sit in this dialog.
 * The request column is shown while this session holds the keyboard/mouse privilege (only the
 * holder receives requests), the request button while it does not. The public methods are
 * called from the native thread too, so they change the table on the event dispatch thread.
 */
public class UserListFrame extends JDialog {
    private static final int COL_ID = 0, COL_USER = 1, COL_IP = 2, COL_REQUEST = 3;
    private static final String[] HEADER_KEYS = { "ul.sessionId", "ul.user", "ul.ip", "ul.privilegeRequest" };

    private final RemoteVideo rv;
    private final InfoRepository info;
    private final JPanel tablePanel = new JPanel(new BorderLayout());
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private final DefaultTableModel model = new DefaultTableModel(HEADER_KEYS, 0) {
        public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(model);
    private final TableColumn[] columns = new TableColumn[HEADER_KEYS.length];
    private final JButton kickButton = new JButton(), requestButton = new JButton(),
            acceptButton = new JButton(), closeButton = new JButton();
    private boolean kickAllowed = true;

    public UserListFrame(Viewer parent, InfoRepository info, RemoteVideo rv) {
        // not owned by the viewer, whose dispose on each new window size would close this dialog too
        super((java.awt.Frame) null);
        this.rv = rv;
        this.info = info;
        for (int i = 0; i < columns.length; i++) {
            columns[i] = table.getColumnModel().getColumn(i);
        }
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());
        // A click on a pending "Accept" cell accepts that request.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint()), col = table.columnAtPoint(e.getPoint());
                if (col >= 0 && table.convertColumnIndexToModel(col) == COL_REQUEST) {
                    acceptRequest(row);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(460, 160));
        tablePanel.add(scroll, BorderLayout.CENTER);

        kickButton.addActionListener(e -> kickSelected());
        requestButton.addActionListener(e -> requestPrivilege());
        acceptButton.addActionListener(e -> acceptRequest(table.getSelectedRow()));
        closeButton.addActionListener(e -> close());
        buttonPanel.add(kickButton);
        buttonPanel.add(requestButton);
        buttonPanel.add(acceptButton);
        buttonPanel.add(closeButton);

        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        add(tablePanel, BorderLayout.NORTH);
        add(buttonPanel, BorderLayout.SOUTH);
        relabel(rv.getKMEnabled());
        pack();
        setLocationRelativeTo(parent);
    }

    /** Adds a session row {sessionId, user, ip, request}; a row with the same id is replaced. */
    public void addNewRow(Vector<Object> row) {
        SwingUtilities.invokeLater(() -> {
            removeSession((Integer) row.get(COL_ID));
            model.addRow(row);
            updateButtons();
        });
    }

    public void removeRow(int sessionID) {
        SwingUtilities.invokeLater(() -> removeSession(sessionID));
    }

    private void removeSession(int sessionID) {
        int i = findRow(sessionID);
        if (i >= 0) {
            model.removeRow(i);
        }
        updateButtons();
    }

    /** Marks the request column of sessionID with text (ul.accept when that session asks us). */
    public void updateRowRequestPrivilege(int sessionID, String text) {
        SwingUtilities.invokeLater(() -> {
            int i = findRow(sessionID);
            if (i >= 0) {
                model.setValueAt(text, i, COL_REQUEST);
            }
            setRequestColumnShown(true); // only the holder is asked
            updateButtons();
        });
    }

    /**
     * Called when this session was granted the keyboard/mouse privilege. The device gives the
     * right to kick with it (a later config without that right calls kickUserDisable again).
     */
    public void addPrivilegeRequestColumn() {
        SwingUtilities.invokeLater(() -> {
            kickAllowed = true;
            setRequestColumnShown(true);
            updateButtons();
        });
    }

    public void hidePrivilegeRequestButton() {
        SwingUtilities.invokeLater(() -> setRequestButtonShown(false));
    }

    /** Called when this session has no right to kick users. */
    public void kickUserDisable() {
        SwingUtilities.invokeLater(() -> {
            kickAllowed = false;
            updateButtons();
        });
    }

    /** Relabels the dialog in the current UI language and shows the parts that fit kmEnabled. */
    public void changeUILanguage(boolean kmEnabled) {
        SwingUtilities.invokeLater(() -> relabel(kmEnabled));
    }

    private void relabel(boolean kmEnabled) {
        setTitle(Global.resUIString.getString("ul.title"));
        for (int i = 0; i < columns.length; i++) {
            columns[i].setHeaderValue(Global.resUIString.getString(HEADER_KEYS[i]));
        }
        table.getTableHeader().repaint();
        for (int i = 0; i < model.getRowCount(); i++) {
            if (hasRequest(i)) {
                model.setValueAt(Global.resUIString.getString("ul.accept"), i, COL_REQUEST);
            }
        }
        kickButton.setText(Global.resUIString.getString("ul.kick"));
        requestButton.setText(Global.resUIString.getString("ul.requestPrivilege"));
        acceptButton.setText(Global.resUIString.getString("ul.accept"));
        closeButton.setText(Global.resUIString.getString("ul.close"));
        applyPrivilegeState(kmEnabled);
    }

    /**
     * frameSwitch calls this each time the list is shown. setViewerConfig changes the privilege
     * without telling this dialog, so the request column and button are brought up to date here.
     */
    public JPanel getTablePanel() {
        applyPrivilegeState(rv.getKMEnabled());
        return tablePanel;
    }

    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    private void applyPrivilegeState(boolean kmEnabled) {
        setRequestColumnShown(kmEnabled);
        setRequestButtonShown(!kmEnabled);
    }

    private void setRequestColumnShown(boolean shown) {
        if (shown != (table.getColumnCount() > COL_REQUEST)) {
            if (shown) {
                table.addColumn(columns[COL_REQUEST]);
            } else {
                table.removeColumn(columns[COL_REQUEST]);
            }
        }
    }

    private void setRequestButtonShown(boolean shown) {
        requestButton.setVisible(shown);
        buttonPanel.revalidate();
        updateButtons();
    }

    private void updateButtons() {
        int row = table.getSelectedRow();
        kickButton.setEnabled(kickAllowed && row >= 0 && sessionAt(row) != rv.sessionID);
        acceptButton.setEnabled(row >= 0 && hasRequest(row));
    }

    private int findRow(int sessionID) {
        for (int i = 0; i < model.getRowCount(); i++) {
            if (sessionAt(i) == sessionID) {
                return i;
            }
        }
        return -1;
    }

    private int sessionAt(int row) {
        return ((Number) model.getValueAt(row, COL_ID)).intValue();
    }

    private boolean hasRequest(int row) {
        Object v = model.getValueAt(row, COL_REQUEST);
        return v != null && !v.toString().isEmpty();
    }

    /** The "<sessionId> <user> <ip>\0" message privilegeCtrl parses, for the session in row. */
    private byte[] message(int row) {
        return (sessionAt(row) + " " + model.getValueAt(row, COL_USER) + " " + model.getValueAt(row, COL_IP) + "\0")
                .getBytes();
    }

    private void kickSelected() {
        int row = table.getSelectedRow();
        if (row < 0 || sessionAt(row) == rv.sessionID) {
            return;
        }
        Log.DLOG_INFO("Kick session " + sessionAt(row));
        RemoteVideo.sendPrivilegeCtrl(sessionAt(row), 11, message(row));
    }

    private void requestPrivilege() {
        int row = findRow(rv.sessionID);
        byte[] msg = row >= 0 ? message(row)
                : (rv.sessionID + " " + info.getUserInfo().getUserName() + " \0").getBytes();
        Log.DLOG_INFO("Request keyboard/mouse privilege for session " + rv.sessionID);
        RemoteVideo.sendPrivilegeCtrl(rv.sessionID, 9, msg);
        JOptionPane.showMessageDialog(buttonPanel, Global.resUIString.getString("ul.requestSent"));
    }

    /**
     * Hands the keyboard/mouse privilege to the session in row. The device makes this session
     * view only, so pending requests are dropped and the request button comes back.
     */
    private void acceptRequest(int row) {
        if (row < 0 || !hasRequest(row)) {
            return;
        }
        int target = sessionAt(row);
        Log.DLOG_INFO("Accept privilege request of session " + target);
        RemoteVideo.sendPrivilegeCtrl(target, 10, message(row));
        for (int i = 0; i < model.getRowCount(); i++) {
            model.setValueAt("", i, COL_REQUEST);
        }
        rv.setKMEnabled(false);
        rv.disableVStorage();
        applyPrivilegeState(false);
    }

    /** Hides the list, whether it is shown in this dialog or in the full-screen internal frame. */
    private void close() {
        Container frame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, buttonPanel);
        if (frame != null) {
            frame.setVisible(false);
        }
        setVisible(false);
    }
}
