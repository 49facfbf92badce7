package tw.com.evvelio.ikvm.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.MouseMode;
import tw.com.evvelio.ikvm.bean.UserInterfaceStyle;
import tw.com.evvelio.ikvm.util.KeyMap;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;
import tw.com.evvelio.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener { 

	private boolean replayRecord = false;
	private boolean closeVSFlag = true;
	private boolean isRemoteVideoClosed = false;
	private int autfixRetryCount = 0;
	private Rectangle expectBounds;
	private Viewer parent;
	private RemoteVideo self;
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	private int refreshRate;
	private boolean doDecode;
	private Thread quickCursorThread;
	private Thread decodeThread;
	private Thread workerThread;
	private Thread catchThread;
	public ToolBarWindow toolbar;
	public VirtualStorage vs;
	public HotKeyFrame hotKeyDialog;
	private boolean macroHoldRightAlt;
	private boolean macroHoldLeftAlt;
	private boolean holdRightWin;
	private boolean holdLeftWin;

	/**
	 * Polls the native cursor buffer. A first value of 1 redraws under protocolLock and polls
	 * again after 50 ms; any other value polls after 1000 ms. While a recording replays, the loop
	 * only sleeps.
	 */
	private class quickCursorThread implements Runnable {
		public void run(){
			BlockThreadWithAbnormalConnect();
			try {
				while(true){
					if (replayRecord) {
						Thread.sleep(50);
						continue;
					}
					cursorBuffer.asIntBuffer().get(cursorPosition);
					if(cursorPosition[0] == 1){
						synchronized (protocolLock) {
							runImage();
						}
					}
					if(cursorPosition[0] == 1)
						Thread.sleep(50);
					else
						Thread.sleep(1000);
						}
				}catch(InterruptedException e){
					Log.DLOG_ERR("quickCursorThread Failed");
					e.printStackTrace();
				}
		}
	}
	
	//Handle error codes reported by the native client
	public void errorHandler(int errCode){						
		boolean sendCloseEvent = true;
		// Once closing has begun, later error codes are only logged, so closing and its dialogs
		// never run twice.
		if (isRemoteVideoClosed) {
			Log.DLOG_WARNING("errorCode: " + errCode + ", but system is closing...");
			return;
		}
		switch(errCode) {
			case -1: 
				Log.DLOG_ERR("errorHandler: " + "socket write timeout");
				// A timeout first tries to reconnect. Only when that fails does it close, and
				// closeVSFlag stays false so virtual storage is not terminated.
				if (connectionRetry()) {
					sendCloseEvent = false;
				} else {
					closeVSFlag = false;
					closeRemoteVideo();
					JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.disconnected"),
							Global.resUIString.getString("dialog.networkIssue"), JOptionPane.ERROR_MESSAGE);
				}
				break;
				
				
			case -2:
				Log.DLOG_ERR("errorHandler: " + "socket read timeout");
				if (connectionRetry()) {
					sendCloseEvent = false;
				} else {
					closeVSFlag = false;
					closeRemoteVideo();
					JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.disconnected"),
							Global.resUIString.getString("dialog.networkIssue"), JOptionPane.ERROR_MESSAGE);
				}
				break;
				
			case -3:
				Log.DLOG_ERR("errorHandler: " + "maximum session reached");
				closeVSFlag = false;
				closeRemoteVideo();
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.maximumSessionReached"),
						Global.resUIString.getString("dialog.sessionIssue"), JOptionPane.ERROR_MESSAGE);
				break;
			case -4:
				Log.DLOG_ERR("errorHandler: " + "Playback to EOF(End Of File)");
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.EOF"),
						Global.resUIString.getString("dialog.playback"), JOptionPane.INFORMATION_MESSAGE);
				// End of playback suppresses the close event. If stopping the recording succeeds,
				// rendering resumes in step-frame mode instead of closing.
				stopRender = true;

				sendCloseEvent = false;
				boolean record = screenRecordingStop();
				Log.DLOG_INFO("screenRecordingStop: " + record);
				if (record) {
					replayRecord = false;
					stopRender = false;
					stepFrame = true;
				}
				break;
				
			case -5:
				// -5 shows no dialog, but sendCloseEvent stays true, so the window still gets the
				// closing event below.
				break;
				
			case -6:
				Log.DLOG_ERR("errorHandler: " + "disconnect due to web logout.");
				closeRemoteVideo();
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.disconWebLogout"),
						Global.resUIString.getString("dialog.sessionIssue"), JOptionPane.ERROR_MESSAGE);
				// Codes -6 to -10 end the process after the dialog, so the closing event below is
				// never reached for them.
				System.exit(0);
				break;
			case -7:
				Log.DLOG_ERR("errorHandler: " + "disconnnect due to reset ip.");
				closeRemoteVideo();
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.resetIP"),
						Global.resUIString.getString("dialog.exitRemoteLocation"), JOptionPane.ERROR_MESSAGE);
				System.exit(0);
				break;
				
			case -8:
				Log.DLOG_ERR("errorHandler: " + "disconnect due to session timeout.");
				closeRemoteVideo();
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.KVMSessionTimeout"),
						Global.resUIString.getString("dialog.exitRemoteLocation"), JOptionPane.ERROR_MESSAGE);
				System.exit(0);
				break;
				
			case -9:
				Log.DLOG_ERR("errorHandler: " + "disconnect due to KVM port change.");
				closeRemoteVideo();
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.portChange"),
						Global.resUIString.getString("dialog.exitRemoteLocation"), JOptionPane.ERROR_MESSAGE);
				System.exit(0);
				break;
				
			case -10:
				Log.DLOG_ERR("errorHandler: " + "disconnect due to kickout session.");
				closeRemoteVideo();
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.sessionKicked"),
						Global.resUIString.getString("dialog.sessionIssue"), JOptionPane.ERROR_MESSAGE);
				System.exit(0);
				break;
			default:
										
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.unexpected"),
						Global.resUIString.getString("dialog.inknownIssue"), JOptionPane.ERROR_MESSAGE);
				break;						
		}
		// Every path that leaves sendCloseEvent true ends in a WINDOW_CLOSING event on the viewer,
		// after any dialog has been dismissed.
		if (sendCloseEvent) {
			try {
				parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}

	public void closeRemoteVideo() {
		String titleBar = "Java iKVM Viewer v2.5.16 r01 [" + infoRepository.getConnInfo().getIp() + "] ";
		
		// The flag makes this method run once. The title is set before teardown so the user sees
		// the closing state while threads are joined.
		if (isRemoteVideoClosed) {
			return;
		}
		isRemoteVideoClosed = true;
		
		if(!"NULL".equals(infoRepository.getConnInfo().getHostName())){
			titleBar += infoRepository.getConnInfo().getHostName() + " ";
		}
		titleBar += "- Closing...";
		parent.setTitle(titleBar);

		//if macro ends with hold alt or windows key we need to release it!
		if (macroHoldRightAlt) {
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT),
					KeyMap.VKtoHID(KeyEvent.VK_ALT, 3), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1
							: 0, 0, 0, 0, 0);
			macroHoldRightAlt = false;
		}
		
		if (macroHoldLeftAlt) {
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT),
					KeyMap.VKtoHID(KeyEvent.VK_ALT, 2), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1
							: 0, 0, 0, 0, 0);
			macroHoldLeftAlt = false;
		}
		if (holdRightWin) {
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS),
					KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 1), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1
							: 0, 0, 0, 0, 0);
			holdRightWin = false;
		}
		
		if (holdLeftWin) {
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS),
					KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 0), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1
							: 0, 0, 0, 0, 0);
			holdLeftWin = false;
		}
		try {
			// Order matters: decoding is stopped and capture halted before the threads are joined.
			// The calling thread is never joined to itself, which would wait the whole 2 s
			// timeout. Each join gives up after 2 s.
			doDecode = false;
			stopCatch();
			if (Thread.currentThread().getId() != workerThread.getId()) {
				workerThread.join(2000);
			}
			cancelTasks();
			if (Thread.currentThread().getId() != decodeThread.getId()) {
				decodeThread.join(2000);
			}
			if (Thread.currentThread().getId() != quickCursorThread.getId()) {
				quickCursorThread.join(2000);
			}
			catchThread.join(2000);
			destory();
			// Virtual storage is terminated only when no error path has cleared closeVSFlag.
			if (vs != null) {
				if (closeVSFlag) {
					vs.VS_Terminate();
				}
			}
		} catch (Exception e2) {
			String message = "Post-process exception: ";
			JOptionPane.showMessageDialog(null, e2.getMessage(),
					message + e2.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
			e2.printStackTrace();
		} catch (Error e2) {
			String message = "Post-process error: ";
			JOptionPane.showMessageDialog(null, e2.getMessage(),
					message + e2.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
			e2.printStackTrace();
		}
	}
	
	public void showToolbar(){
		// Only the OSD and MENUBAR styles toggle anything; any other style leaves the UI as is.
		switch(kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()){
			case OSD:
				toolbar.setVisible(!toolbar.isVisible());
				break;
			case MENUBAR:
				parent.menuBar.setVisible(!parent.menuBar.isVisible());
				break;
		}
	}
	public void updateSettings() {
		toolbar.switchUIStyle();
		loadHotKey();
		hotKeyDialog.updateApplyAllHotKeyStrings();
	}

	public void switchCurcor(){
		MouseMode mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
		

		// This toggles the hidden cursor. In SINGLE mode the local pointer position is saved
		// before hiding and restored when the cursor is shown again.
		if(smm_cursor_hide){
			if(mode.compareTo(MouseMode.SINGLE) == 0){
				resetOrgMousePosition();
			}
			smm_cursor_hide = false;
			self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}else{
			if(mode.compareTo(MouseMode.SINGLE) == 0){
				x_rel_org = (int) MouseInfo.getPointerInfo().getLocation().x;
				y_rel_org = (int) MouseInfo.getPointerInfo().getLocation().y;
				resetSingleMousePosition();
			}
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// A cursor made from a one-byte image makes the pointer invisible over the panel.
			Cursor c = toolkit.createCustomCursor(toolkit.createImage(new byte[1]), new Point(0, 0),"MyCursor");
			self.setCursor(c);
			smm_cursor_hide = true;
		}
		
	}
	
	
	
	/**
	 * Picks the smallest mode that is at least width x height. A candidate replaces the current
	 * pick only if it is no larger in either dimension and has no lower depth or refresh rate. If
	 * no listed mode fits, it falls back to the current mode when the screen bounds are large
	 * enough, else returns null.
	 */
	private DisplayMode getFittedDisplayMode(int width, int height){
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = ge.getDefaultScreenDevice();
		DisplayMode ret = null;
		DisplayMode[] modes = device.getDisplayModes();
		DisplayMode current;
		System.out.println(device.getIDstring() + " supportedModes " + modes.length);
		for (int i = 0; i < modes.length; i++) {
			current = modes[i];
			int depth = current.getBitDepth();
			int w = current.getWidth();
			int h = current.getHeight();
			int rate = current.getRefreshRate();
			System.out.println("depth " + depth + ", rate " + rate + ", width " + w + ", height " + h);
			if (w >= width && h >= height && (ret == null || (ret.getWidth() >= w && ret.getHeight() >= h && ret.getBitDepth() <= depth && ret.getRefreshRate() <= rate))) {
				ret = current;
			}
		}
		if (ret == null) {
			GraphicsConfiguration gc = device.getDefaultConfiguration();
			Rectangle r = gc.getBounds();
			int w = (int)r.getWidth();
			int h = (int)r.getHeight();
			System.out.println("width " + w + ", height " + h);
			if (w >= width && h >= height) {
				ret = device.getDisplayMode();
			}
		}
		return ret;
	}
	
	private GraphicsDevice getCurrentGraphicsDevice(){
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = ge.getScreenDevices();
		GraphicsDevice device = null;
		Rectangle bound = parent.getBounds();
		
		//Check 9 points to find the current graphics device
		Point p[] = new Point[9];
		for(int y = 0; y < 3; ++y){
			for(int x = 0; x < 3; ++x){
				p[y * 3 + x] = new Point((int)bound.getX() + (int) ((bound.getWidth() - 1.0) * x / 2.0), (int)bound.getY() + (int) ((bound.getHeight() - 1.0) * y / 2.0));
			}
		}

		int max = -1;
		for(GraphicsDevice d : devices){
			int lastMax = max;
			max = 0;
			Rectangle r = d.getDefaultConfiguration().getBounds();
			// The screen holding the centre point wins at once. Otherwise the choice goes by how
			// many sample points a screen holds, and the default screen is used if none matched.
			if(r.contains(p[4])){
				device = d;
				break;
			}
			for(Point point : p){
				if(r.contains(point)){
					++max;
				}
			}
			if(max > lastMax){
				device = d;
			}
		}
		if(device == null)
			device = ge.getDefaultScreenDevice();
		
		System.out.println("Current GraphicsDevice is " + device.getIDstring());
		return device;
	}
	
	private void autoSetWindowSize(){
		// The default allows three follow-up correction passes after the first layout.
		autoSetWindowSize(3);
	}
	
	private void autoSetWindowSize(int retry){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// redraw is false while bounds change, so mouse handlers don't map positions
				// against a stale size.
				synchronized (lock) {
					redraw = false;
				}
				System.out.println("autoSetWindowSize resWidth = " + resWidth + ", resHeight = " + resHeight + ", retry = " + retry);
				if(parent.isFullScreenMode){
					//Get current screen dimension
					final Rectangle deviceBounds = getCurrentGraphicsDevice().getDefaultConfiguration().getBounds();
					System.out.println(deviceBounds.toString());
					int x = (int) deviceBounds.getX();
					int y = (int) deviceBounds.getY();
					final int width = (int)deviceBounds.getWidth();
					final int height = (int)deviceBounds.getHeight();
					
					System.out.println("width " + width + ", height " + height);
					//Calculate centered bounds for Viewer on current screen
					if(width >= resWidth && height >= resHeight){
						x += (width - resWidth) / 2;
						y += (height - resHeight) / 2;
						System.out.println("setBounds(" + x + ", " + y + ", " + resWidth + ", " + resHeight + ")");
						parent.setBounds(x, y, resWidth, resHeight);
						autoFixWindowSize(x, y, resWidth, resHeight, retry);
					}else{
						System.out.println("Leave Fullscreen");
						toggleFullScreen(false, null);
					}
				}else if(kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()){
					//Get current screen dimension
					final Rectangle deviceBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
					int width = (int)deviceBounds.getWidth();
					int height = (int)deviceBounds.getHeight();
					System.out.println(deviceBounds.toString());
					//Check the size of viewer under OS limit
					parent.dispose();
					// imageScale is a percentage. At 50, scale is 2.0, so a 1024x768 remote image
					// takes 512x384.
					float scale = (float)100 / kvmInfoRepository.getOptinoInfo().getImageScale();
					
					int imageWidth = (int) (resWidth / scale);
					int imageHeight = (int) (resHeight / scale);
					
					int menuBarHeight = 0;
					
					if(kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR){
						parent.menuBar.setVisible(true);
						menuBarHeight = parent.menuBar.getHeight();	
					}
					int vScrollBarWidth = parent.scrollPane.getVerticalScrollBar().getWidth();
					int hScrollBarHeight = parent.scrollPane.getHorizontalScrollBar().getHeight();
					
					int patch = 3;
					
					// The expected size adds the scroll bars, the menu bar when shown, and a 3
					// pixel margin.
					int expectWidth = imageWidth + vScrollBarWidth + patch;
					int expectHeight = imageHeight + menuBarHeight + hScrollBarHeight + patch;
					System.out.println("expectWidth = " + expectWidth + ", expectHeight = " + expectHeight);
					if(width >= expectWidth && height >= expectHeight){
                        System.out.println("pack()");
						parent.pack();
						parent.setVisible(true);
					}else{
						// If the window would not fit, it is clamped to the usable screen area and
						// pinned at its origin, then checked again.
						int x = (int) deviceBounds.getX();
						int y = (int) deviceBounds.getY();
						width = Math.min(width, expectWidth);
						height = Math.min(height, expectHeight);
						System.out.println("setBounds(" + x + ", " + y + ", " + width + ", " + height + ")");
						parent.setBounds(x, y, width, height);
						Dimension d = new Dimension(width, height);
						parent.setMaximumSize(d);
						parent.setVisible(true);
						autoFixWindowSize(x, y, width, height, retry);
					}
				}else{
					clearPanel();
					validate();
					repaint();
				}
				synchronized (lock) {
					redraw = true;					
				}
			}
		});
	}
	
	/**
	 * A null rectangle leaves the pending bounds and retry count untouched.
	 */
	private void autoFixWindowSize(final Rectangle r, final int retry){
		if(r != null){
			expectBounds = r;
			autfixRetryCount = retry;
			autoFixWindowSize();
		}
	}
	
	private void autoFixWindowSize(final int x, final int y, final int width, final int height, final int retry){
		expectBounds = new Rectangle(x, y, width, height);
		autfixRetryCount = retry;
		autoFixWindowSize();
	}
	
	
	private void autoFixWindowSize(){
		SwingUtilities.invokeLater(new Runnable() {  
			  public void run() {
				  synchronized (lock) {
					redraw = false;
				  }
				  if(expectBounds == null)
					  return;
				  final int x = (int) expectBounds.getX();
				  final int y = (int) expectBounds.getY();
				  final int width = (int)expectBounds.getWidth();
				  final int height = (int)expectBounds.getHeight();
				  final Rectangle bounds = parent.getBounds();
				  final int viewerY = (int)bounds.getY();
				  // If the window manager placed the viewer lower than asked, the height is cut by
				  // the offset. Asked y=0 and height 1000, placed at y=24, gives height 976.
				  if (viewerY > y) {
					  System.err.println("autoFixWindowSize(" + x + ", " + y + ", " + width + ", " + height + ")");
					  System.err.println("current viewer is " + bounds.toString());
					  System.err.println("Mismatch Y-axis. Reset height to fix it!");
					  final int expectedHeight = height - Math.abs(viewerY - y);
					  System.out.println("setBounds(" + x + ", " + y + ", " + width + ", " + expectedHeight + ")");
					  parent.setBounds(x, y, width, expectedHeight);
				  }else if(!bounds.equals(new Rectangle(x, y, width, height))){
						System.err.println("autoFixWindowSize(" + x + ", " + y + ", " + width + ", " + height + ")");
					  System.err.println("current viewer is " + bounds.toString());
					  System.err.println("Mismatch. Set again to fix it!");	
					  System.err.println("setBounds(" + x + ", " + y + ", " + width + ", " + height + ")");
					  parent.setBounds(x, y, width, height);	
				  } 
				  synchronized (lock) {
					redraw = true;	  
				  }  
				  // The post-decrement means retry=3 gives three more passes after this one, four
				  // in all, each re-queued on the event thread 200 ms later.
				  if(autfixRetryCount-- > 0){
					  try {
						Thread.sleep(200);
					  } catch (InterruptedException e) {
						e.printStackTrace();
					  }
					  autoFixWindowSize();
				  }
			  }  
		});  
	}

	/**
	 * stopRender and stepFrame are set when playback reaches its end; stepFrame is set only if
	 * stopping the recording succeeds.
	 */
	private boolean stepFrame = false;
	private boolean stopRender = false;
	
	
	private boolean smm_cursor_hide = false;	/* SINGLE mode mouse cursor hide */
	
	public int x_rel_org = 0;	/* SINGLE mode relatively absolute related original mouse position */
	public int y_rel_org = 0;	/* SINGLE mode relatively absolute related original mouse position */
	
	/*****Used to sync autoSetWindowSize() & resize() event, avoid MouseMove event handler get wrong mouse position before resize()******/
	private final Object lock;
	private boolean redraw;
	
	
	private static boolean isMacOSX() {
	    final String OS = System.getProperty("os.name");
	    return OS.indexOf("Mac OS X") >= 0;
	}

	private static void enableMacOSXFullScreenMode(Window window, boolean fullscreen) {
	    final String className = "com.apple.eawt.FullScreenUtilities";
	    final String methodName = "setWindowCanFullScreen";

	    try {
	        // Reflection lets this compile and run on JVMs without the Apple classes. Any failure
	        // there is only logged, and the window still opens.
	        final Class<?> clazz = Class.forName(className);
	        final Method method = clazz.getMethod(methodName, new Class<?>[] { Window.class, boolean.class });
	        method.invoke(null, window, fullscreen);
	    } catch (Throwable t) {
	        System.err.println("Full screen mode is not supported");
	        t.printStackTrace();
	    }
	}
}
