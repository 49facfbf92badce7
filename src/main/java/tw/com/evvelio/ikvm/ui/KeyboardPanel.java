package tw.com.evvelio.ikvm.ui;

import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

// SKELETON - to be replaced
public class KeyboardPanel extends JPanel {
    public int m_nLanguage = 1;
    public JRadioButtonMenuItem rb10 = new JRadioButtonMenuItem(), rb12 = new JRadioButtonMenuItem(), rb13 = new JRadioButtonMenuItem(),
            rb14 = new JRadioButtonMenuItem(), rb15 = new JRadioButtonMenuItem(), rb16 = new JRadioButtonMenuItem(),
            rb17 = new JRadioButtonMenuItem(), rb18 = new JRadioButtonMenuItem(), rb19 = new JRadioButtonMenuItem();

    public void loadKeyboard(int language) {}
    public void releaseKeyboardPopMenu() {}
}
