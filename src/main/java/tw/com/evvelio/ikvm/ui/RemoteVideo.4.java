package tw.com.evvelio.ikvm.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.RescaleOp;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;
import tw.com.evvelio.ikvm.bean.HotKey;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.KeyboardMode;
import tw.com.evvelio.ikvm.util.KeyMap;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;

/**
 * Panel that paints the remote desktop image and cursor, and turns local key events into remote
 * key actions (0 = up, 1 = down, 2 = click).
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener
{

	private Viewer parent;

	private Dimension resolution; // for getPreferredSize()

	private KVMInfoRepository kvmInfoRepository;

	private int resWidth;
	private int resHeight;

	private BufferedImage bi; // Remote Desktop Image
	private Graphics gm;

	/**
	 * Index 0 is a flag, where 1 means draw the cursor image. The clone holds x at 1, y at 2,
	 * width at 3 and height at 4, in remote pixels.
	 */
	private int[] cursorPosition;
	private int[] cursorPositionClone;
	private BufferedImage cursorBI; // Remote Cursor Image
	private RescaleOp rescaleOp;
	private LookupOp lookupOp;
	private int rescaleBrightness;

	private Timer keyScheduler;

	private int mouseState;

	private int refreshRate; // frame rate counter
	private double refreshTime; // frame rate counter

	private int lastX; // Last X,Y coordinate
	private int lastY;
	public int sessionID;

	public static UserListFrame userListDialog;

	private HotKey[] hotkeys;
	private boolean macroHoldRightAlt; // hold right Alt for macro
	private boolean macroHoldLeftAlt; // hold left Alt for macro
	private boolean holdRightWin; // hold right Win
	private boolean holdLeftWin; // hold left Win

	/**
	 * In STABLE mode pressedKey is the key whose down is still held back, and virtualKey -1 means
	 * none. taskKey is what repeatKeyTask sends.
	 */
	private keyInfo pressedKey;
	private keyInfo taskKey;
	private repeatKeyTask rKeyTask;

	/**
	 * Last key sent down in NORMAL mode. Further downs of it are dropped until its release resets
	 * this to -1.
	 */
	private int keySendingFilter;
	private List<Integer> pressedKeys;
	private static Robot smmRobot = null;

	public long ledLockTime = System.currentTimeMillis();
	/**
	 * While ledLock is 1, lock-key events are dropped until the clock passes ledLockTime.
	 */
	public int ledLock = 0;// set while toggling capslock, numlock, scrolllock
	public long syncLedLockTime = System.currentTimeMillis();

	private final Object lock;
	private boolean redraw;

	private boolean videoEnabled;
	private boolean keyboardMouseEnabled;
	private boolean vstorageEnabled;
	private long prevFullScreen;

	private boolean resStable = false;
	private boolean isDrawCursor = false;
	private boolean replayRecord = false;

	/**
	 * Runs once after the repeat timeout if the key is still held. It sends the key down and marks
	 * it fired, so the later release goes out as a plain key up instead of a click.
	 */
	private class repeatKeyTask extends TimerTask
	{
		public void run()
		{
			BlockThreadWithAbnormalConnect();
			keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
			pressedKey.isFired = true;
		}
	}

	/**
	 * Needs at least 4 bytes: 0 video, 1 keyboard/mouse, 2 kicking users, 3 virtual storage, where
	 * 0 means off. Video off ends the process. userListDialog must be set when byte 2 is 0.
	 */
	public void setViewerConfig(int iSessionID, byte[] sViewConfig)
	{
		sessionID = iSessionID;
		if (sViewConfig[0] == 0)
		{
			videoEnabled = false;
			JOptionPane.showMessageDialog(null, Global.resUIString.getString("dialog.noPrivilege"),
					Global.resUIString.getString("dialog.error"), JOptionPane.ERROR_MESSAGE);
			System.exit(1);// there is no privilege of video->exit viewer
		}
		else
		{
			videoEnabled = true;
		}

		if (sViewConfig[1] == 0)
		{
			keyboardMouseEnabled = false;
		}
		else
		{
			keyboardMouseEnabled = true;
		}

		if (sViewConfig[2] == 0)
		{
			userListDialog.kickUserDisable();
		}

		if (sViewConfig[3] == 0)
		{
			vstorageEnabled = false;
		}
		else
		{
			vstorageEnabled = true;
		}
	}

	/**
	 * Remote resolution scaled by the image-scale percent, for example 1024x768 at 150% gives
	 * 1536x1152. Full screen always uses 100%.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		double imageScale = kvmInfoRepository.getOptinoInfo().getImageScale();
		if (parent.isFullScreenMode)
			imageScale = 100D;
		double scale = imageScale / 100D;
		Dimension dim = (Dimension) resolution.clone();
		dim.setSize(dim.getWidth() * scale, dim.getHeight() * scale);
		return dim;
	}

	/**
	 * Remote Desktop Viewer
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		boolean bRedraw;
		// The flag is read under lock. Painting does nothing until it is set.
		synchronized (lock)
		{
			bRedraw = redraw;
		}

		if (bRedraw)
		{
			Dimension dim = getSize();
			Dimension dim2 = getPreferredSize();

			double imageScale = kvmInfoRepository.getOptinoInfo().getImageScale();
			if (parent.isFullScreenMode)
				imageScale = 100D;
			double scale = imageScale / 100D;
			// Centers the image, for example a 1200-wide panel with a 1024-wide image gives x =
			// 88. A panel smaller than the image gives 0, so the image sticks to the top-left.
			double diff = dim.getWidth() - dim2.getWidth();
			int x = (int) diff;
			if (x < 0)
				x = 0;
			else
				x = x / 2;
			diff = dim.getHeight() - dim2.getHeight();
			int y = (int) diff;
			if (y < 0)
				y = 0;
			else
				y = y / 2;

			long time = System.currentTimeMillis();

			Rectangle clipBounds = g.getClipBounds();
			Rectangle rClipBounds = null;
			// visible part of the image
			Rectangle rBI = new Rectangle(x,
					y,
					(int) (bi.getWidth() * scale), (int) (bi.getHeight() * scale));
			// Only the part of the clip area that the image covers is copied on the 100% path.
			rClipBounds = rBI.intersection(clipBounds);

			super.paintComponent(g);

			BufferedImage tmpIB = bi;
			BufferedImage tmpcursorIB = cursorBI;
			// filter with a null destination builds a new image, so bi and cursorBI keep their
			// unadjusted pixels. The cursor is filtered only when it will be drawn.
			if (rescaleBrightness != 0)
			{
				if (isMacOSX())
				{
					tmpIB = lookupOp.filter(this.bi, null);
					if (cursorPosition[0] == 1)
						tmpcursorIB = lookupOp.filter(this.cursorBI, null);
				}
				else
				{
					tmpIB = rescaleOp.filter(this.bi, null);
					if (cursorPosition[0] == 1)
						tmpcursorIB = rescaleOp.filter(this.cursorBI, null);
				}
			}

			// At 100% the clip region is copied pixel for pixel, with source coordinates shifted
			// back by the centering offset. gm gets the same picture without the offset, and only
			// once the resolution is stable.
			if (Math.abs(imageScale - 100D) < 0.01f)
			{
				g.drawImage(tmpIB, rClipBounds.x, rClipBounds.y, rClipBounds.x + rClipBounds.width,
						rClipBounds.y + rClipBounds.height, rClipBounds.x - x, rClipBounds.y - y,
						rClipBounds.x - x + rClipBounds.width, rClipBounds.y - y + rClipBounds.height, null);
				if (resStable)
					gm.drawImage(tmpIB, 0, 0, this);
				if (cursorPosition[0] == 1 && replayRecord == false)
				{
					g.drawImage(tmpcursorIB, cursorPositionClone[1] + x, cursorPositionClone[2] + y, null);
					if (resStable)
						gm.drawImage(tmpcursorIB, cursorPositionClone[1] + x, cursorPositionClone[2] + y, null);
					isDrawCursor = false;
				}
			}
			else
			{
				// Scaled path, for example a 1024 x 768 image at 75% is drawn as 768 x 576.
				int dw2 = (int) (resWidth * scale);
				int dh2 = (int) (resHeight * scale);
				g.drawImage(tmpIB, x, y, dw2, dh2, null);
				if (resStable)
					gm.drawImage(tmpIB, 0, 0, dw2, dh2, null);
				if (cursorPosition[0] == 1 && replayRecord == false)
				{
					int cx = (int) (cursorPositionClone[1] * scale);
					int cy = (int) (cursorPositionClone[2] * scale);
					int cw = (int) (cursorPositionClone[3] * scale);
					int ch = (int) (cursorPositionClone[4] * scale);
					g.drawImage(tmpcursorIB, cx + x, cy + y, cw, ch, null);
					if (resStable)
						gm.drawImage(tmpcursorIB, cx, cy, cw, ch, null);
					isDrawCursor = false;
				}
			}
			// Frame count and milliseconds spent painting, accumulated for the frame-rate figure.
			refreshRate++;
			refreshTime += (System.currentTimeMillis() - time);
		}
	}

	/**
	 * determine this key is hotkey or not
	 */
	public boolean isHotKey(KeyEvent e)
	{
		boolean isHotKey = false;

		int i = 0;
		while (i < hotkeys.length)
		{
			if (hotkeys[i].isSameKey(e))
			{
				isHotKey = true;
				break;
			}
			i++;
		}

		// While a macro holds Alt, a match counts as a hotkey only if the event itself carries the
		// Alt modifier.
		if (isHotKey == true && (macroHoldRightAlt == true || macroHoldLeftAlt == true))
		{
			if ((e.getModifiers() & KeyEvent.ALT_MASK) == 0)
				isHotKey = false;
		}

		return isHotKey;
	}

	private Point getImageOffset()
	{
		Dimension dim = getSize();
		Dimension dim2 = getPreferredSize();
		double diff = dim.getWidth() - dim2.getWidth();
		int x = (int) diff;
		if (x < 0)
			x = 0;
		else
			x = x / 2;
		diff = dim.getHeight() - dim2.getHeight();
		int y = (int) diff;
		if (y < 0)
			y = 0;
		else
			y = y / 2;

		return new Point(x, y);
	}

	/**
	 * dispatch hotkey
	 */
	public boolean doHotKey(KeyEvent e)
	{
		boolean doEvent = false;
		int i = 0;
		for (i = 0; i < hotkeys.length; i++)
		{
			if (hotkeys[i].isSameKey(e))
			{
				doEvent = true;
				break;
			}
		}

		switch (i)
		{
			case 0:
				// move the local pointer to the image origin and resync
				Point offset = getImageOffset();
				smmRobot.mouseMove(getLocationOnScreen().x + offset.x, getLocationOnScreen().y + offset.y);
				syncMouse();
				mouseAction(lastX, lastY, mouseState, 0);
				break;
			case 1:
				int retval = JOptionPane.showConfirmDialog(parent,
						Global.resUIString.getString("menu.exit") + "?",
						Global.resUIString.getString("ex.sure") + "?", JOptionPane.YES_NO_OPTION);
				switch (retval)
				{
					case JOptionPane.YES_OPTION:
						closeRemoteVideo();
						System.exit(0);
						break;
					case JOptionPane.NO_OPTION:
					default:
						break;
				}

				break;
			case 2:
				// Toggles at most once per second, so auto-repeat of the hotkey cannot flip the
				// mode straight back.
				if (System.currentTimeMillis() - prevFullScreen >= 1000)
				{
					switchFullScreen();
					prevFullScreen = System.currentTimeMillis();
				}
				break;
			case 3:
				refresh();
				break;
			case 4:
				sendCtrlAltDel();
				break;
			case 5:
				switchCurcor();
				break;
			case 6:
				showToolbar();
				break;
		}

		return doEvent;
	}

	/**
	 * send key HID and record hold key
	 */
	public void keyboardActionWithHold(int p_VK, int p_HID, int p_EKey, int keyAction, int ModValue, int PlayMode,
			int ScanCode2)
	{
		switch (keyAction)
		{
			case 0: // keyUp
				pressedKeys.remove(Integer.valueOf(p_HID));
				break;
			case 1: // keyDown
				pressedKeys.add(Integer.valueOf(p_HID));
				break;
			default:
				break;
		}

		keyboardAction(p_VK, p_HID, p_EKey, keyAction, ModValue, PlayMode, ScanCode2);

		long lnow = System.currentTimeMillis();
		if (p_HID == 0x39 || p_HID == 0x47 || p_HID == 0x53)
		{
			syncLedLockTime = lnow + 300;
			syncLedHostStatus();
		}
	}

	/**
	 * 0 = Windows, 2 = Mac, 1 = anything else. "win" is tested first.
	 */
	public static char QueryOS()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("win") >= 0)
		{
			return 0;
		}
		else if (osName.indexOf("mac") >= 0)
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	@Override
	protected void processKeyEvent(KeyEvent e)
	{
		// While a macro or hold keeps Alt or Win down on the remote side, the local release is
		// swallowed. The Win checks use the opposite side, so a standard location matches too.
		if (macroHoldRightAlt == true && e.getKeyCode() == KeyEvent.VK_ALT
				&& e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT && e.getID() == KeyEvent.KEY_RELEASED)
			return;

		if (macroHoldLeftAlt == true && e.getKeyCode() == KeyEvent.VK_ALT
				&& e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT && e.getID() == KeyEvent.KEY_RELEASED)
			return;

		if (holdRightWin == true && e.getKeyCode() == KeyEvent.VK_WINDOWS
				&& e.getKeyLocation() != KeyEvent.KEY_LOCATION_LEFT && e.getID() == KeyEvent.KEY_RELEASED)
			return;

		if (holdLeftWin == true && e.getKeyCode() == KeyEvent.VK_WINDOWS
				&& e.getKeyLocation() != KeyEvent.KEY_LOCATION_RIGHT && e.getID() == KeyEvent.KEY_RELEASED)
			return;

		// With the German layout a Ctrl event spins up to one second waiting for another event of
		// the same ID. If it has the same timestamp, that event replaces this one.
		if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)
				&& e.getKeyCode() == KeyEvent.VK_CONTROL)
		{
			EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			AWTEvent event = null;
			long v1 = 0;
			long startTime = System.currentTimeMillis();
			// wait for the next event of the same type until timeout
			while (event == null)
			{
				event = queue.peekEvent(e.getID());
				v1 = System.currentTimeMillis();
				if ((v1 - startTime) > 1000)
				{
					break;
				}
			}
			if (event instanceof KeyEvent)
			{
				KeyEvent nextKeyEvent = (KeyEvent) event;
				if (e.getWhen() == nextKeyEvent.getWhen())
				{
					Log.DLOG_NOTICE("Drop: " + e);
					e = nextKeyEvent;
				}
			}
		}

		int keypress = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
		int keypress2 = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
		int isExtendedKey = KeyMap.isExtendedKey(e.getKeyCode()) == true ? 1 : 0;
		boolean isHotkey = isHotKey(e);
		// Inside the lock window the lock-key event is dropped. After it, the lock is cleared and
		// the event goes on normally.
		if ((ledLock == 1) && ((keypress2 == 0x39) || (keypress2 == 0x47) || (keypress2 == 0x53)))
		{
			long lnow = System.currentTimeMillis();
			if (lnow - ledLockTime <= 0)
			{
				return;
			}
			else
			{
				ledLock = 0;
				// do not return;
			}
		}

		// Layout-specific overrides of the generic mapping. Both codes are always set equal.
		if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.JAPAN))
		{
			switch (e.getKeyCode())
			{ /* Japan Keyboard */
				case KeyEvent.VK_OPEN_BRACKET:
					keypress = 0x30;
					keypress2 = 0x30;
					break;
				case KeyEvent.VK_BACK_SLASH:
					if (e.getKeyChar() == 0xFF9B)
					{
						keypress = 0x87;
						keypress2 = 0x87;
					}
					else
					{
						keypress = 0x89;
						keypress2 = 0x89;
					}
					break;
				case KeyEvent.VK_CLOSE_BRACKET:
					keypress = 0x32;
					keypress2 = 0x32;
					break;
				default:
					break;
			}
		}
		else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY))
		{
			switch (e.getKeyCode())
			{ /* Germany Keyboard */
				case 0x5a:
					keypress = 0x1c;
					keypress2 = 0x1c;
					break;
				case 0x59:
					keypress = 0x1d;
					keypress2 = 0x1d;
					break;
				case 0x2d:
					keypress = 0x38;
					keypress2 = 0x38;
					break;
				case 0x6e:
					keypress = 0x37;
					keypress2 = 0x37;
					break;
				default:
					break;
			}
		}
		else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.UK))
		{
			switch (e.getKeyCode())
			{
				case 0x5c:
					if ((int) e.getKeyChar() == 92)
					{
						keypress = 0x64;
						keypress2 = 0x64;
					}
					else
					{
						keypress = 0x64;
						keypress2 = 0x64;
					}
					break;
				default:
					break;
			}
		}
		else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.FRENCH))
		{
			Log.DLOG_INFO("\nequals(Locale.FRENCH)");
			switch (e.getKeyCode())
			{ /* FR Keyboard */
				case 0x0:
					switch ((int) e.getKeyChar())
					{
						case 0xF9:
							Log.DLOG_INFO("\n" + '\u00F9');
							keypress = 0x34;
							keypress2 = 0x34;
							break;

						case 0x25:
							keypress = 0x34;
							keypress2 = 0x34;
							break;

						case 0xB2:
							keypress = 0x35;
							keypress2 = 0x35;
							break;
						default:
							break;
					}
					break;

				case KeyEvent.VK_Q:
					keypress = 0x04;
					keypress2 = 0x04;
					break;

				case KeyEvent.VK_Z:
					keypress = 0x1A;
					keypress2 = 0x1A;
					break;

				case KeyEvent.VK_M:
					keypress = 0x33;
					keypress2 = 0x33;
					break;

				case 0x57:
					keypress = 0x1D;
					keypress2 = 0x1D;
					break;

				case 0x82:
					keypress = 0x2F;
					keypress2 = 0x2F;
					break;

				case KeyEvent.VK_A:
					keypress = 0x14;
					keypress2 = 0x14;
					break;

				case 0x20A:
					keypress = 0x2D;
					keypress2 = 0x2D;
					break;

				case 0x97:
					keypress = 0x32;
					keypress2 = 0x32;
					break;

				case 0x203:
					keypress = 0x30;
					keypress2 = 0x30;
					break;
				case 0x201:
					keypress = 0x37;
					keypress2 = 0x37;
					break;

				case 0x205:
					keypress = 0x38;
					keypress2 = 0x38;
					break;

				case 0x3B:
					Log.DLOG_INFO("\nLocale.FRENCH KeyEvent.VK_SEMICOLON");
					keypress = 0x36;
					keypress2 = 0x36;
					break;

				case 0x2C:
					Log.DLOG_INFO("\nLocale.FRENCH KeyEvent.VK_COMMA");
					keypress = 0x10;
					keypress2 = 0x10;
					break;
				default:
					break;
			}
		}

		// unmapped key code: fall back to the key character
		if (keypress == -1)
			keypress = (KeyMap.ChartoHID(e.getKeyChar()));
		if (keypress2 == -1)
			keypress2 = (KeyMap.ChartoHID(e.getKeyChar()));

		int keyAction = -1;
		// KEY_TYPED and other IDs return without being consumed.
		switch (e.getID()) /* key down/ key up */
		{
			case KeyEvent.KEY_PRESSED:
				keyAction = 1;
				break;
			case KeyEvent.KEY_RELEASED:
				keyAction = 0;
				break;
			default:
				return;
		}

		// Hotkeys act on press only. Their release is consumed and never sent.
		if (isHotkey == true)
		{
			if (keyAction == 1)
				doHotKey(e);
		}
		else
		{
			if (kvmInfoRepository.getOptinoInfo().isToogleKeyboard() == true)
			{
				// During playback live keys return unconsumed and are not sent.
				if (kvmInfoRepository.getOptinoInfo().isPlayback() == true)
					return;
				/* send an extra key down for Print Screen */
				if (e.getKeyCode() == KeyEvent.VK_PRINTSCREEN)
					keyboardActionWithHold(keypress, keypress2, isExtendedKey, 1, 0, 0, 0);
				// STABLE mode holds a key down back. Release within the timeout sends a click, and
				// reaching the timeout sends a down with a later up.
				if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE)
				{
					if (keyAction == 1)
					{
						if (keypress != pressedKey.virtualKey)
						{
							// A cancelled TimerTask cannot be scheduled again, so a fresh one is
							// needed.
							rKeyTask.cancel();
							rKeyTask = new repeatKeyTask();

							// fire previous key that is still pending
							if (pressedKey.virtualKey != -1 && pressedKey.isFired == false)
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey,
										keyAction, 0, 0, 0);

							// save current key
							pressedKey.virtualKey = keypress;
							pressedKey.scanKey = keypress2;
							pressedKey.extendedKey = isExtendedKey;
							pressedKey.isFired = false;
							taskKey.virtualKey = keypress;
							taskKey.scanKey = keypress2;
							taskKey.extendedKey = isExtendedKey;

							// Alt+Space goes out at once as a click, and both Alt keys are
							// released remotely. Nothing is left pending or scheduled.
							if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiers() == KeyEvent.ALT_MASK)
							{
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey,
										2, 0, 0, 0); // click key
								pressedKey.virtualKey = -1;
								pressedKey.scanKey = -1;
								pressedKey.extendedKey = -1;
								pressedKey.isFired = false;

								// release both Alt keys
								int altKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
								int altKey2 = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
								int isExtendedKey2 = KeyMap.isExtendedKey(KeyEvent.VK_ALT) == true ? 1 : 0;
								keyboardActionWithHold(altKey, altKey2, isExtendedKey2, 0, 0, 0, 0);
								altKey2 = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT);
								keyboardActionWithHold(altKey, altKey2, isExtendedKey2, 0, 0, 0, 0);
							}
							else if ((keypress == 0x39 || keypress == 0x47 || keypress == 0x53)
									&& QueryOS() > 1)
							{
								// for MaC Capslock, Numlock, srlock keydown->keyup
								int index = 0;
								pressedKey.virtualKey = keypress;
								pressedKey.scanKey = keypress;
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey,
										2, 0, 0, 0);
								pressedKey.virtualKey = -1;
								pressedKey.scanKey = -1;
								pressedKey.extendedKey = -1;
								pressedKey.isFired = false;
							}
							else
							{
								keyScheduler.schedule(rKeyTask, kvmInfoRepository.getOptinoInfo().getRepeatKeyTimeout());
							}
						}
					}
					else if (keyAction == 0)
					{
						// Release of the pending key: it becomes a click if not yet fired, or a
						// key up if the repeat task already sent the down.
						if (keypress == pressedKey.virtualKey)
						{
							if (pressedKey.isFired)
								keyboardActionWithHold(keypress, keypress2, isExtendedKey, keyAction, 0, 0, 0);
							else
							{
								rKeyTask.cancel();
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
										pressedKey.extendedKey, 2, 0, 0, 0); // click key
							}
							pressedKey.virtualKey = -1;
							pressedKey.scanKey = -1;
							pressedKey.extendedKey = -1;
							pressedKey.isFired = false;
						}
						else
						{
							// Release of another key: the pending key is first flushed as a down,
							// so the remote side sees events in order.
							rKeyTask.cancel();
							rKeyTask = new repeatKeyTask();

							if (pressedKey.virtualKey != -1 && pressedKey.isFired == false)
							{
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey,
										1, 0, 0, 0);
								pressedKey.isFired = true;
							}

							if ((keypress == 0x39 || keypress == 0x47 || keypress == 0x53)
									&& QueryOS() > 1)
							{
								// for MaC Capslock, Numlock, srlock keydown->keyup
								int index = 0;
								pressedKey.virtualKey = keypress;
								pressedKey.scanKey = keypress;
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey,
										2, 0, 0, 0);
								pressedKey.virtualKey = -1;
								pressedKey.isFired = false;
							}
							else
								keyboardActionWithHold(keypress, keypress2, isExtendedKey, keyAction, 0, 0, 0);
						}
					}
				}
				else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL)
				{
					// Auto-repeated downs of the same key are dropped. Holding a key sends one
					// down, and its up re-enables it.
					if (keypress2 != keySendingFilter || keyAction != 1)
					{
						keyboardActionWithHold(keypress, keypress2, isExtendedKey, keyAction, 0, 0, 0);

						if (keyAction == 0)
						{
							if (keypress2 == keySendingFilter)
								keySendingFilter = -1;
						}
						else if (keyAction == 1)
						{
							keySendingFilter = keypress2;
						}
					}

					// Alt+Space also sends its own key up and releases both Alt keys on the remote
					// side.
					if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiers() == KeyEvent.ALT_MASK)
					{
						keyboardActionWithHold(keypress, keypress2, isExtendedKey, 0, 0, 0, 0);

						// release both Alt keys
						int altKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
						int altKey2 = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
						int isExtendedKey2 = KeyMap.isExtendedKey(KeyEvent.VK_ALT) == true ? 1 : 0;
						keyboardActionWithHold(altKey, altKey2, isExtendedKey2, 0, 0, 0, 0);
						altKey2 = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT);
						keyboardActionWithHold(altKey, altKey2, isExtendedKey2, 0, 0, 0, 0);
					}
				}
			} // ToggleKeyboard
		}
		// Consumed so Swing does not process the key any further.
		e.consume();
	}

}
