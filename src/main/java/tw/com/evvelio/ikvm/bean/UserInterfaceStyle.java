package tw.com.evvelio.ikvm.bean;

/**
 * The two UI styles: the on-screen toolbar or the menu bar.
 */
public enum UserInterfaceStyle {
    OSD, MENUBAR
}
