package tw.com.evvelio.ikvm.ui;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.bean.KeymacrosInfo;

/**
 * Panel that takes its own mouse, drag and wheel events. Its nested ToolBarWindow reads the
 * repository field below.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener{
	
	/**
	 * The ToolBarWindow constructor reads this field from the enclosing instance. It must be set
	 * before any toolbar is built, or the first icon lookup throws a NullPointerException.
	 */
	private InfoRepository infoRepository; 
	/**
	 * A row of icon buttons with a tip line and the connection address underneath. It also builds
	 * the power, keyboard and macro menu items, which are not added to this panel. As an inner
	 * class it can only be created through a RemoteVideo instance.
	 */
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {
		private JButton moveOSDButton;
		private JButton setHotKeyButton;
		private JButton vStorageButton, vKeyboardButton;
		private JButton optionButton;
		private JButton scaleButton;
		private JButton exitButton;
		private JButton setPowerButton;
		private JButton userListButton;
		private JButton uiSwitchButton;
		private JButton hotPlugButton;
		private JButton macroButton;


		private JMenuItem setHotKeyItem;
		private JMenuItem vStorageItem, vKeyboardItem;
		private JMenuItem optionItem;
		private JMenuItem scaleItem;
		private JMenuItem exitItem;
		private JMenuItem setPowerOnItem;
		private JMenuItem setPowerOffItem;
		private JMenuItem setPowerSoftOffItem;
		private JMenuItem setPowerResetItem;
		private JCheckBoxMenuItem setPowerForceBiosItem;
		private JMenuItem userListItem;
		private JMenuItem uiSwitchItem;
		private JMenuItem hotPlugItem;
		private JCheckBoxMenuItem holdRightAltItem, holdLeftAltItem;
		private JMenu rightWinKeyItem;
		private JCheckBoxMenuItem rightWinHoldItem;
		private JMenuItem rightWinTypeItem;
		private JMenu leftWinKeyItem;
		private JCheckBoxMenuItem leftWinHoldItem;
		private JMenuItem leftWinTypeItem;
		private JMenu macrosItem;
		private macroMenuItem CtrlAltDelItem, Alt_TabItem, Alt_EscItem, Ctrl_EscItem, Alt_SpaceItem;
		private macroMenuItem Alt_EnterItem, Alt_HyphenItem, Alt_F4Item, Alt_PrntScrnItem, PrntScrnItem;
		private macroMenuItem F1Item, Alt_F1Item, PauseItem;
		private JCheckBoxMenuItem keyboardPassThroughItem;
		private JMenuItem softKeyboardItem;
		private JMenuItem fullScreenItem;
		
		private Icon moveOSDIcon, setHotKeyIcon, vStorageIcon, vKeyboardIcon, optionIcon, exitIcon, powerIcon, scaleIcon;
		private Icon userListIcon;
		private Icon uiSwitchIcon;
		private Icon hotPlugIcon;
		private Icon macroIcon;
		private Icon recIcon;
		public JLabel tipLabel;
		private JLabel ipLabel;
		public macroActionListener macroAL;
		/**
		 * Starts hidden, so the owner decides when the toolbar appears.
		 */
		ToolBarWindow() {	
			setVisible(false);
			moveOSDIcon = infoRepository.getImageIcon("/res/MoveOSD.jpg");
			setHotKeyIcon = infoRepository.getImageIcon("/res/SetHotkey.jpg");
			vStorageIcon = infoRepository.getImageIcon("/res/VirtualStorage.jpg");
			vKeyboardIcon = infoRepository.getImageIcon("/res/VirtualKeyboard.jpg");
			optionIcon = infoRepository.getImageIcon("/res/Option.jpg");
			exitIcon = infoRepository.getImageIcon("/res/Exit.jpg");
			powerIcon = infoRepository.getImageIcon("/res/PowerButton.JPG");
			scaleIcon = infoRepository.getImageIcon("/res/scale.png");
			userListIcon = infoRepository.getImageIcon("/res/alluser.png");
			uiSwitchIcon = infoRepository.getImageIcon("/res/ToggleUI.jpg");
			hotPlugIcon = infoRepository.getImageIcon("/res/hotPlug.jpg");
			macroIcon = infoRepository.getImageIcon("/res/macro.jpg");
			recIcon = infoRepository.getImageIcon("/res/record.png");
			
			// fall back to text buttons when an icon cannot be loaded
			if (moveOSDIcon != null){
				moveOSDButton = new JButton(moveOSDIcon);
			}else {
				// The fallback caption is the field name, not a readable label. The tooltip set
				// below still carries the readable text.
				moveOSDButton = new JButton("moveOSDIcon");
			}
			if (setHotKeyIcon != null){
				setHotKeyButton = new JButton(setHotKeyIcon);
			}else {
				setHotKeyButton = new JButton("setHotKeyIcon");
			}
			if (vStorageIcon != null){
				vStorageButton = new JButton(vStorageIcon);
			}else {
				vStorageButton = new JButton("vStorageIcon");
			}
			if (vKeyboardIcon != null){
				vKeyboardButton = new JButton(vKeyboardIcon);
			}else {
				vKeyboardButton = new JButton("vKeyboardIcon");
			}
			if (optionIcon != null){
				optionButton = new JButton(optionIcon);
			}else {
				optionButton = new JButton("optionIcon");
			}
			if (scaleIcon != null){
				scaleButton = new JButton(scaleIcon);
			}else {
				scaleButton = new JButton("scaleIcon");
			}
			if (exitIcon != null){
				exitButton = new JButton(exitIcon);
			}else {
				exitButton = new JButton("exitIcon");
			}
			if (powerIcon != null){
				setPowerButton = new JButton(powerIcon);
			}else {
				setPowerButton = new JButton("powerIcon");
			}	
			if (userListIcon != null){
				userListButton = new JButton(userListIcon);
			}else {
				userListButton = new JButton("userListIcon");
			}
			if (uiSwitchIcon != null){
				uiSwitchButton = new JButton(uiSwitchIcon);
			}else {
				uiSwitchButton = new JButton("uiSwitchIcon");
			}
			if (hotPlugIcon != null){
				hotPlugButton = new JButton(hotPlugIcon);
			}else {
				hotPlugButton = new JButton("hotPlugIcon");
			}
			if (macroIcon != null){
				macroButton = new JButton(macroIcon);
			}else {
				macroButton = new JButton("macroIcon");
			}
			setHotKeyItem = new JMenuItem("Set Hotkey");
			vStorageItem = new JMenuItem("Virtual Storage");
			vKeyboardItem = new JMenuItem("Virtual Keyboard");
			optionItem = new JMenuItem("Preference");
			scaleItem = new JMenuItem("Full-Screen Mode");
			exitItem = new JMenuItem("Exit");
			setPowerOnItem = new JMenuItem("Set Power On");
			setPowerOffItem = new JMenuItem("Set Power Off");
			setPowerSoftOffItem = new JMenuItem("Software Shutdown");
			setPowerResetItem = new JMenuItem("Set Power Reset");
			setPowerForceBiosItem = new JCheckBoxMenuItem("Force Boot To BIOS");
			setPowerForceBiosItem.setMnemonic('F');		
			userListItem = new JMenuItem("Show User List");
			uiSwitchItem = new JMenuItem("OSD UI Style");
			hotPlugItem = new JMenuItem("Keyboard Mouse HotPlug");
			holdRightAltItem = new JCheckBoxMenuItem("Hold Right Alt Key");
			holdRightAltItem.setMnemonic('R');
			holdLeftAltItem = new JCheckBoxMenuItem("Hold Left Alt Key");
			holdLeftAltItem.setMnemonic('L');
			rightWinKeyItem = new JMenu("Right Windows Key");
			rightWinHoldItem = new JCheckBoxMenuItem("Hold Down");
			rightWinTypeItem = new JMenuItem("Press and Release");
			rightWinKeyItem.add(rightWinHoldItem);
			rightWinKeyItem.add(rightWinTypeItem);
			leftWinKeyItem = new JMenu("Left Windows Key");
			leftWinHoldItem = new JCheckBoxMenuItem("Hold Down");
			leftWinTypeItem = new JMenuItem("Press and Release");
			leftWinKeyItem.add(leftWinHoldItem);
			leftWinKeyItem.add(leftWinTypeItem);
			macrosItem = new JMenu("Macro");
			macrosItem.setMnemonic('M');
			// Modifiers are the extended *_DOWN_MASK bits, combined with a bitwise OR. A modifier
			// of 0, as for PrntScrn, F1 and Pause, sends the key alone.
			CtrlAltDelItem = new macroMenuItem(macrosItem, "Ctrl+Alt+Del",
											   'D', KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
			Alt_TabItem = new macroMenuItem(macrosItem, "Alt+Tab",
											'T', KeyEvent.VK_TAB, KeyEvent.ALT_DOWN_MASK);
			Alt_EscItem = new macroMenuItem(macrosItem, "Alt+Esc",
											'E', KeyEvent.VK_ESCAPE, KeyEvent.ALT_DOWN_MASK);
			Ctrl_EscItem = new macroMenuItem(macrosItem, "Ctrl+Esc",
											'C', KeyEvent.VK_ESCAPE, KeyEvent.CTRL_DOWN_MASK);
			Alt_SpaceItem = new macroMenuItem(macrosItem, "Alt+Space",
											  'S', KeyEvent.VK_SPACE, KeyEvent.ALT_DOWN_MASK);
			Alt_EnterItem = new macroMenuItem(macrosItem, "Alt+Enter",
											  'N', KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK);
			Alt_HyphenItem = new macroMenuItem(macrosItem, "Alt+Hyphen",
											   'H', KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK);
			Alt_F4Item = new macroMenuItem(macrosItem, "Alt+F4",
											'4', KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK);
			Alt_PrntScrnItem = new macroMenuItem(macrosItem, "Alt+PrntScrn",
											     'P', KeyEvent.VK_PRINTSCREEN, KeyEvent.ALT_DOWN_MASK);
			// A space is passed where no mnemonic letter is chosen. User-defined macros below get
			// the same value.
			PrntScrnItem = new macroMenuItem(macrosItem, "PrntScrn", ' ',
											   KeyEvent.VK_PRINTSCREEN, 0);
			F1Item = new macroMenuItem(macrosItem, "F1", '1',
										KeyEvent.VK_F1, 0);
			Alt_F1Item = new macroMenuItem(macrosItem, "Alt+F1", 'F',
											KeyEvent.VK_F1, KeyEvent.ALT_DOWN_MASK);
			PauseItem = new macroMenuItem(macrosItem, "Pause", 'U',
										   KeyEvent.VK_PAUSE, 0);
			fullScreenItem = new JMenuItem("Full Screen");
			keyboardPassThroughItem = new JCheckBoxMenuItem("Keyboard pass-through");
			keyboardPassThroughItem.setMnemonic('K');
			softKeyboardItem = new JMenuItem("Soft Keyboard");
			softKeyboardItem.setMnemonic('S');
			// Buttons never take keyboard focus. A click leaves focus where it was, and keystrokes
			// meant for the remote side are not taken by a focused button; Space would otherwise
			// press it.
			moveOSDButton.setFocusable(false);
			setHotKeyButton.setFocusable(false);
			vStorageButton.setFocusable(false);
			vKeyboardButton.setFocusable(false);
			optionButton.setFocusable(false);
			scaleButton.setFocusable(false);
			exitButton.setFocusable(false);
			setPowerButton.setFocusable(false);
			userListButton.setFocusable(false);
			uiSwitchButton.setFocusable(false);
			hotPlugButton.setFocusable(false);
			macroButton.setFocusable(false);
			moveOSDButton.setToolTipText("Move OSD");
			setHotKeyButton.setToolTipText("Set Hotkey");
			vStorageButton.setToolTipText("Virtual Storage");
			vKeyboardButton.setToolTipText("Virtual Keyboard");
			optionButton.setToolTipText("Options");
			scaleButton.setToolTipText("Full-Screen Mode");
			exitButton.setToolTipText("Exit");
			setPowerButton.setToolTipText("Set power on-off");
			userListButton.setToolTipText("Show user list");
			uiSwitchButton.setToolTipText("Menubar UI Style");
			hotPlugButton.setToolTipText("Keyboard Mouse HotPlug");
			macroButton.setToolTipText("Action Macro");
			// Component names are set apart from tooltips and do not always match them. Scale is
			// "Fit window size" against "Full-Screen Mode", and UI switch is "Toggle UI Style"
			// against "Menubar UI Style". Keep each pair as it is when editing either one.
			moveOSDButton.setName("Move OSD");
			setHotKeyButton.setName("Set Hotkey");
			vStorageButton.setName("Virtual Storage");
			vKeyboardButton.setName("Virtual Keyboard");
			optionButton.setName("Options");
			scaleButton.setName("Fit window size");
			exitButton.setName("Exit");
			setPowerButton.setName("Set power on-off");
			userListButton.setName("Show user list");
			uiSwitchButton.setName("Toggle UI Style");
			hotPlugButton.setName("Keyboard Mouse HotPlug");
			macroButton.setName("Action Macro");
			setHotKeyItem.setToolTipText("Set Hotkey");
			vStorageItem.setToolTipText("Virtual Storage");
			vKeyboardItem.setToolTipText("Virtual Keyboard");
			optionItem.setToolTipText("Options");
			scaleItem.setToolTipText("Full-Screen Mode");
			exitItem.setToolTipText("Exit");
			setPowerOnItem.setToolTipText("Set Power On");
			setPowerOffItem.setToolTipText("Set Power Off");
			setPowerSoftOffItem.setToolTipText("Set Sft Power Off");
			setPowerResetItem.setToolTipText("Set Power Reset");
			setPowerForceBiosItem.setToolTipText("Force Boot To BIOS");
			userListItem.setToolTipText("Show user list");
			uiSwitchItem.setToolTipText("OSD UI Style");
			hotPlugItem.setToolTipText("Keyboard Mouse HotPlug");
			setHotKeyItem.setName("Set Hotkey");
			vStorageItem.setName("Virtual Storage");
			vKeyboardItem.setName("Virtual Keyboard");
			optionItem.setName("Options");
			scaleItem.setName("Fit window size");
			exitItem.setName("Exit");
			setPowerOnItem.setName("Set Power On");
			setPowerOffItem.setName("Set Power Off");
			setPowerSoftOffItem.setName("Set Sft Power Off");
			setPowerResetItem.setName("Set Power Reset");
			setPowerForceBiosItem.setName("Force Boot To BIOS");
			userListItem.setName("Show user list");
			uiSwitchItem.setName("Toggle UI Style");
			hotPlugItem.setName("Keyboard Mouse HotPlug");
			holdRightAltItem.setToolTipText("Hold Right Alt Key");
			holdLeftAltItem.setToolTipText("Hold Left Alt Key");
			rightWinKeyItem.setToolTipText("Right Windows Key");
			rightWinHoldItem.setToolTipText("Hold Right Windows Key");
			rightWinTypeItem.setToolTipText("Type Right Windows Key");
			leftWinKeyItem.setToolTipText("Left Windows Key");
			leftWinHoldItem.setToolTipText("Hold Left Windows Key");
			leftWinTypeItem.setToolTipText("Type Left Windows Key");
			macrosItem.setToolTipText("Macros");
			keyboardPassThroughItem.setToolTipText("Keyboard pass-through");
			softKeyboardItem.setToolTipText("Soft Keyboard");
			fullScreenItem.setToolTipText("Capture Full Screen");
			holdRightAltItem.setName("Hold Right Alt Key");
			holdLeftAltItem.setName("Hold Left Alt Key");
			rightWinKeyItem.setName("Right Windows Key");
			rightWinHoldItem.setName("Hold Right Windows Key");
			rightWinTypeItem.setName("Type Right Windows Key");
			leftWinKeyItem.setName("Left Windows Key");
			leftWinHoldItem.setName("Hold Left Windows Key");
			leftWinTypeItem.setName("Type Left Windows Key");
			macrosItem.setName("Macros");
			keyboardPassThroughItem.setName("Keyboard pass-through");
			softKeyboardItem.setName("Soft Keyboard");
			fullScreenItem.setName("Full Screen");
			// Only this button and the panel itself get mouse-motion events. The other controls
			// get only the plain mouse listener.
			moveOSDButton.addActionListener(this);
			moveOSDButton.addMouseListener(this);
			moveOSDButton.addMouseMotionListener(this);
			
			setHotKeyButton.addActionListener(this);
			setHotKeyButton.addMouseListener(this);
			vStorageButton.addActionListener(this);
			vStorageButton.addMouseListener(this);
			vKeyboardButton.addActionListener(this);
			vKeyboardButton.addMouseListener(this);
			
			optionButton.addActionListener(this);
			optionButton.addMouseListener(this);
			scaleButton.addActionListener(this);
			scaleButton.addMouseListener(this);
			exitButton.addActionListener(this);
			exitButton.addMouseListener(this);
			setPowerButton.addActionListener(this);
			setPowerButton.addMouseListener(this);
			userListButton.addActionListener(this);
			userListButton.addMouseListener(this);
			uiSwitchButton.addActionListener(this);
			uiSwitchButton.addMouseListener(this);
			hotPlugButton.addActionListener(this);
			hotPlugButton.addMouseListener(this);
			macroButton.addActionListener(this);
			macroButton.addMouseListener(this);
			// Set Hotkey, storage, keyboard, options, scale, exit, power, user-list, UI-switch and
			// hot-plug items go to this panel's actionPerformed. Keyboard-hold and macro items go
			// to macroAL instead.
			setHotKeyItem.addActionListener(this);
			setHotKeyItem.addMouseListener(this);
			vStorageItem.addActionListener(this);
			vStorageItem.addMouseListener(this);
			vKeyboardItem.addActionListener(this);
			vKeyboardItem.addMouseListener(this);
			optionItem.addActionListener(this);
			optionItem.addMouseListener(this);
			scaleItem.addActionListener(this);
			scaleItem.addMouseListener(this);
			exitItem.addActionListener(this);
			exitItem.addMouseListener(this);
			setPowerOnItem.addActionListener(this);
			setPowerOnItem.addMouseListener(this);

			setPowerOffItem.addActionListener(this);
			setPowerOffItem.addMouseListener(this);
			setPowerSoftOffItem.addActionListener(this);
			setPowerSoftOffItem.addMouseListener(this);
			setPowerResetItem.addActionListener(this);
			setPowerResetItem.addMouseListener(this);
			setPowerForceBiosItem.addActionListener(this);
			setPowerForceBiosItem.addMouseListener(this);
			userListItem.addActionListener(this);
			userListItem.addMouseListener(this);
			uiSwitchItem.addActionListener(this);
			uiSwitchItem.addMouseListener(this);
			hotPlugItem.addActionListener(this);
			hotPlugItem.addMouseListener(this);
			// Must be created before any item is registered with it. A null listener would leave
			// those items with no action handler.
			macroAL = new macroActionListener();
			holdRightAltItem.addActionListener(macroAL);
			holdRightAltItem.addMouseListener(this);
			holdLeftAltItem.addActionListener(macroAL);
			holdLeftAltItem.addMouseListener(this);
			rightWinKeyItem.addActionListener(macroAL);
			rightWinKeyItem.addMouseListener(this);
			rightWinHoldItem.addActionListener(macroAL);
			rightWinHoldItem.addMouseListener(this);
			rightWinTypeItem.addActionListener(macroAL);
			rightWinTypeItem.addMouseListener(this);
			leftWinKeyItem.addActionListener(macroAL);
			leftWinKeyItem.addMouseListener(this);
			leftWinHoldItem.addActionListener(macroAL);
			leftWinHoldItem.addMouseListener(this);
			leftWinTypeItem.addActionListener(macroAL);
			leftWinTypeItem.addMouseListener(this);
			macrosItem.addActionListener(macroAL);
			macrosItem.addMouseListener(this);
			CtrlAltDelItem.addActionListener(macroAL);
			CtrlAltDelItem.addMouseListener(this);
			
			// user-defined key macros from the repository
			int size = infoRepository.getKeymacroInfo().size();
			// The count is read once before the loop. Null entries are skipped, and an empty list
			// adds no items.
			for (int i = 0; i < size; i++) {
				KeymacrosInfo.KeyMacro keyMacro = infoRepository.getKeymacroInfo().getKeyMacro(i);
				if(keyMacro!=null){
					String name = keyMacro.getName();
					int keyCode = keyMacro.getKeyCode();
					// Passed unchanged into the same parameter as the built-in macros. Stored
					// modifiers must use the same *_DOWN_MASK form.
					int modifier = keyMacro.getModifier();
					macroMenuItem newKeyMacro = new macroMenuItem(macrosItem,
											name, ' ', keyCode, modifier);
					// These items get only the action listener; unlike the built-in macros, no
					// mouse listener is added.
					newKeyMacro.addActionListener(macroAL);
				}				
			}
			Alt_TabItem.addActionListener(macroAL);
			Alt_TabItem.addMouseListener(this);
			Alt_EscItem.addActionListener(macroAL);
			Alt_EscItem.addMouseListener(this);
			Ctrl_EscItem.addActionListener(macroAL);
			Ctrl_EscItem.addMouseListener(this);
			Alt_SpaceItem.addActionListener(macroAL);
			Alt_SpaceItem.addMouseListener(this);
			Alt_EnterItem.addActionListener(macroAL);
			Alt_EnterItem.addMouseListener(this);
			Alt_HyphenItem.addActionListener(macroAL);
			Alt_HyphenItem.addMouseListener(this);
			Alt_F4Item.addActionListener(macroAL);
			Alt_F4Item.addMouseListener(this);
			Alt_PrntScrnItem.addActionListener(macroAL);
			Alt_PrntScrnItem.addMouseListener(this);
			PrntScrnItem.addActionListener(macroAL);
			PrntScrnItem.addMouseListener(this);
			F1Item.addActionListener(macroAL);
			F1Item.addMouseListener(this);
			Alt_F1Item.addActionListener(macroAL);
			Alt_F1Item.addMouseListener(this);
			PauseItem.addActionListener(macroAL);
			PauseItem.addMouseListener(this);
			keyboardPassThroughItem.addActionListener(macroAL);
			keyboardPassThroughItem.addMouseListener(this);
			softKeyboardItem.addActionListener(macroAL);
			softKeyboardItem.addMouseListener(this);
			// Although listed with the keyboard items, Full Screen is handled by this panel, not
			// by macroAL.
			fullScreenItem.addActionListener(this);
			fullScreenItem.addMouseListener(this);
			tipLabel = new JLabel();
			// The address text is read once here. Nothing shown refreshes it if the connection
			// info changes.
			ipLabel = new JLabel(infoRepository.getConnInfo().getIp());
			add(moveOSDButton);
			add(setHotKeyButton);
			add(vStorageButton);
			add(vKeyboardButton);
			add(optionButton);
			add(scaleButton);
			add(exitButton);
			add(setPowerButton);
			add(userListButton);
			add(uiSwitchButton);
			add(hotPlugButton);
			add(macroButton);
			add(tipLabel);
			add(ipLabel);
			addMouseListener(this);
			addMouseMotionListener(this);
			// The fixed 304x77 size and null layout mean every child is placed by the setBounds
			// calls below. The order of these calls matters: children added with no bounds stay at
			// zero size.
			this.setSize(304, 77);
			this.setLayout(null);
			if (moveOSDIcon != null) {
				// Buttons sit on a 23-pixel grid: x = 5 + 23 * slot, all at y = 5. An icon wider
				// than 23 pixels would overlap its right neighbour. A button is placed only when
				// its icon loaded.
				moveOSDButton.setBounds(5, 5, moveOSDIcon.getIconWidth(), moveOSDIcon.getIconHeight());
			}
			if (setHotKeyIcon != null) {
				setHotKeyButton.setBounds(28, 5, setHotKeyIcon.getIconWidth(), setHotKeyIcon.getIconHeight());
			}
			if (vStorageIcon != null) {
				vStorageButton.setBounds(51, 5, vStorageIcon.getIconWidth(), vStorageIcon.getIconHeight());
			}
			if (vKeyboardIcon != null) {
				vKeyboardButton.setBounds(74, 5, vKeyboardIcon.getIconWidth(), vKeyboardIcon.getIconHeight());
			}
			if (optionIcon != null) {
				optionButton.setBounds(97, 5, optionIcon.getIconWidth(), optionIcon.getIconHeight());
			}
			if (scaleIcon != null) {
				scaleButton.setBounds(120, 5, scaleIcon.getIconWidth(), scaleIcon.getIconHeight());
			}
			if (exitIcon != null) {
				exitButton.setBounds(143, 5, exitIcon.getIconWidth(), exitIcon.getIconHeight());
			}
			if (userListIcon != null) {
				userListButton.setBounds(166, 5, userListIcon.getIconWidth(), userListIcon.getIconHeight());
			}
			if (uiSwitchIcon != null) {
				uiSwitchButton.setBounds(189, 5, uiSwitchIcon.getIconWidth(), uiSwitchIcon.getIconHeight());
			}
			if (hotPlugIcon != null) {
				hotPlugButton.setBounds(212, 5, hotPlugIcon.getIconWidth(), hotPlugIcon.getIconHeight());
			}
			if (macroIcon != null) {
				// Macro is slot 10 (5 + 23 * 10 = 235). Slot 11 (x = 258) is left empty.
				macroButton.setBounds(235, 5, macroIcon.getIconWidth(), macroIcon.getIconHeight());
			}
			if (powerIcon != null) {
				// Power is slot 12 (5 + 23 * 12 = 281), at the right edge of the 304-pixel panel.
				// It stays within the panel only if its icon is at most 23 pixels wide.
				setPowerButton.setBounds(281, 5, powerIcon.getIconWidth(), powerIcon.getIconHeight());
			}
			// The two labels stack under the button row. The tip label spans y 29 to 48 and the
			// address label y 53 to 72, both inside the 77-pixel height.
			tipLabel.setBounds(5, 29, 133, 19);
			ipLabel.setBounds(5, 53, 133, 19);
		}

	}
	

	
}
