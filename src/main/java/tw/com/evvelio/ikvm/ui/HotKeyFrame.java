package tw.com.evvelio.ikvm.ui;

import javax.swing.JDialog;
import javax.swing.JPanel;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.HotKey;
import tw.com.evvelio.ikvm.bean.OptionInfo;

// SKELETON - to be replaced
public class HotKeyFrame extends JDialog {
    public JPanel settingPanel = new JPanel(), monitorPanel = new JPanel(), buttonPanel = new JPanel();

    public HotKeyFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, HotKey[] hotkeys) {
        super(parent);
    }

    public void updateApplyAllHotKeyStrings() {}
    public void changeUILanguage() {}
}
