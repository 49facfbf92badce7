package tw.com.evvelio.ikvm.bean;

/**
 * Mouse modes: absolute position, relative (normal) and single mouse.
 */
public enum MouseMode {
    ABSOLUTE, NORMAL, SINGLE
}
