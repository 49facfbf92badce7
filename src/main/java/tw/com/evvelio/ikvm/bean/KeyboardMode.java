package tw.com.evvelio.ikvm.bean;

/**
 * NORMAL sends each key down and up as it happens; STABLE holds a down back and may send a click.
 */
public enum KeyboardMode {
    NORMAL, STABLE
}
