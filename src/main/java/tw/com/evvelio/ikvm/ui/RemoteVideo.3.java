package tw.com.evvelio.ikvm.ui;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.UserInterfaceStyle;
import tw.com.evvelio.ikvm.util.KeyMap;
import tw.com.evvelio.ikvm.util.VideoRecorder;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;
import tw.com.evvelio.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener{
@SuppressWarnings("FieldCanBeLocal")
private int BootBiosFlag = 0;
private boolean mIsWindowActived = true;
private int mIsHostCapsLock = 0;
private int mIsHostNumLock  = 0;
private int mIsHostScrollLock = 0;
	// Image-Data color mask
	private static final int[] BAND_MASK = {
		0xFF,
		0xFF00,
		0xFF0000
	};
	private Viewer parent;
	private Dimension resolution;
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	private int[] rawData;
	private DataBuffer dbInt;
	private WritableRaster writeableRaster;
	private ColorModel directCM;
	private BufferedImage bi;
	private VideoRecorder vr;
	private BufferedImage mergeBI;
	private DataBuffer mergeDbInt;
	private WritableRaster mergeWriteableRaster;
	private int[] mergeRawData;
	private ColorModel mergeDirectCM;
	private Graphics gm;
	private RescaleOp rescaleOp;
	private LookupOp lookupOp;
	private int rescaleBrightness;
	private boolean noSignal;
	private Thread workerThread;

	public int sessionID;
	public ToolBarWindow toolbar;
	public VirtualStorage vs;
	public static UserListFrame userListDialog;
	
	public int keyboardled = 0;
	
	public String userName;

	private final Object lock;

	private boolean redraw;

	  private boolean vstorageEnabled;
	
	private boolean resStable = false;

	private Rectangle originalBounds;

	private DisplayMode originalDM;

	private enum DM_OP {
		SET(),
		RESTORE();
	}

	private enum DM_RESULT {
		CHANGED(),
		NOT_SUPPORT_RESOLUTION,
		NOT_CHANGED,
		NOT_SUPPORT_AND_RESOLUTION_SMALLER,
		NOT_SUPPORT_ACTION,
		UNKNOWN_OPCODE

	}

	private void toggleMacOSXFullScreen(Window window) {
		String className = "com.apple.eawt.Application";
		String methodName = "requestToggleFullScreen";
		
		try {
			Class<?> costomClass = Class.forName(className);
			Method m = costomClass.getMethod(methodName, Window.class);
			m.invoke(costomClass.newInstance(), window);
		} catch (Throwable ex) {
			System.err.println("Full screen mode toggle failed");
			ex.printStackTrace();
		}
	}

	private DM_RESULT opDisplayMode(DM_OP op) {
		final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final GraphicsDevice gs = env.getDefaultScreenDevice();
		
		switch (op) {
			case SET:
				boolean isMultiScreen = (env.getScreenDevices().length > 1) ? true : false;			
				boolean isScreenChangable = gs.isDisplayChangeSupported();
				
				if (isMultiScreen == false && isScreenChangable) {	
					final DisplayMode dMode = getFittedDisplayMode(resWidth, resHeight);
					
					if (dMode == null) {
						JOptionPane.showMessageDialog(null, "Local machine could not supports resolution " + resWidth + "x" + resHeight, "Information", JOptionPane.INFORMATION_MESSAGE);
						return DM_RESULT.NOT_SUPPORT_RESOLUTION;
					} else {
						if (dMode.getHeight() == gs.getDisplayMode().getHeight() && dMode.getWidth() == gs.getDisplayMode().getWidth()) {
							return DM_RESULT.NOT_CHANGED;
						} else {
							originalDM = gs.getDisplayMode();
							System.out.println("setDisplayMode " + dMode.getWidth() + "x" + dMode.getHeight());
							gs.setDisplayMode(dMode);
							return DM_RESULT.CHANGED;
						}
					}
				} else {
					System.out.println("Multi-monitor " + isMultiScreen + ", isDisplayChangeSupported " + isScreenChangable);
					final GraphicsDevice currGS = getCurrentGraphicsDevice();
					final Rectangle bounds = currGS.getDefaultConfiguration().getBounds();
					final int width = (int) bounds.getWidth();
					final int height = (int) bounds.getHeight();
					
					System.out.println("width " + width + ", height " + height);
					
					if (width < resWidth || height < resHeight) {
						JOptionPane.showMessageDialog(null, "Local resolution is smaller than remote resolution "+ resWidth + "x" + resHeight, "Information", JOptionPane.INFORMATION_MESSAGE);
						return DM_RESULT.NOT_SUPPORT_AND_RESOLUTION_SMALLER;
					} else {
						return DM_RESULT.NOT_SUPPORT_ACTION;
					}
				}
			case RESTORE:
				if (originalDM == null || (originalDM.getHeight() == gs.getDisplayMode().getHeight() && originalDM.getWidth() == gs.getDisplayMode().getWidth())) {
					return DM_RESULT.NOT_CHANGED;
				} else {
					if (gs.isDisplayChangeSupported()) {
						System.out.println("Restore setDisplayMode " + originalDM.getWidth() + "x" + originalDM.getHeight());
						gs.setDisplayMode(originalDM);
						originalDM = null;
						return DM_RESULT.CHANGED;
					} else {
						System.out.println("Display Change Not Supported, SKIP!");
						return DM_RESULT.NOT_SUPPORT_ACTION;
					}
				}
			default:
				return DM_RESULT.UNKNOWN_OPCODE;
		}
	}
	
	private void toggleFullScreen(boolean goingToFullScreenMode, GraphicsDevice gdv) {
		DM_RESULT dmResult = null;
		
		// Currently in the desired fullScreen mode
		if (this.parent.isFullScreenMode == goingToFullScreenMode) {
			System.out.println("Already in the required fullscreen mode. SKIP!");
			return;
		}
		
		if (gdv == null && this.parent.savedCurrGraphicsDevice == null) {
			System.err.println("gs & savedGs all null");
			return;
		}
		
		this.parent.isFullScreenMode = goingToFullScreenMode;
		
		if (gdv != null) {
			this.parent.savedCurrGraphicsDevice = gdv;
		} else {
			gdv = this.parent.savedCurrGraphicsDevice;
		}
		
		synchronized (lock) {
			redraw = false;
		}
		
		if (goingToFullScreenMode) {
			originalBounds = this.parent.getBounds();
			
			this.parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			this.parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			
			if (isMacOSX()) {
				opDisplayMode(DM_OP.SET);
				enableMacOSXFullScreenMode(this.parent, true);
				toggleMacOSXFullScreen(this.parent);
				enableMacOSXFullScreenMode(this.parent, false);
			} else {
				this.parent.dispose();
				this.parent.setUndecorated(true);
				
				System.out.println("setFullScreenWindow GraphicsDevice is " + gdv.getIDstring());
				
				gdv.setFullScreenWindow(this.parent);
				opDisplayMode(DM_OP.SET);
			}
			
			hideMenubarFullscreen();
			
			toolbar.changeDialogSytle(true);
			
			toolbar.scaleItem.setText(Global.resUIString.getString("op.leaveFullScreen"));
			toolbar.scaleItem.setToolTipText(Global.resUIString.getString("op.leaveFullScreen"));
			toolbar.scaleButton.setToolTipText(Global.resUIString.getString("op.leaveFullScreen"));
			
			autoSetWindowSize(10);
		} else {
			this.parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			this.parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			if (isMacOSX()) {
				enableMacOSXFullScreenMode(this.parent, true);
				toggleMacOSXFullScreen(this.parent);
				enableMacOSXFullScreenMode(this.parent, false);
				dmResult = opDisplayMode(DM_OP.RESTORE);
			} else {
				dmResult = opDisplayMode(DM_OP.RESTORE);
				
				this.parent.dispose();
				this.parent.setUndecorated(false);
				
				gdv.setFullScreenWindow(null);
				this.parent.setVisible(true);
			}
			
			if (this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
				this.parent.menuBar.setVisible(true);
			}
			
			toolbar.changeDialogSytle(false);
			
			toolbar.scaleItem.setText(Global.resUIString.getString("op.fullScreenMode"));
			toolbar.scaleItem.setToolTipText(Global.resUIString.getString("op.fullScreenMode"));
			toolbar.scaleButton.setToolTipText(Global.resUIString.getString("op.fullScreenMode"));
			
			System.out.println("restore bounds to " + originalBounds.toString());
			
			this.parent.setBounds(originalBounds);
			
			if (dmResult == DM_RESULT.CHANGED) {
				autoFixWindowSize(originalBounds, 10);
			} else {
				autoFixWindowSize(originalBounds, 3);
			}
		}
		
		synchronized (lock) {
			redraw = true;
		}
	}

	public boolean switchFullScreen() {
		if (this.parent.isFullScreenMode) {
			// Switch to window mode
			toggleFullScreen(false, null);
		} else {
			GraphicsDevice gdv = getCurrentGraphicsDevice();
			
			// Switch to fullscreen mode if supported
			if (gdv.isFullScreenSupported()) {
				toggleFullScreen(true, gdv);
			} else {
				JOptionPane.showMessageDialog(null, "FullScreen is not supported", "Information", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		
		return true;
	}

	public void sendCtrlAltDel() {
		int file_ID = 0;
		int keyModifier = 0;
		int key = 0;
		boolean press = true;	
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)?1:0, press?1:0,file_ID,key,keyModifier);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, press?1:0,file_ID,key,keyModifier);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE)?1:0, press?1:0,file_ID,key,keyModifier);	
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE)?1:0, !press?1:0,file_ID,key,keyModifier);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)?1:0, !press?1:0,file_ID,key,keyModifier);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, !press?1:0,file_ID,key,keyModifier);
	}
	
	public void changeResolution(int width, int height) {
		Log.DLOG_ALERT("Change resolution... called by native runImage(), W=" + width + " Y=" + height);
		
		if (workerThread.isAlive()) {
			try {
				synchronized (workerThread) {
					workerThread.wait();
				}
			} catch (InterruptedException e) {
				Log.DLOG_ERR("Cannot synchronize workerThread");
			}
		}
		
		// No Signal
		if ((width < 1) || (height < 1)) {
			// Clear rawData
			java.util.Arrays.fill(this.rawData, 0);
			java.util.Arrays.fill(this.mergeRawData, 0);
			
			this.noSignal = true;

			width = Math.abs(width);
			height = Math.abs(height);
		} else {
			this.noSignal = false;
		}
		
		this.resolution.setSize(width, height);
		this.resWidth = width;
		this.resHeight = height;
		
		if (infoRepository.getPlatformInfo().getPlatformVer() == 89){
			if(!((this.resWidth <= 1280) && (this.resHeight <= 1024) )){
				// Limit the raster to 1280x1024
				this.dbInt = new DataBufferInt(this.rawData, (1280 * 1024));		
				this.writeableRaster = Raster.createPackedRaster(this.dbInt, 1280 ,1024, 1280, BAND_MASK, null);
				this.bi = new BufferedImage(this.directCM, this.writeableRaster, false, null);
				this.mergeDbInt = new DataBufferInt(this.mergeRawData, (1280 * 1024));
				this.mergeWriteableRaster = Raster.createPackedRaster(this.mergeDbInt, 1280 , 1024, 1280, BAND_MASK, null);
				this.mergeBI = new BufferedImage(this.mergeDirectCM, this.mergeWriteableRaster, false, null);
			}else{
				// Show rawData normally
				this.dbInt = new DataBufferInt(this.rawData, (this.resWidth * this.resHeight));		
				this.writeableRaster = Raster.createPackedRaster(this.dbInt, this.resWidth ,this.resHeight, this.resWidth, BAND_MASK, null);
				this.bi = new BufferedImage(this.directCM, this.writeableRaster, false, null);
				this.mergeDbInt = new DataBufferInt(this.mergeRawData, (this.resWidth * this.resHeight));
				this.mergeWriteableRaster = Raster.createPackedRaster(this.mergeDbInt, this.resWidth ,this.resHeight, this.resWidth, BAND_MASK, null);
				this.mergeBI = new BufferedImage(this.mergeDirectCM, this.mergeWriteableRaster, false, null);
			}
		} else {
			// Show rawData normally
			this.dbInt = new DataBufferInt(this.rawData, (this.resWidth * this.resHeight));		
			this.writeableRaster = Raster.createPackedRaster(this.dbInt, this.resWidth ,this.resHeight, this.resWidth, BAND_MASK, null);
			this.bi = new BufferedImage(this.directCM, this.writeableRaster, false, null);
			this.mergeDbInt = new DataBufferInt(this.mergeRawData, (this.resWidth * this.resHeight));
			this.mergeWriteableRaster = Raster.createPackedRaster(this.mergeDbInt, this.resWidth ,this.resHeight, this.resWidth, BAND_MASK, null);
			this.mergeBI = new BufferedImage(this.mergeDirectCM, this.mergeWriteableRaster, false, null);
			Log.DLOG_ALERT("Other Platforms, raster create "+ this.resWidth +" X " + this.resHeight);
		}	
		
		this.gm = this.mergeBI.getGraphics();

		if (this.kvmInfoRepository.getOptinoInfo().isRecording()) {
			this.vr.setDataSource(this.mergeBI);
		}
		
		autoSetWindowSize();
		refresh();
		resetToolbarLocation();
		
		if (this.toolbar != null) {
			this.toolbar.tipLabel.setText(this.resWidth + " X " + this.resHeight);
		}
		
		syncMouse();
		
		resStable = true;
	}
	
	private void changeBrightness() {
		final float scaleFactor = (float) (100.0 + rescaleBrightness) / 100.0F;
		
		if (isMacOSX()) {
			byte[] data = new byte[256];
			
			for (int i = 0; i < 256; i++) {
				float rData = ((float) i) * scaleFactor;
				final float maxV = 255.0F;
				
				if (rData > maxV) {
					rData = maxV;
				}
				
				data[i] = (byte) rData;
			}
			
			ByteLookupTable blut = new ByteLookupTable(0, data);
			lookupOp = new LookupOp(blut, null);
		} else {
			// Adjust brightness
			final float[] scales = { scaleFactor, scaleFactor, scaleFactor };
			final float[] offsets = { 0.0F, 0.0F, 0.0F };
			rescaleOp = new RescaleOp(scales, offsets, null);
		}
	}
	
	private void changeBrightnessAndRefresh() {
		Log.DLOG_ALERT("Change Brightness Scale " + rescaleBrightness);
		
		if (workerThread.isAlive()) {
			try {
				synchronized (workerThread) {
					workerThread.wait();
				}
			} catch (InterruptedException e) {
				Log.DLOG_ERR("Cannot synchronize workerThread");
			}
		}
		
		changeBrightness();
		refresh();
		resetToolbarLocation();
		
		if (this.toolbar != null) {
			this.toolbar.tipLabel.setText(this.resWidth + " X " + this.resHeight);
		}
		
		syncMouse();
		
		resStable = true;
	}
 
	public void enableVStorage() {
	    vstorageEnabled = true;
	    this.toolbar.vStorageButton.setEnabled(vstorageEnabled);
		this.toolbar.vStorageItem.setEnabled(vstorageEnabled);
	  }
	 
	  public void disableVStorage() {
	    vstorageEnabled = false;
	    this.toolbar.vStorageButton.setEnabled(vstorageEnabled);
		this.toolbar.vStorageItem.setEnabled(vstorageEnabled);
	    this.vs.setVisible(false);
	  }
	  
	// Message layout: "<sessionID> <username> <ip>\0"
	private Object[] parsingMsg(byte[] msg){		
		String data = new String(msg);
		int p1 = data.indexOf(' ');
		int p2 = data.indexOf(' ', p1+1);
		int p3 = data.indexOf('\0', p2+1);		
		int sessionID = p1==0?-1:Integer.parseInt(data.substring(0, p1));
		String username = data.substring(p1+1,p2);
		String ipaddr =  data.substring(p2+1,p3);
		Log.DLOG_DEBUG( "Session_ID:"+ sessionID+" Username:"+username+" IP:"+ipaddr );	
		Object[] obj = {sessionID,username,ipaddr};
		return obj;
	}
		
	public void privilegeCtrl(int target_session, int type, byte[] message) {
		switch (type) {
			case 1: {//new user coming
				Object[] obj = parsingMsg(message);
				int Session_id = (int) obj[0];
				String username = (String) obj[1];
				String remoteIP = (String) obj[2];
				Object[] data = { Session_id, username, remoteIP, "" };
				Vector<Object> Tdata = new Vector<Object>(Arrays.asList(data));				
				userListDialog.addNewRow(Tdata);
				if (Session_id==sessionID)
					userName = username;
			}
			break;
			case 2: {          //someone logout
				Object[] obj = parsingMsg(message);
				int Session_id = (int) obj[0];
				userListDialog.removeRow(Session_id);
			}
			break;
			case 3: {          //denied: acknowledge and report
				sendPrivilegeCtrl(sessionID, 0, message);
				errorHandler(-6);
			}
			break;
			case 4: {          //access denied
				errorHandler(-3);
			}
			break;
			case 5: {          //denied: acknowledge and report
				sendPrivilegeCtrl(sessionID, 0, message);
				errorHandler(-7);
			}
			break;
			case 6: {          //denied: acknowledge and report
				sendPrivilegeCtrl(sessionID, 0, message);
				errorHandler(-9);
			}
			break;
			case 7: {			 // Keyboard LED data
				int CapsLockIsEnabled = getLEDstatus();
				if(mIsWindowActived) {
					if(((CapsLockIsEnabled & 4) >> 2) != (((int) message[3] & 2) >> 1))  //Caps
						changeLEDstatus(0, 57, 0, 0, 0, 0, 0);
					if (QueryOS() != '\u0002') {
						if(((CapsLockIsEnabled & 2) >> 1) != ((int) message[3] & 1))
							changeLEDstatus(0, 83, 0, 0, 0, 0, 0);
						if((CapsLockIsEnabled & 1) != (((int) message[3] & 4) >> 2))
							changeLEDstatus(0, 71, 0, 0, 0, 0, 0);
					}
				} else {
					mIsHostCapsLock   = ((int) message[3] & 2) >> 1;
					mIsHostNumLock    = (int) message[3] & 1;
					mIsHostScrollLock = ((int) message[3] & 4) >> 2;
				}
				keyboardled = getLEDstatus();
			}
			break;
			case 8: {          //denied: acknowledge and report
				sendPrivilegeCtrl(sessionID, 0, message);
				errorHandler(-8);
			}
			break;
			case 9: {// request iKVM access privilege
				Object[] obj = parsingMsg(message);
				int Session_id = (int) obj[0];
				UserListFrame jframe = null;
				userListDialog.updateRowRequestPrivilege(Session_id, Global.resUIString.getString("ul.accept"));
			
				if(userListDialog.isVisible()) {
					jframe = userListDialog;
				}
				JOptionPane.showMessageDialog(jframe, Global.resUIString.getString("ul.requestPrivilegeAction"));
			}
			break;	
			
			case 10: {// accept iKVM access privilege
				userListDialog.addPrivilegeRequestColumn();
				userListDialog.hidePrivilegeRequestButton();
				setKMEnabled(true);
				enableVStorage();
				UserListFrame jframe = null;
				
				if (userListDialog.isVisible()) {
					jframe = userListDialog;
				}
			
				JOptionPane.showMessageDialog(jframe, Global.resUIString.getString("ul.acceptPrivilegeRequest"));
			}
			break;
	
			case 11: {
				errorHandler(-10);
			}
			break;
			
			case 12: {  // Power ON OFF
				boolean isHostPowerOn = ((message[0] & 1) == 1) ? true : false;

				this.toolbar.setPowerOnItem.setEnabled(!isHostPowerOn);

				this.toolbar.setPowerOffItem.setEnabled(isHostPowerOn);
				this.toolbar.setPowerResetItem.setEnabled(isHostPowerOn);
				this.toolbar.setPowerSoftOffItem.setEnabled(isHostPowerOn);

				boolean isSecureBoot = (((message[0] >> 6) & 1) == 1) ? true : false;

				if (isSecureBoot) {
					this.toolbar.setPowerForceBiosItem.setSelected(false);
					BootBiosFlag = 0;
				}

				this.toolbar.setPowerForceBiosItem.setEnabled(!isSecureBoot);
			}
			break;
			default:
				break;
		}
	}
}
