package tw.com.evvelio.ikvm.ui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.util.TimerTask;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.OptionInfo;
import tw.com.evvelio.ikvm.jni.RMConnection;
import tw.com.evvelio.util.Global;
import tw.com.evvelio.util.Log;
import tw.com.evvelio.vstorage.VirtualStorage;

/**
 * Panel that shows the remote video, takes mouse input for it and hosts the toolbar.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

    private boolean doDecode;

    private Thread workerThread;

    private Viewer parent;
    private RemoteVideo self;
    private InfoRepository infoRepository;
    private KVMInfoRepository kvmInfoRepository;

    private int resWidth;
    private int resHeight;
    private int refreshRate;
    private double refreshTime;
    private boolean noSignal;
    private int recordTime;

    public int sessionID;
    public ToolBarWindow toolbar;
    public VirtualStorage vs;
    public OptionFrame optionDialog;

    private boolean isConnectionAlive = false;
    private boolean stopRender = false;
    private boolean keyboardMouseEnabled;
    private boolean vstorageEnabled;

    /**
     * Timer task that rebuilds the window title from per-interval counters and ten-sample rolling
     * averages, then resets those counters.
     */
    private class ResetTask extends TimerTask {

        private float[] mRx = new float[10];
        private float[] mTx = new float[10];
        private int[] mFps = new int[10];
        private int mCnt = 0;

        public void run() {
            float rx = 0;
            float tx = 0;
            String ipInfo = "iKVM Viewer v2.5.16 r01 [" + infoRepository.getConnInfo().getIp() + "] ";
            int fps = 0;
            String algo;
            String tmpS;
            float fAvgRx = 0;
            String sAvgRx = "";
            float fAvgTx = 0;
            String sAvgTx = "";
            int iAvgFps = 0;

            algo = infoRepository.getConnInfo().getSecName();
            recordTime++;
            // The literal string "NULL" marks a missing host name, so it is left out of the title.
            if (!"NULL".equals(infoRepository.getConnInfo().getHostName())) {
                ipInfo += infoRepository.getConnInfo().getHostName();
            }
            ipInfo += "Algo: " + algo;

            if (keyboardMouseEnabled == false) {
                ipInfo += " - Video Only";
            }

            // On platform version 0x59, resolutions wider than 1280 or taller than 1024 are
            // flagged in the title.
            if (infoRepository.getPlatformInfo().getPlatformVer() == 0x59 &&
                (resWidth > 1280 || resHeight > 1024)) {
                ipInfo += " - Out of Resolution";
            }

            // Cycles the recording dots 1, 2, 3 per tick. If recordTime overflows, the remainder
            // can go negative and the default case shows no dots.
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

            // The byte-count reading is scaled by 8 and divided by 1000, so 12500 shows as 100.0k.
            // The average always divides by all 10 slots, so before ten ticks have run the
            // unfilled zeros pull it down: a first reading of 50.0k averages 5.0k.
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
                ipInfo += " - Res:" + resWidth + " x " + resHeight + " - Tx: " + sAvgTx + " Rx: " + sAvgRx + " - FPS: " + Math.min(mFps[mCnt], refreshRate) + " (" + iAvgFps + ")" + " - Cursor FPS: " + quickCursorRate;
            } else {
                ipInfo += " - Res: " + resWidth + " x " + resHeight + " - Tx: " + sAvgTx + " Rx: " + sAvgRx + " - FPS: " + Math.min(mFps[mCnt], refreshRate) + " (" + iAvgFps + ")";
            }

            if (kvmInfoRepository.getOptinoInfo().isRecording() == true) {
                ipInfo += " - Recording" + tmpS;
            }

            parent.setTitle(ipInfo);

            // The counters are cleared only after the title is built, so each tick reports just
            // the interval since the previous run.
            resetFPS();
            resetNetBW();

            // refreshRate is zeroed here. The FPS shown is the smaller of frames counted and
            // refreshRate, so it reads 0 unless refreshRate is raised again before the next tick.
            refreshRate = 0;
            refreshTime = 0;
            quickCursorRate = 0;

            // Advances the ring-buffer slot through 0..9, so each array keeps the last ten ticks
            // and the oldest sample is overwritten next.
            mCnt = ++mCnt % 10;
        }
    }

    private Thread networkThread;
    private boolean ConnectionneedsRetry = false;

    /**
     * Background loop that reconnects when ConnectionneedsRetry is set and the video has not been
     * closed.
     */
    private class NetworkManager implements Runnable {
        public void run() {
            try {
                while (true) {
                    if (ConnectionneedsRetry == true && isRemoteVideoClosed == false) {
                        Log.DLOG_INFO("start to try re-connect");

                        // This local shadows the field and is copied back only after the retry
                        // loop ends.
                        boolean isConnectionAlive = false;
                        final int MAX_RETRY_TIMES = 5;
                        int MAX_COUNT = MAX_RETRY_TIMES;

                        // Scheduled tasks are cancelled and rendering paused before retrying. A
                        // successful attempt restarts both.
                        cancelTasks();
                        stopRender = true;

                        // Post-decrement gives exactly MAX_RETRY_TIMES attempts, here 5.
                        while (MAX_COUNT-- > 0) {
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

                                // Rendering resumes only after refresh, info, image and task
                                // scheduling all succeed. If every attempt fails, stopRender stays
                                // true.
                                stopRender = false;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // The flag is cleared even when all attempts failed, so no further retry
                        // runs until it is set again.
                        ConnectionneedsRetry = false;
                        RemoteVideo.this.isConnectionAlive = isConnectionAlive;
                        // Wakes any thread waiting on networkThread for the retry outcome.
                        synchronized (networkThread) {
                            networkThread.notifyAll();
                        }
                        // check again right away, without sleeping
                        continue;
                    }
                    // Polls the retry flag once per second.
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                Log.DLOG_ERR("exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * One-shot startup worker: fetches info and power state, waits for the platform version, then
     * builds menus and the toolbar.
     */
    private class LazyWorker implements Runnable {
        public void run() {
            // Blocks until the connection check lets this worker proceed, before any remote query.
            BlockThreadWithAbnormalConnect();

            updateInfo();
            int powerStatus = getPowerStatus();

            if (isSynPowerStatus) {
                // Bit 0 clear means powered off: only power-on is enabled. Otherwise off, soft-off
                // and reset are enabled.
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

            // Polls every 500 ms until a nonzero platform version arrives, or stops when decoding
            // is turned off.
            while (true) {
                int platVer = getPlatVer();

                if (platVer != 0) {
                    infoRepository.getPlatformInfo().setPlatformVer(platVer);

                    // Create Dynamic OptionFrame
                    switch (platVer) {

                    // The option frame depends on the platform version. Any other version leaves
                    // optionDialog unchanged.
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

            // Wakes threads waiting on workerThread once the platform version is settled or
            // decoding has stopped.
            synchronized (workerThread) {
                workerThread.notifyAll();
            }

            vs = new VirtualStorage(parent, infoRepository);

            parent.menuOption.add(toolbar.setHotKeyItem);
            parent.menuVDevice.add(toolbar.vStorageItem);
            parent.menuVDevice.add(toolbar.vKeyboardItem);

            parent.menuOption.add(toolbar.optionItem);
            parent.menuOption.add(toolbar.scaleItem);
            // The exit item is inserted at index 0, so it comes before anything already in that
            // menu.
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

            // The menu bar is attached only after every item has been added to it.
            parent.setJMenuBar(parent.menuBar);
            parent.getJMenuBar().setVisible(true);
            getScreenUILang();

            autoSetWindowSize();
        }
    }

    /**
     * Timer task that pushes changed viewer options (quality, encryption, mouse mode) to the
     * remote side.
     */
    private class OptionTask extends TimerTask {
        private int level;
        private int qualityMode;
        private int mouseMode;
        private int encryptMode;

        private GraphicsEnvironment ge;
        private GraphicsDevice gs;

        public void run() {
            OptionInfo optionInfo = kvmInfoRepository.getOptinoInfo();

            // Work happens only when options changed, and the flag is cleared at the end, so each
            // change is applied once per timer run.
            if (optionInfo.isOptionChanged() == true) /* get auto option info */{
                this.level = optionInfo.getImageQuality();
                // qualityMode and mouseMode reset to 0 each time, so unmatched enum values send 0.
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

                // encryptMode is not reset, so an unmatched type keeps the value from the previous
                // run, or 0 on the first.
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
                // Image quality is resent only when its own flag is set, and that flag is cleared
                // separately from the general one.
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

    /**
     * Replays the most recently recorded mouse event on each run.
     */
    private class MouseResendTask extends TimerTask {
        public void run() {
            doMouseAction(lastMouseEventData);
        }
    }

    private int quickCursorRate = 0;
    private boolean isSynPowerStatus = false;

    private MouseEvent lastMouseEventData;
    private boolean isRemoteVideoClosed = false;

    public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {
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
    }
}
