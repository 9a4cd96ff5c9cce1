/*
 * Turns a broadcast into a launch of the ServiceMessage activity. It passes on the "type" extra
 * and, for type "under", also passes the "text" extra under the new key "under".
 */
package com.beldeza.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldeza.Utils.Logger;

public class Receiver extends BroadcastReceiver {

    public Receiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.i("Receiver onReceive");
        String type = "", under = "";
        if (intent != null) {
            if (intent.hasExtra("type")) {
                type = intent.getStringExtra("type");
                // Only "under" carries a second value. Every other type is passed on with no text.
                switch (type) {
                    case "under":
                        under = intent.getStringExtra("text");
                        break;
                }
            }
        }

        Intent i = new Intent();
        i.setClass(context, ServiceMessage.class);
        // NEW_TASK is needed to start an activity from a receiver's context. MULTIPLE_TASK and
        // EXCLUDE_FROM_RECENTS open the activity in its own task and keep it out of recents.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Empty values are left out. ServiceMessage then finds no "type" extra and keeps its empty
        // default.
        if (!type.equals(""))
            i.putExtra("type", type);
        if (!under.equals(""))
            i.putExtra("under", under);
        context.startActivity(i);

        Logger.i("Receiver " + type);
        Logger.i("Receiver " + under);
    }
}
