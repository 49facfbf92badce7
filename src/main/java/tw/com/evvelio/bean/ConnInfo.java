package tw.com.evvelio.bean;

/**
 * Where and how the viewer connects: the device address and port, the host name ("NULL" when
 * none), the security (encryption) name shown in the title, and the language code from the start
 * ("NONE" when none).
 */
public class ConnInfo {
    private String ip;
    private int port;
    private String hostName = "NULL";
    private String secName = "NONE";
    private String langStr = "NONE";

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getHostName() { return hostName; }
    public String getSecName() { return secName; }
    public String getLangStr() { return langStr; }
    public void setLangStr(String langStr) { this.langStr = langStr; }
}
