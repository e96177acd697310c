/*
 * Repeatedly sends an "is alive" broadcast, limited to this app's package, at a user-set interval.
 * startBroadcast and stopBroadcast share one static Handler and one static Runnable, and a new
 * start always cancels the previous loop, so at most one loop runs at a time.
 */
package com.lannodex.core.ui.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lannodex.core.api.account.user.LannoDexUserPreference;

public class KBMIsAliveBroadcaster {

    private static final Handler handler = new Handler();
    private static Runnable runnable;

    public static void startBroadcast(final Context context) {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        // The interval is in seconds and is turned into milliseconds below, so 30 reposts every
        // 30000 ms; zero or a negative value leaves broadcasting off.
        final int interval = LannoDexUserPreference.getInstance(context).getIsAliveInterval();
        if (interval > 0) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("KBM_NOTIFICATION_KBM_IS_ALIVE");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    // The runnable reposts itself, so the loop only ends when stopBroadcast or the
                    // next startBroadcast removes it.
                    handler.postDelayed(this, interval * 1000L);
                }
            };
            handler.post(runnable);
        }
    }

    public static void stopBroadcast() {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

}
