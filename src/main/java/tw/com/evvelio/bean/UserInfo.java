/*
 * Carries the name and password that RMConnection.checkValidUser passes to the device; both are
 * fixed at construction, with no setters.
 */
package tw.com.evvelio.bean;

/**
 * The account the viewer logs in with.
 */
public class UserInfo {
    private String userName;
    private String password;

    public UserInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() { return userName; }
    public String getPassword() { return password; }
}
