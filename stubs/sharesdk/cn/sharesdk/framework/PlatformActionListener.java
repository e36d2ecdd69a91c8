/*
 * Stand-in for the ShareSDK callback interface (see ShareSDK).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> userInfo);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
