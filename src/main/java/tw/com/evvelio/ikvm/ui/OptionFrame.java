/*
 * Builds an options dialog with three tabs for display, keyboard and mouse, and language, and
 * writes the chosen values back to OptionInfo and RemoteVideo when OK is pressed. Field
 * initializers register each translated label, button and combo box through text() and combo().
 * The constructor lays out the tabs, calls changeUILanguage to fill in every caption and combo
 * item, and then calls processOptionInfo to load the current values. OK runs applyOptions, which
 * checks the encryption key, writes the values and calls the matching RemoteVideo methods only
 * where a value changed. The dialog closes only if applyOptions succeeds.
 */
package tw.com.evvelio.ikvm.ui;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KeyboardMode;
import tw.com.evvelio.ikvm.bean.MouseMode;
import tw.com.evvelio.ikvm.bean.OptionInfo;
import tw.com.evvelio.ikvm.bean.UserInterfaceStyle;
import tw.com.evvelio.ikvm.bean.VideoEncryptMode;
import tw.com.evvelio.ikvm.bean.YUVMode;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

/**
 * The options dialog: a tabbed pane (display, keyboard and mouse, language) and a button row.
 * RemoteVideo.frameSwitch moves both into an internal frame in full screen and back. OK writes the
 * values to OptionInfo and calls the panel methods that apply them; OptionTask then sends quality,
 * YUV mode, encryption and mouse mode to the device. The QoS values are in a second window, the
 * SettingPane, opened from the button row.
 */
public class OptionFrame extends JDialog {

    /** Keys of the UI language names, by UI language index 0..7 (InfoRepository.setLangIdx). */
    private static final String[] LANG_KEYS = { "opt.langEnglish", "opt.langJapanese", "opt.langGerman",
            "opt.langFrench", "opt.langSpanish", "opt.langKorean", "opt.langItalian", "opt.langChinese" };
    /** Keys of the keyboard layout names, by device layout index 0..8. */
    private static final String[] LAYOUT_KEYS = { "vk.English(US)KB", "vk.ChineseKB", "vk.JapaneseKB",
            "vk.GermanKB", "vk.FrenchKB", "vk.SpanishKB", "vk.KoreanKB", "vk.ItalianKB", "vk.English(UK)KB" };
    /** OptionInfo keyboard layout by device layout index, as RemoteVideo.getScreenUILangConf sets it. */
    private static final Locale[] LAYOUT_LOCALES = { Locale.ENGLISH, Locale.ENGLISH, Locale.JAPAN, Locale.GERMANY,
            Locale.FRENCH, Locale.ENGLISH, Locale.ENGLISH, Locale.ENGLISH, Locale.UK };
    /**
     * Index 0 is 4:4:4 and index 1 is 4:2:0, the same mapping that processOptionInfo and
     * applyOptions use.
     */
    private static final String[] YUV_KEYS = { "opt.yuv444", "opt.yuv420" };
    /**
     * These are read as VideoEncryptMode ordinals through setSelectedIndex(ordinal) and
     * values()[index], so their order must match the enum. Index 0 counts as no encryption in
     * updateEnabledStates.
     */
    private static final String[] ENC_KEYS = { "opt.encNone", "opt.encRC4", "opt.encAES" };
    /**
     * These are read as MouseMode ordinals in both directions, so their order must follow the
     * enum.
     */
    private static final String[] MOUSE_KEYS = { "opt.mouseAbsolute", "opt.mouseRelative", "opt.mouseSingle" };

    /**
     * Used only to centre the dialog in processOptionInfo.
     */
    private final Viewer parent;
    private final OptionInfo optionInfo;
    private final RemoteVideo rv;
    private final SettingPane settingPane;
    private final JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Exposed with tabbedPane so that both can be moved into a full screen internal frame.
     */
    private final JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    /** Components whose text is a UI string, with its key; relabelled by changeUILanguage. */
    private final List<Object[]> texts = new ArrayList<Object[]>();
    /** Combo boxes whose items are UI strings, with their keys. */
    private final List<Object[]> combos = new ArrayList<Object[]>();

    /**
     * These initializers call text() and combo(), which add to texts and combos. Those two lists
     * are declared above, so they already exist when these lines run. Moving them below would
     * cause a NullPointerException.
     */
    private final JSlider qualitySlider = new JSlider(1, 10, 5);
    private final JComboBox<String> yuvCombo = combo(YUV_KEYS);
    private final JComboBox<String> encCombo = combo(ENC_KEYS);
    private final JPasswordField encKeyField = new JPasswordField(16);
    /**
     * The range is -50 to 50 with labels every 25, so -50, -25, 0, 25 and 50 are shown.
     */
    private final JSlider brightnessSlider = new JSlider(-50, 50, 0);
    private final JCheckBox fpsCheck = text(new JCheckBox(), "opt.limitFps");
    /**
     * The range is 1 to 60 fps. Values loaded through setSpinner are clamped into this range.
     */
    private final JSpinner fpsSpinner = new JSpinner(new SpinnerNumberModel(30, 1, 60, 1));
    private final JCheckBox autoResizeCheck = text(new JCheckBox(), "opt.autoResize");
    private final JRadioButton osdRadio = text(new JRadioButton(), "opt.osd");
    private final JRadioButton menubarRadio = text(new JRadioButton(), "opt.menubar");

    private final JComboBox<String> mouseCombo = combo(MOUSE_KEYS);
    private final JRadioButton kbNormalRadio = text(new JRadioButton(), "opt.kbNormal");
    private final JRadioButton kbStableRadio = text(new JRadioButton(), "opt.kbStable");
    /**
     * The range is 100 to 5000 in steps of 100. This spinner is enabled only in stable keyboard
     * mode while input is enabled.
     */
    private final JSpinner repeatSpinner = new JSpinner(new SpinnerNumberModel(500, 100, 5000, 100));
    private final JComboBox<String> layoutCombo = combo(LAYOUT_KEYS);
    private final JCheckBox kbInputCheck = text(new JCheckBox(), "opt.kbInput");
    private final JCheckBox mouseInputCheck = text(new JCheckBox(), "opt.mouseInput");

    private final JComboBox<String> langCombo = combo(LANG_KEYS);
    /**
     * The range is 1 to 1440.
     */
    private final JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(30, 1, 1440, 1));

    /** Language values as the device last reported or was last sent them. */
    private int langIdx;
    /**
     * Used directly as the layoutCombo index. Every assignment is either range-checked or taken
     * from the combo itself.
     */
    private int kbLangIdx;
    /**
     * Starts at 30, matching the spinner default, until restoreSessionTimeout changes it.
     */
    private int sessTimeout = 30;
    /** Whether this session holds the keyboard/mouse privilege. */
    private boolean inputEnabled;

    public OptionFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, boolean modal, RemoteVideo rv) {
        // not owned by the viewer, whose dispose on each new window size would close this dialog too
        super((java.awt.Frame) null, modal);
        this.parent = parent;
        this.optionInfo = optionInfo;
        this.rv = rv;
        // Seeds the language index that processOptionInfo selects and that applyOptions compares
        // against.
        this.langIdx = info.getLangIdx();
        this.settingPane = new SettingPane(this, rv);

        // display tab
        JPanel display = new JPanel(new GridBagLayout());
        qualitySlider.setMajorTickSpacing(1);
        qualitySlider.setPaintTicks(true);
        qualitySlider.setPaintLabels(true);
        qualitySlider.setSnapToTicks(true);
        brightnessSlider.setMajorTickSpacing(25);
        brightnessSlider.setMinorTickSpacing(5);
        brightnessSlider.setPaintTicks(true);
        brightnessSlider.setPaintLabels(true);
        ButtonGroup styleGroup = new ButtonGroup();
        styleGroup.add(osdRadio);
        styleGroup.add(menubarRadio);
        JPanel stylePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        stylePanel.add(osdRadio);
        stylePanel.add(menubarRadio);
        // Each addRow takes one grid row. addFiller then takes the next row to absorb the spare
        // height.
        int row = 0;
        addRow(display, row++, text(new JLabel(), "opt.quality"), qualitySlider);
        addRow(display, row++, text(new JLabel(), "opt.yuv"), yuvCombo);
        addRow(display, row++, text(new JLabel(), "opt.encryption"), encCombo);
        addRow(display, row++, text(new JLabel(), "opt.encKey"), encKeyField);
        addRow(display, row++, text(new JLabel(), "opt.brightness"), brightnessSlider);
        // The check box sits in the label column, so it both labels the fps spinner and switches
        // it on or off.
        addRow(display, row++, fpsCheck, fpsSpinner);
        // With a null label, column 0 stays empty and the check box lines up with the other
        // fields.
        addRow(display, row++, null, autoResizeCheck);
        addRow(display, row++, text(new JLabel(), "opt.uiStyle"), stylePanel);
        addFiller(display, row);

        // keyboard and mouse tab
        JPanel input = new JPanel(new GridBagLayout());
        ButtonGroup kbGroup = new ButtonGroup();
        kbGroup.add(kbNormalRadio);
        kbGroup.add(kbStableRadio);
        JPanel kbModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        kbModePanel.add(kbNormalRadio);
        kbModePanel.add(kbStableRadio);
        row = 0;
        addRow(input, row++, text(new JLabel(), "opt.mouseMode"), mouseCombo);
        addRow(input, row++, text(new JLabel(), "opt.kbMode"), kbModePanel);
        addRow(input, row++, text(new JLabel(), "opt.repeatTimeout"), repeatSpinner);
        addRow(input, row++, text(new JLabel(), "opt.kbLayout"), layoutCombo);
        addRow(input, row++, null, kbInputCheck);
        addRow(input, row++, null, mouseInputCheck);
        addFiller(input, row);

        // language tab
        JPanel language = new JPanel(new GridBagLayout());
        addRow(language, 0, text(new JLabel(), "opt.uiLanguage"), langCombo);
        addRow(language, 1, text(new JLabel(), "opt.sessionTimeout"), timeoutSpinner);
        addFiller(language, 2);

        // The titles are blank here. changeUILanguage sets them by index 0 to 2, so this tab order
        // must stay as it is.
        tabbedPane.addTab("", display);
        tabbedPane.addTab("", input);
        tabbedPane.addTab("", language);

        // The encryption choice, the fps check box and the keyboard mode each decide whether
        // another control is enabled.
        ActionListener enabler = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnabledStates();
            }
        };
        encCombo.addActionListener(enabler);
        fpsCheck.addActionListener(enabler);
        kbNormalRadio.addActionListener(enabler);
        kbStableRadio.addActionListener(enabler);

        JButton okButton = text(new JButton(), "ui.ok");
        JButton cancelButton = text(new JButton(), "ui.cancel");
        JButton qosButton = text(new JButton(), "opt.qosButton");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A missing encryption key makes applyOptions return false, so the dialog stays
                // open for correction.
                if (applyOptions()) {
                    closeOptions();
                }
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeOptions();
            }
        });
        qosButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settingPane.showProperUI();
            }
        });
        buttonPane.add(qosButton);
        buttonPane.add(okButton);
        buttonPane.add(cancelButton);

        // The dialog's content pane uses BorderLayout by default, so these strings act as layout
        // positions.
        add("North", tabbedPane);
        add("South", buttonPane);
        // Closing with the window's close button only hides the setting pane. No option is
        // applied.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                settingPane.hideUI();
            }
        });
        setResizable(false);
        // Must run before processOptionInfo, because the combo boxes have no items until this call
        // fills them, and selecting an index in an empty combo fails.
        changeUILanguage();
        rv.initBrightnessScale(optionInfo.getBrightness());
        processOptionInfo();
        // True means this session holds the keyboard and mouse privilege, so the input controls
        // are enabled.
        setInputDisabled(rv.getKMEnabled());
    }

    public SettingPane getSettingPane() {
        return settingPane;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public JPanel getButtonPane() {
        return buttonPane;
    }

    /**
     * Stores the UI language and keyboard layout index the device reported (or the language that
     * overrides it); they are what OK compares the selection with.
     */
    public void SetLangTypeIdxFromServer(int langIndex, int kbLangIdx) {
        // The language index is stored without a range check. updateLangSelect ignores an
        // out-of-range index when the dialog is loaded. An out-of-range layout index keeps the
        // previous one.
        this.langIdx = langIndex;
        if (kbLangIdx >= 0 && kbLangIdx < LAYOUT_KEYS.length) {
            this.kbLangIdx = kbLangIdx;
        }
    }

    /**
     * Selects UI language langIndex (0..7); other values leave the selection.
     */
    public void updateLangSelect(int langIndex) {
        if (langIndex >= 0 && langIndex < LANG_KEYS.length) {
            langCombo.setSelectedIndex(langIndex);
        }
    }

    /**
     * Selects the layout of the on-screen keyboard number m_nLanguage (1, 3..10).
     */
    public void setkbLayoutComboBox(int m_nLanguage) {
        // For example, keyboard 5 maps to layout index 3. Keyboard 2 maps to -1 and changes
        // nothing.
        int idx = toLayoutIndex(m_nLanguage);
        if (idx >= 0) {
            kbLangIdx = idx;
            layoutCombo.setSelectedIndex(idx);
        }
    }

    public void restoreSessionTimeout(int sessTimeOut) {
        // The stored value is kept as given. Only the spinner is clamped to 1 to 1440.
        sessTimeout = sessTimeOut;
        setSpinner(timeoutSpinner, sessTimeOut);
    }

    /**
     * Enables the keyboard and mouse controls exactly when enable is true, that is when this
     * session holds the keyboard/mouse privilege.
     */
    public void setInputDisabled(boolean enable) {
        // Stored because updateEnabledStates combines it with the keyboard mode for the repeat
        // spinner, which is not in the list below.
        inputEnabled = enable;
        for (JComponent c : Arrays.<JComponent>asList(mouseCombo, kbNormalRadio, kbStableRadio, layoutCombo,
                kbInputCheck, mouseInputCheck)) {
            c.setEnabled(enable);
        }
        updateEnabledStates();
    }

    /**
     * Loads the current option values into the controls, before the dialog is shown.
     */
    public void processOptionInfo() {
        qualitySlider.setValue(optionInfo.getImageQuality());
        // Any mode other than YUV420 is shown as 4:4:4.
        yuvCombo.setSelectedIndex(optionInfo.getYuvMode() == YUVMode.YUV420 ? 1 : 0);
        // Relies on ENC_KEYS having one entry per VideoEncryptMode, in ordinal order.
        encCombo.setSelectedIndex(optionInfo.getImageEncryptType().ordinal());
        encKeyField.setText(optionInfo.getImageEncryptKey());
        brightnessSlider.setValue(optionInfo.getBrightness());
        fpsCheck.setSelected(optionInfo.isFpsControl());
        setSpinner(fpsSpinner, optionInfo.getFps());
        autoResizeCheck.setSelected(optionInfo.isAutoResizeWindow());
        (optionInfo.getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR ? menubarRadio : osdRadio).setSelected(true);
        mouseCombo.setSelectedIndex(optionInfo.getMouseMode().ordinal());
        (optionInfo.getKeyboardMode() == KeyboardMode.STABLE ? kbStableRadio : kbNormalRadio).setSelected(true);
        setSpinner(repeatSpinner, optionInfo.getRepeatKeyTimeout());
        // the on-screen keyboard may have switched the layout since
        if (rv.kb != null && rv.kb.mKeyboardPanel != null && toLayoutIndex(rv.kb.mKeyboardPanel.m_nLanguage) >= 0) {
            kbLangIdx = toLayoutIndex(rv.kb.mKeyboardPanel.m_nLanguage);
        }
        layoutCombo.setSelectedIndex(kbLangIdx);
        kbInputCheck.setSelected(optionInfo.isToogleKeyboard());
        mouseInputCheck.setSelected(optionInfo.isToogleMouse());
        // An out-of-range langIdx leaves the combo on its current selection.
        updateLangSelect(langIdx);
        setSpinner(timeoutSpinner, sessTimeout);
        // setSelected on check boxes and radio buttons fires no action event, so the enabled
        // states are recomputed here by hand.
        updateEnabledStates();
        // The dialog is packed before it is positioned, so it is centred using its final size.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Relabels the dialog and the setting pane from Global.resUIString.
     */
    public void changeUILanguage() {
        setTitle(Global.resUIString.getString("menu.options"));
        // Titles are set by position: display, input, language.
        tabbedPane.setTitleAt(0, Global.resUIString.getString("opt.display"));
        tabbedPane.setTitleAt(1, Global.resUIString.getString("opt.input"));
        tabbedPane.setTitleAt(2, Global.resUIString.getString("opt.language"));
        for (Object[] t : texts) {
            // text() is only ever called with a JLabel or an AbstractButton, which is why the else
            // branch can cast.
            String s = Global.resUIString.getString((String) t[1]);
            if (t[0] instanceof JLabel) {
                ((JLabel) t[0]).setText(s);
            } else {
                ((AbstractButton) t[0]).setText(s);
            }
        }
        for (Object[] c : combos) {
            @SuppressWarnings("unchecked")
            JComboBox<String> box = (JComboBox<String>) c[0];
            String[] keys = (String[]) c[1];
            String[] items = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                items[i] = Global.resUIString.getString(keys[i]);
            }
            // A combo that is still empty reports -1, so the first call selects item 0. A combo on
            // item 2 is rebuilt with translated items and stays on item 2.
            int selected = Math.max(box.getSelectedIndex(), 0);
            // A new DefaultComboBoxModel starts on its first item, so the earlier selection has to
            // be restored on the next line.
            box.setModel(new DefaultComboBoxModel<String>(items));
            box.setSelectedIndex(selected);
        }
        // Relabels the setting pane as well, so one call covers both windows.
        settingPane.changeUILanguage();
    }

    /**
     * Writes the controls to OptionInfo and applies them. Returns false, leaving everything
     * unchanged, when RC4 or AES is chosen without a key.
     */
    private boolean applyOptions() {
        // The combo index is used as the VideoEncryptMode ordinal.
        VideoEncryptMode enc = VideoEncryptMode.values()[encCombo.getSelectedIndex()];
        char[] key = encKeyField.getPassword();
        // This check runs before anything is written, so rejecting a missing key leaves OptionInfo
        // and RemoteVideo untouched.
        if (enc != VideoEncryptMode.ENC_NORMAL && key.length == 0) {
            JOptionPane.showMessageDialog(buttonPane, Global.resUIString.getString("opt.encKeyMissing"),
                    Global.resUIString.getString("dialog.error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // display
        int quality = qualitySlider.getValue();
        YUVMode yuv = yuvCombo.getSelectedIndex() == 1 ? YUVMode.YUV420 : YUVMode.YUV444;
        // Both values are written, and the change flag is set, only when either one differs from
        // the stored value.
        if (quality != optionInfo.getImageQuality() || yuv != optionInfo.getYuvMode()) {
            optionInfo.setImageQuality(quality);
            optionInfo.setYuvMode(yuv);
            optionInfo.setImageOptionChanged(true);
        }
        optionInfo.setImageEncryptType(enc);
        // No encryption stores a null key instead of the typed text.
        optionInfo.setImageEncryptKey(enc == VideoEncryptMode.ENC_NORMAL ? null : key);
        optionInfo.setBrightness(brightnessSlider.getValue());
        rv.reloadBrightnessScale(brightnessSlider.getValue());
        optionInfo.setFpsControl(fpsCheck.isSelected());
        optionInfo.setFps((Integer) fpsSpinner.getValue());
        optionInfo.setAutoResizeWindow(autoResizeCheck.isSelected());
        UserInterfaceStyle style = menubarRadio.isSelected() ? UserInterfaceStyle.MENUBAR : UserInterfaceStyle.OSD;
        // updateSettings runs only when the interface style actually changes.
        if (style != optionInfo.getUserInterfaceStyle()) {
            optionInfo.setUserInterfaceStyle(style);
            rv.updateSettings();
        }

        // keyboard and mouse
        MouseMode mouse = MouseMode.values()[mouseCombo.getSelectedIndex()];
        // changeMouseMode runs only for a new mode.
        if (mouse != optionInfo.getMouseMode()) {
            optionInfo.setMouseMode(mouse);
            rv.changeMouseMode(mouse);
        }
        optionInfo.setKeyboardMode(kbStableRadio.isSelected() ? KeyboardMode.STABLE : KeyboardMode.NORMAL);
        optionInfo.setRepeatKeyTimeout((Integer) repeatSpinner.getValue());
        int layout = layoutCombo.getSelectedIndex();
        // Several indices share Locale.ENGLISH, so the locale alone cannot tell those layouts
        // apart. The layout index is what gets sent to the device.
        optionInfo.setKbLayout(LAYOUT_LOCALES[layout]);
        // For example, layout 3 (German) reloads keyboard 5.
        rv.reloadKeyboard(toKeyboardPanelLanguage(layout));
        optionInfo.setToogleKeyboard(kbInputCheck.isSelected());
        optionInfo.setToogleMouse(mouseInputCheck.isSelected());
        // This flag is set on every successful OK, whether or not an input option changed.
        optionInfo.setOptionChanged(true);

        // language and session timeout
        int lang = langCombo.getSelectedIndex();
        int timeout = (Integer) timeoutSpinner.getValue();
        // All three values are sent together if any one of them differs. For example, if only the
        // timeout changes from 30 to 60, sendScreenUILang gets the old language, the old layout
        // and 60, and SetUILanguage is not called.
        if (lang != langIdx || layout != kbLangIdx || timeout != sessTimeout) {
            // Computed before langIdx is overwritten on the next line.
            boolean langChanged = lang != langIdx;
            langIdx = lang;
            kbLangIdx = layout;
            sessTimeout = timeout;
            if (langChanged) {
                rv.SetUILanguage(lang);
            }
            rv.sendScreenUILang(lang, layout, timeout);
        }
        Log.DLOG_INFO("Options applied: quality " + quality + ", " + yuv + ", " + enc + ", mouse " + mouse
                + ", layout " + layout + ", language " + lang + ", timeout " + timeout);
        return true;
    }

    /**
     * Hides the options, whether they are in this dialog or in the full screen internal frame,
     * and the setting pane.
     */
    private void closeOptions() {
        settingPane.hideUI();
        // In full screen the tabbed pane has been moved into an internal frame, which then has to
        // be hidden as well.
        JInternalFrame inFrame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, tabbedPane);
        if (inFrame != null) {
            inFrame.setVisible(false);
        }
        // The dialog is hidden in both cases. In full screen it is usually already hidden, so this
        // call has no visible effect there.
        setVisible(false);
    }

    private void updateEnabledStates() {
        // Index 0 is no encryption, which needs no key.
        encKeyField.setEnabled(encCombo.getSelectedIndex() != 0);
        fpsSpinner.setEnabled(fpsCheck.isSelected());
        // Enabled only when both the privilege and stable keyboard mode are present.
        repeatSpinner.setEnabled(inputEnabled && kbStableRadio.isSelected());
    }

    /** Device layout index 0..8 -> on-screen keyboard number: 0 -> 1, 1..8 -> 3..10. */
    static int toKeyboardPanelLanguage(int layoutIdx) {
        // Keyboard number 2 is skipped. For example, layout 8 (English UK) becomes keyboard 10.
        return layoutIdx == 0 ? 1 : layoutIdx + 2;
    }

    /** On-screen keyboard number -> device layout index, or -1 when it is none of 1, 3..10. */
    static int toLayoutIndex(int m_nLanguage) {
        if (m_nLanguage == 1) {
            return 0;
        }
        // This inverts toKeyboardPanelLanguage. Numbers 2, 0, 11 and above give -1.
        return (m_nLanguage >= 3 && m_nLanguage <= 10) ? m_nLanguage - 2 : -1;
    }

    private static void setSpinner(JSpinner spinner, int value) {
        SpinnerNumberModel m = (SpinnerNumberModel) spinner.getModel();
        int min = (Integer) m.getMinimum();
        int max = (Integer) m.getMaximum();
        // Clamps instead of rejecting. For example, 90 fps becomes 60. The casts rely on each
        // spinner model having been built with int bounds.
        m.setValue(Math.max(min, Math.min(max, value)));
    }

    /**
     * Returns the same component it was given, so it can wrap a constructor call inside a field
     * initializer.
     */
    private <T extends JComponent> T text(T c, String key) {
        texts.add(new Object[] { c, key });
        return c;
    }

    private JComboBox<String> combo(String[] keys) {
        // The box starts with no items. changeUILanguage fills them in from the keys.
        JComboBox<String> box = new JComboBox<String>();
        combos.add(new Object[] { box, keys });
        return box;
    }

    /** Takes the spare height of a tab below its last row, so the rows stay at the top. */
    private static void addFiller(JPanel panel, int row) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        // A weight of 1 here, with 0 on every other row, gives all the spare height to this empty
        // label.
        c.weighty = 1;
        panel.add(new JLabel(), c);
    }

    private static void addRow(JPanel panel, int row, JComponent label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        // The constraints object is reused for the field. GridBagLayout copies constraints when a
        // component is added, so changing them afterwards does not affect the label.
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 8, 4, 8);
        if (label != null) {
            c.gridx = 0;
            panel.add(label, c);
        }
        c.gridx = 1;
        // Only the field column stretches. weightx 1 gives it all the extra width while the labels
        // keep their preferred size.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(field, c);
    }
}
