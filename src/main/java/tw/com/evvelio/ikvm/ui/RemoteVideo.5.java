package tw.com.evvelio.ikvm.ui;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.MouseMode;
import tw.com.evvelio.ikvm.bean.UserInterfaceStyle;
import tw.com.evvelio.ikvm.bean.VideoEncryptMode;
import tw.com.evvelio.ikvm.bean.YUVMode;
import tw.com.evvelio.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener,
		MouseWheelListener {
	private Viewer parent;
	private RemoteVideo self;
	private Dimension resolution;

	private KVMInfoRepository kvmInfoRepository;
	private int mouseState;

	private boolean doDecode = false;
	private int lastX;
	private int lastY;

	public ToolBarWindow toolbar;
	public VirtualStorage vs;
	public HotKeyFrame hotKeyDialog;
	public OptionFrame optionDialog;

	public onScreenKeyboard kb;
	public static UserListFrame userListDialog;
	private JInternalFrame hotKeyInFrame;
	private JInternalFrame vsInFrame;
	private JInternalFrame kbInFrame;
	private JInternalFrame optionInFrame;
	private JInternalFrame privilegeInFrame;
	public List<Rectangle> arrayList;
	public boolean fullFrameUpdate;

	public void mouseClicked(MouseEvent event) {
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		kb.mKeyboardPanel.releaseKeyboardPopMenu();
		// In single mode, a click while the cursor is shown calls switchCurcor and hides every
		// dialog and internal frame that could sit over the video.
		if (smm_cursor_hide == false) {
			if (adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {
				switchCurcor();
				hotKeyDialog.setVisible(false);
				hotKeyInFrame.setVisible(false);
				userListDialog.setVisible(false);
				privilegeInFrame.setVisible(false);
				kb.setVisible(false);
				kbInFrame.setVisible(false);
				optionDialog.setVisible(false);
				optionInFrame.setVisible(false);
				vs.setVisible(false);
				vsInFrame.setVisible(false);
			}
		}
	}

/**
 * This field is static, so one Robot is shared by every instance.
 */
static private Robot smmRobot = null;

private boolean smm_cursor_hide = false;

private void resetOrgMousePosition() {
	smmRobot.mouseMove(x_rel_org, y_rel_org);
}

private void resetSingleMousePosition(){
	Point point = getLocationOnScreen();
	// The center is converted to screen coordinates. With the panel at (100,50) and a resolution
	// of 800x600, the pointer goes to (500,350). The center comes from the resolution, not from
	// getSize().
	smmRobot.mouseMove(resolution.width/2+point.x, resolution.height/2+point.y);
}

	private boolean isMenubarActivate() {
		boolean result=false;
		if( parent.menuBar.isVisible() &&
			( parent.menuExit.isPopupMenuVisible() ||
			parent.menuOption.isPopupMenuVisible() ||
			parent.menuPrivilege.isPopupMenuVisible() ||
			parent.menuScale.isPopupMenuVisible() ||
			parent.menuSetHotKey.isPopupMenuVisible() ||
			parent.menuVDevice.isPopupMenuVisible() ||
			parent.menuActionMacro.isPopupMenuVisible() ||
			parent.menuPowerCtr.isPopupMenuVisible() ||
			parent.menuCapture.isPopupMenuVisible() ||
			toolbar.rightWinKeyItem.isPopupMenuVisible() ||
			toolbar.leftWinKeyItem.isPopupMenuVisible() ||
			toolbar.macrosItem.isPopupMenuVisible()) ) {
			result=true;
		}
		return result;
	}

	private void hideMenubarFullscreen() {
		parent.menuBar.setVisible(false);
		parent.menuExit.setPopupMenuVisible(false);
		parent.menuOption.setPopupMenuVisible(false);
		parent.menuPrivilege.setPopupMenuVisible(false);
		parent.menuScale.setPopupMenuVisible(false);
		parent.menuSetHotKey.setPopupMenuVisible(false);
		parent.menuVDevice.setPopupMenuVisible(false);
		parent.menuActionMacro.setPopupMenuVisible(false);
		parent.menuPowerCtr.setPopupMenuVisible(false);
		parent.menuCapture.setPopupMenuVisible(false);
		toolbar.rightWinKeyItem.setPopupMenuVisible(false);
		toolbar.leftWinKeyItem.setPopupMenuVisible(false);
		toolbar.macrosItem.setPopupMenuVisible(false);
		// Focus returns to the panel so keystrokes go to the remote video and not to the hidden
		// menus.
		grabFocus();
	}

	public void mouseEntered(MouseEvent event) {
		if (parent.isFullScreenMode) {
			// The bar is hidden only when none of its popups is open, so a menu the user is still
			// navigating is not closed.
			if ( !isMenubarActivate() ) {
				hideMenubarFullscreen();
			}
		}
	}

	public void mouseExited(MouseEvent event) {
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0){
			resetSingleMousePosition();
		}
		// A negative y means the pointer left through the top edge of the panel.
		if (event.getY() < 0
				&& kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR
				&& parent.isFullScreenMode == true) {
			parent.menuBar.setVisible(true);
		}
		if (adminMouseMode.compareTo(MouseMode.NORMAL) == 0){
			syncMouse();
		}

	}

	public void mousePressed(MouseEvent event) {
		if (parent.isFullScreenMode) {
			if (parent.menuBar.isVisible()) {
				hideMenubarFullscreen();
			}
		}
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {
			// Press and release are always forwarded, even with a zero delta, because the button
			// state has changed.
			delta_x = event.getX() - (resolution.width / 2);
			delta_y = event.getY() - (resolution.height / 2);
			if (delta_x != 0 || delta_y != 0) {
				resetSingleMousePosition();
			}
		}
		
		grabFocus();
		// Bits are 0x01 for button 1, 0x02 for button 2 and 0x04 for button 3, so several held
		// buttons can be reported together. Other buttons leave the state unchanged but are still
		// forwarded.
		switch (event.getButton()) {
		case MouseEvent.BUTTON1:
			mouseState |= 0x01;
			break;
		case MouseEvent.BUTTON2:
			mouseState |= 0x02;
			break;
		case MouseEvent.BUTTON3:
			mouseState |= 0x04;
			break;
		}
		doMouseAction(event);
	}

	public void mouseReleased(MouseEvent event) {
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {
			delta_x = event.getX() - (resolution.width / 2);
			delta_y = event.getY() - (resolution.height / 2);
			if (delta_x != 0 || delta_y != 0) {
				resetSingleMousePosition();
			}
		}
		
		switch (event.getButton()) {
		case MouseEvent.BUTTON1:
			// Only this button's bit is cleared, so buttons still held stay set.
			mouseState &= (~0x01);
			break;
		case MouseEvent.BUTTON2:
			mouseState &= (~0x02);
			break;
		case MouseEvent.BUTTON3:
			mouseState &= (~0x04);
			break;
		}
		doMouseAction(event);
	}
	public int delta_x;
	public int delta_y;
	public int x_rel_org = 0; // for single mouse mode and smm cursor hide
	public int y_rel_org = 0;

	public void mouseDragged(MouseEvent event) {
		boolean ignore = false;
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {
			// In single mouse mode the movement is measured as a delta from the panel center, and
			// the pointer is then moved back there. The event produced by that recentering lands
			// exactly on the center, so a zero delta is dropped instead of being sent as a move.
			delta_x = event.getX() - (resolution.width / 2);
			delta_y = event.getY() - (resolution.height / 2);
			if (delta_x == 0 && delta_y == 0) {
				ignore = true;
			} else {
				resetSingleMousePosition();
			}
		}
		if (!ignore)
			doMouseAction(event);
	}

	public void mouseMoved(MouseEvent event) {
		boolean ignore = false;
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {

			delta_x = event.getX() - (resolution.width / 2);
			delta_y = event.getY() - (resolution.height / 2);
			if (delta_x == 0 && delta_y == 0) {
				ignore = true;
			} else {
				resetSingleMousePosition();
			}
		}
		// Coming within 4 pixels of the top of the screen reveals the menubar, whether or not the
		// window is in full screen.
		if (event.getYOnScreen() <= 4
				&& kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
			parent.menuBar.setVisible(true);
		}
		if (!ignore)
			doMouseAction(event);
	}

	public void mouseWheelMoved(MouseWheelEvent event) {
		if (!doDecode)
			return;
		mouseAction(lastX, lastY, mouseState, event.getWheelRotation());
		event.consume();
	}

	private void doMouseAction(MouseEvent event) {
		// Until doDecode is set, no mouse input of any kind is forwarded.
		if (!doDecode)
			return;

		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();

		// When toggle mouse is off, events are neither forwarded nor consumed. During playback the
		// method returns before consuming the event.
		if (kvmInfoRepository.getOptinoInfo().isToogleMouse()) {
			if (kvmInfoRepository.getOptinoInfo().isPlayback()) {
				return;
			}

			if (smm_cursor_hide
					&& adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {
				// do mouse action to AP now.
				mouseAction(delta_x, delta_y, mouseState, 0);
			} else if (adminMouseMode.compareTo(MouseMode.ABSOLUTE) == 0
					|| adminMouseMode.compareTo(MouseMode.NORMAL) == 0) {

				Rectangle canvas = new Rectangle();
				int posx;
				int posy;

				Dimension videoSize = getSize();
				Dimension normalImageSize = getPreferredSize();

				// ImageScale is a percentage. At 150 the scale is 1.5, so a point 300 pixels into
				// the image is sent as 200. In full screen the offset position is sent without
				// this division.
				double scale = ((double) kvmInfoRepository.getOptinoInfo()
						.getImageScale()) / 100;
				int autosize_diff_x = (int) (videoSize.getWidth() - normalImageSize
						.getWidth());
				int autosize_diff_y = (int) (videoSize.getHeight() - normalImageSize
						.getHeight());

				int autosize_start_x = 0;
				int autosize_start_y = 0;

				// the image is centered when the panel is larger than it
				autosize_start_x = autosize_diff_x < 0 ? 0
						: (int) autosize_diff_x / 2;
				autosize_start_y = autosize_diff_y < 0 ? 0
						: (int) autosize_diff_y / 2;

				// lastX and lastY are updated even when the pointer is outside the image, and
				// mouseWheelMoved reuses them as they are.
				lastX = event.getX() - autosize_start_x;
				lastY = event.getY() - autosize_start_y;

				canvas.x = autosize_start_x;
				canvas.y = autosize_start_y;
				canvas.width = normalImageSize.width;
				canvas.height = normalImageSize.height;

				posx = parent.isFullScreenMode ? lastX : (int) (lastX / scale);
				posy = parent.isFullScreenMode ? lastY : (int) (lastY / scale);

				// Events in the empty border around the centered image are consumed but never
				// forwarded.
				if (canvas.contains(event.getX(), event.getY())) {
					mouseAction(posx, posy, mouseState, 0);
				}
			}

			event.consume();
		}
	}
	
	public void CheckAndReleaseSingleMouse(){
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {
			switchCurcor();
		}
	}
	
	public void genKeyEvent(int keyCode,int pressOrRelease) {
		switch(pressOrRelease) {
		case 0://release
			KeyEvent vKeyReleaseEvent = new KeyEvent(self,KeyEvent.KEY_RELEASED,System.currentTimeMillis(),0,KeyEvent.VK_WINDOWS,KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(vKeyReleaseEvent);
			break;
		case 1://pressed
			KeyEvent vKeyPressEvent = new KeyEvent(self,KeyEvent.KEY_PRESSED,System.currentTimeMillis(),0,KeyEvent.VK_WINDOWS,KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(vKeyPressEvent);
			break;
		}
	}

	private void syncInfo() {
		int imgLevelNum = getScreenLevel();
		kvmInfoRepository.getOptinoInfo().setImageQuality(imgLevelNum);

		// Unrecognised screen or mouse modes leave the current settings unchanged.
		switch (getScreenMode()) {
		case 444:
			kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV444);
			break;
		case 422:
			kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV420);
			break;
		}
		switch (getMouseMode()) {
		case 1:
			kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
			break;
		default:
			break;
		}
		
		// Mode 0 clears the key. Modes 1 and 2 store the key as a char array. Any other value
		// leaves the previous type and key in place.
		switch( getScreenEncMode() ) {
		case 0:
			kvmInfoRepository.getOptinoInfo().setImageEncryptType(VideoEncryptMode.ENC_NORMAL);
			kvmInfoRepository.getOptinoInfo().setImageEncryptKey(null);
			break;
		case 1:
			kvmInfoRepository.getOptinoInfo().setImageEncryptType(VideoEncryptMode.ENC_RC4);
			kvmInfoRepository.getOptinoInfo().setImageEncryptKey(getScreenEncKey().toCharArray());
			break;
		case 2:
			kvmInfoRepository.getOptinoInfo().setImageEncryptType(VideoEncryptMode.ENC_AES);
			kvmInfoRepository.getOptinoInfo().setImageEncryptKey(getScreenEncKey().toCharArray());
			break;
		}
	}

	public void clearPanel() {
		Graphics g = self.getGraphics();
		// getGraphics returns null while the panel is not displayable. The context is disposed
		// here because it was obtained here.
		if( g != null ) {
			g.clearRect(0,0,self.getWidth(),self.getHeight());
			g.dispose();
		}
	}

	// (-1, -1) requests a full frame update instead of a clip region
	public void addClipBounds(int x, int y, int width, int height) {
		// Both values must be -1. If only one is -1, the rectangle is added as an ordinary region.
		if (x == -1 && y == -1)
			fullFrameUpdate = true;
		else {
			Rectangle clipBounds=new Rectangle(x, y, width, height);
			arrayList.add(clipBounds);
		}
	}

}
