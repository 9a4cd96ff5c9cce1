/*
 * On any broadcast, starts a NewsHelper fetch with the receiver's context. No listener is set
 * here, so fetched news is stored but not shown.
 */
package com.beldeza.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldeza.Utils.Logger;

public class NewsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.i("inbox: onReceive");
        NewsHelper newsHelper = new NewsHelper(context);
        newsHelper.getNews();
    }
}
