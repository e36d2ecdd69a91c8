/*
 * Stand-in for the ShareSDK QQ platform (see cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context, NAME);
    }

    @Override
    protected void fillUserInfo(HashMap<String, Object> info, String userId, String nickName) {
        info.put("nickname", nickName);
        info.put("figureurl_qq_2", "");
    }
}
