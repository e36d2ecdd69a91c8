/*
 * Stand-in for the ShareSDK WeChat platform (see cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat(Context context) {
        super(context, NAME);
    }

    @Override
    protected void fillUserInfo(HashMap<String, Object> info, String userId, String nickName) {
        info.put("unionid", userId);
        info.put("nickname", nickName);
        info.put("headimgurl", "");
        info.put("sex", 0);
    }
}
