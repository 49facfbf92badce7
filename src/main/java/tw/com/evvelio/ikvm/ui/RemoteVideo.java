package tw.com.evvelio.ikvm.ui;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.KVMParam;
import tw.com.evvelio.ikvm.bean.HotKey;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.util.VideoRecorder;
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
        @Override
        public void run() {
            // The native catch loop starts only after the connection is marked normal.
            RemoteVideo.this.BlockThreadWithAbnormalConnect();
            RemoteVideo.this.catchLoop();
        }
    }

    /**
     * Requests a screen update when nothing has been received for a while.
     */
    private class FrameBufferRequestTask extends TimerTask {
        @Override
        public void run() {
            int count = RemoteVideo.this.getFrameBufferTxRxCount();
            if (count == 0) {
                RemoteVideo.this.mNoSendFrameBufferRequestCount++;
                // The counter grows by one for each 2 s tick with no frame-buffer traffic. A
                // refresh is requested only on the sixth idle tick in a row (more than 5, so about
                // 12 s) and only while the native FPS is 0. The counter then starts over.
                if (RemoteVideo.this.mNoSendFrameBufferRequestCount > 5 && RemoteVideo.this.getFPS() == 0) {
                    RemoteVideo.this.mNoSendFrameBufferRequestCount = 0;
                    RemoteVideo.this.updateImage();
                }
            } else if (count > 0) {
                // Any traffic restarts the idle count. A negative count leaves the counter
                // unchanged.
                RemoteVideo.this.mNoSendFrameBufferRequestCount = 0;
            }
        }
    }

    /**
     * Sends the KeepAlive ACK.
     */
    private class keepAliveTask extends TimerTask {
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
            // -1 in every code field means no key is stored.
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
        @Override
        public void run() {
            RemoteVideo.this.BlockThreadWithAbnormalConnect();
            try {
                while (true) {
                    if (RemoteVideo.this.replayRecord) {
                        Thread.sleep(50);
                        continue;
                    }
                    // This copies the first five ints of cursorBuffer, read from its start.
                    // Element 0 equal to 1 triggers a render.
                    RemoteVideo.this.cursorBuffer.asIntBuffer().get(RemoteVideo.this.cursorPosition);
                    if (RemoteVideo.this.cursorPosition[0] == 1) {
                        // runImage runs holding protocolLock, so it cannot overlap other code that
                        // synchronizes on the same lock.
                        synchronized (RemoteVideo.this.protocolLock) {
                            RemoteVideo.this.runImage();
                        }
                    }
                    // The loop polls every 50 ms while the flag is 1, and once a second otherwise.
                    // During replay it only sleeps, at 50 ms, and reads nothing.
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
        @Override
        public void run() {
            RemoteVideo.this.BlockThreadWithAbnormalConnect();
            RemoteVideo.this.keyboardActionWithHold(RemoteVideo.this.taskKey.virtualKey,
                    RemoteVideo.this.taskKey.scanKey, RemoteVideo.this.taskKey.extendedKey, 1, 0, 0, 0);
            // The key is marked as fired only after the repeated press has been sent.
            RemoteVideo.this.pressedKey.isFired = true;
        }
    }

    /**
     * Log Level Default 7
     */
    private int LogFilterLevel = 7;
    private int quickCursorRate = 0;
    
    //record whether or not need to redraw screen
    private boolean isDrawScreen = false;
    
    //record whether or not need to redraw cursor
    private boolean isDrawCursor = false;
    
    private boolean replayRecord = false;
    private boolean isSynPowerStatus = false;
    private int BootBiosFlag = 0;
    private boolean closeVSFlag = true;
    private boolean isRemoteVideoClosed = false;
    private boolean mIsWindowActived = true;
    private int mIsClientCapsLock = 0;
    private int mIsClientNumLock = 0;
    private int mIsClientScrollLock = 0;
    private int mIsHostCapsLock = 0;
    private int mIsHostNumLock = 0;
    private int mIsHostScrollLock = 0;
    private int autfixRetryCount = 0;
    private Rectangle expectBounds;
    private Rectangle originalBounds;
    private DisplayMode originalDM;
    private boolean isSkipMouseMoveData = false;
    private MouseEvent lastMouseEventData;
    private boolean ready = false;

    /**
     * Current dimension of the screen.
     */
    private int resWidth;
    private int resHeight;
    
    private int[] rawData;
    
    /**
     * Data buffers used by screen.
     */
    private DataBuffer dbInt;

    /**
     * Utility objects used by screen.
     */
    private WritableRaster writeableRaster;
    private ColorModel directCM;

    /**
     * Image associated with screen.
     */
    private BufferedImage bi;
    
    private BufferedImage mergeBI;
    private int mergeRawData[];
    private DataBuffer mergeDbInt;
    private WritableRaster mergeWriteableRaster;
    private ColorModel mergeDirectCM;
    private Graphics gm;

    /**
     * Cursor data buffer
     */
    private int cursorData[];
    private int cursorWidth;
    private int cursorHeight;
    private int cursorPosition[];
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
    
    private RescaleOp rescaleOp;
    private LookupOp lookupOp;
    private int rescaleBrightness;

    private ByteBuffer frameBuffer;
    private ByteBuffer cursorBuffer;
    private Timer scheduler;
    private Timer recScheduler;
    private Timer keyScheduler;

    private int refreshRate;
    private double refreshTime;
    private boolean noSignal;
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
    private Thread quickCursorThread;
    private Thread decodeThread;
    private Thread workerThread;
    private Thread networkThread;
    private Thread catchThread;
    public int sessionID;

    /**
     * Keyboard HotKey MacroSend flag
     */
    private boolean macroHoldRightAlt;
    private boolean macroHoldLeftAlt;
    private boolean holdRightWin;
    private boolean holdLeftWin;

    /**
     * Window items
     */
    public ToolBarWindow toolbar = null;
    public VirtualStorage vs = null;
    
    public HotKeyFrame hotKeyDialog = null;
    public OptionFrame optionDialog = null;
    public onScreenKeyboard kb = null;
	public static UserListFrame userListDialog = null;
	private JInternalFrame hotKeyInFrame = null;
	private JInternalFrame vsInFrame = null;
	private JPanel vsInFramePane = null;
	private JInternalFrame kbInFrame = null;
    private JInternalFrame optionInFrame = null;
	private JInternalFrame privilegeInFrame = null;

    public int thread_normal_start = 0;
    public int keyboardled = 0;
    private boolean ConnectionneedsRetry = false;
    private boolean isConnectionAlive = false;
    private HotKey[] hotkeys;
    private keyInfo pressedKey;
    private keyInfo taskKey;
    private repeatKeyTask rKeyTask;
    private int keySendingFilter;
    private boolean stepFrame = false;
    private boolean stopRender = false;
    public List<Rectangle> arrayList;
    public boolean fullFrameUpdate;
    private TimerTask frameBufferRequestTask;
    private TimerTask resetTask;
    private TimerTask keepAliveTask;
    private TimerTask optionTask;

    private InfoRepository infoRepository = null;
    private KVMInfoRepository kvmInfoRepository = null;

    private boolean redraw;
    private boolean vstorageEnabled;
    private long prevFullScreen;
    public static boolean screnMode;
    private boolean resStable = false;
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
        this.self = RemoteVideo.this;
        
        // initial all flags
        this.fullFrameUpdate = true;
        this.redraw = true;
        this.doDecode = true;
        this.noSignal = false;
        this.keyboardMouseEnabled = false;
        this.vstorageEnabled = false;
        // The connection is treated as alive until a retry reports otherwise.
        this.isConnectionAlive = true; // suppose alive;
        this.mouseState = 0;
        this.refreshRate = 0;
        this.refreshTime = 0;
        this.lastX = 0;
        this.lastY = 0;
        arrayList = new ArrayList<Rectangle>();
        pressedKeys = new ArrayList<Integer>();

        lock = new Object();
        protocolLock = new Object();
        // The array must exist before loadHotKey fills it. HotKeyFrame then receives this same
        // array.
        hotkeys = new HotKey[7];
        loadHotKey();
        hotKeyDialog = new HotKeyFrame(parent, info, kvminfo.getOptinoInfo(), hotkeys);
        // userListDialog is static, so each new RemoteVideo replaces the one shared by all
        // instances.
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
        resolution = new Dimension(resWidth, resHeight);
        
        // buffers are sized for the maximum resolution
        rawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
        // The backing array is sized for 1920x1200 (2,304,000 ints), but the DataBuffer only
        // exposes resWidth*resHeight of it. At 640x480 that is 307,200 ints, so a larger
        // resolution can reuse the same array.
        dbInt = new DataBufferInt(rawData, resWidth * resHeight);
        writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
        // These masks equal BAND_MASK: red is in the low byte, then green, then blue, and there is
        // no alpha. The raster and the color model must agree on this layout.
        directCM = new DirectColorModel(BITS_PER_PIXEL, 255, 65280, 16711680);
        bi = new BufferedImage(directCM, writeableRaster, false, null);
        rescaleBrightness = 0;

        mergeRawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
        // The merge buffer follows the same rule: a full-size array with a current-size view.
        mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
        mergeDirectCM = new DirectColorModel(BITS_PER_PIXEL, 255, 65280, 16711680);

        //create CursorBuffer
        cursorWidth = -1;
        cursorHeight = -1;
        cursorPosition = new int[5];
        cursorPositionClone = new int[5];
        // we upper bound the cursor size
        cursorData = new int[64 * 64];
        cursorDBInt = new DataBufferInt(cursorData, 64 * 64);
        cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, 64, 64, 64, BAND_MASK, null);
        cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, 255, 65280, 16711680);
        cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);

        // this is the RescaleOp to adjust the brightness of the captured frame buffer
        float brightnessScale = (rescaleBrightness + 100.0f) / 100.0f;

        float[] scales = { brightnessScale, brightnessScale, brightnessScale };
        // With zero offsets the op only scales each channel.
        float[] offsets = { 0.0f, 0.0f, 0.0f };
        rescaleOp = new RescaleOp(scales, offsets, null);

        // create an identity byte array used as palette for lookup
        byte[] lookup = new byte[256];
        // This is an identity table: every byte maps to itself, so the lookup leaves pixels
        // unchanged.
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
        // Native init must run after both direct buffers exist, because it receives them here.
        this.init(RemoteVideo.class, this.frameBuffer, this.cursorBuffer);

        // set focusable and add mouse listeners
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        // With traversal keys disabled, Tab and Shift+Tab reach this panel's key handling instead
        // of moving focus.
        this.setFocusTraversalKeysEnabled(false);

        // set layout and background color
        setLayout(null);
        setBackground(Color.WHITE);
        
        // The threads are only created here. go() starts them.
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
		 
		this.add(hotKeyInFrame);
		this.add(vsInFrame);
		this.add(kbInFrame);

        this.add(this.optionInFrame);
        this.add(this.privilegeInFrame);
        
        this.pressedKey = new keyInfo();
        this.taskKey = new keyInfo();
        // The repeat task is created once. A java.util.TimerTask cannot be scheduled a second
        // time, so re-scheduling this same instance throws IllegalStateException.
        this.rKeyTask = new repeatKeyTask();
        this.keySendingFilter = -1;
       
        this.toolbar = new ToolBarWindow();
        
        this.macroHoldRightAlt = false;
        this.macroHoldLeftAlt = false;
        this.holdRightWin = false;
        this.holdLeftWin = false;
        
        this.prevFullScreen = 0;
        
        try {
			// The Robot is static and created only once for all instances. If construction throws
			// AWTException, smmRobot stays null.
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
    	Preferences prefes = Preferences.userNodeForPackage(getClass());

		// KVMParam's three arrays must have at least hotkeys.length (7) entries. Preferences are
		// read as "<name>_KeyCode" and "<name>_Modifier", and the defaults apply when a preference
		// is unset.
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
        this.frameBufferRequestTask = new FrameBufferRequestTask();
        this.resetTask = new ResetTask();
        this.keepAliveTask = new keepAliveTask();
        this.optionTask = new OptionTask();

        // start scheduler and its tasks
        this.scheduler = new Timer();
        // All four tasks share this one Timer, so they run one at a time on its single thread.
        // keepAliveTask blocks in BlockThreadWithAbnormalConnect until thread_normal_start is 1,
        // and while it does, the other tasks on this scheduler are held back too. The first frame
        // request waits 10 s and then repeats every 2 s; the reset and option tasks run every 1 s,
        // and the keep-alive every 3 s.
        this.scheduler.schedule(this.frameBufferRequestTask, 10000, 2000);
        this.scheduler.schedule(this.resetTask, 10, 1000);
        this.scheduler.schedule(this.keepAliveTask, 10, 3000);
        this.scheduler.schedule(this.optionTask, 10, 1000);
    }

    private void cancelTasks() {
        // A cancelled Timer cannot be reused and all of its tasks are dropped. scheduleTasks
        // builds a new Timer.
        this.scheduler.cancel();
    }
    
    /**
     * try to reconnect with server when network failure occurs
     */
    private boolean connectionRetry() {
        boolean connected = false;

        try {
			// If the network thread is not running, no retry is requested and the method returns
			// false. Any exception also yields false.
			if (this.networkThread.isAlive()) {
				this.ConnectionneedsRetry = true;
				synchronized (this.networkThread) {
					// The wait ends when something notifies the networkThread monitor. A Thread's
					// monitor is also notified when that thread terminates. isConnectionAlive is
					// read only after that.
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
            // This converts the image scale percentage to a divisor. Example: at 50% the scale is
            // 2.0, so at 1024x768 x = 512 - toolbarWidth - 20 and y = 384 - toolbarHeight - 20.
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
    	// This busy-waits in 500 ms steps until the flag is exactly 1. Any other value, including
    	// 2, keeps the caller blocked.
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
        StringBuffer sb = new StringBuffer("KVM Native: ");
        
        // object[0] must be a String naming the level. Calling with no arguments throws outside
        // the try.
        String level = (String)object[0];
        for (Object obj:object)
            if (obj != level) sb.append(obj+" ");
        
        try {
	        // The second character of the level string selects the severity: for example, a level
	        // whose second character is '3' logs as an error. Digits 8 and 9 log nothing. A
	        // non-digit, or a level shorter than two characters, throws, and the exception is
	        // logged as an error instead.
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
    private static final int BITS_PER_PIXEL = 32;
    
    private static final int RED_MASK = 0x000000FF;
    private static final int GREEN_MASK = 0x0000FF00;
    private static final int BLUE_MASK = 0x00FF0000;
    /**
     * Red occupies the low byte. The DirectColorModel instances use the same masks in decimal.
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

    private VideoRecorder vr;
    private int videoFps = 4;
    
    /**
     * Native methods.
     */
    private native boolean setReplayRecord();
    private native void init(Class self, ByteBuffer frameBuffer, ByteBuffer cursorBuffer);
    private native void destory();

    private native void changeLEDstate(int port, int command, int flags, int bootflag, int qemuflag, int capslock, int numlock);
    private native int getLEDstate();
    private native void setLEDstate();
    public native void keyboardAction(int modifiers, int key, int key2, int modifiers2, int flags, int times, int ext);
    public native void doCatch(int port);
    public native void catchLoop();
    public native void stopCatch();
    private native int runImage();
    private native void updateImage();
    private native int getDecodeImage(int swap);
    private native void changeScreenInfo(int mode, int size);

    private native int getScreenLevel();
    private native int getScreenMode();
    private native int getFPS();
    private native void resetFPS();
    private native int getFrameBufferTxRxCount();
    private native int getNetTxBW();
    private native int getNetRxBW();
    private native void resetNetBW();
    public native void refresh();
    
    public native void mouseAction(int mode, int x, int y, int radj);
    private native int getMouseMode();
    private native void setMouseMode(int mode);
    public native void syncMouse();
    private native void updateInfo();
    private native void hotPlug();

    private native void setPowerOn(int kwm);
    private native void setPowerOff();
    private native void setSoftPowerOff();
    private native void setPowerReset(int kwm);
    private native int getPowerStatus();

    private native void setScreenUILang(int index, int countryID, int keyboardLayoutID);
    private native void getScreenUILang();
    private native int setScreenEncryption(int varble, String str);
    private native int getScreenEncMode();
    private native String getScreenEncKey();
    private native int getPlatVer();

    private native void setQosParameter(int upsteam, int device, int ledstateinit);
    public static native void sendPrivilegeCtrl(int cmd, int param, byte[] data);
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

    public int x_rel_org = 0, y_rel_org = 0;
    public int delta_x, delta_y;
    
    public long ledLockTime = System.currentTimeMillis();
    public int ledLock = 0;
    public long syncLedLockTime = System.currentTimeMillis();

    private boolean videoEnabled;

    private int mouseState, lastX;
    private int lastY;
    private TimerTask mouseResendTask;
    private Timer mouseResendScheduler;

    /**
     * currently fired key
     */
    private List<Integer> pressedKeys;

    private static Robot smmRobot = null;
    private boolean smm_cursor_hide = false;
  
    private Object protocolLock; //protocol atomic
    public String userName;
    
    private final Object lock;

}
