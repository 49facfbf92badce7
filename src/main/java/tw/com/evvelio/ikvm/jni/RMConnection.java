package tw.com.evvelio.ikvm.jni;

import tw.com.evvelio.bean.ConnInfo;
import tw.com.evvelio.bean.UserInfo;

/**
 * The connection to the device, held by the native library.
 */
public class RMConnection {

    static {
        System.loadLibrary("ikvm");
    }

    /**
     * Opens, or opens again, the connection to the device; true when connected.
     */
    public static native boolean keepActive(ConnInfo connInfo);

    /**
     * Logs in on the open connection; 0 when the device accepts the account.
     */
    public static native int checkValidUser(UserInfo userInfo);

    /**
     * Asks the device to give the keyboard and mouse back to this session after a reconnect.
     */
    public static native void InputCtlHandover(int sessionID);
}
