package tw.com.evvelio.ikvm.ui;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.nio.ByteBuffer;
import java.util.TimerTask;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;
import tw.com.evvelio.ikvm.bean.HotKey;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.ikvm.bean.KeyboardMode;
import tw.com.evvelio.ikvm.util.KeyMap;
import tw.com.evvelio.util.Log;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

    private KVMInfoRepository kvmInfoRepository;
    private boolean replayRecord = false;
    private int[] cursorPosition;
    private ByteBuffer cursorBuffer;
    private Thread quickCursorThread;
    private boolean macroHoldLeftAlt;
    private TimerTask keepAliveTask;
    private Object protocolLock;
    private keyInfo taskKey;
    private keyInfo pressedKey;

    private enum frameType {
        HOTKEY,
        VIRTUALSTORAGE,
        VIRTUALKEYBOARD,
        OPTION,
        PRIVILEGE
    }

    public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {

        public class macroMenuItem extends JMenuItem {

            private HotKey hotKey;

            macroMenuItem(JMenu jMenu, String text, char Mnemonic, int KeyCode, int KeyModifier) {
                super(text, Mnemonic);
                jMenu.add(this);
                hotKey = new HotKey(KeyCode, KeyModifier);
            }

            /**
             * Copies the code and modifier into a new HotKey, so later changes to customizeHotKey
             * do not reach this item.
             */
            macroMenuItem(JMenu jMenu, String text, char Mnemonic, HotKey customizeHotKey) {
                super(text, Mnemonic);
                jMenu.add(this);
                hotKey = new HotKey(customizeHotKey.getKeyCode(), customizeHotKey.getModifier());
            }

            /**
             * Updates the existing HotKey in place, so any reference already returned by getHotKey
             * sees the new values.
             */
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
                int pressTime = 0;
                Log.DLOG_INFO("KeyCode: " + hotKey.getKeyCode());
                Log.DLOG_INFO("KeyModifier: " + hotKey.getModifier());

                //Step 1. Press the modifier keys

                pressTime = 1;

                if ((hotKey.getModifier() & KeyEvent.CTRL_DOWN_MASK) != 0) { //CTRL key test
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                }

                if ((hotKey.getModifier() & KeyEvent.SHIFT_DOWN_MASK) != 0) { //SHIFT key test
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                }

                if ((hotKey.getModifier() & KeyEvent.ALT_DOWN_MASK) != 0) { //ALT key test
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                }

                //Step 2. Send Hotkey
                if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                    pressTime = 1;
                    int virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int scanCode = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);

                    pressTime = 0;
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanCode = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                    // STABLE mode sends the key as one call with pressTime 2, instead of separate
                    // down (1) and up (0) calls.
                    pressTime = 2;
                    int virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int scanCode = KeyMap.VKtoHID(hotKey.getKeyCode());
                    int extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                }

                //Step 3. Release Keys

                pressTime = 0;

                if ((hotKey.getModifier() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                }

                if ((hotKey.getModifier() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                }

                // Alt is left held on the remote side when macroHoldLeftAlt is set, so only Ctrl
                // and Shift are released. Ctrl and Shift go up in the same order they went down,
                // not in reverse.
                if ((hotKey.getModifier() & KeyEvent.ALT_DOWN_MASK) != 0 && !macroHoldLeftAlt) {
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int scanCode = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanCode, extendedKey, pressTime, 0, 0, 0);
                }
            }
        }
    }

    private class keyInfo {

        /**
         * -1 marks a field that has not been set yet.
         */
        public int virtualKey = -1;
        public int scanKey = -1;
        public int extendedKey = -1;
        public boolean isFired = false;

        public keyInfo() {
        }
    }

    private class keepAliveTask extends TimerTask {

        @Override
        public void run() {
            // BlockThreadWithAbnormalConnect runs on every tick, before the acknowledgement is
            // sent.
            BlockThreadWithAbnormalConnect();
            sendKeepAliveAck();
        }
    }

    private class quickCursorThread implements Runnable {

        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            try {
                while (true) {
                    // While a recording is replayed, the cursor buffer is not read and runImage is
                    // not called. The loop just checks again every 50 ms.
                    if (replayRecord) {
                        Thread.sleep(50);
                        continue;
                    }

                    // Copies cursorPosition.length ints, starting at the buffer's current position
                    // and in the buffer's byte order.
                    cursorBuffer.asIntBuffer().get(cursorPosition);

                    if (cursorPosition[0] == 1) {
                        // runImage runs under protocolLock, so it cannot interleave with other
                        // work that takes the same lock.
                        synchronized (protocolLock) {
                            //Using native to redraw the background image
                            runImage();
                        }
                    }

                    //Poll faster while the background image has not arrived yet
                    if (cursorPosition[0] == 1) {
                        Thread.sleep(50);
                        continue;
                    }
                    // The loop only ends by interruption, which logs an error and stops the
                    // thread.
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Log.DLOG_ERR("quickCursorThread Failed");
                e.printStackTrace();
            }
        }
    }

    private class repeatKeyTask extends TimerTask {

        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            // Every tick sends another key down (1) for taskKey and never a key up. It then marks
            // pressedKey as fired, which is a separate field from taskKey.
            keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
            pressedKey.isFired = true;
        }
    }

}
