/*
 * Stand-in for a ShareSDK sign-in platform (see ShareSDK). showUser signs in the account that the
 * system property "sharesdk.user" names (its nickname from "sharesdk.nickname", else the same
 * text) and reports it with action 8 in the fields each platform uses; with no such property it
 * reports an error. Callbacks arrive on the main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(Context context, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Fills the user fields the way this platform names them.
     */
    protected abstract void fillUserInfo(HashMap<String, Object> info, String userId, String nickName);

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void removeAccount() {
        db.setUserId(null);
    }

    public void showUser(String account) {
        final String userId = System.getProperty("sharesdk.user");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (userId == null || userId.isEmpty()) {
                    listener.onError(Platform.this, ACTION_USER_INFOR,
                            new IllegalStateException("no " + getName() + " account signed in"));
                    return;
                }
                db.setUserId(userId);
                HashMap<String, Object> info = new HashMap<>();
                fillUserInfo(info, userId, System.getProperty("sharesdk.nickname", userId));
                listener.onComplete(Platform.this, ACTION_USER_INFOR, info);
            }
        });
    }
}
