/*
 * Keeps every viewer option in one mutable object, starting from the defaults in its field
 * initialisers. The setters store whatever they are given, with no range checks and no locking, so
 * callers must keep the values valid and handle their own threading. The two change flags start
 * false, so nothing is flagged for the device until a writer raises one.
 */
package tw.com.evvelio.ikvm.bean;

import java.util.Locale;

/**
 * The option values the panel reads and the options dialog writes. optionChanged tells OptionTask
 * to push them to the device; imageOptionChanged tells it to resend quality and YUV mode.
 */
public class OptionInfo {
    /**
     * Defaults: scale 100, quality 5, YUV444, no video encryption, 30 fps with fps control off,
     * absolute mouse, normal keyboard, English layout.
     */
    private int imageScale = 100;
    private boolean autoResizeWindow = true;
    private UserInterfaceStyle userInterfaceStyle = UserInterfaceStyle.MENUBAR;
    private int imageQuality = 5;
    private YUVMode yuvMode = YUVMode.YUV444;
    private VideoEncryptMode imageEncryptType = VideoEncryptMode.ENC_NORMAL;
    /**
     * Null until setImageEncryptKey is called; the array is kept by reference, not copied, so
     * later changes the caller makes to it show in the next getImageEncryptKey.
     */
    private char[] imageEncryptKey;
    private int brightness;
    private boolean fpsControl;
    /**
     * fps keeps its value of 30 whether fpsControl is on or off; the two are set separately.
     */
    private int fps = 30;
    private MouseMode mouseMode = MouseMode.ABSOLUTE;
    private KeyboardMode keyboardMode = KeyboardMode.NORMAL;
    private int repeatKeyTimeout = 500;
    private Locale kbLayout = Locale.ENGLISH;
    private boolean toogleKeyboard = true;
    private boolean toogleMouse = true;
    private boolean playback;
    private boolean recording;
    /**
     * Neither flag clears itself when read, and raising one does not raise the other; resetting
     * each one is up to the code that calls its setter.
     */
    private boolean optionChanged;
    private boolean imageOptionChanged;

    public int getImageScale() { return imageScale; }
    public void setImageScale(int imageScale) { this.imageScale = imageScale; }
    public boolean isAutoResizeWindow() { return autoResizeWindow; }
    public void setAutoResizeWindow(boolean autoResizeWindow) { this.autoResizeWindow = autoResizeWindow; }
    public UserInterfaceStyle getUserInterfaceStyle() { return userInterfaceStyle; }
    public void setUserInterfaceStyle(UserInterfaceStyle style) { this.userInterfaceStyle = style; }
    public int getImageQuality() { return imageQuality; }
    public void setImageQuality(int imageQuality) { this.imageQuality = imageQuality; }
    public YUVMode getYuvMode() { return yuvMode; }
    public void setYuvMode(YUVMode yuvMode) { this.yuvMode = yuvMode; }
    public VideoEncryptMode getImageEncryptType() { return imageEncryptType; }
    public void setImageEncryptType(VideoEncryptMode type) { this.imageEncryptType = type; }

    /**
     * The key as the device takes it; "" when there is none.
     */
    public String getImageEncryptKey() { return imageEncryptKey == null ? "" : new String(imageEncryptKey); }
    /**
     * Passing null clears the key, after which the getter returns the empty string again.
     */
    public void setImageEncryptKey(char[] key) { this.imageEncryptKey = key; }
    public int getBrightness() { return brightness; }
    public void setBrightness(int brightness) { this.brightness = brightness; }
    public boolean isFpsControl() { return fpsControl; }
    public void setFpsControl(boolean fpsControl) { this.fpsControl = fpsControl; }
    public int getFps() { return fps; }
    public void setFps(int fps) { this.fps = fps; }
    public MouseMode getMouseMode() { return mouseMode; }
    public void setMouseMode(MouseMode mouseMode) { this.mouseMode = mouseMode; }
    public KeyboardMode getKeyboardMode() { return keyboardMode; }
    public void setKeyboardMode(KeyboardMode keyboardMode) { this.keyboardMode = keyboardMode; }
    public int getRepeatKeyTimeout() { return repeatKeyTimeout; }
    public void setRepeatKeyTimeout(int repeatKeyTimeout) { this.repeatKeyTimeout = repeatKeyTimeout; }
    public Locale getKbLayout() { return kbLayout; }
    public void setKbLayout(Locale kbLayout) { this.kbLayout = kbLayout; }
    public boolean isToogleKeyboard() { return toogleKeyboard; }
    public void setToogleKeyboard(boolean toogleKeyboard) { this.toogleKeyboard = toogleKeyboard; }
    public boolean isToogleMouse() { return toogleMouse; }
    public void setToogleMouse(boolean toogleMouse) { this.toogleMouse = toogleMouse; }
    public boolean isPlayback() { return playback; }
    public boolean isRecording() { return recording; }
    public boolean isOptionChanged() { return optionChanged; }
    public void setOptionChanged(boolean optionChanged) { this.optionChanged = optionChanged; }
    public boolean isImageOptionChanged() { return imageOptionChanged; }
    public void setImageOptionChanged(boolean imageOptionChanged) { this.imageOptionChanged = imageOptionChanged; }
}
