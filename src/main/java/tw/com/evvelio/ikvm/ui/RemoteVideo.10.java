package tw.com.evvelio.ikvm.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyVetoException;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.MouseInputListener;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.UserInterfaceStyle;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener,
		MouseWheelListener {
	/**
	 * Selects which dialog and internal-frame pair frameSwitch moves.
	 */
	private enum frameType {
		HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION, PRIVILEGE
	}

	public class ToolBarWindow extends JPanel implements ActionListener,
			MouseInputListener {
		private JButton setHotKeyButton;
		private JButton vStorageButton;
		private JButton vKeyboardButton;
		private JButton optionButton;
		private JButton exitButton;
		private JButton setPowerButton;
		private JButton userListButton;
		private JButton uiSwitchButton;
		private JButton hotPlugButton;
		private JButton macroButton;

		@Override
		public Dimension getPreferredSize() {
			// Fixed size regardless of the buttons' own preferred sizes.
			return new Dimension(235, 77);
		}

		public void enableButtons(boolean isEnable) {
			setHotKeyButton.setEnabled(isEnable);
			vStorageButton.setEnabled(isEnable);
			vKeyboardButton.setEnabled(isEnable);
			optionButton.setEnabled(isEnable);
			exitButton.setEnabled(isEnable);
			setPowerButton.setEnabled(isEnable);
			userListButton.setEnabled(isEnable);
			uiSwitchButton.setEnabled(isEnable);
			hotPlugButton.setEnabled(isEnable);
			macroButton.setEnabled(isEnable);
		}

		public void reloadKeyboard(int m_nLanguage) {
			// The keyboard is reloaded only when the layout code actually changes. The field is
			// set before loading, so the reload reads the new value.
			if (kb != null && kb.mKeyboardPanel != null
					&& m_nLanguage != kb.mKeyboardPanel.m_nLanguage) {
				kb.mKeyboardPanel.m_nLanguage = m_nLanguage;
				kb.mKeyboardPanel.loadKeyboard(m_nLanguage);
			}
		}

		public void changeDialogSytle(boolean screenMode) {
			// This static flag is updated before any panel moves, so it reflects the new mode even
			// if a later step throws.
			screnMode = screenMode;
			// Only windows that are currently visible are moved. Hidden ones stay in their present
			// host until they are next switched.
			if (screenMode) {
				if (hotKeyDialog.isVisible()) {
					frameSwitch(frameType.HOTKEY, true);
				}
				if (vs != null && vs.isVisible()) {
					frameSwitch(frameType.VIRTUALSTORAGE, true);
				}
				if (kb.isVisible()) {
					frameSwitch(frameType.VIRTUALKEYBOARD, true);
				}
				if (optionDialog.isVisible()) {
					frameSwitch(frameType.OPTION, true);
				}
				if (userListDialog.isVisible()) {
					frameSwitch(frameType.PRIVILEGE, true);
				}
				// The setting pane is re-shown after the main windows have moved, so it picks the
				// UI matching the new mode.
				if (optionDialog.getSettingPane().isFrameVisible()) {
					optionDialog.getSettingPane().showProperUI();
				}
			} else {
				if (hotKeyInFrame.isVisible()) {
					frameSwitch(frameType.HOTKEY, false);
				}

				if (vsInFrame.isVisible()) {
					frameSwitch(frameType.VIRTUALSTORAGE, false);
				}
				if (kbInFrame.isVisible()) {
					frameSwitch(frameType.VIRTUALKEYBOARD, false);
				}
				if (optionInFrame.isVisible()) {
					frameSwitch(frameType.OPTION, false);
				}
				if (privilegeInFrame.isVisible()) {
					frameSwitch(frameType.PRIVILEGE, false);
				}
				if (optionDialog.getSettingPane().isFrameVisible()) {
					optionDialog.getSettingPane().showProperUI();
				}
			}
		}

		/**
		 * Moves the content panels of the given dialog into its internal frame
		 * (screnMode true) or back into the stand-alone dialog (false).
		 */
		public void frameSwitch(frameType frame, boolean screnMode) {
			if (frame == frameType.HOTKEY) {
				JPanel settingPanel = hotKeyDialog.settingPanel;
				JPanel monitorPanel = hotKeyDialog.monitorPanel;
				JPanel buttonPanel = hotKeyDialog.buttonPanel;
				if (screnMode) {
					hotKeyInFrame.setSize(hotKeyDialog.getWidth(),
							hotKeyDialog.getHeight());
					// The string names the BorderLayout region, and the dialog branch reuses the
					// same regions so the layout looks the same in both hosts.
					hotKeyInFrame.add("North", settingPanel);
					hotKeyInFrame.add("Center", monitorPanel);
					hotKeyInFrame.add("South", buttonPanel);
					hotKeyInFrame.pack();
					hotKeyDialog.setVisible(false);
					hotKeyInFrame.setVisible(true);
				} else {
					hotKeyDialog.add("North", settingPanel);
					hotKeyDialog.add("Center", monitorPanel);
					hotKeyDialog.add("South", buttonPanel);
					hotKeyInFrame.setVisible(false);
					hotKeyDialog.setVisible(true);
				}
			} else if (frame == frameType.VIRTUALSTORAGE) {
				JTabbedPane jAllDevTPane = vs.getJAllDevTPane();
				JScrollPane jMsgScreenPanel = vs.getJMsgScreenPanel();
				if (screnMode) {
					vsInFrame.setSize(vs.getWidth(), vs.getHeight());
					vsInFramePane.add(jAllDevTPane);
					vsInFramePane.add(jMsgScreenPanel);
					vs.setVisible(false);
					vsInFrame.setVisible(true);
				} else {
					vs.add(jAllDevTPane);
					vs.add(jMsgScreenPanel);
					vsInFrame.setVisible(false);
					vs.setVisible(true);
				}
			} else if (frame == frameType.VIRTUALKEYBOARD) {
				Component kbPanel = kb.mKeyboardPanel;

				if (screnMode) {
					// The keyboard panel is always 995x270. The internal frame is 10 px wider and
					// 5 px taller (1005x275) to leave room for its frame border.
					kbPanel.setSize(995, 270);
					kbInFrame.setSize(995 + 10, 270 + 5);
					kbInFrame.setBackground(onScreenKeyboard.RGBBACKGROUND);

					// title follows the keyboard layout code
					if (kb.mKeyboardPanel.m_nLanguage == 1) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.English(US)KB"));
					} else if (kb.mKeyboardPanel.m_nLanguage == 3) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.ChineseKB"));
					} else if (kb.mKeyboardPanel.m_nLanguage == 4) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.JapaneseKB"));
					} else if (kb.mKeyboardPanel.m_nLanguage == 5) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.GermanKB"));
					} else if (kb.mKeyboardPanel.m_nLanguage == 6) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.FrenchKB"));
					} else if (kb.mKeyboardPanel.m_nLanguage == 7) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.SpanishKB"));
					} else if (kb.mKeyboardPanel.m_nLanguage == 8) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.KoreanKB"));
					} else if (kb.mKeyboardPanel.m_nLanguage == 9) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.ItalianKB"));
					}else if (kb.mKeyboardPanel.m_nLanguage == 10) {
						kbInFrame.setTitle(Global.resUIString
								.getString("vk.English(UK)KB"));
					}

					kbInFrame.add(kbPanel);
					kb.setVisible(false);
					kbInFrame.setVisible(true);
				} else {
					kbPanel.setSize(995, 270);
					kb.setSize(995, 265);
					kb.setBackground(onScreenKeyboard.RGBBACKGROUND);
					kb.add(kbPanel);
					kbInFrame.setVisible(false);
					kb.setVisible(true);
				}
			} else if (frame == frameType.OPTION) {
				JTabbedPane tabbedPane = optionDialog.getTabbedPane();
				JPanel buttonPane = optionDialog.getButtonPane();
				if (screnMode) {
					optionInFrame.setSize(optionDialog.getWidth(),
							optionDialog.getHeight());
					optionInFrame.add("North", tabbedPane);
					optionInFrame.add("South", buttonPane);
					optionInFrame.pack();
					optionDialog.setVisible(false);
					optionInFrame.setVisible(true);
				} else {
					optionDialog.add("North", tabbedPane);
					optionDialog.add("South", buttonPane);
					optionDialog.pack();
					optionInFrame.setVisible(false);
					optionDialog.setVisible(true);
				}
			} else if (frame == frameType.PRIVILEGE) {
				JPanel tablePanel = userListDialog.getTablePanel();
				JPanel buttonPanel = userListDialog.getButtonPanel();
				if (screnMode) {
					privilegeInFrame.setSize(userListDialog.getWidth(),
							userListDialog.getHeight());
					privilegeInFrame.add("North", tablePanel);
					privilegeInFrame.add("South", buttonPanel);
					privilegeInFrame.pack();
					userListDialog.setVisible(false);
					privilegeInFrame.setVisible(true);
				} else {
					userListDialog.add("North", tablePanel);
					userListDialog.add("South", buttonPanel);
					privilegeInFrame.setVisible(false);
					userListDialog.setVisible(true);
				}
			}

		}

		/**
		 * All frames share one try block, so a veto from one frame stops the frames after it from
		 * being deselected. Only visible frames are touched.
		 */
		public void deFocusAllInFrame() {
			try {
				if (hotKeyInFrame.isVisible()) {
					hotKeyInFrame.setSelected(false);
				}

				if (vsInFrame.isVisible()) {
					vsInFrame.setSelected(false);
				}
				if (kbInFrame.isVisible()) {
					kbInFrame.setSelected(false);
				}
				if (optionInFrame.isVisible()) {
					optionInFrame.setSelected(false);
				}
				if (privilegeInFrame.isVisible()) {
					privilegeInFrame.setSelected(false);
				}
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Applies the stored style to the UI and writes back the same value. MENUBAR shows the
		 * menu bar and hides this toolbar, and OSD does the opposite. Any other value changes
		 * nothing.
		 */
		public void switchUIStyle() {
			UserInterfaceStyle enumUIStyle = kvmInfoRepository
					.getOptinoInfo().getUserInterfaceStyle();
			if (enumUIStyle == UserInterfaceStyle.MENUBAR) {
				parent.menuBar.setVisible(true);
				setVisible(false);
				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(
						UserInterfaceStyle.MENUBAR);
			} else if (enumUIStyle == UserInterfaceStyle.OSD) {
				parent.menuBar.setVisible(false);
				setVisible(true);
				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(
						UserInterfaceStyle.OSD);
			}
		}
	}

	private Viewer parent;
	private KVMInfoRepository kvmInfoRepository;
	public VirtualStorage vs;
	public HotKeyFrame hotKeyDialog;
	public OptionFrame optionDialog;
	public onScreenKeyboard kb;
	public static UserListFrame userListDialog;
	private JInternalFrame hotKeyInFrame, vsInFrame;
	private JPanel vsInFramePane;
	private JInternalFrame kbInFrame, optionInFrame, privilegeInFrame;
	/**
	 * Static, so the mode is shared by every RemoteVideo instance.
	 */
	public static boolean screnMode = false;

}
