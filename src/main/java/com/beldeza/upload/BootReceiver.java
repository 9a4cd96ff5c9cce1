/*
 * On any broadcast it receives, starts UploadService with an explicit intent, without checking the
 * intent's action.
 */
package com.beldeza.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent myIntent = new Intent(context, UploadService.class);
        // Start the service
        context.startService(myIntent);
    }
}
