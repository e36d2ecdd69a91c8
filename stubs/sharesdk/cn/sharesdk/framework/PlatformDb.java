/*
 * Stand-in for the ShareSDK account store of one platform (see ShareSDK).
 */
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }
}
