/*
 * Handles push broadcasts by reading the intent extras and branching on the integer "action"
 * value. Action 10001 carries a byte payload that is parsed from JSON into a PushEventVO. Its
 * event type then picks which activity to start, in a new task. Action 10002 delivers a client id,
 * which is stored on the application singleton. Every bundle key and value is dumped only in debug
 * builds with a log level of at least 13.
 */
package com.welneto.maomao.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.common.LoggingReceiver;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.PushEventVO;
import com.welneto.maomao.ui.AtUserListActivity;
import com.welneto.maomao.ui.CmtUserListActivity;
import com.welneto.maomao.ui.LikeUserListActivity;
import com.welneto.maomao.ui.MsgDetailActivity;
import com.welneto.maomao.ui.UserListActivity;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.Gson;

/**
 * 接收推送消息
 */
public class PushMsgReceiver extends LoggingReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        Bundle bundle = intent.getExtras();
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "onReceive() action=" + bundle.getInt("action"));
            for (String key : bundle.keySet()) {
                Logger.debug(tag, "Bundle key:" + key);
                Logger.debug(tag, "Bundle value:" + bundle.get(key));
            }
        }

        // 根据push消息类型打开相应界面
        Intent it = new Intent();
        // A broadcast receiver's context is not an activity, so starting an activity from it needs
        // this flag.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any action other than 10001 or 10002 matches no case and the broadcast is ignored.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                // A missing payload means no activity is started for this push.
                if (payload != null) {
                    // Decodes with the platform default charset before Gson parses the text as a
                    // PushEventVO.
                    String data = new String(payload);
                    PushEventVO pushEvent = new Gson().fromJson(data, PushEventVO.class);
                    // Event types outside 0 to 4 reach the default branch and nothing is opened.
                    switch (pushEvent.getEventType()) {
                        case 0:
                            // For type 0 the event data must be a String. The id is put on the
                            // intent first, but the activity starts only when the id is non-empty.
                            String msgId = (String)pushEvent.getData();
                            it.setClass(context, MsgDetailActivity.class);
                            it.putExtra("com.welneto.maomao.extra_msg_id", msgId);
                            if (!AppUtils.isEmpty(msgId)) {
                                context.startActivity(it);
                            }
                            break;
                        case 1:
                            it.setClass(context, CmtUserListActivity.class);
                            context.startActivity(it);
                            break;
                        case 2:
                            it.setClass(context, LikeUserListActivity.class);
                            context.startActivity(it);
                            break;
                        case 3:
                            it.setClass(context, AtUserListActivity.class);
                            context.startActivity(it);
                            break;
                        case 4:
                            it.setClass(context, UserListActivity.class);
                            // Type 4 reuses the generic user list and passes 121 under the
                            // list-type extra.
                            it.putExtra("com.welneto.maomao.extra_user_list_type", 121);
                            context.startActivity(it);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10002:
                // 获取客户端唯一标识clientid
                String clientId = bundle.getString("clientid");
                // getString returns null when the key is absent, so a push without "clientid"
                // stores null.
                MaoMaoApplication.getInstance().setClientId(clientId);
                break;
        }
    }
}
