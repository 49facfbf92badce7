package tw.com.evvelio.bean;

/**
 * The device's platform version, as reported after login (0 until then).
 */
public class PlatformInfo {
    private int platformVer;

    public int getPlatformVer() { return platformVer; }
    public void setPlatformVer(int platformVer) { this.platformVer = platformVer; }
}
