/*
 * Runs on the main looper and passes each message's data Bundle to the AppActivity's refresh, so a
 * message posted from any thread updates the UI there.
 */
package com.torvitra.solitaires.klondike2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AppHandler extends Handler {
    private AppActivity activity = null;

    public AppHandler(AppActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        this.activity.refresh(msg.getData());
    }
}
