package tw.com.evvelio.vstorage;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.ui.Viewer;

// SKELETON - to be replaced
public class VirtualStorage extends JDialog {
    private JTabbedPane jAllDevTPane = new JTabbedPane();
    private JScrollPane jMsgScreenPanel = new JScrollPane();

    public VirtualStorage(Viewer parent, InfoRepository info) {
        super(parent);
    }

    public JTabbedPane getJAllDevTPane() { return jAllDevTPane; }
    public JScrollPane getJMsgScreenPanel() { return jMsgScreenPanel; }
    public void changeUILanguage() {}
    public void VS_Terminate() {}
}
