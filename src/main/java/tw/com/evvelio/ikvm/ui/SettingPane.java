package tw.com.evvelio.ikvm.ui;

// SKELETON - to be replaced
public class SettingPane {
    public boolean isFrameVisible() { return false; }
    public void showProperUI() {}
}
