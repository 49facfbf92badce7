package tw.com.evvelio.ikvm.ui;

import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JPanel;

import tw.com.evvelio.bean.InfoRepository;

// SKELETON - to be replaced
public class UserListFrame extends JDialog {
    private JPanel tablePanel = new JPanel(), buttonPanel = new JPanel();

    public UserListFrame(Viewer parent, InfoRepository info, RemoteVideo rv) {
        super(parent);
    }

    public void addNewRow(Vector<Object> row) {}
    public void removeRow(int sessionID) {}
    public void updateRowRequestPrivilege(int sessionID, String text) {}
    public void addPrivilegeRequestColumn() {}
    public void hidePrivilegeRequestButton() {}
    public void kickUserDisable() {}
    public void changeUILanguage(boolean kmEnabled) {}
    public JPanel getTablePanel() { return tablePanel; }
    public JPanel getButtonPanel() { return buttonPanel; }
}
