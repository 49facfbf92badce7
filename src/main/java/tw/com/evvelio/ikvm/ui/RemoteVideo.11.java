package tw.com.evvelio.ikvm.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.KeyboardMode;
import tw.com.evvelio.ikvm.bean.UserInterfaceStyle;
import tw.com.evvelio.ikvm.util.FullScreenFileChooser;
import tw.com.evvelio.ikvm.util.KeyMap;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

//>==============================================================================
//> Class: KVM Video Panel
//> Description: KVM viewer video panel.
//>==============================================================================
public class RemoteVideo extends JPanel implements MouseInputListener,
MouseWheelListener {
  //whether the power menu items follow the power status
  private boolean isSynPowerStatus = false;

  //BootBios flag for Power Controller
  private int BootBiosFlag = 0;

  //############################
  //    private data members    
  //############################

  //for parent to refer
  private Viewer parent;
  /**
   * Lets the inner toolbar class reach this panel, e.g. to return focus.
   */
  private RemoteVideo self;
  private KVMInfoRepository kvmInfoRepository;

  /**
   * Remote resolution. It bounds toolbar dragging and is shown in the tip label.
   */
  private int resWidth;
  private int resHeight;
  private BufferedImage mergeBI;
  private Graphics gm;      // video image g
  private boolean noSignal;

  private String saveImagePath;
  private String tmpImagePath;

  //options
  public OptionFrame optionDialog;

  //for macro hold

  private boolean macroHoldRightAlt;
  private boolean macroHoldLeftAlt;
  private boolean holdRightWin;
  private boolean holdLeftWin;

  /**
   * Guards redraw between the toolbar painter and whoever sets it.
   */
  private final Object lock;
  private boolean redraw; //indicate need to redraw toolbar


  //##########################################
  //    private methods / subclass           
  //##########################################
  //>==============================================================================
  //> class: file copy helper
  //> Description: copy source file to destination file.
  //>==============================================================================
  public static class CopyFile {
    /**
     * Copies in 1 KB chunks until read returns 0 or -1. Both streams are closed by the nested
     * finally blocks, output first.
     */
    private static void copyfile(File fromFile, File toFile) {
      try {
        InputStream fosfrom = new FileInputStream(fromFile);
        try {
          OutputStream fosto = new FileOutputStream(toFile);
          try {
            byte[] bt = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
              fosto.write(bt, 0, c);
            }
          } finally {
            fosto.close();
          }
        } finally {
          fosfrom.close();
        }
      } catch (FileNotFoundException e) {
        Log.DLOG_INFO(e.getMessage() + " in the specified directory.");
        // A missing source or unwritable target ends the whole application. Other I/O errors are
        // only logged.
        System.exit(0);
      } catch (IOException e) {
        Log.DLOG_INFO(e.getMessage());
      }
    }
  }

  //>==============================================================================
  //> class: for extended frames
  //>==============================================================================
  private enum frameType {
    /**
     * Targets for frameSwitch, one per extra window opened from the toolbar.
     */
    HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION ,PRIVILEGE,
  }



  //>==============================================================================
  //> class: video panel's tool bar panel
  //>==============================================================================
  public class ToolBarWindow
  extends JPanel
  implements ActionListener, MouseInputListener {

    private JButton setPowerButton;
    private JButton macroButton;

    private JMenuItem setPowerOnItem;
    private JMenuItem setPowerOffItem;
    private JMenuItem setPowerSoftOffItem;
    private JMenuItem setPowerResetItem;
    //force boot to BIOS option
    private JCheckBoxMenuItem setPowerForceBiosItem;

    public JLabel tipLabel;
    private int pressedX;
    private int pressedY;
    

    @Override
    public void actionPerformed(ActionEvent ev) {
      // The command is taken from the component name, not from the event's action command. Each
      // button and item name must match one of the strings below exactly.
      String actionCommand;

      if(kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() ==
      UserInterfaceStyle.OSD) {
        actionCommand = ((AbstractButton)ev.getSource()).getName();
      } else {
        actionCommand = ((AbstractButton)ev.getSource()).getName();
      } 
      
      if (actionCommand.equals("Move OSD")) {        
        // Ignore
      } else if (actionCommand.equals("Set Hotkey")) {    
        // The second argument tells frameSwitch whether the viewer is in full screen mode.
        if(parent.isFullScreenMode)  frameSwitch(frameType.HOTKEY, true);
        else  frameSwitch(frameType.HOTKEY, false);
       
      } else if (actionCommand.equals("Virtual Storage")) {      
        if(parent.isFullScreenMode) frameSwitch(frameType.VIRTUALSTORAGE, true);
        else	frameSwitch(frameType.VIRTUALSTORAGE, false);
       
      } else if (actionCommand.equals("Virtual Keyboard")) {
        if(parent.isFullScreenMode) frameSwitch(frameType.VIRTUALKEYBOARD, true);
        else    frameSwitch(frameType.VIRTUALKEYBOARD, false);       
      
     } else if (actionCommand.equals("Options")) {
    	  // Refresh and sync the option data before the dialog reads it. The 500 ms sleep runs on
    	  // the event dispatch thread, so the UI does not respond until syncInfo starts.
    	  updateInfo();
		  try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		  syncInfo();
		  optionDialog.processOptionInfo();
    	if(parent.isFullScreenMode) frameSwitch(frameType.OPTION, true);
    	else    frameSwitch(frameType.OPTION, false);
       
      } else if (actionCommand.equals("Fit window size")) {        

    	  switchFullScreen();              

      } else if (actionCommand.equals("Fit remote size")) { 

    	  //leave the maximized state first
    	  if(parent.getExtendedState() == Frame.MAXIMIZED_BOTH) parent.setExtendedState(JFrame.NORMAL);    	    
    	  //go to minimum frame size
    	  parent.setSize(320, 240);    	
    	  // Run pack later, after the events queued by the resize above. The frame is made
    	  // resizable only for the pack, then locked when auto resize is on.
    	  SwingUtilities.invokeLater(new Runnable() { 
    		  public void run() {    	           	   
    			  //resize window to the start size        	  
    			  parent.setResizable(true); 
    			  parent.pack();
    			  parent.setResizable(kvmInfoRepository.getOptinoInfo().isAutoResizeWindow() == true ? false : true); 
    		  }
          });  
      } else if (actionCommand.equals("Set Power On")) {    	  
         // BootBiosFlag is 0 or 1 and is only changed by "Force Boot To BIOS". On and Reset both
         // pass it.
         setPowerOn(BootBiosFlag);
	      // When syncing with power status: after On or Reset only "On" is disabled. After Off or
	      // Soft Off only "On" stays enabled.
	      if(isSynPowerStatus)  {
	    		 setPowerOnItem.setEnabled(false);
	    	     setPowerOffItem.setEnabled(true);
	             setPowerSoftOffItem.setEnabled(true);
	             setPowerResetItem.setEnabled(true);      
	    	 }  
	      Log.DLOG_INFO("ON");
      } else if (actionCommand.equals("Set Power Off")) {
         setPowerOff();
       if(isSynPowerStatus)  {
	    		 setPowerOnItem.setEnabled(true);
	    	     setPowerOffItem.setEnabled(false);
	             setPowerSoftOffItem.setEnabled(false);
	             setPowerResetItem.setEnabled(false);      
	      }  
         Log.DLOG_INFO("OFF");
      } else if (actionCommand.equals("Set Sft Power Off")) {
         setSoftPowerOff();
       if(isSynPowerStatus)  {
	    		 setPowerOnItem.setEnabled(true);
	    	     setPowerOffItem.setEnabled(false);
	             setPowerSoftOffItem.setEnabled(false);
	             setPowerResetItem.setEnabled(false);      
	    	 }  
         Log.DLOG_INFO("Software OFF");
      } else if (actionCommand.equals("Set Power Reset")) {
         setPowerReset(BootBiosFlag);
         if(isSynPowerStatus)  {
	    		 setPowerOnItem.setEnabled(false);
	    	     setPowerOffItem.setEnabled(true);
	             setPowerSoftOffItem.setEnabled(true);
	             setPowerResetItem.setEnabled(true);      
	    	 }  
	      Log.DLOG_INFO("Reset");
      } else if (actionCommand.equals("Force Boot To BIOS")) {
    	  // The checkbox is set from the flag, not from the click, so the two always flip
    	  // together.
    	  if(BootBiosFlag == 0) {
    		  setPowerForceBiosItem.setSelected(true);
    		  BootBiosFlag = 1;
    	  } else{
    		  setPowerForceBiosItem.setSelected(false);
    		  BootBiosFlag = 0;
    	  }	 
         
       } else if (actionCommand.equals("Exit")) {    	   
    	  Log.DLOG_INFO("Exit KVM Viewer");
    	  int n;
    	  if(parent.isFullScreenMode)  {    		 
    	      n = JOptionPane.showInternalConfirmDialog(parent.getContentPane(), Global.resUIString.getString("menu.exit") + "?", Global.resUIString.getString("ex.sure") + "?",
                JOptionPane.YES_NO_OPTION); 
    	  } else {    		  
    	      n = JOptionPane.showConfirmDialog(parent, Global.resUIString.getString("menu.exit") + "?", Global.resUIString.getString("ex.sure") + "?",
                      JOptionPane.YES_NO_OPTION);  
    	  } 
          // Only YES closes. The remote video is closed before the process exits. A dismissed
          // dialog does nothing, like NO.
          switch (n) {
          case JOptionPane.YES_OPTION:
        	  closeRemoteVideo();
        	  System.exit(0);
              break;
          case JOptionPane.NO_OPTION:
              //do nothing
          }        	  
      } else if (actionCommand.equals("Show user list")) {
    	if(parent.isFullScreenMode)     	  
      	   frameSwitch(frameType.PRIVILEGE,true);        	   
      	else     	  
      	   frameSwitch(frameType.PRIVILEGE,false);  
      	updateImage();
      	Log.DLOG_ALERT("getDecodeImage -2");
      }   
      else if (actionCommand.equals("Toggle UI Style")) {        
        if(kvmInfoRepository.getOptinoInfo()
        .getUserInterfaceStyle() == UserInterfaceStyle.OSD) {
          kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(
          UserInterfaceStyle.MENUBAR);
        } else {
          kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(
          UserInterfaceStyle.OSD);
        }

        // The stored style is toggled first, so switchUIStyle sees the new value.
        switchUIStyle();
      } else if (actionCommand.equals("Start Record Remote Framebuffer") ||
      actionCommand.equals("Stop Record Remote Framebuffer")) {

      } else if (actionCommand.equals("Keyboard Mouse HotPlug")) { 
      	hotPlug();
      } else if (actionCommand.equals("Action Macro")) {
    	  // show() makes the button the popup's invoker. The invoker is set back to the menu so
    	  // the popup stays tied to it.
    	  parent.menuActionMacro.getPopupMenu().show(macroButton, 0, 0);		 
    	  parent.menuActionMacro.getPopupMenu().setInvoker(parent.menuActionMacro);
      	
      } else if (actionCommand.equals("Record")) {
      	
      }  
      
      else if(actionCommand.equals("Set power on-off")){
		  parent.menuPowerCtr.getPopupMenu().show(setPowerButton, 0, 0);	
		  parent.menuPowerCtr.getPopupMenu().setInvoker(parent.menuPowerCtr);
		  Log.DLOG_INFO("Set power on & off"); 		   

      }
      else if(actionCommand.equals("Full Screen")){
  	    //save a snapshot of the current screen image
  	    File tmpImage = null;
  	    // Temp snapshot name is the tmp directory plus the current millis, e.g.
  	    // "/tmp/1700000000000.data". The file holds JPEG data.
  	    tmpImagePath = System.getProperty("java.io.tmpdir") + 
					   System.getProperty("file.separator") +
					   System.currentTimeMillis() + ".data";
  	    if(tmpImagePath!= null && !tmpImagePath.isEmpty()) {
  	    	try {    	  
  	    		  tmpImage = new File(tmpImagePath);  	    		
  	    		  // The snapshot is written before the save dialog opens, so it shows the screen
  	    		  // as it was when clicked.
  	    		  ImageIO.write(mergeBI, "jpg", tmpImage);
  	    	} catch (IOException ee) {  	    		
  	    		ee.printStackTrace();
  	    	}
  	    }
  		// A null or empty path from the chooser means nothing is copied. The temp snapshot is left
  		// in place.
  		saveImagePath = FullScreenFileChooser.showSaveDialog(parent, parent, new ImageFilter());
  		if(saveImagePath!= null && !saveImagePath.isEmpty()) {    			
  			if(tmpImage!= null) {
  				// The check is case-sensitive. "shot" becomes "shot.jpg", and "shot.JPG" becomes
  				// "shot.JPG.jpg".
  				if(!saveImagePath.endsWith(".jpg")) {
  		            saveImagePath = saveImagePath.concat(".jpg");
  		        }
              CopyFile.copyfile(tmpImage, new File(saveImagePath));
  			}
  			// Clear the path so the next save starts without a previous choice.
  			saveImagePath = null;
  		}
      }
    }

    public void setTitle(String title) {
      tipLabel.setText(title);
    }

    // ------------- MouseListener interface ---------------
    @Override
    public void mouseEntered(MouseEvent ev) {
      // Events on the toolbar panel itself are consumed. Only buttons update the tip label.
      Object compObj = ev.getSource();
      if(compObj instanceof JPanel) {
        ev.consume();
      } else if(compObj instanceof JButton) {

        JButton c = (JButton)ev.getSource();
        tipLabel.setText(c.getToolTipText());
      }
    }

    @Override
    public void mouseMoved(MouseEvent ev) {
      if(ev.getSource() instanceof JPanel) {
        ev.consume();
      }
    }

    @Override
    public void mouseExited(MouseEvent ev) {
      Object compObj = ev.getSource();
      if(compObj instanceof JPanel) {
        // Leaving the toolbar hands keyboard focus back to the video panel.
        self.requestFocusInWindow();  //return focus to remote view to capture keyboard input
        ev.consume();
      } else if(compObj instanceof JButton) {
        // Restore the label to the resolution, e.g. "1024 X 768", or "No Signal".
        if(noSignal) setTitle("No Signal");
        else   setTitle(resWidth + " X " + resHeight);
      }
    }		

    @Override
    public void mousePressed(MouseEvent ev) {
      Object compObj = ev.getSource();
      if(compObj instanceof JPanel) {
        ev.consume();
      } else if(compObj instanceof JButton) {
        JButton c = (JButton)ev.getSource();
        if (c.getName().equals("Move OSD")) {
          // Remember the press point inside the button so mouseDragged can move the toolbar by the
          // delta.
          pressedX = ev.getX();
          pressedY = ev.getY();
        }
      }
    }	

    @Override
    public void mouseDragged(MouseEvent ev) {
      Object compObj = ev.getSource();
      if(compObj instanceof JPanel) {
        ev.consume();
      } else if(compObj instanceof JButton) {
        JButton c = (JButton)ev.getSource();
        if (c.getName().equals("Move OSD")) {
          c.setCursor(new Cursor(Cursor.MOVE_CURSOR));

          //don't permit the toolbar to move out the frame
          Point refPoint = c.getParent().getLocation();
          // New toolbar position is its current location plus the mouse movement since the press.
          // For example, toolbar at (100,20), pressed at (5,5), dragged to (15,8), gives (110,23).
          int x = refPoint.x + (ev.getX() - pressedX);
          int y = refPoint.y + (ev.getY() - pressedY);

          //check the right and bottom
          if((x + (c.getParent().getWidth())) > resWidth)
            x = (resWidth) - c.getParent().getWidth();

          // Right and bottom are clamped before left and top. If the toolbar is wider or taller
          // than the remote resolution, it ends up pinned at 0.
          if((y + (c.getParent().getHeight())) > resHeight)
            y = resHeight - c.getParent().getHeight();

          //check the left and top
          if(x < 0) x = 0;
          if(y < 0) y = 0;

          c.getParent().setLocation(x, y);
        }
      }
    }	

    @Override
    public void mouseReleased(MouseEvent ev) {
      if(ev.getSource() instanceof JPanel) {
        ev.consume();
      }
    }	

    @Override
    public void mouseClicked(MouseEvent ev) {
      if(ev.getSource() instanceof JPanel) {
        ev.consume();
      }
    }	

    //draw toolbar image
    @Override
    protected void paintComponent(Graphics g) {

      boolean doPreDraw = false;
      // Copy redraw under the lock and paint outside it, so the lock is never held while drawing.
      synchronized(lock) { //prevent toolbar redraw interface conflict
        doPreDraw = redraw;
      }
      if (doPreDraw) {

        g.setColor(Color.LIGHT_GRAY);
        g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 25, 25);

        // Fill the same rounded area through gm as well. It uses this panel's size at origin 0,0,
        // not the toolbar's location.
        gm.setColor(Color.LIGHT_GRAY);
        gm.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 25, 25);

      } else {
        Log.DLOG_INFO("toolbar skip redraw...");
      }
    }

    public class macroActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent ev) {
    	  
    	  // Exact class match: subclasses of macroMenuItem fall through to the name-based branch.
    	  if (ev.getSource().getClass().equals(macroMenuItem.class)) {
    		  ((macroMenuItem)ev.getSource()).dispatchHotKey();
    	  }else {
	    	  JMenuItem menuItem = (JMenuItem)ev.getSource();
	          String actionCommand = menuItem.getName();
	          
	          if (actionCommand.equals("Hold Right Alt Key")) {
	    		  // State flag follows the menu check. 1 holds the key, 0 releases it, and the
	    		  // location code selects right or left Alt.
	    		  macroHoldRightAlt = menuItem.isSelected(); 
	    		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
	    		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT);
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;   		  
	    		  keyboardAction(keyCode, keyLocation, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0);
	    	  } else if (actionCommand.equals("Hold Left Alt Key")) {
	    		  macroHoldLeftAlt = menuItem.isSelected();
	    		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
	    		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
	    		  keyboardAction(keyCode, keyLocation, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0);
	    	  }     	  else if (actionCommand.equals("Right Windows Key")) {        	  

	      	  } else if (actionCommand.equals("Hold Right Windows Key")) {
	      		  holdRightWin = menuItem.isSelected(); 
	      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
	    		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 1); // 1: right Windows key
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      		  keyboardAction(keyCode, keyLocation, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0); // 1:hold 0:release 
	      		 
	      	  } else if (actionCommand.equals("Type Right Windows Key")) {
	      		  if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
		      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 1);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
		      		  // NORMAL mode sends a press (1) and then a release (0) as two calls.
		      		  keyboardActionWithHold(keyCode, keyLocation, extKey, 1, 0, 0, 0);
		      		  keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 1);
		    		  extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
		      		  keyboardActionWithHold(keyCode, keyLocation, extKey, 0, 0, 0, 0);
	      		  } else if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
	      			  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 1);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      			  // STABLE mode sends a single call with state 2 instead of a press and
	      			  // release pair.
	      			  keyboardActionWithHold(keyCode, keyLocation, extKey, 2, 0, 0, 0);
	      		  }
	     	  }  else if (actionCommand.equals("Left Windows Key")) {	        	  

	      	  } else if (actionCommand.equals("Hold Left Windows Key")) {
	      		  holdLeftWin = menuItem.isSelected(); 
	      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
	      		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 0); // 0: left Windows key
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      		  keyboardAction(keyCode, keyLocation, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0);
	      		  
	      	  } else if (actionCommand.equals("Type Left Windows Key")) {
	      		  if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
		      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 0);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
		      		  keyboardActionWithHold(keyCode, keyLocation, extKey, 1, 0, 0, 0);
		      		  keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 0);
		    		  extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
		      		  keyboardActionWithHold(keyCode, keyLocation, extKey, 0, 0, 0, 0);
	      		  } else if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
	      			  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int keyLocation = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 0);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      			  keyboardActionWithHold(keyCode, keyLocation, extKey, 2, 0, 0, 0);
	      		  }
	     	  } else if (actionCommand.equals("Hold Left/Right Windows Key")) {
	     		  // The combined hold only records both flags. It sends no key events.
	     		  holdRightWin = menuItem.isSelected();      		  
	      		  holdLeftWin = menuItem.isSelected();
	      		 
	      	  } else if (actionCommand.equals("Macros")) {
	      		  	Log.DLOG_INFO("Macros");
	      	} else if (actionCommand.equals("Keyboard pass-through")) {
      		  Log.DLOG_INFO("Keyboard pass-through");
      		
		    } else if (actionCommand.equals("Soft Keyboard")) {
		  	      Log.DLOG_INFO("Soft Keyboard");	
	    	  }
	      }	    	      
      }      
    } //for MacroActionListener      
  } // for Toolbar Panel
}
