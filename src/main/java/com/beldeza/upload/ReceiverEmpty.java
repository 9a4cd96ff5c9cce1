/*
 * Accepts a broadcast and only writes a log line.
 */
package com.beldeza.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldeza.Utils.Logger;

public class ReceiverEmpty extends BroadcastReceiver {

    public ReceiverEmpty() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.i("ReceiverCancel onReceive");
    }
}
