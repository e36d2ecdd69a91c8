/*
 * Base broadcast receiver whose onReceive only writes a debug log entry, tagged with the runtime
 * subclass's simple class name.
 */
package com.welneto.maomao.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welneto.maomao.log.Logger;

public class LoggingReceiver extends BroadcastReceiver {
    protected final String tag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(tag, "onReceive");
    }
}
