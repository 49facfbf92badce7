package tw.com.evvelio.ikvm.ui;

import java.awt.Color;
import javax.swing.JFrame;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;

/**
 * The on-screen keyboard window. It holds {@link #mKeyboardPanel}, whose keys type on the
 * device; in full-screen mode RemoteVideo moves that panel into an internal frame instead
 * (frameSwitch VIRTUALKEYBOARD). The window never takes the keyboard focus, so keys typed on
 * the local keyboard stay in the viewer, and it stays on top so it can be used while the video
 * is clicked.
 */
public class onScreenKeyboard extends JFrame {

    private static final long serialVersionUID = 1L;

    public static final Color RGBBACKGROUND = new Color(0xE0E0E0);

    /** The keys; its m_nLanguage is the layout shown. */
    public KeyboardPanel mKeyboardPanel;

    public onScreenKeyboard(RemoteVideo rv, InfoRepository info, KVMInfoRepository kvminfo) {
        mKeyboardPanel = new KeyboardPanel(this, rv);
        setResizable(false);
        setFocusableWindowState(false);
        setAutoRequestFocus(false);
        setAlwaysOnTop(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setBackground(RGBBACKGROUND);
        add(mKeyboardPanel);
        setSize(995, 265);
        setLocationRelativeTo(null);
        mKeyboardPanel.loadKeyboard(mKeyboardPanel.m_nLanguage);
    }

    /** Titles and layout menu in the current UI language. */
    public void changeUILanguage() {
        mKeyboardPanel.changeUILanguage();
    }
}
