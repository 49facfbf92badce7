package tw.com.evvelio.ikvm.ui;

import java.awt.Color;
import javax.swing.JFrame;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;

// SKELETON - to be replaced
public class onScreenKeyboard extends JFrame {
    public static final Color RGBBACKGROUND = new Color(0xE0E0E0);
    public KeyboardPanel mKeyboardPanel = new KeyboardPanel();

    public onScreenKeyboard(RemoteVideo rv, InfoRepository info, KVMInfoRepository kvminfo) {
    }

    public void changeUILanguage() {}
}
