package tw.com.evvelio.ikvm.ui;

import java.awt.event.MouseWheelListener;
import java.util.Locale;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.MouseMode;
import tw.com.evvelio.ikvm.bean.OptionInfo;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;
import tw.com.evvelio.vstorage.VirtualStorage;

/**
 * Panel that also receives mouse, motion and wheel events. It holds the toolbar, virtual storage,
 * dialogs and on-screen keyboard whose labels it updates.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener
{
	private Viewer parent;
    private InfoRepository infoRepository;
    private KVMInfoRepository kvmInfoRepository;
    
    public ToolBarWindow toolbar;  
    public VirtualStorage vs;
    public HotKeyFrame hotKeyDialog;
    public OptionFrame optionDialog;
    public onScreenKeyboard kb;
    public static UserListFrame userListDialog;
	
    /**
     * Relabels the toolbar, the parent's menus and all child dialogs for langIndex, which the
     * switch below handles for 0..7. toolbar, parent, every dialog and kb must already exist, or a
     * NullPointerException is thrown.
     */
    public void SetUILanguage(int langIndex)
    {
    	// The index is stored even when it is outside 0..7. In that case the dialog locales below
    	// stay as they were.
    	infoRepository.setLangIdx(langIndex);

        // UIManager keys are global, so these button texts apply to every JOptionPane shown from
        // now on, not only those in this window.
        UIManager.put("OptionPane.yesButtonText", Global.resUIString.getString("ui.yes"));
        UIManager.put("OptionPane.noButtonText", Global.resUIString.getString("ui.no"));
        UIManager.put("OptionPane.okButtonText", Global.resUIString.getString("ui.ok"));
        UIManager.put("OptionPane.cancelButtonText", Global.resUIString.getString("ui.cancel"));

        toolbar.exitButton.setToolTipText(Global.resUIString.getString("menu.exit"));
        toolbar.exitItem.setToolTipText(Global.resUIString.getString("menu.exit"));
        toolbar.exitItem.setText(Global.resUIString.getString("menu.exit"));
        
        // Menu titles are padded with a space on each side, and every menu title below follows the
        // same pattern.
        parent.menuExit.setText(" " + Global.resUIString.getString("menu.exit") + " ");   
        
        
        toolbar.setPowerButton.setToolTipText(Global.resUIString.getString("menu.powerControl"));       
        toolbar.setPowerOnItem.setToolTipText(Global.resUIString.getString("pc.powerOn"));
        toolbar.setPowerOnItem.setText(Global.resUIString.getString("pc.powerOn"));
        toolbar.setPowerOffItem.setToolTipText(Global.resUIString.getString("pc.powerOff"));
        toolbar.setPowerOffItem.setText(Global.resUIString.getString("pc.powerOff"));
        toolbar.setPowerResetItem.setToolTipText(Global.resUIString.getString("pc.powerReset"));
        toolbar.setPowerResetItem.setText(Global.resUIString.getString("pc.powerReset"));
        toolbar.setPowerSoftOffItem.setToolTipText(Global.resUIString.getString("pc.softwareShutdown"));
        toolbar.setPowerSoftOffItem.setText(Global.resUIString.getString("pc.softwareShutdown"));        
        toolbar.setPowerForceBiosItem.setToolTipText(Global.resUIString.getString("pc.forceBootToBIOS"));
        toolbar.setPowerForceBiosItem.setText(Global.resUIString.getString("pc.forceBootToBIOS"));
        parent.menuPowerCtr.setText(" " + Global.resUIString.getString("menu.powerControl") + " ");
        
        toolbar.macrosItem.setText(Global.resUIString.getString("menu.macro"));
        toolbar.macrosItem.setToolTipText(Global.resUIString.getString("menu.macro"));
        toolbar.macroButton.setToolTipText(Global.resUIString.getString("menu.macro"));
        parent.menuActionMacro.setText(" " + Global.resUIString.getString("menu.macro") + " "); 
        
        //option menu
        toolbar.optionButton.setToolTipText(Global.resUIString.getString("menu.options"));
        parent.menuOption.setText(" " + Global.resUIString.getString("menu.options") + " ");
        
        parent.menuScale.setText(" " + Global.resUIString.getString("menu.scale") + " ");
        
        //user menu
        
        toolbar.userListButton.setToolTipText(Global.resUIString.getString("menu.userlist"));
        parent.menuPrivilege.setText(" " + Global.resUIString.getString("menu.userlist") + " ");

        //option menu
        toolbar.setHotKeyButton.setToolTipText(Global.resUIString.getString("op.hk.hotkeySettings"));
        toolbar.setHotKeyItem.setToolTipText(Global.resUIString.getString("op.hk.hotkeySettings"));
        toolbar.setHotKeyItem.setText(Global.resUIString.getString("op.hk.hotkeySettings"));
        
        toolbar.moveOSDButton.setToolTipText(Global.resUIString.getString("osd.move"));
        
        toolbar.optionItem.setText(Global.resUIString.getString("op.pe.dp.preference"));
        toolbar.optionItem.setToolTipText(Global.resUIString.getString("op.pe.dp.preference"));
        toolbar.optionButton.setToolTipText(Global.resUIString.getString("op.pe.dp.preference"));

        toolbar.hotPlugItem.setText(Global.resUIString.getString("op.hotplug"));
        toolbar.hotPlugItem.setToolTipText(Global.resUIString.getString("op.hotplug"));
        toolbar.hotPlugButton.setToolTipText(Global.resUIString.getString("op.hotplug"));

        //user list menu
        
        toolbar.userListItem.setText(Global.resUIString.getString("ul.showUserlist"));
        toolbar.userListItem.setToolTipText(Global.resUIString.getString("ul.showUserlist"));
        toolbar.userListButton.setToolTipText(Global.resUIString.getString("ul.showUserlist"));
       
        //right window key
        
        toolbar.rightWinHoldItem.setText(Global.resUIString.getString("mr.holdDown"));
        toolbar.rightWinHoldItem.setToolTipText(Global.resUIString.getString("mr.holdDown"));
        toolbar.rightWinTypeItem.setText(Global.resUIString.getString("mr.pressRelease"));
        toolbar.rightWinTypeItem.setToolTipText(Global.resUIString.getString("mr.pressRelease"));

        //left window key
        
        toolbar.leftWinHoldItem.setText(Global.resUIString.getString("mr.holdDown"));
        toolbar.leftWinHoldItem.setToolTipText(Global.resUIString.getString("mr.holdDown"));
        toolbar.leftWinTypeItem.setText(Global.resUIString.getString("mr.pressRelease"));
        toolbar.leftWinTypeItem.setToolTipText(Global.resUIString.getString("mr.pressRelease"));

        //vstorage
        
        toolbar.vStorageItem.setText(Global.resUIString.getString("vm.virtualStorage"));
        toolbar.vStorageItem.setToolTipText(Global.resUIString.getString("vm.virtualStorage"));
        toolbar.vStorageButton.setToolTipText(Global.resUIString.getString("vm.virtualStorage"));

	    //virtual device menu
        parent.menuVDevice.setText(" " + Global.resUIString.getString("menu.virtualMedia") + " ");
        
    	//key macros
        
        toolbar.holdRightAltItem.setText(Global.resUIString.getString("mr.holdRightAltKey"));
        toolbar.holdRightAltItem.setToolTipText(Global.resUIString.getString("mr.holdRightAltKey"));
        toolbar.holdLeftAltItem.setText(Global.resUIString.getString("mr.holdLeftAltKey"));
        toolbar.holdLeftAltItem.setToolTipText(Global.resUIString.getString("mr.holdLeftAltKey"));
        toolbar.rightWinKeyItem.setText(Global.resUIString.getString("mr.rightWindowKey"));
        toolbar.rightWinKeyItem.setToolTipText(Global.resUIString.getString("mr.rightWindowKey"));
        toolbar.leftWinKeyItem.setText(Global.resUIString.getString("mr.leftWindowKey"));
        toolbar.leftWinKeyItem.setToolTipText(Global.resUIString.getString("mr.leftWindowKey"));

        // Key-combination names are fixed English text. Only the Space, Enter and Hyphen names are
        // looked up per language.
        toolbar.CtrlAltDelItem.setText("Ctrl+Alt+Del");
        toolbar.CtrlAltDelItem.setToolTipText("Ctrl+Alt+Del");
        toolbar.Alt_TabItem.setText("Alt+Tab");
        toolbar.Alt_TabItem.setToolTipText("Alt+Tab");
        toolbar.Alt_EscItem.setText("Alt+Esc");
        toolbar.Alt_EscItem.setToolTipText("Alt+Esc");
        toolbar.Ctrl_EscItem.setText("Ctrl+Esc");
        toolbar.Ctrl_EscItem.setToolTipText("Ctrl+Esc");
        toolbar.Alt_SpaceItem.setText("Alt+" + Global.resUIString.getString("mr.space"));
        toolbar.Alt_SpaceItem.setToolTipText("Alt+" + Global.resUIString.getString("mr.space"));
        toolbar.Alt_EnterItem.setText("Alt+" + Global.resUIString.getString("mr.enter"));
        toolbar.Alt_EnterItem.setToolTipText("Alt+" + Global.resUIString.getString("mr.enter"));
        toolbar.Alt_HyphenItem.setText("Alt+" + Global.resUIString.getString("mr.hyphen"));
        toolbar.Alt_HyphenItem.setToolTipText("Alt+" + Global.resUIString.getString("mr.hyphen"));
        toolbar.Alt_F4Item.setText("Alt+F4");
        toolbar.Alt_F4Item.setToolTipText("Alt+F4");
        toolbar.Alt_PrntScrnItem.setText("Alt+PrntScrn");
        toolbar.Alt_PrntScrnItem.setToolTipText("Alt+PrntScrn");
        toolbar.PrntScrnItem.setText("PrntScrn");
        toolbar.PrntScrnItem.setToolTipText("PrntScrn");
        toolbar.F1Item.setText("F1");
        toolbar.F1Item.setToolTipText("F1");
        toolbar.Alt_F1Item.setText("Alt+F1");
        toolbar.Alt_F1Item.setToolTipText("Alt+F1");
        toolbar.PauseItem.setText("Pause");
        toolbar.PauseItem.setToolTipText("Pause");

        toolbar.uiSwitchItem.setText(Global.resUIString.getString("op.OSDUIStyle"));
        toolbar.uiSwitchItem.setToolTipText(Global.resUIString.getString("op.OSDUIStyle"));
        toolbar.uiSwitchButton.setToolTipText(Global.resUIString.getString("osd.menubarUIStyle"));
  
        parent.menuCapture.setText(Global.resUIString.getString("menu.capture"));
        parent.menuCapture.setToolTipText(Global.resUIString.getString("menu.capture"));
        
        toolbar.fullScreenItem.setText(Global.resUIString.getString("ct.fullScreenView"));
        toolbar.fullScreenItem.setToolTipText(Global.resUIString.getString("ct.fullScreenView"));

        // The scale item's text depends on the current full-screen state, so this method has to
        // run again after the state changes for the label to match.
        if(parent.isFullScreenMode == true)
        {
        	toolbar.scaleItem.setText(Global.resUIString.getString("op.leaveFullScreen"));
        	toolbar.scaleItem.setToolTipText(Global.resUIString.getString("op.leaveFullScreen"));
        	toolbar.scaleButton.setToolTipText(Global.resUIString.getString("op.leaveFullScreen"));
        }
        else
        {
        	toolbar.scaleItem.setText(Global.resUIString.getString("op.fullScreenMode"));
        	toolbar.scaleItem.setToolTipText(Global.resUIString.getString("op.fullScreenMode"));
        	toolbar.scaleButton.setToolTipText(Global.resUIString.getString("op.fullScreenMode"));
        }          
        
        toolbar.vKeyboardItem.setText(Global.resUIString.getString("vk.virtualKeyboard"));
        toolbar.vKeyboardItem.setToolTipText(Global.resUIString.getString("vk.virtualKeyboard"));
        toolbar.vKeyboardButton.setToolTipText(Global.resUIString.getString("vk.virtualKeyboard"));

        // The child dialogs are relabelled after the toolbar and menus. userListDialog is static,
        // so one dialog is shared by all instances of this class.
        hotKeyDialog.changeUILanguage();
        userListDialog.changeUILanguage(getKMEnabled());
        
        optionDialog.changeUILanguage();
		vs.changeUILanguage();
        kb.changeUILanguage();    
        
        // default locale of the standard Swing dialogs for the selected UI language
	    switch (langIndex)
	    {
	    case 0:
				JFileChooser.setDefaultLocale(Locale.US);
				JOptionPane.setDefaultLocale(Locale.US);
			break;
		case 1:
			JFileChooser.setDefaultLocale(Locale.JAPAN);
			JOptionPane.setDefaultLocale(Locale.JAPAN);		
			break;
		case 2:
			JFileChooser.setDefaultLocale(Locale.GERMANY);
			JOptionPane.setDefaultLocale(Locale.GERMANY);		
			break;
		case 3:		
			JFileChooser.setDefaultLocale(Locale.FRANCE);	
			JOptionPane.setDefaultLocale(Locale.FRANCE);				
			break;
		case 4:
			// Index 4 also gets Locale.US for the Swing file and option dialogs.
			JFileChooser.setDefaultLocale(Locale.US);	
			JOptionPane.setDefaultLocale(Locale.US);				
			break;		
		case 5:
			JFileChooser.setDefaultLocale(Locale.KOREA);		
			JOptionPane.setDefaultLocale(Locale.KOREA);				
			break;
		case 6:
			JFileChooser.setDefaultLocale(Locale.ITALY);	
			JOptionPane.setDefaultLocale(Locale.ITALY);				
			break;
		case 7:
			JFileChooser.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);	
			JOptionPane.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);								
			break;
		default:
			break;	    	
	    }
    }    
	
	/**
	 * Only ABSOLUTE is recorded in the option info and sent as 1. Any other mode sends 0 and
	 * leaves the stored mouse mode unchanged.
	 */
	public void changeMouseMode(MouseMode mode)
	{
		int mode_long = 0;
		
		switch(mode)
		{
			case ABSOLUTE:
				mode_long = 1;
				kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
				break;
			default:
				break;
		}
		
		setMouseMode(mode_long);
	}

	/**
	 * Applies the language, keyboard layout and session timeout reported by the server. The
	 * language string from the connection info takes priority over langIndex.
	 */
	public void getScreenUILangConf(int langIndex, int kbLangIdx, int sessTimeOut)
	{				
		Log.DLOG_INFO("getScreenUILangConf() langIndex:" + langIndex + " kbLangIndex:" + kbLangIdx + " sessTimeout:" + sessTimeOut);		
		
		String langStrConfigFromServer;
		
		langStrConfigFromServer = infoRepository.getConnInfo().getLangStr();
		
		// The string from the connection info must not be null here, since equalsIgnoreCase is
		// called on it. "NONE" in any letter case means no override, so the index sent by the
		// server is kept.
		if( !langStrConfigFromServer.equalsIgnoreCase("NONE") )
		{
			Log.DLOG_INFO("Replace with getConnInfo langStr = " + langStrConfigFromServer);
			
			// a language given by the connection info overrides the index sent by the server
			if( langStrConfigFromServer.equalsIgnoreCase("ENG") )
			{
				langIndex = 0;
				
				// Locale.setDefault changes the default locale for the whole JVM, not just this
				// panel, so every later locale-dependent formatting or lookup is affected.
				Locale.setDefault(Locale.ENGLISH);
			}
			else if( langStrConfigFromServer.equalsIgnoreCase("JPN") )
			{
				langIndex = 1;
				
				Locale.setDefault(Locale.JAPANESE);
			}
			else if( langStrConfigFromServer.equalsIgnoreCase("GER") )
			{
				langIndex = 2;
				
				Locale.setDefault(Locale.GERMAN);
			}
			else if( langStrConfigFromServer.equalsIgnoreCase("FRN") )
			{
				langIndex = 3;
				
				Locale.setDefault(Locale.FRENCH);
			}
			else if( langStrConfigFromServer.equalsIgnoreCase("SPN") )
			{
				langIndex = 4;
				
				Locale.setDefault(new Locale("es"));
			}
			else if( langStrConfigFromServer.equalsIgnoreCase("KOR") )
			{
				langIndex = 5;
				
				Locale.setDefault(Locale.KOREAN);
			}
			else if( langStrConfigFromServer.equalsIgnoreCase("ITA") )
			{
				langIndex = 6;
				
				Locale.setDefault(Locale.ITALIAN);
			}
			else if( langStrConfigFromServer.equalsIgnoreCase("CHN") )
			{
				langIndex = 7;
				
				Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			}
			else
			{
				Log.DLOG_ERR("ConnInfo.LangStr, " + langStrConfigFromServer + " can't be distigish");
			}
		}
		// The option dialog is given the final index, after any override, before SetUILanguage
		// runs. This keeps its language selection in step with the labels set below.
		optionDialog.SetLangTypeIdxFromServer(langIndex, kbLangIdx);
		optionDialog.updateLangSelect(langIndex);
        SetUILanguage(langIndex);
		
        OptionInfo optinoInfo =  kvmInfoRepository.getOptinoInfo();

        // kbLangIdx is not the keyboard panel's own number. The mapping is 0->1, then 1..8 ->
        // 3..10, and 2 is never used. The radio button is rb(9 + m_nLanguage); for example
        // kbLangIdx 3 gives m_nLanguage 5 and rb14. The combo box gets m_nLanguage, not kbLangIdx.
        switch(kbLangIdx)
        {
        case 0:
        {
			optinoInfo.setKbLayout(Locale.ENGLISH);
			kb.mKeyboardPanel.m_nLanguage = 1;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb10.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 1:
        {
			optinoInfo.setKbLayout(Locale.ENGLISH);
			kb.mKeyboardPanel.m_nLanguage = 3;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb12.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 2:
        {
			optinoInfo.setKbLayout(Locale.JAPAN);
			kb.mKeyboardPanel.m_nLanguage = 4;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb13.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 3:
        {
			optinoInfo.setKbLayout(Locale.GERMANY);
			kb.mKeyboardPanel.m_nLanguage = 5;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb14.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 4:
        {
			optinoInfo.setKbLayout(Locale.FRENCH);
			kb.mKeyboardPanel.m_nLanguage = 6;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb15.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 5:
        {
			optinoInfo.setKbLayout(Locale.ENGLISH);
			kb.mKeyboardPanel.m_nLanguage = 7;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb16.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 6:
        {
			optinoInfo.setKbLayout(Locale.ENGLISH);
			kb.mKeyboardPanel.m_nLanguage = 8;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb17.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 7:
        {
			optinoInfo.setKbLayout(Locale.ENGLISH);
			kb.mKeyboardPanel.m_nLanguage = 9;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb18.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        case 8:
        {
			optinoInfo.setKbLayout(Locale.UK);
			kb.mKeyboardPanel.m_nLanguage = 10;
			kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
			kb.mKeyboardPanel.rb19.setSelected(true);
			optionDialog.setkbLayoutComboBox(kb.mKeyboardPanel.m_nLanguage);
			break;
        }
        // A kbLangIdx outside 0..8 leaves the keyboard layout and selection unchanged. The session
        // timeout below is still restored.
        default:
			break;
        }
        // The session timeout is applied on every path, including an unknown keyboard index.
        optionDialog.restoreSessionTimeout(sessTimeOut);
	}
	
	/**
	 * Logs the selection, then passes the values to setScreenUILang unchanged.
	 */
	public void sendScreenUILang(int langSelect, int bkSelect, int sessionTimeout)
	{
		Log.DLOG_INFO("sendScreenUILang() langSelect:" + langSelect + " bkSelect:" + bkSelect + " sessTimeOut:" + sessionTimeout);
		
		setScreenUILang(langSelect, bkSelect, sessionTimeout);
	}
	
	/**
	 * Logs the outgoing, incoming and sensitiveness values, then passes them to setQosParameter in
	 * the same order.
	 */
	public void setQosEvent(int outgo, int income, int sensi)
	{
		Log.DLOG_INFO("outgo : " + outgo + ", income : " + income + ", sensitiveness : " + sensi);
		
		setQosParameter(outgo, income, sensi);	
	}
}
