/*
 * Stand-in for the ShareSDK Weibo platform (see cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo(Context context) {
        super(context, NAME);
    }

    @Override
    protected void fillUserInfo(HashMap<String, Object> info, String userId, String nickName) {
        info.put("name", nickName);
        info.put("avatar_large", "");
    }
}
