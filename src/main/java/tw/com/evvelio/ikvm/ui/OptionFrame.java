package tw.com.evvelio.ikvm.ui;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.OptionInfo;

// SKELETON - to be replaced
public class OptionFrame extends JDialog {
    private SettingPane settingPane = new SettingPane();
    private JTabbedPane tabbedPane = new JTabbedPane();
    private JPanel buttonPane = new JPanel();

    public OptionFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, boolean modal, RemoteVideo rv) {
        super(parent, modal);
    }

    public SettingPane getSettingPane() { return settingPane; }
    public JTabbedPane getTabbedPane() { return tabbedPane; }
    public JPanel getButtonPane() { return buttonPane; }
    public void SetLangTypeIdxFromServer(int langIndex, int kbLangIdx) {}
    public void updateLangSelect(int langIndex) {}
    public void setkbLayoutComboBox(int m_nLanguage) {}
    public void restoreSessionTimeout(int sessTimeOut) {}
    public void setInputDisabled(boolean enable) {}
    public void processOptionInfo() {}
    public void changeUILanguage() {}
}
