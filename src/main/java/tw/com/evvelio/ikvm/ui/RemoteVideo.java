/*
 * Swing panel that shows a remote machine's screen decoded by native code and turns local
 * keyboard, mouse and menu actions into native input calls. The constructor allocates direct frame
 * and cursor buffers and registers them through init; go then starts the decode, worker, network,
 * catch and cursor threads plus four timer tasks. DecodeThread calls runImage under protocolLock,
 * copies changed blocks from frameBuffer into rawData, which backs bi, and repaints.
 * paintComponent scales bi, applies brightness, overlays the cursor and mirrors the result into
 * mergeBI. The redraw flag, guarded by lock, pauses painting while the window is resized or
 * switched to full screen.
 */
package tw.com.evvelio.ikvm.ui;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.LookupOp;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.bean.KeymacrosInfo;
import tw.com.evvelio.ikvm.KVMParam;
import tw.com.evvelio.ikvm.bean.HotKey;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.KeyboardMode;
import tw.com.evvelio.ikvm.bean.MouseMode;
import tw.com.evvelio.ikvm.bean.OptionInfo;
import tw.com.evvelio.ikvm.bean.UserInterfaceStyle;
import tw.com.evvelio.ikvm.bean.VideoEncryptMode;
import tw.com.evvelio.ikvm.bean.YUVMode;
import tw.com.evvelio.ikvm.jni.RMConnection;
import tw.com.evvelio.ikvm.util.FullScreenFileChooser;
import tw.com.evvelio.ikvm.util.KeyMap;
import tw.com.evvelio.ikvm.util.VideoRecorder;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;
import tw.com.evvelio.vstorage.VirtualStorage;


/**
 * This panel is the remote screen video panel.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

    /**
     * Runs the native virtual storage catch loop.
     */
    private class CatchThread implements Runnable {
        /**
         * Runs on catchThread: waits until setNormalStart(1) has been called, then gives the
         * thread to the native catch loop, which keeps it until closeRemoteVideo calls stopCatch
         * and joins this thread for up to 2 seconds.
         */
        @Override
        public void run() {
            RemoteVideo.this.BlockThreadWithAbnormalConnect();
            RemoteVideo.this.catchLoop();
        }
    }

    /**
     * Requests a screen update when nothing has been received for a while.
     */
    private class FrameBufferRequestTask extends TimerTask {
        /**
         * Scheduled every 2 s after a 10 s delay. Each run with a zero transfer count adds one to
         * mNoSendFrameBufferRequestCount; a positive count resets it and a negative one leaves it
         * alone. On the sixth consecutive idle run (about 12 s), if the native FPS is also 0, the
         * counter is reset and updateImage asks for a new frame.
         */
        @Override
        public void run() {
            int count = RemoteVideo.this.getFrameBufferTxRxCount();
            if (count == 0) {
                RemoteVideo.this.mNoSendFrameBufferRequestCount++;
                if (RemoteVideo.this.mNoSendFrameBufferRequestCount > 5 && RemoteVideo.this.getFPS() == 0) {
                    RemoteVideo.this.mNoSendFrameBufferRequestCount = 0;
                    RemoteVideo.this.updateImage();
                }
            } else if (count > 0) {
                RemoteVideo.this.mNoSendFrameBufferRequestCount = 0;
            }
        }
    }

    /**
     * Sends the KeepAlive ACK.
     */
    private class keepAliveTask extends TimerTask {
        /**
         * Scheduled every 3 s. The four scheduled tasks share one java.util.Timer thread, so while
         * this run waits for the normal-start flag the other tasks on that Timer are held back
         * too.
         */
        @Override
        public void run() {
            RemoteVideo.this.BlockThreadWithAbnormalConnect();
            RemoteVideo.this.sendKeepAliveAck();
        }
    }

    /**
     * The keyInfo class stores the status of the key to be processed.
     */
    private class keyInfo {

        /**
         * The virtual key code field.
         */
        public int virtualKey;

        /** 
         * The scan code field.
         */
        public int scanKey;

        /**
         * The extended information field.
         */
        public int extendedKey;

        /**
         * The isFired field. True if the key is pressed.
         */
        public boolean isFired;

        /**
         * The default constructor.
         */
        public keyInfo() {
            // The -1 values mean "no key"; processKeyEvent and releasePressedKeys test virtualKey
            // against -1 before sending anything for the saved key.
            this.virtualKey = -1;
            this.scanKey = -1;
            this.extendedKey = -1;
            this.isFired = false;
        }
    }

    /**
     * Polls the cursor buffer and renders the image while the cursor changes.
     */
    private class quickCursorThread implements Runnable {
        /**
         * Polls the five-int cursor header every second, or every 50 ms while a cursor image is
         * present (slot 0 equal to 1) or a recording is replayed. With a cursor present it also
         * runs one native runImage pass under protocolLock, the same lock DecodeThread holds, so
         * the two threads take turns calling runImage. The loop ends when closeRemoteVideo clears
         * doDecode; an interrupt ends it early with a log line.
         */
        @Override
        public void run() {
            RemoteVideo.this.BlockThreadWithAbnormalConnect();
            try {
                while (RemoteVideo.this.doDecode) {
                    if (RemoteVideo.this.replayRecord) {
                        Thread.sleep(50);
                        continue;
                    }
                    // A fresh IntBuffer view starts at the buffer's first byte each time, so this
                    // always re-reads the five header ints and never advances into the pixel data.
                    RemoteVideo.this.cursorBuffer.asIntBuffer().get(RemoteVideo.this.cursorPosition);
                    if (RemoteVideo.this.cursorPosition[0] == 1) {
                        synchronized (RemoteVideo.this.protocolLock) {
                            RemoteVideo.this.runImage();
                        }
                    }
                    if (RemoteVideo.this.cursorPosition[0] == 1) {
                        Thread.sleep(50);
                        continue;
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Log.DLOG_ERR("quickCursorThread Failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends the held key as a repeated key press.
     */
    private class repeatKeyTask extends TimerTask {
        /**
         * Fires once, repeat-timeout milliseconds after a STABLE-mode key-down that has not been
         * released. It sends the saved key as a real key-down and marks pressedKey as fired, so
         * the later key-up sends a release instead of a single press-and-release (action 2).
         */
        @Override
        public void run() {
            RemoteVideo.this.BlockThreadWithAbnormalConnect();
            RemoteVideo.this.keyboardActionWithHold(RemoteVideo.this.taskKey.virtualKey,
                    RemoteVideo.this.taskKey.scanKey, RemoteVideo.this.taskKey.extendedKey, 1, 0, 0, 0);
            RemoteVideo.this.pressedKey.isFired = true;
        }
    }

    /**
     * Log Level Default 7
     */
    private int LogFilterLevel = 7;
    /**
     * Cursor repaints requested since the last ResetTask run; shown as "Cursor FPS" in the title
     * and reset to 0 every second.
     */
    private int quickCursorRate = 0;
    
    //record whether or not need to redraw screen
    private boolean isDrawScreen = false;
    
    //record whether or not need to redraw cursor
    private boolean isDrawCursor = false;
    
    /**
     * While true, quickCursorThread idles at 50 ms, getQuickCursorUpdate skips the cursor pixels,
     * and DecodeThread makes one runImage call per pass without its retry loop. errorHandler
     * clears it on playback end-of-file when screenRecordingStop succeeds.
     */
    private boolean replayRecord = false;
    /**
     * Gates the power-menu enable and disable updates in LazyWorker and after each power action;
     * when false those menu items keep their current state.
     */
    private boolean isSynPowerStatus = false;
    /**
     * Either 0 or 1, passed to setPowerOn and setPowerReset. The Force Boot To BIOS item flips it,
     * and a power-status message with the secure-boot bit set forces it back to 0.
     */
    private int BootBiosFlag = 0;
    /**
     * When cleared before closeRemoteVideo runs, the close skips vs.VS_Terminate(); errorHandler
     * clears it for socket timeouts that could not reconnect and for the maximum-session error.
     */
    private boolean closeVSFlag = true;
    /**
     * Set once by closeRemoteVideo and never cleared here. Later closeRemoteVideo calls return at
     * once, errorHandler only logs, and NetworkManager stops starting reconnect attempts.
     */
    private boolean isRemoteVideoClosed = false;
    /**
     * False while the viewer window is inactive; privilegeCtrl then only stores the host lock-key
     * states instead of toggling local LEDs.
     */
    private boolean mIsWindowActived = true;
    /**
     * Lock-key states as 0 or 1. Client values are the local states saved when the window gains
     * focus; host values are the states saved on focus loss, by syncLedHostStatus, or from LED
     * messages while inactive. windowActivated and windowDeactivated toggle the local LEDs toward
     * one set or the other.
     */
    private int mIsClientCapsLock = 0;
    private int mIsClientNumLock = 0;
    private int mIsClientScrollLock = 0;
    private int mIsHostCapsLock = 0;
    private int mIsHostNumLock = 0;
    private int mIsHostScrollLock = 0;
    /**
     * Number of further re-check passes autoFixWindowSize may queue; each pass decrements it.
     */
    private int autfixRetryCount = 0;
    /**
     * Target bounds that autoFixWindowSize keeps re-applying; a new call replaces them, so passes
     * already queued check the newest target.
     */
    private Rectangle expectBounds;
    /**
     * Window bounds saved when entering full screen and restored when leaving it.
     */
    private Rectangle originalBounds;
    /**
     * Display mode in use before opDisplayMode(SET) changed it; null when there is nothing to
     * restore. RESTORE sets it back to null after switching.
     */
    private DisplayMode originalDM;
    private boolean isSkipMouseMoveData = false;
    /**
     * The event MouseResendTask replays through doMouseAction.
     */
    private MouseEvent lastMouseEventData;
    private boolean ready = false;

    /**
     * Current dimension of the screen.
     */
    private int resWidth;
    private int resHeight;
    
    /**
     * Allocated once for the largest supported resolution (1920 x 1200 = 2,304,000 ints).
     * changeResolution rebuilds the raster as a view over the first width*height ints, so a
     * resolution change never reallocates it; pixel (x, y) sits at index y*width + x.
     */
    private int[] rawData;
    
    /**
     * Data buffers used by screen.
     */
    private DataBuffer dbInt;

    /**
     * Utility objects used by screen.
     */
    private WritableRaster writeableRaster;
    /**
     * Built once with the same masks as BAND_MASK and reused for every raster changeResolution
     * creates.
     */
    private ColorModel directCM;

    /**
     * Image associated with screen.
     */
    private BufferedImage bi;
    
    /**
     * Second image over mergeRawData. paintComponent draws the screen and cursor into it through
     * gm, the toolbar paints its background into it, and it is the source for recording and for
     * the Full Screen snapshot. It stays null until the first changeResolution call builds it.
     */
    private BufferedImage mergeBI;
    private int mergeRawData[];
    private DataBuffer mergeDbInt;
    private WritableRaster mergeWriteableRaster;
    private ColorModel mergeDirectCM;
    /**
     * Graphics for mergeBI, replaced each time changeResolution rebuilds that image.
     */
    private Graphics gm;

    /**
     * Cursor data buffer
     */
    private int cursorData[];
    /**
     * -1 until the first cursor arrives, so getQuickCursorUpdate always rebuilds the cursor image
     * on its first pass.
     */
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Five-int header at the start of cursorBuffer: slot 0 is 1 when a cursor image is present,
     * slots 1 and 2 its position and slots 3 and 4 its width and height, as the repaint and draw
     * calls use them.
     */
    private int cursorPosition[];
    /**
     * Copy of the header taken by getQuickCursorUpdate; painting uses it so that the polling
     * threads refreshing cursorPosition do not move the cursor halfway through a paint.
     */
    private int cursorPositionClone[];

    /**
     * Data buffers used by cursor.
     */
    private DataBuffer cursorDBInt;

    /**
     * Utility objects used by cursor.
     */
    private WritableRaster cursorWriteableRaster;
    private ColorModel cursorDirectCM;

    /**
     * Image associated with cursor.
     */
    private BufferedImage cursorBI;
    
    /**
     * Brightness filters: paintComponent uses lookupOp on macOS and rescaleOp elsewhere, and
     * neither when rescaleBrightness is 0.
     */
    private RescaleOp rescaleOp;
    private LookupOp lookupOp;
    /**
     * Percentage added to 100 to give the brightness factor; 0 means unchanged, 20 gives 1.2 and
     * -30 gives 0.7.
     */
    private int rescaleBrightness;

    /**
     * Direct buffer that init hands to native code, sized for the largest resolution at four bytes
     * per pixel (9,216,000 bytes). DecodeThread reads decoded pixels from it as ints.
     */
    private ByteBuffer frameBuffer;
    /**
     * Holds the five-int cursor header (20 bytes) followed by up to 64 x 64 cursor pixels, 16,404
     * bytes in all.
     */
    private ByteBuffer cursorBuffer;
    /**
     * Recreated by every scheduleTasks call because a cancelled Timer cannot take new tasks.
     */
    private Timer scheduler;
    private Timer recScheduler;
    /**
     * Runs repeatKeyTask; only the individual tasks on it are cancelled, never this Timer itself.
     */
    private Timer keyScheduler;

    /**
     * Paints and no-change passes counted since the last ResetTask run; the title shows the
     * smaller of this and the native FPS. refreshTime adds up milliseconds spent in
     * paintComponent.
     */
    private int refreshRate;
    private double refreshTime;
    /**
     * Set by changeResolution when the reported width or height is below 1; DecodeThread then
     * drops queued blocks and ResetTask shows "No Signal".
     */
    private boolean noSignal;
    /**
     * Cleared once by closeRemoteVideo; ends the decode and cursor loops, stops LazyWorker's
     * platform-version wait and makes the mouse handlers return without sending.
     */
    private boolean doDecode;
    private boolean keyboardMouseEnabled;

    private String recordPath;
    private String tmpPath;
    private String alterPath;
    private int recordTime;
    private String saveImagePath;
    private String tmpImagePath;
    private String thePath;
    private int dirtyCursorW = 0;
    private int dirtyCursorH = 0;
    private int dirtyCursorPosX = 0;
    private int dirtyCursorPosY = 0;
    /**
     * Created in the constructor and started once by go; closeRemoteVideo joins all of them except
     * networkThread.
     */
    private Thread quickCursorThread;
    private Thread decodeThread;
    private Thread workerThread;
    private Thread networkThread;
    private Thread catchThread;
    /**
     * Own session id from setViewerConfig; privilegeCtrl compares incoming ids with it and sends
     * acknowledgements under it.
     */
    public int sessionID;

    /**
     * Keyboard HotKey MacroSend flag
     */
    private boolean macroHoldRightAlt;
    /**
     * These four flags are true while a toolbar macro keeps that key held down on the remote side.
     * processKeyEvent drops the local release of the same key so the hold survives, and
     * closeRemoteVideo sends the releases.
     */
    private boolean macroHoldLeftAlt;
    private boolean holdRightWin;
    private boolean holdLeftWin;

    /**
     * Window items
     */
    public ToolBarWindow toolbar = null;
    public VirtualStorage vs = null;
    
    /**
     * Each dialog has a matching JInternalFrame below; frameSwitch moves its content panels into
     * the internal frame in full-screen mode and back afterwards.
     */
    public HotKeyFrame hotKeyDialog = null;
    public OptionFrame optionDialog = null;
    public onScreenKeyboard kb = null;
	/**
	 * Static, so constructing another panel replaces the list dialog every instance uses.
	 */
	public static UserListFrame userListDialog = null;
	private JInternalFrame hotKeyInFrame = null;
	private JInternalFrame vsInFrame = null;
	private JPanel vsInFramePane = null;
	private JInternalFrame kbInFrame = null;
    private JInternalFrame optionInFrame = null;
	private JInternalFrame privilegeInFrame = null;

    /**
     * Threads and the keep-alive task block in BlockThreadWithAbnormalConnect until this becomes
     * 1.
     */
    public int thread_normal_start = 0;
    /**
     * LED bitmask read after the last keyboard-LED message.
     */
    public int keyboardled = 0;
    /**
     * Set by connectionRetry and polled once a second by NetworkManager, which clears it after its
     * attempts and stores the outcome in isConnectionAlive.
     */
    private boolean ConnectionneedsRetry = false;
    private boolean isConnectionAlive = false;
    /**
     * Seven entries; the index of the matching entry selects the action in doHotKey, so the array
     * order must follow that switch.
     */
    private HotKey[] hotkeys;
    /**
     * STABLE-mode state. pressedKey is the key whose down has been seen but not yet released or
     * fired; taskKey is the copy repeatKeyTask sends when it fires.
     */
    private keyInfo pressedKey;
    private keyInfo taskKey;
    /**
     * A TimerTask can be scheduled only once, so after cancel the code stores a fresh
     * repeatKeyTask here before scheduling again.
     */
    private repeatKeyTask rKeyTask;
    /**
     * NORMAL-mode auto-repeat filter: HID code of the last key-down sent. Another key-down with
     * the same code is dropped until that key's release sets it back to -1, so holding A sends one
     * down and one up however many local repeats arrive.
     */
    private int keySendingFilter;
    /**
     * stepFrame asks DecodeThread to set stopRender at the start of its next pass. While
     * stopRender is true DecodeThread sleeps in 500 ms steps at the end of a pass; errorHandler
     * uses the pair at playback end and NetworkManager sets stopRender while reconnecting.
     */
    private boolean stepFrame = false;
    private boolean stopRender = false;
    /**
     * Changed blocks queued by addClipBounds, in block units: x and y are block indices that
     * DecodeThread multiplies by the block width and height.
     */
    public List<Rectangle> arrayList;
    /**
     * When true, DecodeThread copies the whole frame instead of draining arrayList; set initially
     * and by addClipBounds(-1, -1).
     */
    public boolean fullFrameUpdate;
    private TimerTask frameBufferRequestTask;
    private TimerTask resetTask;
    private TimerTask keepAliveTask;
    private TimerTask optionTask;

    private InfoRepository infoRepository = null;
    private KVMInfoRepository kvmInfoRepository = null;

    /**
     * Guarded by lock. False while the window is being resized or switched to full screen;
     * paintComponent and the toolbar paint skip drawing until it is true again.
     */
    private boolean redraw;
    private boolean vstorageEnabled;
    /**
     * Time of the last full-screen hotkey; that hotkey is ignored for 1000 ms after it.
     */
    private long prevFullScreen;
    /**
     * Static: true while dialogs are shown as internal frames (full-screen style).
     */
    public static boolean screnMode;
    /**
     * False until the first changeResolution; until then full-frame updates do not read
     * frameBuffer and nothing is mirrored into mergeBI.
     */
    private boolean resStable = false;
    /**
     * Consecutive idle runs counted by FrameBufferRequestTask.
     */
    private int mNoSendFrameBufferRequestCount = 0;

    /**
     * This constructor initializes the screen.
     * 
     * @param parent
     *            the parent object that owns this panel
     */
    public RemoteVideo(Viewer parent, InfoRepository info, KVMInfoRepository kvminfo) {
        
    	
        // Save parent object
        this.parent = parent;
        this.infoRepository = info;
        this.kvmInfoRepository = kvminfo;
        // Inner classes use self to reach this panel.
        this.self = RemoteVideo.this;
        
        // initial all flags
        this.fullFrameUpdate = true;
        this.redraw = true;
        this.doDecode = true;
        this.noSignal = false;
        this.keyboardMouseEnabled = false;
        this.vstorageEnabled = false;
        // Assumed alive until a reconnect attempt reports otherwise.
        this.isConnectionAlive = true; // suppose alive;
        this.mouseState = 0;
        this.refreshRate = 0;
        this.refreshTime = 0;
        this.lastX = 0;
        this.lastY = 0;
        arrayList = new ArrayList<Rectangle>();
        pressedKeys = new ArrayList<Integer>();

        // lock guards redraw; protocolLock makes the runImage calls from DecodeThread and
        // quickCursorThread take turns.
        lock = new Object();
        protocolLock = new Object();
        // loadHotKey reads one preference pair per entry by index, so the KVMParam default arrays
        // need at least seven entries.
        hotkeys = new HotKey[7];
        loadHotKey();
        // The hotkey dialog receives this same array object, not a copy.
        hotKeyDialog = new HotKeyFrame(parent, info, kvminfo.getOptinoInfo(), hotkeys);
        userListDialog = new UserListFrame(parent, info, this);

    	kbInFrame = new JInternalFrame("English Keyboard ", false, true, false, false);
    	kbInFrame.setLocation(20, 20);
    	kbInFrame.setVisible(false);

		kb = new onScreenKeyboard(this, info, kvminfo);
		kb.mKeyboardPanel.loadKeyboard(kb.mKeyboardPanel.m_nLanguage);
		kb.mKeyboardPanel.setFocusable(true);
		kb.setState(0);

        //create ImageBuffer
        resWidth = DEFAULT_RES_WIDTH;
        resHeight = DEFAULT_RES_HEIGHT;
        // Starts at 640 x 480 until changeResolution reports the real size.
        resolution = new Dimension(resWidth, resHeight);
        
        // buffers are sized for the maximum resolution
        rawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
        // The data buffer's size limits the visible part to the first 640*480 ints of the larger
        // array.
        dbInt = new DataBufferInt(rawData, resWidth * resHeight);
        // Scanline stride equals the width, so pixel (10, 2) at 640 wide is rawData[2*640 + 10] =
        // rawData[1290].
        writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
        // The same masks as BAND_MASK: red is in the low byte, then green, then blue, and there is
        // no alpha. The raster and the color model must agree on this layout.
        directCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
        bi = new BufferedImage(directCM, writeableRaster, false, null);
        rescaleBrightness = 0;

        // Same sizing as rawData; mergeBI itself is created by changeResolution, so it stays null
        // until then.
        mergeRawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
        mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
        mergeDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);

        //create CursorBuffer
        cursorWidth = -1;
        cursorHeight = -1;
        cursorPosition = new int[5];
        cursorPositionClone = new int[5];
        // we upper bound the cursor size
        cursorData = new int[64 * 64];
        // The cursor image starts as 64 x 64 over a 4096-int array; getQuickCursorUpdate rebuilds
        // it at the size the header reports.
        cursorDBInt = new DataBufferInt(cursorData, 64 * 64);
        cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, 64, 64, 64, BAND_MASK, null);
        cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
        cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);

        // this is the RescaleOp to adjust the brightness of the captured frame buffer
        float brightnessScale = (rescaleBrightness + 100.0f) / 100.0f;

        // With rescaleBrightness 0 the factor is 1.0, so this first RescaleOp leaves pixels
        // unchanged.
        float[] scales = { brightnessScale, brightnessScale, brightnessScale };
        float[] offsets = { 0.0f, 0.0f, 0.0f };
        rescaleOp = new RescaleOp(scales, offsets, null);

        // create an identity byte array used as palette for lookup
        byte[] lookup = new byte[256];
        // Identity table: each sample maps to itself until changeBrightness replaces lookupOp.
        for (int i = 0; i < 256; i++) {
            lookup[i] = (byte) i;
        }
        // create a lookup table
        ByteLookupTable blut = new ByteLookupTable(0, lookup);
        // create a lookup operation
        lookupOp = new LookupOp(blut, null);

        /**
         * Create a ref to the window frame buffer, to pass to jni.<br>
         * JNI will use it directly
         */
        frameBuffer = ByteBuffer.allocateDirect(MAX_RES_WIDTH * MAX_RES_HEIGHT * 4);
        // we upper bound the cursor size
        cursorBuffer = ByteBuffer.allocateDirect(64 * 64 * 4 + 20);
        // Registers both direct buffers with the native side; it must follow their allocation and
        // precede go, whose threads call native methods that use them.
        this.init(RemoteVideo.class, this.frameBuffer, this.cursorBuffer);

        // set focusable and add mouse listeners
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        // Tab and Shift+Tab then reach processKeyEvent as ordinary keys, so they are sent to the
        // remote host instead of moving local focus.
        this.setFocusTraversalKeysEnabled(false);

        // set layout and background color
        setLayout(null);
        setBackground(Color.WHITE);
        
        // Created but not started; go starts them.
        this.quickCursorThread = new Thread(new quickCursorThread());
        this.decodeThread = new Thread(new DecodeThread());
        this.workerThread = new Thread(new LazyWorker());
        this.networkThread = new Thread(new NetworkManager());
        this.catchThread = new Thread(new CatchThread());
        this.keyScheduler = new Timer();
        this.mouseResendTask = null;
        this.mouseResendScheduler = null;
        
        this.hotKeyInFrame = new JInternalFrame("Hotkey Settings ", false, true, false, false);
        this.hotKeyInFrame.setLocation(20, 20);
        this.hotKeyInFrame.setSize(200, 200);
        this.hotKeyInFrame.setVisible(false);
        
        this.vsInFrame = new JInternalFrame("Virtual Storage", false, true, false, false);
        this.vsInFrame.setLocation(20, 20);
        this.vsInFrame.setSize(200, 200);
        this.vsInFrame.setVisible(false);
        this.vsInFramePane = new JPanel();
        vsInFramePane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        vsInFramePane.setLayout(null);
        vsInFrame.setContentPane(vsInFramePane);
        
        this.optionInFrame = new JInternalFrame("Options ", false, true, false, false);
        this.optionInFrame.setLocation(20, 20);
        this.optionInFrame.setSize(200, 200);
        this.optionInFrame.setVisible(false);
        
		this.privilegeInFrame = new JInternalFrame("User List", false, true, false, false);
	    this.privilegeInFrame.setLocation(20, 20);
	    this.privilegeInFrame.setSize(200, 200);
	    this.privilegeInFrame.setVisible(false);
		 
		// The internal frames are children of this null-layout panel, so they appear over the
		// remote picture.
		this.add(hotKeyInFrame);
		this.add(vsInFrame);
		this.add(kbInFrame);

        this.add(this.optionInFrame);
        this.add(this.privilegeInFrame);
        
        this.pressedKey = new keyInfo();
        this.taskKey = new keyInfo();
        this.rKeyTask = new repeatKeyTask();
        this.keySendingFilter = -1;
       
        // Added to this panel later by LazyWorker, after the menus are built.
        this.toolbar = new ToolBarWindow();
        
        this.macroHoldRightAlt = false;
        this.macroHoldLeftAlt = false;
        this.holdRightWin = false;
        this.holdLeftWin = false;
        
        this.prevFullScreen = 0;
        
        try {
			// The Robot is static and only the first panel creates it; if creation throws, it
			// stays null.
			if(smmRobot == null)
				smmRobot = new Robot();
		} catch (AWTException e) {
			e.printStackTrace();
		}
        
    }

    
    /**
     * Load the HotKey from the preference.
     */
    private void loadHotKey() {
    	// Reads per-user preferences under this class's package node, keys "<name>_KeyCode" and
    	// "<name>_Modifier"; a missing key falls back to the KVMParam default at that index.
    	// updateSettings calls this again so saved changes take effect.
    	Preferences prefes = Preferences.userNodeForPackage(getClass());

		for (int each = 0; each < hotkeys.length; each++) {
			int default_key_val = KVMParam.DEFAULT_HOST_KEY_KEY_CODE[each];
			int default_modifier = KVMParam.DEFAULT_HOST_KEY_MODIFIER[each];
			String key = KVMParam.HOT_KEY_STRING[each];
			int hot_key = prefes.getInt(key + "_KeyCode", default_key_val);
			int modifier = prefes.getInt(key + "_Modifier", default_modifier);

			hotkeys[each] = new HotKey(hot_key, modifier);
		}
	}

	/**
     * Starts the worker threads and the periodic tasks.
     */
    public void go() {

        // we start the threads
        this.decodeThread.start();
        // Each Thread can be started only once, so go must run a single time per panel.
        this.workerThread.start();
        this.networkThread.start();
        this.catchThread.start();
        this.quickCursorThread.start();
        
        // start periodic tasks
        scheduleTasks();
    }

    /**
     * frameBufferRequestTask: updated screen if no more new update received. 
     * keepAliveTask: Send KeepAlive ACK
     */
    private void scheduleTasks() {
        // Fresh task objects are needed on every call because NetworkManager calls this again
        // after a reconnect and a cancelled TimerTask cannot be rescheduled.
        this.frameBufferRequestTask = new FrameBufferRequestTask();
        this.resetTask = new ResetTask();
        this.keepAliveTask = new keepAliveTask();
        this.optionTask = new OptionTask();

        // start scheduler and its tasks
        this.scheduler = new Timer();
        // Delays and periods in ms: frame-request check from 10 s every 2 s, title statistics
        // every 1 s, keep-alive every 3 s and option push every 1 s.
        this.scheduler.schedule(this.frameBufferRequestTask, 10000, 2000);
        this.scheduler.schedule(this.resetTask, 10, 1000);
        this.scheduler.schedule(this.keepAliveTask, 10, 3000);
        this.scheduler.schedule(this.optionTask, 10, 1000);
    }

    private void cancelTasks() {
        // Cancels the whole Timer, stopping all four tasks; scheduleTasks creates a new one.
        this.scheduler.cancel();
    }
    
    /**
     * try to reconnect with server when network failure occurs
     */
    private boolean connectionRetry() {
        // Asks NetworkManager for a reconnect and blocks the caller until it notifies
        // networkThread's monitor with the outcome. If the network thread has ended, false is
        // returned at once; a terminating thread also notifies its own monitor, so a waiter wakes
        // if it ends. The result is the isConnectionAlive value NetworkManager stored.
        boolean connected = false;

        try {
			if (this.networkThread.isAlive()) {
				this.ConnectionneedsRetry = true;
				synchronized (this.networkThread) {
					this.networkThread.wait();
				}
				//we got the result(alive) until now
				connected = this.isConnectionAlive;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        Log.DLOG_INFO(String.format("connected: %s", (connected ? "true" : "false")));
        return connected;
    }
    
    public void resetToolbarLocation() {
        if (this.toolbar != null) {
            // scale is 100 divided by the image-scale percentage, so the shown picture is
            // resWidth/scale wide. At 1280 x 1024 and 50 %, scale is 2 and the picture 640 x 512;
            // with the 304 x 77 toolbar the location becomes (640-304-20, 512-77-20) = (316, 415).
            final float scale = 100.0f/this.kvmInfoRepository.getOptinoInfo().getImageScale();
            final int x = (int)(this.resWidth/scale) - this.toolbar.getWidth() - 20;
            final int y = (int)(this.resHeight/scale) - this.toolbar.getHeight() - 20;
            this.toolbar.setLocation(x, y);
        }
    }
    
    
    /**
     * Deadlock Debug: Block the calling thread while connection abnormal
     */
    public void BlockThreadWithAbnormalConnect() {
    	// Polls every 500 ms and returns only once thread_normal_start is exactly 1; an interrupt
    	// is printed and the wait goes on.
    	while(this.thread_normal_start!=1) {
    		try {
				Thread.sleep(500); //retry for 500ms while connection abnormal
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    
    /**
     * Deadlock Debug: Set normal thread start flag
     */
    public void setNormalStart(int flag) {
        this.thread_normal_start = flag;
    }
    
    public void dbgPrint(Object... object) {
        // object[0] must be the level String; its second character chooses the log call, so a
        // level whose second character is 3 logs through DLOG_ERR. Digits 8 and 9 log nothing; a
        // non-digit or too-short level throws inside the try and is logged as an error instead.
        StringBuffer sb = new StringBuffer("KVM Native: ");
        
        String level = (String)object[0];
        // The level is skipped by reference, and every other argument is appended followed by a
        // space.
        for (Object obj:object)
            if (obj != level) sb.append(obj+" ");
        
        try {
	        switch(Integer.parseInt(level.substring(1, 2))) {
	        case 0:
	            Log.DLOG_EMERG(sb.toString());
	            break;
	        case 1:
	            Log.DLOG_ALERT(sb.toString());
	            break;
	        case 2:
	            Log.DLOG_CRIT(sb.toString());
	            break;
	        case 3:
	            Log.DLOG_ERR(sb.toString());
	            break;
	        case 4:
	            Log.DLOG_WARNING(sb.toString());
	            break;
	        case 5:
	            Log.DLOG_NOTICE(sb.toString());
	            break;
	        case 6:
	            Log.DLOG_INFO(sb.toString());
	            break;
	        case 7:
	            Log.DLOG_DEBUG(sb.toString());
	            break;
	        }
        } catch (Exception ex) {
            Log.DLOG_ERR(ex.toString());
        }
        
    }

    /**
     * The constants.
     */
    // maximum remote resolution as (MAX_RES_WIDTHxMAX_RES_HEIGHT)
    private static final int MAX_RES_WIDTH = 1920;
    private static final int MAX_RES_HEIGHT = 1200;
    private static final int DEFAULT_RES_WIDTH = 640;
    private static final int DEFAULT_RES_HEIGHT = 480;
    /**
     * 32 bits per pixel with only 24 covered by the masks; the top byte is ignored and there is no
     * alpha.
     */
    private static final int BITS_PER_PIXEL = 32;
    
    private static final int RED_MASK = 0x000000FF;
    private static final int GREEN_MASK = 0x0000FF00;
    private static final int BLUE_MASK = 0x00FF0000;
    /**
     * Red occupies the low byte. The DirectColorModel instances use the same masks.
     */
    private static final int[] BAND_MASK = { RED_MASK, GREEN_MASK, BLUE_MASK };
    
    //Supported Remote Video Resolutions
    private static final String[] SUPPORTED_VIDEO_RESOLUTION = { "640x480", "800x600", "1024x768", "1280x1024" };
    
    /**
     * The parent object for this panel.
     */
    private Viewer parent;
    
    private RemoteVideo self;
    
    /**
     * The remote video dimension.
     */
    private Dimension resolution;

    /**
     * While recording, changeResolution points this recorder at the rebuilt mergeBI.
     */
    private VideoRecorder vr;
    private int videoFps = 4;
    
    /**
     * Native methods.
     */
    private native boolean setReplayRecord();
    private native void init(Class self, ByteBuffer frameBuffer, ByteBuffer cursorBuffer);
    private native void destory();

    /**
     * Wrapped by changeLEDstatus, which adds the LED lock timing.
     */
    private native void changeLEDstate(int eventType, int lockKey, int numLock, int scrLock, int virLock, int extendedKey, int sync);
    private native int getLEDstate();
    private native void setLEDstate();
    /**
     * keyAction is 1 for down, 0 for up and 2 for a single press-and-release, as the callers use
     * it; callers pass HID codes in the first two arguments.
     */
    public native void keyboardAction(int p_VK, int p_HID, int p_EKey, int keyAction, int ModValue, int PlayMode, int ScanCode2);
    public native void doCatch(int port);
    public native void catchLoop();
    public native void stopCatch();
    /**
     * Returns a status that DecodeThread reads: 0 marks a new frame, 4 makes it call again, and -1
     * is also handed to getDecodeImage when a cursor is present.
     */
    private native int runImage();
    private native void updateImage();
    private native int getDecodeImage(int swap);
    private native void changeScreenInfo(int level, int qualityMode);

    private native int getScreenLevel();
    private native int getScreenMode();
    private native int getFPS();
    private native void resetFPS();
    private native int getFrameBufferTxRxCount();
    private native int getNetTxBW();
    private native int getNetRxBW();
    private native void resetNetBW();
    public native void refresh();
    
    /**
     * buttons is the mouseState bitmask (1 left, 2 middle, 4 right) and wheel the wheel rotation,
     * 0 for plain moves.
     */
    public native void mouseAction(int x, int y, int buttons, int wheel);
    private native int getMouseMode();
    private native void setMouseMode(int mode);
    public native void syncMouse();
    private native void updateInfo();
    private native void hotPlug();

    private native void setPowerOn(int bootBiosFlag);
    private native void setPowerOff();
    private native void setSoftPowerOff();
    private native void setPowerReset(int bootBiosFlag);
    private native int getPowerStatus();

    private native void setScreenUILang(int langIndex, int kbLangIdx, int sessTimeOut);
    private native void getScreenUILang();
    /**
     * mode is 0, 1 or 2 as OptionTask maps ENC_NORMAL, ENC_RC4 and ENC_AES.
     */
    private native int setScreenEncryption(int mode, String key);
    private native int getScreenEncMode();
    private native String getScreenEncKey();
    private native int getPlatVer();

    private native void setQosParameter(int outgo, int income, int sensi);
    public static native void sendPrivilegeCtrl(int session, int type, byte[] data);
    private native void sendKeepAliveAck();
    
    public native boolean screenRecordingStartCapture(String name);
    public native boolean screenRecordingStopCapture();
    public native boolean screenRecordingLoad(String name);
    public native boolean screenRecordingStop();
    public native boolean screenRecordingUnload();

    /**
     * Gets whether or not the keyboard and mouse is enabled.
     * 
     * @return whether or not the keyboard and mouse is enabled
     */
    public boolean getKMEnabled() {
        return keyboardMouseEnabled;
    }

    /**
     * Sets whether or not the keyboard and mouse is enabled.
     * 
     * @param enable
     *            whether or not the keyboard and mouse is enabled
     */
    public void setKMEnabled(boolean enable) {
        this.keyboardMouseEnabled = enable;
        
        // optionDialog is null until LazyWorker creates it, so the flag is passed on only once it
        // exists.
        if(this.optionDialog != null) {
        	this.optionDialog.setInputDisabled(enable);
        }
        
    }


    /**
     * Gets whether or not the video is enabled.
     *
     * @return whether or not the video is enabled
     */
    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Local screen position saved when single-mouse capture starts and restored when it ends.
     */
    public int x_rel_org = 0, y_rel_org = 0;
    /**
     * Pointer offset from the panel centre, sent as the movement in single-mouse mode.
     */
    public int delta_x, delta_y;
    
    /**
     * While ledLock is 1, processKeyEvent drops lock-key events until the clock passes
     * ledLockTime, set 200 ms ahead by changeLEDstatus.
     */
    public long ledLockTime = System.currentTimeMillis();
    public int ledLock = 0;
    /**
     * changeLEDstatus ignores calls until this time; keyboardActionWithHold sets it 300 ms ahead
     * after sending a lock key.
     */
    public long syncLedLockTime = System.currentTimeMillis();

    private boolean videoEnabled;

    /**
     * mouseState is the button bitmask kept between press and release; lastX and lastY are the
     * pointer position relative to the picture's top-left, at the shown scale.
     */
    private int mouseState, lastX;
    private int lastY;
    private TimerTask mouseResendTask;
    private Timer mouseResendScheduler;

    /**
     * currently fired key
     */
    private List<Integer> pressedKeys;

    private static Robot smmRobot = null;
    /**
     * True while single-mouse capture is on and the local pointer is hidden over the panel.
     */
    private boolean smm_cursor_hide = false;
  
    private Object protocolLock; //protocol atomic
    /**
     * Own user name, taken from a new-user message that carries this session's id.
     */
    public String userName;
    
    private final Object lock;
	
	//Handle error codes reported by the native client
	public void errorHandler(int errCode){						
		// Codes -1 and -2 try to reconnect first and close only if that fails; -3 closes; -4
		// handles playback end without closing; -6 to -10 close and exit the process; -5 does
		// nothing itself but, like the default case, still ends with the window-closing event.
		boolean sendCloseEvent = true;
		// Once closeRemoteVideo has run, any further code is only logged.
		if (isRemoteVideoClosed) {
			Log.DLOG_WARNING("errorCode: " + errCode + ", but system is closing...");
			return;
		}
		switch(errCode) {
			case -1: 
				Log.DLOG_ERR("errorHandler: " + "socket write timeout");
				// Blocks this thread while NetworkManager makes up to five attempts.
				if (connectionRetry()) {
					sendCloseEvent = false;
				} else {
					// Closing after a failed reconnect leaves virtual storage running, because
					// VS_Terminate is skipped.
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
				// stopRender parks DecodeThread. If the replay stops cleanly, replay mode ends,
				// rendering resumes and stepFrame makes DecodeThread park again at the start of
				// its next pass, so one more pass runs and then the loop waits.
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
				break;
				
			case -6:
				Log.DLOG_ERR("errorHandler: " + "disconnect due to web logout.");
				closeRemoteVideo();
				JOptionPane.showMessageDialog(parent, Global.resUIString.getString("dialog.disconWebLogout"),
						Global.resUIString.getString("dialog.sessionIssue"), JOptionPane.ERROR_MESSAGE);
				// The message dialog is modal, so the process exits only after the user dismisses
				// it; the window-closing event below is never reached for these codes.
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
		// dispatchEvent delivers the closing event to the parent frame's listeners on the calling
		// thread.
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
		
		// The closed flag is set before any teardown so re-entrant calls, such as the
		// window-closing event errorHandler sends afterwards, return immediately.
		if (isRemoteVideoClosed) {
			return;
		}
		isRemoteVideoClosed = true;
		
		// The literal "NULL" marks a missing host name.
		if(!"NULL".equals(infoRepository.getConnInfo().getHostName())){
			titleBar += infoRepository.getConnInfo().getHostName() + " ";
		}
		titleBar += "- Closing...";
		parent.setTitle(titleBar);

		//if macro ends with hold alt or windows key we need to release it!
		if (macroHoldRightAlt) {
			// keyAction 0 releases the held key on the remote host before the connection is torn
			// down.
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT),
					KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1
							: 0, 0, 0, 0, 0);
			macroHoldRightAlt = false;
		}
		
		if (macroHoldLeftAlt) {
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT),
					KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1
							: 0, 0, 0, 0, 0);
			macroHoldLeftAlt = false;
		}
		if (holdRightWin) {
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS),
					KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_RIGHT), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1
							: 0, 0, 0, 0, 0);
			holdRightWin = false;
		}
		
		if (holdLeftWin) {
			keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS),
					KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_LEFT), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1
							: 0, 0, 0, 0, 0);
			holdLeftWin = false;
		}
		try {
			// Clearing doDecode first lets the decode, cursor and platform-wait loops finish
			// before the joins.
			doDecode = false;
			stopCatch();
			// Each join waits at most 2 s and is skipped when the closing thread is that thread
			// itself, where a join could only wait out the timeout.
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
			// catchThread is joined without that check. networkThread is not joined; it keeps
			// sleeping but no longer retries because isRemoteVideoClosed is set.
			catchThread.join(2000);
			// Native teardown runs only after the threads that call native methods have stopped or
			// timed out.
			destory();
			if (vs != null) {
				if (closeVSFlag) {
					vs.VS_Terminate();
				}
			}
		} catch (Exception e2) {
			// Exceptions and Errors from teardown are both shown in a dialog and printed, not
			// rethrown.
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
		// Toggles the OSD toolbar or the menubar, whichever the current interface style uses.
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
		// Reloads hot keys from preferences after the settings change and refreshes the hotkey
		// dialog's strings.
		toolbar.switchUIStyle();
		loadHotKey();
		hotKeyDialog.updateApplyAllHotKeyStrings();
	}

	public void switchCurcor(){
		// Toggles single-mouse capture. Capturing saves the local pointer position, moves the
		// pointer to the panel centre (SINGLE mode only) and hides it; releasing restores the
		// saved position in SINGLE mode and shows the default cursor.
		MouseMode mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
		

		if(smm_cursor_hide){
			if(mode.compareTo(MouseMode.SINGLE) == 0){
				resetOrgMousePosition();
			}
			smm_cursor_hide = false;
			self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}else{
			if(mode.compareTo(MouseMode.SINGLE) == 0){
				x_rel_org = MouseInfo.getPointerInfo().getLocation().x;
				y_rel_org = MouseInfo.getPointerInfo().getLocation().y;
				resetSingleMousePosition();
			}
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// A custom cursor built from a one-byte image that holds no decodable picture, so no
			// pointer is drawn over the panel.
			Cursor c = toolkit.createCustomCursor(toolkit.createImage(new byte[1]), new Point(0, 0),"MyCursor");
			self.setCursor(c);
			smm_cursor_hide = true;
		}
		
	}
	
	
	
	/**
	 * Picks the smallest display mode at least width x height. A candidate replaces the current
	 * pick only if the pick is at least as large in both dimensions and the candidate's bit depth
	 * and refresh rate are no lower: needing 1024 x 768 with 1280x1024@60 seen before 1024x768@60
	 * ends with 1024x768. With no match, the current mode is returned if the device bounds already
	 * fit, otherwise null.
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
	
	/**
	 * Finds the screen the viewer window is on by sampling a 3 x 3 grid of points over its bounds:
	 * corners, edge midpoints and the centre at index 4.
	 */
	private GraphicsDevice getCurrentGraphicsDevice(){
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = ge.getScreenDevices();
		GraphicsDevice device = null;
		Rectangle bound = parent.getBounds();
		
		//Check 9 points to find the current graphics device
		Point p[] = new Point[9];
		for(int y = 0; y < 3; ++y){
			for(int x = 0; x < 3; ++x){
				// For bounds (100, 100, 801, 601) the columns are x = 100, 500, 900 and the rows y
				// = 100, 400, 700.
				p[y * 3 + x] = new Point((int)bound.getX() + (int) ((bound.getWidth() - 1.0) * x / 2.0), (int)bound.getY() + (int) ((bound.getHeight() - 1.0) * y / 2.0));
			}
		}

		int max = 0;
		for(GraphicsDevice d : devices){
			int count = 0;
			Rectangle r = d.getDefaultConfiguration().getBounds();
			// A screen containing the centre wins at once; otherwise the screen containing the
			// most points wins, and on a tie the earlier screen stays.
			if(r.contains(p[4])){
				device = d;
				break;
			}
			for(Point point : p){
				if(r.contains(point)){
					++count;
				}
			}
			if(count > max){
				max = count;
				device = d;
			}
		}
		// Falls back to the default screen when no sampled point lies on any screen.
		if(device == null)
			device = ge.getDefaultScreenDevice();
		
		System.out.println("Current GraphicsDevice is " + device.getIDstring());
		return device;
	}
	
	private void autoSetWindowSize(){
		// Three re-check passes by default.
		autoSetWindowSize(3);
	}
	
	private void autoSetWindowSize(int retry){
		// Runs on the event dispatch thread with redraw off. In full screen the window is centred
		// on its screen at the remote size, or full screen is left if that screen is too small;
		// with auto-resize the window is packed or clamped to the usable desktop; otherwise the
		// panel is only cleared and repainted.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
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
						// On a 1920 x 1080 screen at (0, 0) with a 1280 x 1024 remote picture, the
						// window goes to (320, 28).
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
					// scale is 100 over the image-scale percentage; at 50 % a 1024 x 768 picture
					// is shown at 512 x 384.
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
					
					// Expected window size: picture plus vertical scrollbar width, or plus menubar
					// and horizontal scrollbar heights, plus three pixels each way.
					int expectWidth = imageWidth + vScrollBarWidth + patch;
					int expectHeight = imageHeight + menuBarHeight + hScrollBarHeight + patch;
					System.out.println("expectWidth = " + expectWidth + ", expectHeight = " + expectHeight);
					// If it fits the usable desktop, pack sizes the window from the preferred
					// sizes; otherwise it is placed at the desktop origin, clamped in each
					// dimension, and autoFixWindowSize keeps re-checking those bounds.
					if(width >= expectWidth && height >= expectHeight){
                        System.out.println("pack()");
						parent.pack();
						parent.setVisible(true);
					}else{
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
	 * A null rectangle is ignored, so nothing is queued.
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
	
	
	/**
	 * Queues one check on the event dispatch thread against expectBounds. If the window's top edge
	 * is lower than expected, y is reset and the height shrunk by the gap: expected y 0 and height
	 * 1024 with the window at y 22 gives height 1002. Otherwise any mismatch is set again. The
	 * pass then re-queues itself while autfixRetryCount, decremented after the test, is above 0,
	 * so a retry of 3 gives four passes about 200 ms apart.
	 */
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
	
	
	private static boolean isMacOSX() {
	    final String OS = System.getProperty("os.name");
	    return OS.indexOf("Mac OS X") >= 0;
	}

	/**
	 * Reached by reflection so the code loads on any platform; elsewhere the class lookup fails
	 * and the failure is only printed.
	 */
	private static void enableMacOSXFullScreenMode(Window window, boolean fullscreen) {
	    final String className = "com.apple.eawt.FullScreenUtilities";
	    final String methodName = "setWindowCanFullScreen";

	    try {
	        final Class<?> clazz = Class.forName(className);
	        final Method method = clazz.getMethod(methodName, new Class<?>[] { Window.class, boolean.class });
	        method.invoke(null, window, fullscreen);
	    } catch (Throwable t) {
	        System.err.println("Full screen mode is not supported");
	        t.printStackTrace();
	    }
	}

	/**
	 * SET switches the display mode for full screen; RESTORE returns to the saved one.
	 */
	private enum DM_OP {
		SET(),
		RESTORE();
	}

	/**
	 * Outcome of opDisplayMode; toggleFullScreen only tests for CHANGED, which lengthens the
	 * bounds re-check after leaving full screen.
	 */
	private enum DM_RESULT {
		CHANGED(),
		NOT_SUPPORT_RESOLUTION,
		NOT_CHANGED,
		NOT_SUPPORT_AND_RESOLUTION_SMALLER,
		NOT_SUPPORT_ACTION,
		UNKNOWN_OPCODE

	}

	/**
	 * Same reflective approach: a new instance of the class receives requestToggleFullScreen for
	 * the window, and any failure is printed and ignored.
	 */
	private void toggleMacOSXFullScreen(Window window) {
		String className = "com.apple.eawt.Application";
		String methodName = "requestToggleFullScreen";
		
		try {
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod(methodName, Window.class);
			m.invoke(clazz.newInstance(), window);
		} catch (Throwable ex) {
			System.err.println("Full screen mode toggle failed");
			ex.printStackTrace();
		}
	}

	/**
	 * SET changes the display mode only with a single screen that allows mode changes, and only
	 * when the fitted mode's size differs from the current one, saving the current mode first.
	 * With several screens or no mode changes it only reports whether the current screen is large
	 * enough. RESTORE switches back to the saved mode when one is recorded and its size differs.
	 */
	private DM_RESULT opDisplayMode(DM_OP op) {
		final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final GraphicsDevice gs = env.getDefaultScreenDevice();
		
		switch (op) {
			case SET:
				boolean isMultiScreen = env.getScreenDevices().length > 1;			
				boolean isScreenChangable = gs.isDisplayChangeSupported();
				
				if (isMultiScreen == false && isScreenChangable) {	
					final DisplayMode dMode = getFittedDisplayMode(resWidth, resHeight);
					
					if (dMode == null) {
						JOptionPane.showMessageDialog(null, "Local machine could not supports resolution " + resWidth + "x" + resHeight, "Information", JOptionPane.INFORMATION_MESSAGE);
						return DM_RESULT.NOT_SUPPORT_RESOLUTION;
					} else {
						// Sizes alone are compared; depth and refresh rate do not count.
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
	
	/**
	 * Switches full screen on (gdv is the target screen) or off (gdv may be null, and the screen
	 * saved on entry is used). The mode flag is updated first, and redraw stays off during the
	 * switch.
	 */
	private void toggleFullScreen(boolean goingToFullScreenMode, GraphicsDevice gdv) {
		DM_RESULT dmResult = null;
		
		// Currently in the desired fullScreen mode
		if (this.parent.isFullScreenMode == goingToFullScreenMode) {
			System.out.println("Already in the required fullscreen mode. SKIP!");
			return;
		}
		
		// Nothing happens when neither a screen nor a saved screen is known.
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
			
			// Scrollbars are turned off in full screen and restored to as-needed on leaving.
			this.parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			this.parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			
			// before dispose(), which hides the open dialogs that are to move into internal frames
			toolbar.changeDialogSytle(true);
			
			if (isMacOSX()) {
				opDisplayMode(DM_OP.SET);
				enableMacOSXFullScreenMode(this.parent, true);
				toggleMacOSXFullScreen(this.parent);
				enableMacOSXFullScreenMode(this.parent, false);
			} else {
				// A frame's decoration can only change while it is not displayable, so it is
				// disposed first; setFullScreenWindow then shows it again on the chosen screen.
				this.parent.dispose();
				this.parent.setUndecorated(true);
				
				System.out.println("setFullScreenWindow GraphicsDevice is " + gdv.getIDstring());
				
				gdv.setFullScreenWindow(this.parent);
				opDisplayMode(DM_OP.SET);
			}
			
			hideMenubarFullscreen();
			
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
				// On other platforms the display mode is restored before leaving exclusive full
				// screen; on macOS it is restored after the native toggle.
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
			
			// Ten re-check passes when the display mode really changed, three otherwise.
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

	/**
	 * Returns false only when the current screen does not support full screen; leaving full screen
	 * always returns true.
	 */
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

	/**
	 * Presses Ctrl, Alt and Delete, then releases Delete, Ctrl and Alt, all through
	 * keyboardActionWithHold so pressedKeys stays in step.
	 */
	public void sendCtrlAltDel() {
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)?1:0, 1,0,0,0);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, 1,0,0,0);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE)?1:0, 1,0,0,0);	
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE)?1:0, 0,0,0,0);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)?1:0, 0,0,0,0);
		this.keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, 0,0,0,0);
	}
	
	/**
	 * Runs inside native runImage, as its log line says. It first waits on workerThread's monitor
	 * while that thread lives; the wait ends when LazyWorker notifies after the platform version
	 * is known or when the worker thread ends, so the version is set before the raster choice
	 * below.
	 */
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
			Arrays.fill(this.rawData, 0);
			Arrays.fill(this.mergeRawData, 0);
			
			this.noSignal = true;

			// A zero or negative size means no signal: both buffers are cleared and the absolute
			// values are kept, so (-1024, -768) gives noSignal with 1024 x 768.
			width = Math.abs(width);
			height = Math.abs(height);
		} else {
			this.noSignal = false;
		}
		
		this.resolution.setSize(width, height);
		this.resWidth = width;
		this.resHeight = height;
		
		// On platform version 89 (0x59) the rasters are capped at 1280 x 1024 when the remote
		// picture is larger, while resolution keeps the reported size; within that cap they match
		// the picture.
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
		
		// The old Graphics belongs to the replaced mergeBI, so a new one is taken each time.
		this.gm = this.mergeBI.getGraphics();

		if (this.kvmInfoRepository.getOptinoInfo().isRecording()) {
			this.vr.setDataSource(this.mergeBI);
		}
		
		// autoSetWindowSize only queues work on the event thread; the steps after it run now.
		autoSetWindowSize();
		refresh();
		resetToolbarLocation();
		
		if (this.toolbar != null) {
			this.toolbar.tipLabel.setText(this.resWidth + " X " + this.resHeight);
		}
		
		syncMouse();
		
		// From here on DecodeThread copies full frames from frameBuffer and paintComponent mirrors
		// into mergeBI.
		resStable = true;
	}
	
	/**
	 * The factor is (100 + rescaleBrightness) / 100. On macOS a 256-entry table is built with each
	 * value scaled and capped at 255, so at +50 the entry for 200 is 255 and the entry for 100 is
	 * 150; elsewhere a RescaleOp applies the factor to the three bands.
	 */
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
	
	/**
	 * Same wait on workerThread as changeResolution before rebuilding the brightness filter and
	 * asking for a refresh.
	 */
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
	 
	  /**
	   * vs is set by LazyWorker and is null before that.
	   */
	  public void disableVStorage() {
	    vstorageEnabled = false;
	    this.toolbar.vStorageButton.setEnabled(vstorageEnabled);
		this.toolbar.vStorageItem.setEnabled(vstorageEnabled);
	    this.vs.setVisible(false);
	  }
	  
	// Message layout: "<sessionID> <username> <ip>\0"
	private Object[] parsingMsg(byte[] msg){		
		// Splits at the first two spaces and the next NUL after them: "7 name host\0" gives 7,
		// "name" and "host". A leading space gives session id -1. The bytes are decoded with the
		// platform default charset.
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
		
	/**
	 * Handles privilege and status messages by type: 1 adds a user row, 2 removes one, 3, 5, 6 and
	 * 8 acknowledge with type 0 and then close through errorHandler, 4 and 11 close directly, 7
	 * syncs lock-key LEDs, 9 and 10 handle access requests and grants, and 12 updates the power
	 * menu.
	 */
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
				int localStatus = getLEDstatus();
				if(mIsWindowActived) {
					// Local status bits are 4 Caps, 2 Num, 1 Scroll; message[3] bits are 2 Caps, 1
					// Num, 4 Scroll. Each mismatch toggles the local key with HID 57 (0x39), 83
					// (0x53) or 71 (0x47); with local 0b100 and message[3] 0, only Caps is
					// toggled.
					if(((localStatus & 4) >> 2) != ((message[3] & 2) >> 1))  //Caps
						changeLEDstatus(0, 57, 0, 0, 0, 0, 0);
					// On macOS (QueryOS 2) only Caps Lock is synced.
					if (QueryOS() != 2) {
						if(((localStatus & 2) >> 1) != (message[3] & 1))
							changeLEDstatus(0, 83, 0, 0, 0, 0, 0);
						if((localStatus & 1) != ((message[3] & 4) >> 2))
							changeLEDstatus(0, 71, 0, 0, 0, 0, 0);
					}
				} else {
					// While the window is inactive, the host states are only stored for
					// windowActivated.
					mIsHostCapsLock   = (message[3] & 2) >> 1;
					mIsHostNumLock    = message[3] & 1;
					mIsHostScrollLock = (message[3] & 4) >> 2;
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
				UserListFrame owner = null;
				userListDialog.updateRowRequestPrivilege(Session_id, Global.resUIString.getString("ul.accept"));
			
				if(userListDialog.isVisible()) {
					owner = userListDialog;
				}
				JOptionPane.showMessageDialog(owner, Global.resUIString.getString("ul.requestPrivilegeAction"));
			}
			break;	
			
			case 10: {// accept iKVM access privilege
				userListDialog.addPrivilegeRequestColumn();
				userListDialog.hidePrivilegeRequestButton();
				// Granting access enables keyboard, mouse and virtual storage.
				setKMEnabled(true);
				enableVStorage();
				UserListFrame owner = null;
				
				if (userListDialog.isVisible()) {
					owner = userListDialog;
				}
			
				JOptionPane.showMessageDialog(owner, Global.resUIString.getString("ul.acceptPrivilegeRequest"));
			}
			break;
	
			case 11: {
				errorHandler(-10);
			}
			break;
			
			case 12: {  // Power ON OFF
				// Bit 0 of message[0] is host power and bit 6 secure boot; with secure boot set,
				// boot-to-BIOS is cleared and disabled.
				boolean isHostPowerOn = (message[0] & 1) == 1;

				this.toolbar.setPowerOnItem.setEnabled(!isHostPowerOn);

				this.toolbar.setPowerOffItem.setEnabled(isHostPowerOn);
				this.toolbar.setPowerResetItem.setEnabled(isHostPowerOn);
				this.toolbar.setPowerSoftOffItem.setEnabled(isHostPowerOn);

				boolean isSecureBoot = ((message[0] >> 6) & 1) == 1;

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

	public void setViewerConfig(int iSessionID, byte[] sViewConfig)
	{
		// Reads four flag bytes: 0 video (zero exits the viewer with status 1), 1 keyboard and
		// mouse, 2 permission to kick users, 3 virtual storage.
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

	@Override
	public Dimension getPreferredSize()
	{
		// Remote size times the image-scale percentage, fixed at 100 % in full screen: 1280 x 1024
		// at 75 % gives 960 x 768.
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
		// Reads redraw under lock and paints nothing while it is false.
		boolean bRedraw;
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
			// A panel wider than the picture centres it: 1000 wide with an 800-wide picture gives
			// x = 100; a narrower panel gives 0.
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
			// Only the part of the picture inside the clip is copied at 100 %.
			rClipBounds = rBI.intersection(clipBounds);

			super.paintComponent(g);

			BufferedImage tmpIB = bi;
			BufferedImage tmpcursorIB = cursorBI;
			// filter with a null destination allocates a new image on every paint while brightness
			// is adjusted.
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

			if (Math.abs(imageScale - 100D) < 0.01f)
			{
				// Copies the clip rectangle from the image, shifted back by the centring offset.
				g.drawImage(tmpIB, rClipBounds.x, rClipBounds.y, rClipBounds.x + rClipBounds.width,
						rClipBounds.y + rClipBounds.height, rClipBounds.x - x, rClipBounds.y - y,
						rClipBounds.x - x + rClipBounds.width, rClipBounds.y - y + rClipBounds.height, null);
				// Mirrors the frame into mergeBI for recording and snapshots once the first
				// resolution is known.
				if (resStable)
					gm.drawImage(tmpIB, 0, 0, this);
				if (cursorPosition[0] == 1 && replayRecord == false)
				{
					// The cursor is drawn at the header snapshot's position; isDrawCursor is
					// cleared so getQuickCursorUpdate may request the next cursor repaint.
					g.drawImage(tmpcursorIB, cursorPositionClone[1] + x, cursorPositionClone[2] + y, null);
					if (resStable)
						gm.drawImage(tmpcursorIB, cursorPositionClone[1], cursorPositionClone[2], null);
					isDrawCursor = false;
				}
			}
			else
			{
				// At other scales the whole picture is scaled into place, and the cursor's
				// position and size are scaled the same way.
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
			// Counted for the title's FPS; refreshTime adds this paint's duration.
			refreshRate++;
			refreshTime += (System.currentTimeMillis() - time);
		}
	}

	/**
	 * determine this key is hotkey or not
	 */
	public boolean isHotKey(KeyEvent e)
	{
		// Matches the event against all seven hot keys. While a left or right Alt hold macro is
		// on, a match only counts if the event itself carries the Alt modifier.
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

		if (isHotKey == true && (macroHoldRightAlt == true || macroHoldLeftAlt == true))
		{
			if ((e.getModifiers() & KeyEvent.ALT_MASK) == 0)
				isHotKey = false;
		}

		return isHotKey;
	}

	private Point getImageOffset()
	{
		// Same centring offset that paintComponent uses.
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
		// When no hot key matches, i ends at hotkeys.length and the switch does nothing. Index 0
		// re-centres the mouse, 1 asks to exit, 2 toggles full screen at most once per second, 3
		// refreshes, 4 sends Ctrl+Alt+Del, 5 toggles single-mouse capture and 6 toggles the
		// toolbar or menubar.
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
				// Moves the local pointer to the picture's top-left on screen, resyncs, and
				// resends the last position.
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
		// Keeps pressedKeys in step before sending: a key-down adds the HID code (duplicates
		// allowed), a key-up removes one occurrence, and action 2 is not tracked since it releases
		// itself. releasePressedKeys sends a release for each code left.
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
		// After a Caps, Scroll or Num Lock key, local LED changes are suppressed for 300 ms and
		// the current LED states are recorded as host states.
		if (p_HID == 0x39 || p_HID == 0x47 || p_HID == 0x53)
		{
			syncLedLockTime = lnow + 300;
			syncLedHostStatus();
		}
	}

	public static char QueryOS()
	{
		// Returns 0 for names containing "win", 2 for "mac" and 1 otherwise; the checks run in
		// that order.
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
		// Turns a local key event into remote key actions. Local releases of a key held by a macro
		// are dropped first, so the remote key stays down; then layout fixes apply, hot keys run
		// locally and the rest is sent in STABLE or NORMAL mode.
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

		if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)
				&& e.getKeyCode() == KeyEvent.VK_CONTROL)
		{
			// With the German layout and a Ctrl event, spins for up to 1 s peeking for a queued
			// event of the same id. If it is a key event with the same timestamp, processing
			// continues with that event and this one is dropped; peekEvent leaves the queued event
			// in place, so it arrives here again later.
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
		// Lock-key events are dropped until ledLockTime passes once changeLEDstatus has toggled a
		// LED; the first event after that clears the lock and goes on.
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

		// Per-layout HID replacements for keys whose codes differ on that layout; other layouts
		// keep the KeyMap result.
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
				case KeyEvent.VK_Z:
					keypress = 0x1c;
					keypress2 = 0x1c;
					break;
				case KeyEvent.VK_Y:
					keypress = 0x1d;
					keypress2 = 0x1d;
					break;
				case KeyEvent.VK_MINUS:
					keypress = 0x38;
					keypress2 = 0x38;
					break;
				case KeyEvent.VK_DECIMAL:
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
				case KeyEvent.VK_BACK_SLASH:
					if (e.getKeyChar() == '\\')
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
				case KeyEvent.VK_UNDEFINED:
					switch (e.getKeyChar())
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

				case KeyEvent.VK_W:
					keypress = 0x1D;
					keypress2 = 0x1D;
					break;

				case KeyEvent.VK_DEAD_CIRCUMFLEX:
					keypress = 0x2F;
					keypress2 = 0x2F;
					break;

				case KeyEvent.VK_A:
					keypress = 0x14;
					keypress2 = 0x14;
					break;

				case KeyEvent.VK_RIGHT_PARENTHESIS:
					keypress = 0x2D;
					keypress2 = 0x2D;
					break;

				case KeyEvent.VK_ASTERISK:
					keypress = 0x32;
					keypress2 = 0x32;
					break;

				case KeyEvent.VK_DOLLAR:
					keypress = 0x30;
					keypress2 = 0x30;
					break;
				case KeyEvent.VK_COLON:
					keypress = 0x37;
					keypress2 = 0x37;
					break;

				case KeyEvent.VK_EXCLAMATION_MARK:
					keypress = 0x38;
					keypress2 = 0x38;
					break;

				case KeyEvent.VK_SEMICOLON:
					Log.DLOG_INFO("\nLocale.FRENCH KeyEvent.VK_SEMICOLON");
					keypress = 0x36;
					keypress2 = 0x36;
					break;

				case KeyEvent.VK_COMMA:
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
		// -1 from the key-code map means unmapped, so the key character is tried for the second
		// code too.
		if (keypress2 == -1)
			keypress2 = (KeyMap.ChartoHID(e.getKeyChar()));

		int keyAction = -1;
		// Only presses (1) and releases (0) go on; typed and other events return here unconsumed.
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

		// Hot keys act on press only and are never sent to the remote host.
		if (isHotkey == true)
		{
			if (keyAction == 1)
				doHotKey(e);
		}
		else
		{
			// With keyboard input toggled off the event is only consumed; during playback nothing
			// is sent either.
			if (kvmInfoRepository.getOptinoInfo().isToogleKeyboard() == true)
			{
				if (kvmInfoRepository.getOptinoInfo().isPlayback() == true)
					return;
				/* send an extra key down for Print Screen */
				if (e.getKeyCode() == KeyEvent.VK_PRINTSCREEN)
					keyboardActionWithHold(keypress, keypress2, isExtendedKey, 1, 0, 0, 0);
				if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE)
				{
					// A new key-down cancels any pending repeat, first sends the previous key's
					// down if it never fired, then saves the new key and schedules repeatKeyTask
					// after the repeat timeout. Local auto-repeat of the same key is ignored
					// because keypress equals the saved key. Tapping A faster than the timeout
					// ends as one action-2 press; holding longer sends a down from the task and an
					// up on release.
					if (keyAction == 1)
					{
						if (keypress != pressedKey.virtualKey)
						{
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

							// Alt+Space is sent as one press, then both Alt keys are released on
							// the remote side.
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
						// Releasing the saved key sends an up if the repeat task already sent its
						// down; otherwise it cancels the task and sends one press-and-release.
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
							// Releasing a different key first fires the pending key's down, then
							// sends this release, or a single press for lock keys on macOS.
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
					// NORMAL mode sends downs and ups as they come, dropping a repeated down of
					// the same key through keySendingFilter.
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

					// For Alt+Space, Space and both Alt keys are released right after.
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
		e.consume();
	}

	public void mouseClicked(MouseEvent event) {
		// In SINGLE mouse mode a click on the panel starts capture and hides every dialog and
		// internal frame.
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		kb.mKeyboardPanel.releaseKeyboardPopMenu();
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

private void resetOrgMousePosition() {
	// Moves the local pointer back to where it was before capture.
	smmRobot.mouseMove(x_rel_org, y_rel_org);
}

private void resetSingleMousePosition(){
	// Centre of the remote resolution, unscaled, from the panel's screen position: a panel at
	// (100, 50) with 1024 x 768 gives (612, 434).
	Point point = getLocationOnScreen();
	smmRobot.mouseMove(resolution.width/2+point.x, resolution.height/2+point.y);
}

	private boolean isMenubarActivate() {
		// True when the menubar is shown and any of its menus or the toolbar submenus has its
		// popup open.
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
		// Also takes keyboard focus back to this panel.
		grabFocus();
	}

	public void mouseEntered(MouseEvent event) {
		// In full screen, entering the panel hides the menubar unless one of its menus is open.
		if (parent.isFullScreenMode) {
			if ( !isMenubarActivate() ) {
				hideMenubarFullscreen();
			}
		}
	}

	public void mouseExited(MouseEvent event) {
		// A captured pointer that leaves the panel is put back at the centre; leaving through the
		// top edge in full screen shows the menubar; NORMAL mode resyncs the mouse.
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0){
			resetSingleMousePosition();
		}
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
			// In capture mode the movement is the offset from the centre: centre (512, 384) and
			// pointer (520, 380) give (8, -4), and the pointer is then put back.
			delta_x = event.getX() - (resolution.width / 2);
			delta_y = event.getY() - (resolution.height / 2);
			if (delta_x != 0 || delta_y != 0) {
				resetSingleMousePosition();
			}
		}
		
		grabFocus();
		switch (event.getButton()) {
		case MouseEvent.BUTTON1:
			// Bits 1, 2 and 4 stand for buttons 1, 2 and 3 and stay set until their release clears
			// them.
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

	public void mouseDragged(MouseEvent event) {
		boolean ignore = false;
		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();
		if (smm_cursor_hide && adminMouseMode.compareTo(MouseMode.SINGLE) == 0) {
			delta_x = event.getX() - (resolution.width / 2);
			delta_y = event.getY() - (resolution.height / 2);
			// An event exactly at the centre is the Robot's own re-centring move and is not sent.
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
		// In menubar style, touching the top 4 pixels of the screen shows the menubar.
		if (event.getYOnScreen() <= 4
				&& kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
			parent.menuBar.setVisible(true);
		}
		if (!ignore)
			doMouseAction(event);
	}

	public void mouseWheelMoved(MouseWheelEvent event) {
		// Sends the wheel at the last pointer position converted back to remote pixels: at 50 % a
		// lastX of 300 becomes 600; full screen needs no conversion.
		if (!doDecode)
			return;
		// the same remote position as the move before it: lastX/lastY are scaled as doMouseAction sends them
		double scale = parent.isFullScreenMode ? 1 : kvmInfoRepository.getOptinoInfo().getImageScale() / 100D;
		mouseAction((int) (lastX / scale), (int) (lastY / scale), mouseState, event.getWheelRotation());
		event.consume();
	}

	private void doMouseAction(MouseEvent event) {
		// Ignored after close or with mouse input toggled off; during playback nothing is sent.
		if (!doDecode)
			return;

		MouseMode adminMouseMode = kvmInfoRepository.getOptinoInfo()
				.getMouseMode();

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

				// In absolute and normal modes the position is made relative to the centred
				// picture, divided by the scale outside full screen, and sent only while the
				// pointer is over the picture. A 1000-wide panel showing a 1280-wide remote at 50
				// % starts the picture at 180, so event x 500 gives lastX 320 and posx 640.
				Rectangle canvas = new Rectangle();
				int posx;
				int posy;

				Dimension videoSize = getSize();
				Dimension normalImageSize = getPreferredSize();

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
						: autosize_diff_x / 2;
				autosize_start_y = autosize_diff_y < 0 ? 0
						: autosize_diff_y / 2;

				// lastX and lastY are updated even when the pointer is outside the image, and
				// mouseWheelMoved scales them as posx and posy are below.
				lastX = event.getX() - autosize_start_x;
				lastY = event.getY() - autosize_start_y;

				canvas.x = autosize_start_x;
				canvas.y = autosize_start_y;
				canvas.width = normalImageSize.width;
				canvas.height = normalImageSize.height;

				posx = parent.isFullScreenMode ? lastX : (int) (lastX / scale);
				posy = parent.isFullScreenMode ? lastY : (int) (lastY / scale);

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
		// Builds a press (1) or release (0) event without a key character and dispatches it to
		// this panel, so it passes through processKeyEvent like a typed key; other values do
		// nothing.
		switch(pressOrRelease) {
		case 0://release
			KeyEvent vKeyReleaseEvent = new KeyEvent(self,KeyEvent.KEY_RELEASED,System.currentTimeMillis(),0,keyCode,KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(vKeyReleaseEvent);
			break;
		case 1://pressed
			KeyEvent vKeyPressEvent = new KeyEvent(self,KeyEvent.KEY_PRESSED,System.currentTimeMillis(),0,keyCode,KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(vKeyPressEvent);
			break;
		}
	}

	private void syncInfo() {
		// Copies the native settings into OptionInfo. Screen mode 422 maps to YUV420, the reverse
		// of OptionTask's mapping; mouse mode 1 sets ABSOLUTE and other values leave the stored
		// mode; encryption modes 0, 1 and 2 set the type and key.
		int imgLevelNum = getScreenLevel();
		kvmInfoRepository.getOptinoInfo().setImageQuality(imgLevelNum);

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
		if( g != null ) {
			g.clearRect(0,0,self.getWidth(),self.getHeight());
			g.dispose();
		}
	}

	// (-1, -1) requests a full frame update instead of a clip region
	public void addClipBounds(int x, int y, int width, int height) {
		if (x == -1 && y == -1)
			fullFrameUpdate = true;
		else {
			// Block units: (3, 2, 16, 16) covers pixels from (48, 32) once DecodeThread scales it.
			Rectangle clipBounds=new Rectangle(x, y, width, height);
			arrayList.add(clipBounds);
		}
	}
	
    public void SetUILanguage(int langIndex)
    {
    	// Stores the language index, sets standard dialog button texts and relabels toolbar and
    	// menu items. optionDialog and vs are created by LazyWorker, so this relies on that setup
    	// having run.
    	infoRepository.setLangIdx(langIndex);

        UIManager.put("OptionPane.yesButtonText", Global.resUIString.getString("ui.yes"));
        UIManager.put("OptionPane.noButtonText", Global.resUIString.getString("ui.no"));
        UIManager.put("OptionPane.okButtonText", Global.resUIString.getString("ui.ok"));
        UIManager.put("OptionPane.cancelButtonText", Global.resUIString.getString("ui.cancel"));

        toolbar.exitButton.setToolTipText(Global.resUIString.getString("menu.exit"));
        toolbar.exitItem.setToolTipText(Global.resUIString.getString("menu.exit"));
        toolbar.exitItem.setText(Global.resUIString.getString("menu.exit"));
        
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
	
	public void changeMouseMode(MouseMode mode)
	{
		// Only ABSOLUTE maps to 1 and is stored in OptionInfo; any other mode sends 0 and leaves
		// the stored mode.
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

	public void getScreenUILangConf(int langIndex, int kbLangIdx, int sessTimeOut)
	{				
		// Applies language, keyboard layout and session timeout received from the server. A
		// connection-info language other than "NONE" overrides langIndex and sets the JVM default
		// locale; an unknown string is logged and the server index kept.
		Log.DLOG_INFO("getScreenUILangConf() langIndex:" + langIndex + " kbLangIndex:" + kbLangIdx + " sessTimeout:" + sessTimeOut);		
		
		String langStrConfigFromServer;
		
		langStrConfigFromServer = infoRepository.getConnInfo().getLangStr();
		
		if( !langStrConfigFromServer.equalsIgnoreCase("NONE") )
		{
			Log.DLOG_INFO("Replace with getConnInfo langStr = " + langStrConfigFromServer);
			
			// a language given by the connection info overrides the index sent by the server
			if( langStrConfigFromServer.equalsIgnoreCase("ENG") )
			{
				langIndex = 0;
				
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
		optionDialog.SetLangTypeIdxFromServer(langIndex, kbLangIdx);
		optionDialog.updateLangSelect(langIndex);
        SetUILanguage(langIndex);
		
        OptionInfo optinoInfo =  kvmInfoRepository.getOptinoInfo();

        // Keyboard index to layout and on-screen keyboard code: 0, 1 and 5 to 7 use ENGLISH with
        // codes 1, 3, 7, 8 and 9; 2 is JAPAN (4), 3 GERMANY (5), 4 FRENCH (6) and 8 UK (10); other
        // indexes change nothing.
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
        default:
			break;
        }
        optionDialog.restoreSessionTimeout(sessTimeOut);
	}
	
	public void sendScreenUILang(int langSelect, int bkSelect, int sessionTimeout)
	{
		Log.DLOG_INFO("sendScreenUILang() langSelect:" + langSelect + " bkSelect:" + bkSelect + " sessTimeOut:" + sessionTimeout);
		
		setScreenUILang(langSelect, bkSelect, sessionTimeout);
	}
	
	public void setQosEvent(int outgo, int income, int sensi)
	{
		Log.DLOG_INFO("outgo : " + outgo + ", income : " + income + ", sensitiveness : " + sensi);
		
		setQosParameter(outgo, income, sensi);	
	}
	public void getQuickCursorUpdate() {
		
		// Requests repaints of the old and new cursor areas. It returns early while the previous
		// cursor has not been painted (isDrawCursor) and, for the pixels, during replay. The
		// header is read and snapshot into cursorPositionClone; if a cursor is present the 4096
		// ints after the header are copied into cursorData.
		if(isDrawCursor)
			return;
		
		Dimension imageFileSize = getSize();
		Dimension imageSize = getPreferredSize();

		double currentScale = 100.0;
		if (!parent.isFullScreenMode)
			currentScale = kvmInfoRepository.getOptinoInfo().getImageScale();
		
		int imageXPad = (int) (imageFileSize.getWidth() - imageSize.getWidth());
		int imageYPad = (int) (imageFileSize.getHeight() - imageSize.getHeight());
		imageXPad = imageXPad < 0 ? 0 : imageXPad / 2;
		imageYPad = imageYPad < 0 ? 0 : imageYPad / 2;
		
		IntBuffer ib = cursorBuffer.asIntBuffer();
		ib.get(cursorPosition);
		cursorPositionClone = cursorPosition.clone();
		if (cursorPosition[0] == 1) {			
			if(replayRecord)
				return;
			
			ib.get(cursorData);
			// The cursor image is rebuilt only when width or height changes; the data array stays
			// the same.
			if ((cursorWidth != cursorPosition[3]) || (cursorHeight != cursorPosition[4])) {
				cursorWidth = cursorPosition[3];
				cursorHeight = cursorPosition[4];
	        	
				cursorDBInt = new DataBufferInt(cursorData, cursorWidth * cursorHeight);
		    	cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, cursorWidth, cursorHeight, cursorWidth, BAND_MASK, null);
		    	cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
		    	cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);
			}
			
			quickCursorRate++;
			isDrawCursor = true;
			
			// Dirty rectangles are in remote pixels, so they are scaled and offset by the centring
			// padding like the picture: at 50 % a cursor at (100, 60) with padding 20 repaints
			// from (70, 50).
			if (Math.abs(currentScale - 100.0) < 0.01f) {
				self.repaint(dirtyCursorPosX + imageXPad, dirtyCursorPosY + imageYPad, dirtyCursorW, dirtyCursorH);
				self.repaint(cursorPositionClone[1] + imageXPad, cursorPositionClone[2] + imageYPad, cursorPositionClone[3], cursorPositionClone[4]);
			} else {
				double scale = currentScale / 100.0;
				self.repaint((int) (dirtyCursorPosX * scale) + imageXPad, (int) (dirtyCursorPosY * scale) + imageYPad, (int) (dirtyCursorW * scale), (int) (dirtyCursorH * scale));
				self.repaint((int) (cursorPositionClone[1] * scale) + imageXPad, (int) (cursorPositionClone[2] * scale) + imageYPad, (int) (cursorPositionClone[3] * scale), (int) (cursorPositionClone[4] * scale));
			}
		}
		
		// Saved even when no cursor is present, so the next call repaints this area too.
		dirtyCursorPosX = cursorPositionClone[1];
		dirtyCursorPosY = cursorPositionClone[2];
		dirtyCursorW = cursorPositionClone[3];
		dirtyCursorH = cursorPositionClone[4];
	}
	public void windowActivated() {
    	// Saves the local lock states as client states, then toggles each local LED that differs
    	// from the last stored host state; on macOS only Caps Lock.
    	mIsWindowActived = true;
    	int localStatus = getLEDstatus();
    	int capslockState = (localStatus & 0x04) >> 2;
    	int numlockState = (localStatus & 0x02) >> 1;
    	int scrolllockState = localStatus & 0x01;
    	if (capslockState == 1) {
    		mIsClientCapsLock = 1;
		}
    	else{
    		mIsClientCapsLock = 0;
    	}
		if (QueryOS() != 2) {
			if (numlockState == 1) {
				mIsClientNumLock = 1;
			}
			else {
				mIsClientNumLock = 0;
			}
			if (scrolllockState == 1) {
				mIsClientScrollLock = 1;
			}
			else{
				mIsClientScrollLock = 0;
			}
		}
		if (capslockState != mIsHostCapsLock) {
			changeLEDstatus(0, 0x39 /*CAPSLOCK*/, 0, 0, 0, 0, 0);
		}
		if (QueryOS() != 2) {
			if (numlockState != mIsHostNumLock) {			
				changeLEDstatus(0, 0x53 /*NUMLOCK*/, 0, 0, 0, 0, 0);
			}
			if (scrolllockState != mIsHostScrollLock) {			
				changeLEDstatus(0, 0x47 /*SCROLLLOCK*/, 0, 0, 0, 0, 0);
			}
		}
	}

  	public void windowDeactivated() {
    	// Saves the current local states as host states, then toggles local LEDs back to the
    	// client states saved at activation; on macOS the client Caps state is read from the
    	// toolkit first.
    	mIsWindowActived = false;
    	int localStatus = getLEDstatus();
    	int capslockState = (localStatus & 0x04) >> 2;
    	int numlockState = (localStatus & 0x02) >> 1;
    	int scrolllockState = localStatus & 0x01;
    	if (capslockState == 1) {
    		mIsHostCapsLock = 1;
		}
    	else{
    		mIsHostCapsLock = 0;
    	}
		if (QueryOS() != 2) {
			if (numlockState == 1) {
				mIsHostNumLock = 1;
			}
			else{
				mIsHostNumLock = 0;			
			}
			if (scrolllockState == 1) {
				mIsHostScrollLock = 1;
			}
			else{
				mIsHostScrollLock = 0;						
			}
		}
    	
    	if (QueryOS() == 2) {
    		
    		mIsClientCapsLock = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)==true?1:0;
			if (capslockState != mIsClientCapsLock) {
				changeLEDstatus(0, 0x39 /*CAPSLOCK*/, 0, 0, 0, 0, 0);
			}
    	}
    	else{
			if (capslockState != mIsClientCapsLock) {
				changeLEDstatus(0, 0x39 /*CAPSLOCK*/, 0, 0, 0, 0, 0);
			}
    	}
		if (QueryOS() != 2) {
			if (numlockState != mIsClientNumLock) {			
				changeLEDstatus(0, 0x53 /*NUMLOCK*/, 0, 0, 0, 0, 0);
			}
			if (scrolllockState != mIsClientScrollLock) {			
				changeLEDstatus(0, 0x47 /*SCROLLLOCK*/, 0, 0, 0, 0, 0);
			}
		}
	}

  	public void syncLedHostStatus() {
		// Records the local LED states as host states without toggling anything.
		int localStatus = getLEDstatus();
    	int capslockState = (localStatus & 0x04) >> 2;
    	int numlockState = (localStatus & 0x02) >> 1;
    	int scrolllockState = localStatus & 0x01;
    	if (capslockState == 1) {
    		mIsHostCapsLock = 1;
		}
    	else{
    		mIsHostCapsLock = 0;
    	}
		if (QueryOS() != 2) {
			if (numlockState == 1) {
				mIsHostNumLock = 1;
			}
			else{
				mIsHostNumLock = 0;			
			}
			if (scrolllockState == 1) {
				mIsHostScrollLock = 1;
			}
			else{
				mIsHostScrollLock = 0;						
			}
		}
  	}

	public void setLEDstatus() {
		setLEDstate();
	}   	


	public int getLEDstatus() {

		return getLEDstate();
	}   	



	public void changeLEDstatus(int eventType, int lockKey, int numLock, int scrLock, int virLock, int extendedKey, int sync) {
		// Ignored until syncLedLockTime. Otherwise it opens a 200 ms window in which
		// processKeyEvent drops lock-key events, then sends the toggle.
		long current = System.currentTimeMillis();
		if (current < syncLedLockTime)
		 	return;

		ledLockTime = current + 200L;
		ledLock = 1; 
	    changeLEDstate(eventType, lockKey, numLock, scrLock, virLock, extendedKey, sync);
	}   	

	 public void setInteranlFrameTitle(String title){
			kbInFrame.setTitle(title);
		}
	 public void releasePressedKeys(){
			// Cancels a pending repeat and sends the pending STABLE key as a key-down, which adds
			// it to pressedKeys, then releases every tracked key. The loop calls keyboardAction
			// directly so pressedKeys is not changed while it is being iterated; each release goes
			// out with extended flag 0.
			rKeyTask.cancel();
			if(pressedKey.virtualKey != -1){
				keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 1,  0, 0, 0);
			}
			pressedKey.virtualKey = -1;
			pressedKey.isFired = true;
			
			for (Integer key :pressedKeys) {
				keyboardAction(key, key, 0, 0,  0, 0, 0);
			}
			pressedKeys.clear();
			// as a key release does: the next press of the released key is not an auto-repeat
			keySendingFilter = -1;
		}
	 public void reloadKeyboard(int kvmKeyboardType){
		 toolbar.reloadKeyboard(kvmKeyboardType);
	 }
	 public void reloadBrightnessScale(int rescaleBriNew){
		 // Rebuilds only when the value actually changes.
		 if(rescaleBriNew != rescaleBrightness){
			 rescaleBrightness = rescaleBriNew;
			 changeBrightnessAndRefresh();
		 }
	 }	 
	 public void initBrightnessScale(int rescaleBri){
		 // Sets the factor without waiting or refreshing.
		 rescaleBrightness = rescaleBri;
		 changeBrightness();
	 }

    private class DecodeThread implements Runnable {

		/**
		 * Decode loop. Each pass reads the cursor header, runs native decoding under protocolLock,
		 * copies changed pixels from frameBuffer into rawData and mergeRawData, requests a
		 * repaint, then paces itself and parks while stopRender is set. It ends when doDecode is
		 * cleared.
		 */
		public void run(){
			refresh();
			updateInfo();
			updateImage();
			
			while(doDecode){
				
				if(stepFrame){
					stopRender = true;
					stepFrame = false;
				}
				
				long startTime = System.currentTimeMillis();
            	boolean updated = false;            	
            	
            	cursorBuffer.asIntBuffer().get(cursorPosition);
            	
            	if (replayRecord) {
        				
            		int s=0;
					synchronized(protocolLock) {            		
						s = runImage(); 
	            		if (s == 0) {
	            			updated = true;	
	            		}
	            	}	            	
            	} 
            	else {
            		int status;

            		synchronized (protocolLock) {         		
            			int w = 0;
            			// Retries while runImage returns 4, at most 4000 calls. With a cursor
            			// present, the eleventh call in a row that returns 4 is followed by
            			// getDecodeImage(-2), since w is tested before it is incremented.
            			do {
            				status = runImage();
            				if (cursorPosition[0] == 1) {
            					if (status == 4 && w == 10) {
            						getDecodeImage(-2);
            					}
            				}
            				++w;
            			} while ((status == 4) && (w < 4000));
            		}
            		// With a cursor present, status 0 or -1 fetches the decoded image through
            		// getDecodeImage; without one only 0 counts as updated.
            		if (cursorPosition[0] == 1) {
            			if (status == 0 || status == -1) {
            				getDecodeImage(status);
            				updated = true;
            			}
                    } else {
                        if (status == 0) {
                        	updated = true;
                        }
                    }
            	}
            	
            	if (noSignal) // There is no signal, so clean all update area.
            		arrayList.clear();
            	
            	if ((!noSignal) && (updated)) {
					// A full update copies width*height ints (only once resStable) and then the
					// whole rawData array, all 2,304,000 ints, into mergeRawData before a full
					// repaint.
					if (fullFrameUpdate) {
						fullFrameUpdate = false;
						if (resStable) {
							frameBuffer.asIntBuffer().get(rawData, 0, (resWidth*resHeight));
						}
			    		System.arraycopy(rawData, 0,mergeRawData, 0, rawData.length);
						self.repaint();
					}
					else {
					    IntBuffer frameBufferInt = frameBuffer.asIntBuffer();
					    Rectangle r = null;
					    while (!arrayList.isEmpty()) {
					    	Rectangle block = arrayList.remove(0);
					    	
					    	// A block that fails this check empties the queue and ends the copy
					    	// for this pass.
					    	if (block.y * block.width > resolution.height || 
					    	    block.x * block.height > resolution.width) { // The DataBufferInt parameter error.
					    		arrayList.clear();
					    		break;
					    	}
					    	
					    	int pPW;
					    	// Row pitch in frameBuffer: 1280 on platform 89 when the picture is
					    	// wider, otherwise the picture width.
					    	if (infoRepository.getPlatformInfo().getPlatformVer() == 89 && 
					    	    resolution.width > 1280) {
					    		pPW = 1280;
					    	}
					    	else {
					    		pPW = resolution.width;
					    	}
					    	
					    	// Start index from block indices: block (2, 1, 16, 16) with pitch 1024
					    	// starts at 2*16 + 1*16*1024 = 16416, row 16 column 32; each following
					    	// row adds the pitch.
					    	int sP = block.x * block.width + (block.y * block.width * pPW);
					    	for (int j = 0; j < block.height; j++) { // Copy pixels to rawData.
					    		frameBufferInt.position(sP);
					    		frameBufferInt.get(rawData, sP, block.width);
					    		System.arraycopy(rawData,sP,mergeRawData,sP,block.width);
					    		sP += pPW;
					    	}

					    	// The block is converted to pixel coordinates so the union covers the
					    	// real area.
					    	int bX = block.x * block.width; // Fix block.x and block.y
					    	int bY = block.y * block.height; // Fix block.x and block.y
					    	block.x = bX;
					    	block.y = bY;
					    	
					    	if (r == null) {
					    		r = (Rectangle) block.clone();
					    	}
					    	else {
					    		r = r.union(block);
					    	}
					    }
					    if (r != null) {
					    	double currentScale = kvmInfoRepository.getOptinoInfo().getImageScale();
							if (parent.isFullScreenMode)
								currentScale = 100.0;
							
							double scale = currentScale / 100.0;
							Dimension imageFileSize = getSize();
							Dimension imageSize = getPreferredSize();
							int imageXPad = (int) (imageFileSize.getWidth() - imageSize.getWidth());
							int imageYPad = (int) (imageFileSize.getHeight() - imageSize.getHeight());
							imageXPad = imageXPad < 0 ? 0 : imageXPad / 2;
							imageYPad = imageYPad < 0 ? 0 : imageYPad / 2;
							
							// The union is scaled and offset by the centring padding so only that
							// part of the panel repaints.
							r.setLocation((int) (r.x * scale) + imageXPad, (int) (r.y * scale) + imageYPad);
							r.setSize((int) (r.width * scale), (int) (r.height * scale));
					    	self.repaint(r);
					    }
					    else {
					    	// A pass with nothing to copy still counts toward refreshRate.
					    	refreshRate++;
					    }					    	
					}
            	} else {
            		refreshRate++;
            	}

            	long endTime = System.currentTimeMillis();
            	
				// Playback runs at most 10 passes a second (100 ms each); with FPS control a pass
				// lasts 1000/fps ms, so at 15 fps with 20 ms of work it sleeps 46 ms.
				if(kvmInfoRepository.getOptinoInfo().isPlayback()){
					final long PLAYBACK_FRAME_RATE = 10;
					final long PLAYBACK_FRAME_TIME = 1000 / PLAYBACK_FRAME_RATE;
	            	if(PLAYBACK_FRAME_TIME > (endTime-startTime)){
	            		try {
							Thread.sleep(PLAYBACK_FRAME_TIME-(endTime-startTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            	}
				}else if(kvmInfoRepository.getOptinoInfo().isFpsControl()){
					long fps =kvmInfoRepository.getOptinoInfo().getFps();
					final long KVM_FRAME_TIME = 1000 / fps;
		            	if(KVM_FRAME_TIME > (endTime-startTime)){
		            		try {
								Thread.sleep(KVM_FRAME_TIME-(endTime-startTime));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            	}
						
				}
				
				// Parked here while stopRender is true, checking every 500 ms.
				while (stopRender) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
            }
		}

    }
    public static class CopyFile {

    	/**
    	 * Copies a file in 1 KB chunks; a missing file or an I/O error is logged and shown in an
    	 * error dialog, not thrown.
    	 */
    	private static void copyfile(File file1, final File file2) {
    		try {
    			FileInputStream inFile = new FileInputStream(file1);
    			try {
    				FileOutputStream outFile = new FileOutputStream(file2);
    				try {
    					byte[] buffer = new byte[1024];
    					int c;                       
    					while ((c = inFile.read(buffer)) > 0) {
    						outFile.write(buffer, 0, c);
    					}
    				} finally {
    					outFile.close();
    				}
    			} finally {
    				inFile.close();
    			}
    		} catch (final FileNotFoundException error) {
    			Log.DLOG_INFO(error.getMessage() + " in the specified directory.");
    			JOptionPane.showMessageDialog(null, error.getMessage(), Global.resUIString.getString("dialog.error"), JOptionPane.ERROR_MESSAGE);
    		} catch (final IOException error) {
    			Log.DLOG_INFO(error.getMessage());
    			JOptionPane.showMessageDialog(null, error.getMessage(), Global.resUIString.getString("dialog.error"), JOptionPane.ERROR_MESSAGE);
    		}
    	}    
    }

    private class ResetTask extends TimerTask {

        /**
         * Runs every second, building the title from host, algorithm, state, bandwidth and FPS,
         * then resetting the counters. These ten-slot ring buffers are indexed by mCnt; averages
         * always divide by 10, so slots not yet filled count as zero and a first reading of 50
         * averages 5.0.
         */
        private float[] mRx = new float[10];
        private float[] mTx = new float[10];
        private int[] mFps = new int[10];
        private int mCnt = 0;

        public void run() {
            String ipInfo = "iKVM Viewer v2.5.16 r01 [" + infoRepository.getConnInfo().getIp() + "] ";
            String algo;
            String tmpS;
            float fAvgRx = 0;
            String sAvgRx = "";
            float fAvgTx = 0;
            String sAvgTx = "";
            int iAvgFps = 0;

            algo = infoRepository.getConnInfo().getSecName();
            recordTime++;
            if (!"NULL".equals(infoRepository.getConnInfo().getHostName())) {
                ipInfo += infoRepository.getConnInfo().getHostName();
            }
            ipInfo += "Algo: " + algo;

            if (keyboardMouseEnabled == false) {
                ipInfo += " - Video Only";
            }

            if (infoRepository.getPlatformInfo().getPlatformVer() == 0x59 &&
                (resWidth > 1280 || resHeight > 1024)) {
                ipInfo += " - Out of Resolution";
            }

            // One, two or three dots in turn for the recording indicator.
            switch (recordTime % 3) {
            case 0:
                tmpS = ".";
                break;
            case 1:
                tmpS = "..";
                break;
            case 2:
                tmpS = "...";
                break;
            default:
                tmpS = "";
                break;
            }

            // Native count times 8 over 1000, printed with a k suffix: 25000 gives 200.0k.
            mRx[mCnt] = getNetRxBW() * 8.0f / 1000.0f;
            for (float rxTmp : mRx) {
                fAvgRx += rxTmp;
            }
            fAvgRx = fAvgRx / mRx.length;
            sAvgRx = String.format("%.1fk (%.1fk)", mRx[mCnt], fAvgRx);

            mTx[mCnt] = getNetTxBW() * 8.0f / 1000.0f;
            for (float txTmp : mTx) {
                fAvgTx += txTmp;
            }
            fAvgTx = fAvgTx / mTx.length;
            sAvgTx = String.format("%.1fk (%.1fk)", mTx[mCnt], fAvgTx);

            mFps[mCnt] = getFPS();
            for (int fpsTmp : mFps) {
                iAvgFps += fpsTmp;
            }
            iAvgFps = iAvgFps / mFps.length;

            if (noSignal == true) {
                ipInfo = ipInfo + " - No Signal - Tx: " + sAvgTx + " Rx: " + sAvgRx;
                if (toolbar != null) toolbar.tipLabel.setText("No Signal");
            } else if (quickCursorRate > 0) {
                // The shown FPS is the smaller of the native count and this second's local paints.
                ipInfo += " - Res:" + resWidth + " x " + resHeight + " - Tx: " + sAvgTx + " Rx: " + sAvgRx + " - FPS: " + Math.min(mFps[mCnt], refreshRate) + " (" + iAvgFps + ")" + " - Cursor FPS: " + quickCursorRate;
            } else {
                ipInfo += " - Res: " + resWidth + " x " + resHeight + " - Tx: " + sAvgTx + " Rx: " + sAvgRx + " - FPS: " + Math.min(mFps[mCnt], refreshRate) + " (" + iAvgFps + ")";
            }

            if (kvmInfoRepository.getOptinoInfo().isRecording() == true) {
                ipInfo += " - Recording" + tmpS;
            }

            parent.setTitle(ipInfo);

            resetFPS();
            resetNetBW();

            refreshRate = 0;
            refreshTime = 0;
            quickCursorRate = 0;

            // Advances the slot and wraps 9 back to 0.
            mCnt = ++mCnt % 10;
        }
    }

    private class NetworkManager implements Runnable {
        /**
         * Once a second checks ConnectionneedsRetry; when set and not closed it stops the timer
         * tasks, parks rendering and makes up to five immediate attempts: keep-alive, user check
         * (0 means valid), input handover when keyboard and mouse are enabled, then native refresh
         * and task restart. The outcome goes to isConnectionAlive and the connectionRetry waiter
         * is notified. On total failure tasks stay cancelled and rendering stays parked. Only an
         * exception ends the loop.
         */
        public void run() {
            try {
                while (true) {
                    if (ConnectionneedsRetry == true && isRemoteVideoClosed == false) {
                        Log.DLOG_INFO("start to try re-connect");

                        // Local variable with the field's name; copied to the field after the
                        // attempts.
                        boolean isConnectionAlive = false;
                        final int MAX_RETRY_TIMES = 5;
                        int retriesLeft = MAX_RETRY_TIMES;

                        cancelTasks();
                        stopRender = true;

                        while (retriesLeft-- > 0) {
                            try {
                                isConnectionAlive = RMConnection.keepActive(infoRepository.getConnInfo());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (isConnectionAlive == false) {
                                Log.DLOG_INFO("keepActive failed");
                                continue;
                            }

                            if (RMConnection.checkValidUser(Global.infoRepository.getUserInfo()) != 0) {
                                Log.DLOG_INFO("Validate failed");
                                isConnectionAlive = false;
                                continue;
                            }

                            if (keyboardMouseEnabled == true) {
                                RMConnection.InputCtlHandover(sessionID);
                            }

                            try {
                                refresh();
                                updateInfo();
                                updateImage();
                                scheduleTasks();

                                stopRender = false;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                isConnectionAlive = false;
                            }

                        }
                        ConnectionneedsRetry = false;
                        RemoteVideo.this.isConnectionAlive = isConnectionAlive;
                        synchronized (networkThread) {
                            networkThread.notifyAll();
                        }
                        // check again right away, without sleeping
                        continue;
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                Log.DLOG_ERR("exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private class LazyWorker implements Runnable {
        /**
         * One-time setup after normal start: reads the power state, waits in 500 ms steps for a
         * nonzero platform version (or until close), creates the option dialog for known versions,
         * wakes threads waiting on workerThread, then builds virtual storage, menus and toolbar,
         * syncs settings and sizes the window.
         */
        public void run() {
            BlockThreadWithAbnormalConnect();

            updateInfo();
            int powerStatus = getPowerStatus();

            if (isSynPowerStatus) {
                // Bit 0 of the power status is host power.
                if ((powerStatus & 1) == 0) {
                    toolbar.setPowerOnItem.setEnabled(true);
                    toolbar.setPowerOffItem.setEnabled(false);
                    toolbar.setPowerSoftOffItem.setEnabled(false);
                    toolbar.setPowerResetItem.setEnabled(false);
                } else {
                    toolbar.setPowerOnItem.setEnabled(false);
                    toolbar.setPowerOffItem.setEnabled(true);
                    toolbar.setPowerSoftOffItem.setEnabled(true);
                    toolbar.setPowerResetItem.setEnabled(true);
                }

            }

            while (true) {
                int platVer = getPlatVer();

                if (platVer != 0) {
                    infoRepository.getPlatformInfo().setPlatformVer(platVer);

                    // Create Dynamic OptionFrame
                    switch (platVer) {

                    // Versions 0x57 and 0x58 get one option frame class, 0x59, 0x60 and 0x61 the
                    // other; any other version leaves optionDialog null.
                    case 0x57:
                    case 0x58:
                        optionDialog = new AST2050OptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
                        break;
                    case 0x59:
                    case 0x60:
                    case 0x61:
                        optionDialog = new HermonOptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
                        break;
                    default:
                        break;
                    }
                    break;
                }

                if (doDecode == false) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Releases changeResolution and changeBrightnessAndRefresh, which wait on this
            // monitor.
            synchronized (workerThread) {
                workerThread.notifyAll();
            }

            vs = new VirtualStorage(parent, infoRepository);

            // The toolbar's menu items are attached to the menubar menus here; exitItem goes first
            // in its menu.
            parent.menuOption.add(toolbar.setHotKeyItem);
            parent.menuVDevice.add(toolbar.vStorageItem);
            parent.menuVDevice.add(toolbar.vKeyboardItem);

            parent.menuOption.add(toolbar.optionItem);
            parent.menuOption.add(toolbar.scaleItem);
            parent.menuExit.add(toolbar.exitItem,0);

            parent.menuPowerCtr.add(toolbar.setPowerOnItem);
            parent.menuPowerCtr.add(toolbar.setPowerOffItem);
            parent.menuPowerCtr.add(toolbar.setPowerSoftOffItem);
            parent.menuPowerCtr.add(toolbar.setPowerResetItem);
            parent.menuPowerCtr.add(toolbar.setPowerForceBiosItem);
            parent.menuPrivilege.add(toolbar.userListItem);
            parent.menuOption.add(toolbar.uiSwitchItem);
            parent.menuOption.add(toolbar.hotPlugItem);
            parent.menuActionMacro.add(toolbar.holdRightAltItem);
            parent.menuActionMacro.add(toolbar.holdLeftAltItem);
            parent.menuActionMacro.add(toolbar.rightWinKeyItem);
            parent.menuActionMacro.add(toolbar.leftWinKeyItem);
            parent.menuActionMacro.add(toolbar.macrosItem);
            parent.menuCapture.add(toolbar.fullScreenItem);


            toolbar.vStorageButton.setEnabled(vstorageEnabled);
            toolbar.vStorageItem.setEnabled(vstorageEnabled);

            self.add(toolbar);
            self.resetToolbarLocation();
            syncInfo();

            parent.setJMenuBar(parent.menuBar);
            parent.getJMenuBar().setVisible(true);
            getScreenUILang();

            autoSetWindowSize();
        }
    }

    private class OptionTask extends TimerTask {
        private int level;
        private int qualityMode;
        private int mouseMode;
        private int encryptMode;

        private GraphicsEnvironment ge;
        private GraphicsDevice gs;

        /**
         * Runs every second and acts only when OptionInfo is marked changed: converts settings to
         * native codes (YUV420 to 422, YUV444 to 444; encryption 0, 1, 2; mouse ABSOLUTE 1, NORMAL
         * 2, SINGLE 3, else 0), resizes the window, pushes image settings only if they changed,
         * then encryption and mouse mode, and clears the flag.
         */
        public void run() {
            OptionInfo optionInfo = kvmInfoRepository.getOptinoInfo();

            if (optionInfo.isOptionChanged() == true) /* get auto option info */{
                this.level = optionInfo.getImageQuality();
                this.qualityMode = 0;
                this.mouseMode = 0;

                switch (optionInfo.getYuvMode()) {
                case YUV420:
                    this.qualityMode = 422;
                    break;
                case YUV444:
                    this.qualityMode = 444;
                    break;
                default:
                    break;
                }

                // encryptMode is a field, so an unmatched type keeps the previous run's value.
                switch (optionInfo.getImageEncryptType()) {
                case ENC_NORMAL:
                    this.encryptMode = 0;
                    break;
                case ENC_RC4:
                    this.encryptMode = 1;
                    break;
                case ENC_AES:
                    this.encryptMode = 2;
                    break;
                default:
                    break;
                }

                switch (optionInfo.getMouseMode()) {
                case ABSOLUTE:
                    this.mouseMode = 1;
                    break;
                case NORMAL:
                    this.mouseMode = 2;
                    break;
                case SINGLE:
                    this.mouseMode = 3;
                    break;
                default:
                    break;
                }

                autoSetWindowSize();
                resetToolbarLocation();
                if (kvmInfoRepository.getOptinoInfo().isImageOptionChanged() == true) {
                    self.changeScreenInfo(this.level, this.qualityMode);
                    kvmInfoRepository.getOptinoInfo().setImageOptionChanged(false);
                }
                setScreenEncryption(this.encryptMode, kvmInfoRepository.getOptinoInfo().getImageEncryptKey());
                setMouseMode(this.mouseMode);
                optionInfo.setOptionChanged(false);
            }
        }
    }

    private class MouseResendTask extends TimerTask {
        /**
         * Replays the last stored mouse event.
         */
        public void run() {
            doMouseAction(lastMouseEventData);
        }
    }

    public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {
        /**
         * On-screen toolbar plus the menu items the menubar reuses. Buttons and items are
         * identified by their component names, which actionPerformed compares, so renaming one
         * also changes which branch it reaches.
         */
        private JButton moveOSDButton;
        private JButton setHotKeyButton;
        private JButton vStorageButton;
        private JButton vKeyboardButton;
        private JButton optionButton;
        private JButton scaleButton;
        private JButton exitButton;
        private JButton setPowerButton;
        private JButton userListButton;
        private JButton uiSwitchButton;
        private JButton hotPlugButton;
        private JButton macroButton;
        private JMenuItem setHotKeyItem;
        private JMenuItem vStorageItem;
        private JMenuItem vKeyboardItem;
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
        private JCheckBoxMenuItem holdRightAltItem;
        private JCheckBoxMenuItem holdLeftAltItem;
        private JMenu rightWinKeyItem;
        private JCheckBoxMenuItem rightWinHoldItem;
        private JMenuItem rightWinTypeItem;
        private JMenu leftWinKeyItem;
        private JCheckBoxMenuItem leftWinHoldItem;
        private JMenuItem leftWinTypeItem;
        private JMenu macrosItem;
        private macroMenuItem CtrlAltDelItem;
        private macroMenuItem Alt_TabItem;
        private macroMenuItem Alt_EscItem;
        private macroMenuItem Ctrl_EscItem;
        private macroMenuItem Alt_SpaceItem;
        private macroMenuItem Alt_EnterItem;
        private macroMenuItem Alt_HyphenItem;
        private macroMenuItem Alt_F4Item;
        private macroMenuItem Alt_PrntScrnItem;
        private macroMenuItem PrntScrnItem;
        private macroMenuItem F1Item;
        private macroMenuItem Alt_F1Item;
        private macroMenuItem PauseItem;
        private JCheckBoxMenuItem keyboardPassThroughItem;
        private JMenuItem softKeyboardItem;
        private JMenuItem fullScreenItem;
        private Icon moveOSDIcon;
        private Icon setHotKeyIcon;
        private Icon vStorageIcon;
        private Icon vKeyboardIcon;
        private Icon optionIcon;
        private Icon exitIcon;
        private Icon powerIcon;
        private Icon scaleIcon;
        private Icon userListIcon;
        private Icon uiSwitchIcon;
        private Icon hotPlugIcon;
        private Icon macroIcon;
        private Icon recIcon;
        public JLabel tipLabel;
        private JLabel ipLabel;
        private int pressedX;
        private int pressedY;
        public macroActionListener macroAL;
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
			// Menu items carry fixed English text until SetUILanguage relabels them.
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
			// Each macroMenuItem adds itself to macrosItem when built.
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
			for (int i = 0; i < size; i++) {
				KeymacrosInfo.KeyMacro keyMacro = infoRepository.getKeymacroInfo().getKeyMacro(i);
				if(keyMacro!=null){
					String name = keyMacro.getName();
					int keyCode = keyMacro.getKeyCode();
					int modifier = keyMacro.getModifier();
					macroMenuItem newKeyMacro = new macroMenuItem(macrosItem,
											name, ' ', keyCode, modifier);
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
			fullScreenItem.addActionListener(this);
			fullScreenItem.addMouseListener(this);
			tipLabel = new JLabel();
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
			// Null layout: buttons sit 23 pixels apart at y = 5 from x = 5, with power at x = 281;
			// a button whose icon failed to load gets no bounds and stays zero-sized.
			this.setSize(304, 77);
			this.setLayout(null);
			if (moveOSDIcon != null) {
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
				macroButton.setBounds(235, 5, macroIcon.getIconWidth(), macroIcon.getIconHeight());
			}
			if (powerIcon != null) {
				setPowerButton.setBounds(281, 5, powerIcon.getIconWidth(), powerIcon.getIconHeight());
			}
			tipLabel.setBounds(5, 29, 133, 19);
			ipLabel.setBounds(5, 53, 133, 19);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(235, 77);
		}

		public void enableButtons(boolean isEnable) {
			// The move and scale buttons are not affected.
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
			// Loads only when the code differs from the current one.
			if (kb != null && kb.mKeyboardPanel != null
					&& m_nLanguage != kb.mKeyboardPanel.m_nLanguage) {
				kb.mKeyboardPanel.m_nLanguage = m_nLanguage;
				kb.mKeyboardPanel.loadKeyboard(m_nLanguage);
			}
		}

		public void changeDialogSytle(boolean screenMode) {
			// Sets the static screnMode and moves each visible dialog into its internal frame
			// (full-screen style), or each visible internal frame back to its dialog.
			screnMode = screenMode;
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
					// Adding a Swing component to another container removes it from the old one,
					// so these panels move rather than copy.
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

		public void deFocusAllInFrame() {
			// setSelected can be vetoed; the exception is printed and the frames after the vetoed
			// one are left as they were.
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

		public void switchUIStyle() {
			// Applies the stored style: MENUBAR shows the menubar and hides this toolbar, OSD the
			// reverse.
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
    

    @Override
    public void actionPerformed(ActionEvent ev) {
      String actionCommand;

      // Dispatches on the source component's name, so every source must be an AbstractButton
      // carrying one of the names set in the constructor.
      actionCommand = ((AbstractButton)ev.getSource()).getName();
      
      if (actionCommand.equals("Move OSD")) {        
        // Ignore
      } else if (actionCommand.equals("Set Hotkey")) {    
        if(parent.isFullScreenMode)  frameSwitch(frameType.HOTKEY, true);
        else  frameSwitch(frameType.HOTKEY, false);
       
      } else if (actionCommand.equals("Virtual Storage")) {      
        if(parent.isFullScreenMode) frameSwitch(frameType.VIRTUALSTORAGE, true);
        else	frameSwitch(frameType.VIRTUALSTORAGE, false);
       
      } else if (actionCommand.equals("Virtual Keyboard")) {
        if(parent.isFullScreenMode) frameSwitch(frameType.VIRTUALKEYBOARD, true);
        else    frameSwitch(frameType.VIRTUALKEYBOARD, false);       
      
     } else if (actionCommand.equals("Options")) {
    	  // Asks native code for current info, waits 500 ms, copies it into OptionInfo, then shows
    	  // the dialog.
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
    	  SwingUtilities.invokeLater(new Runnable() { 
    		  public void run() {    	           	   
    			  //resize window to the start size        	  
    			  parent.setResizable(true); 
    			  parent.pack();
    			  parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()); 
    		  }
          });  
      } else if (actionCommand.equals("Set Power On")) {    	  
         // After a power action, menu enablement follows the expected power state only when
         // isSynPowerStatus is on.
         setPowerOn(BootBiosFlag);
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
    	  // The flag drives the check mark, which is set explicitly on each click.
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
    	  // In full screen an internal confirm dialog inside the content pane is used instead of a
    	  // separate dialog window.
    	  if(parent.isFullScreenMode)  {    		 
    	      n = JOptionPane.showInternalConfirmDialog(parent.getContentPane(), Global.resUIString.getString("menu.exit") + "?", Global.resUIString.getString("ex.sure") + "?",
                JOptionPane.YES_NO_OPTION); 
    	  } else {    		  
    	      n = JOptionPane.showConfirmDialog(parent, Global.resUIString.getString("menu.exit") + "?", Global.resUIString.getString("ex.sure") + "?",
                      JOptionPane.YES_NO_OPTION);  
    	  } 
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

        switchUIStyle();
      } else if (actionCommand.equals("Start Record Remote Framebuffer") ||
      actionCommand.equals("Stop Record Remote Framebuffer")) {

      } else if (actionCommand.equals("Keyboard Mouse HotPlug")) { 
      	hotPlug();
      } else if (actionCommand.equals("Action Macro")) {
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
  	    // Writes mergeBI as JPEG to a timestamp-named file in the temp directory, then copies it
  	    // to the chosen path, appending .jpg when missing.
  	    tmpImagePath = System.getProperty("java.io.tmpdir") + 
					   System.getProperty("file.separator") +
					   System.currentTimeMillis() + ".data";
  	    if(tmpImagePath!= null && !tmpImagePath.isEmpty()) {
  	    	try {    	  
  	    		  tmpImage = new File(tmpImagePath);  	    		
  	    		  ImageIO.write(mergeBI, "jpg", tmpImage);
  	    	} catch (IOException ee) {  	    		
  	    		ee.printStackTrace();
  	    		// no snapshot to copy: the save below reports the failure
  	    		tmpImage.delete();
  	    	}
  	    }
  		saveImagePath = FullScreenFileChooser.showSaveDialog(parent, parent, new ImageFilter());
  		if(saveImagePath!= null && !saveImagePath.isEmpty()) {    			
  			if(tmpImage!= null) {
  				if(!saveImagePath.endsWith(".jpg")) {
  		            saveImagePath = saveImagePath.concat(".jpg");
  		        }
              CopyFile.copyfile(tmpImage, new File(saveImagePath));
  			}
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
      Object compObj = ev.getSource();
      if(compObj instanceof JPanel) {
        ev.consume();
      } else if(compObj instanceof JButton) {

        JButton c = (JButton)ev.getSource();
        // Hovering a button shows its tooltip text in tipLabel; leaving it restores the resolution
        // or "No Signal".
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
        self.requestFocusInWindow();  //return focus to remote view to capture keyboard input
        ev.consume();
      } else if(compObj instanceof JButton) {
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
          // New location is the toolbar's location plus the drag distance from the press point,
          // clamped to the shown picture: 640 wide with a 304-wide toolbar dragged to x 400 ends
          // at 336.
          int x = refPoint.x + (ev.getX() - pressedX);
          int y = refPoint.y + (ev.getY() - pressedY);

          // the picture as shown at the current scale
          final int shownWidth = self.getPreferredSize().width, shownHeight = self.getPreferredSize().height;

          //check the right and bottom
          if((x + (c.getParent().getWidth())) > shownWidth)
            x = (shownWidth) - c.getParent().getWidth();

          // Right and bottom are clamped before left and top. If the toolbar is wider or taller
          // than the shown picture, it ends up pinned at 0.
          if((y + (c.getParent().getHeight())) > shownHeight)
            y = shownHeight - c.getParent().getHeight();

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
      synchronized(lock) { //prevent toolbar redraw interface conflict
        doPreDraw = redraw;
      }
      if (doPreDraw) {

        g.setColor(Color.LIGHT_GRAY);
        // Rounded light grey background with 25-pixel corner arcs.
        g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 25, 25);

        // Fill the same rounded area through gm as well, at the toolbar's location.
        gm.setColor(Color.LIGHT_GRAY);
        gm.fillRoundRect(this.getX(), this.getY(), this.getWidth(), this.getHeight(), 25, 25);

      } else {
        Log.DLOG_INFO("toolbar skip redraw...");
      }
    }

    public class macroActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent ev) {
    	  
    	  // Macro menu items send their stored key combination; other items are matched by name.
    	  // The hold items send a down or up to match the check mark and record the hold for
    	  // processKeyEvent and closeRemoteVideo.
    	  if (ev.getSource().getClass().equals(macroMenuItem.class)) {
    		  ((macroMenuItem)ev.getSource()).dispatchHotKey();
    	  }else {
	    	  JMenuItem menuItem = (JMenuItem)ev.getSource();
	          String actionCommand = menuItem.getName();
	          
	          if (actionCommand.equals("Hold Right Alt Key")) {
	    		  macroHoldRightAlt = menuItem.isSelected(); 
	    		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
	    		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT);
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;   		  
	    		  keyboardAction(keyCode, scanCode, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0);
	    	  } else if (actionCommand.equals("Hold Left Alt Key")) {
	    		  macroHoldLeftAlt = menuItem.isSelected();
	    		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
	    		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
	    		  keyboardAction(keyCode, scanCode, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0);
	    	  }     	  else if (actionCommand.equals("Right Windows Key")) {        	  

	      	  } else if (actionCommand.equals("Hold Right Windows Key")) {
	      		  holdRightWin = menuItem.isSelected(); 
	      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
	    		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_RIGHT);
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      		  keyboardAction(keyCode, scanCode, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0); // 1:hold 0:release 
	      		 
	      	  } else if (actionCommand.equals("Type Right Windows Key")) {
	      		  // NORMAL mode sends down then up; STABLE sends one press-and-release (action 2).
	      		  if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
		      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_RIGHT);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
		      		  keyboardActionWithHold(keyCode, scanCode, extKey, 1, 0, 0, 0);
		      		  keyboardActionWithHold(keyCode, scanCode, extKey, 0, 0, 0, 0);
	      		  } else if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
	      			  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_RIGHT);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      			  keyboardActionWithHold(keyCode, scanCode, extKey, 2, 0, 0, 0);
	      		  }
	     	  }  else if (actionCommand.equals("Left Windows Key")) {	        	  

	      	  } else if (actionCommand.equals("Hold Left Windows Key")) {
	      		  holdLeftWin = menuItem.isSelected(); 
	      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
	      		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_LEFT);
	    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      		  keyboardAction(keyCode, scanCode, extKey, menuItem.isSelected() ? 1:0, 0, 0, 0);
	      		  
	      	  } else if (actionCommand.equals("Type Left Windows Key")) {
	      		  if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
		      		  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_LEFT);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
		      		  keyboardActionWithHold(keyCode, scanCode, extKey, 1, 0, 0, 0);
		      		  keyboardActionWithHold(keyCode, scanCode, extKey, 0, 0, 0, 0);
	      		  } else if(kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
	      			  int keyCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
		    		  int scanCode = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_LEFT);
		    		  int extKey =  KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
	      			  keyboardActionWithHold(keyCode, scanCode, extKey, 2, 0, 0, 0);
	      		  }
	     	  } else if (actionCommand.equals("Hold Left/Right Windows Key")) {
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
    }

        public class macroMenuItem extends JMenuItem {

            /**
             * Each item keeps its own HotKey copy. dispatchHotKey presses Ctrl, Shift and Alt as
             * set in the extended modifier mask, sends the key, then releases the modifiers in the
             * same order; for Ctrl+Alt+Del that is Ctrl down, Alt down, Delete, Ctrl up, Alt up.
             */
            private HotKey hotKey;

            macroMenuItem(JMenu jMenu, String text, char Mnemonic, int KeyCode, int KeyModifier) {
                super(text, Mnemonic);
                jMenu.add(this);
                hotKey = new HotKey(KeyCode, KeyModifier);
            }

            macroMenuItem(JMenu jMenu, String text, char Mnemonic, HotKey customizeHotKey) {
                super(text, Mnemonic);
                jMenu.add(this);
                hotKey = new HotKey(customizeHotKey.getKeyCode(), customizeHotKey.getModifier());
            }

            public void setHotKey(int KeyCode, int KeyModifier) {
                hotKey.setKeyCode(KeyCode);
                hotKey.setModifier(KeyModifier);
            }

            public void setHotKey(HotKey customizeHotKey) {
                hotKey.setKeyCode(customizeHotKey.getKeyCode());
                hotKey.setModifier(customizeHotKey.getModifier());
            }

            public HotKey getHotKey() {
                return hotKey;
            }

            //Transfer the Key to the action of Remote Keyboard and Mouse
            public void dispatchHotKey() {
                int keyAction = 0;
                Log.DLOG_INFO("KeyCode: " + hotKey.getKeyCode());
                Log.DLOG_INFO("KeyModifier: " + hotKey.getModifier());

                //Step 1. Press the modifier keys

                keyAction = 1;

                if ((hotKey.getModifier() & KeyEvent.CTRL_DOWN_MASK) != 0) { //CTRL key test
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                }

                if ((hotKey.getModifier() & KeyEvent.SHIFT_DOWN_MASK) != 0) { //SHIFT key test
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                }

                if ((hotKey.getModifier() & KeyEvent.ALT_DOWN_MASK) != 0) { //ALT key test
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                }

                //Step 2. Send Hotkey
                if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                    keyAction = 1;
                    int virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int scanCode = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);

                    keyAction = 0;
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanCode = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                    // STABLE mode sends the key as one call with keyAction 2, instead of separate
                    // down (1) and up (0) calls.
                    keyAction = 2;
                    int virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int scanCode = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                }

                //Step 3. Release Keys

                keyAction = 0;

                if ((hotKey.getModifier() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                }

                if ((hotKey.getModifier() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                }

                // Alt is not released while the left-Alt hold macro is on, so the hold survives
                // the macro.
                if ((hotKey.getModifier() & KeyEvent.ALT_DOWN_MASK) != 0 && !macroHoldLeftAlt) {
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, keyAction, 0, 0, 0);
                }
            }
        }
    }
	/**
	 * Dialog kinds that frameSwitch can move between stand-alone dialog and internal frame.
	 */
	private enum frameType {
		HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION, PRIVILEGE
	}
}
