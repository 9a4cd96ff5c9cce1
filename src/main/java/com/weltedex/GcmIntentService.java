/*
 * Turns incoming push messages into local notifications, inbox entries and collection updates.
 * onHandleIntent reads the message type and, for regular messages, parses the JSON in the
 * "message" extra. It then branches on its "type" and "status" fields to one of the
 * sendNotification* helpers and, for videos, to updateItems. The helpers share the default
 * SharedPreferences counters "notify" and "notify_youtube" and a fixed set of notification IDs, so
 * each new notice replaces the previous one in its group. The wake lock taken by the receiver is
 * released at the end of onHandleIntent, after all of this work.
 */
package com.weltedex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.beldeza.R;
import com.beldeza.Utils.DataBaseHelper;
import com.beldeza.Utils.Logger;
import com.beldeza.api.ApiService;
import com.beldeza.api.CollectionItem;
import com.beldeza.news.News;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltedex.Utils.DownloadUtils;
import com.weltedex.activity.InboxActivity;
import com.weltedex.activity.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    static final String TAG = "GCMDemo";

    /**
     * Base notification ID for the video-result notices. The YouTube helpers post under 32001 and
     * the generic sendNotification posts under NOTIFICATION_ID-1, which is 31999. Posting again
     * with the same ID replaces the notice already shown, so each of the three groups shows at
     * most one notice at a time.
     */
    public static final int NOTIFICATION_ID = 32000;
    /**
     * Each sending helper fetches this again from the system before it posts, so it never has to
     * be set up before a helper runs.
     */
    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread, so the downloads, database
        // writes and preference commits below do not block the UI thread.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Message types other than send-error, deleted and message fall through every branch and
        // post nothing. Even then, the wake lock is still released at the end.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types
             * not handled here are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Each payload field starts at "" or 0, so a key missing from the JSON leaves that
                // default in place. For example, a payload of {"type":"youtube"} gives status "",
                // which is neither "processing" nor "rejected", so it reaches the YouTube failure
                // notice.
                JSONObject payload = null;
                String type = "";
                String status = "";
                String hash = "";
                String url = "";
                String waitId = "";
                String showname = "";
                String preview = "";
                long createVideoTime = 0;
                try {
                    // The whole push payload arrives as one JSON string under the "message" extra.
                    // A parse failure here, or a wrong-typed value read below, jumps straight to
                    // the JSONException handler, and nothing is posted.
                    payload = new JSONObject(extras.getString("message"));
                    if (payload.has("status"))
                        status = payload.getString("status");
                    if (payload.has("type"))
                        type = payload.getString("type");
                    if (payload.has("hash"))
                        hash = payload.getString("hash");
                    if (payload.has("url"))
                        url = payload.getString("url");
                    if (payload.has("waitid"))
                        waitId = payload.getString("waitid");
                    if (payload.has("showname"))
                        showname = payload.getString("showname");
                    if (payload.has("preview_url"))
                        preview = payload.getString("preview_url");
                    if (payload.has("createVideoTime"))
                        createVideoTime = payload.getLong("createVideoTime");

                    // Only "video" and "youtube" are handled. Any other type, including the ""
                    // default for a missing key, matches no case, so the message is dropped
                    // without any notice.
                    switch (type) {
                        case "video":
                            // The item is marked downloading when the download call returns,
                            // tap-to-load when anything in the try block throws, and failed when
                            // the server status is not "ok".
                            if (status.equals("ok")) {
                                try {
                                    Logger.i("GcmIntentService: start downloading");
                                    DownloadUtils.download(GcmIntentService.this, url, showname);
                                    // This runs inside the try, so an exception thrown here after
                                    // a completed download also takes the catch path. The item is
                                    // then updated again as tap-to-load and a notice is posted.
                                    updateItems(hash, url, waitId, showname, preview, createVideoTime, CollectionItem.COLLECTION_STATUS_DOWNLOADING);
                                } catch (Exception e) {
                                    Logger.i("GcmIntentService: set status tap to load");
                                    updateItems(hash, url, waitId, showname, preview, createVideoTime, CollectionItem.COLLECTION_STATUS_TAPTOLOAD);
                                    sendNotificationOk(showname);
                                }
                            } else {
                                Logger.i("GcmIntentService: collection creating faild");
                                updateItems(hash, url, waitId, showname, preview, createVideoTime, CollectionItem.COLLECTION_STATUS_FAILED);
                                sendNotificationFailed(hash, url, waitId, showname);
                            }
                            break;
                        // YouTube results are only reported through notices and inbox rows; no
                        // collection item is updated for them.
                        case "youtube":
                            // Only the exact strings "processing" and "rejected" get their own
                            // notice. Every other status, including a missing one, is reported as
                            // a failure.
                            if (status.equals("processing"))
                                sendNotificationOkYouTube(hash, url, waitId, showname);
                            else if (status.equals("rejected"))
                                sendNotificationRejectedYouTube(hash, url, waitId, showname);
                            else
                                sendNotificationFailedYouTube(hash, url, waitId, showname);
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed payload is only logged to the stack trace. The user sees nothing
                    // for that message.
                    e.printStackTrace();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Reports a failed YouTube job in two places. It posts a notice under ID 32001 that opens the
     * inbox, then writes a matching inbox row to the local database. This method and its two
     * YouTube siblings differ only in the message string and in whether the play URL is stored.
     */
    private void sendNotificationFailedYouTube(String hash, String url, String waitId, String showname) {
        int youtube_notification_ID = 32001;
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), InboxActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean(InboxActivity.EXTRA_UPDATE, true);
        notificationIntent.putExtras(extras);
        // The request code matches the notification ID. FLAG_UPDATE_CURRENT makes an existing
        // PendingIntent with this code take on the new extras instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, youtube_notification_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String tickerMessage = String.format(getString(R.string.video_youtube_failed), showname);

        SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(this);
        // "notify_youtube" counts the YouTube notices posted so far and is shared by all three
        // YouTube helpers. It defaults to 0 before the first notice.
        int notificationCount = user.getInt("notify_youtube", 0);

        // setNumber shows the count including this notice. With a stored value of 2, the badge
        // reads 3, and 3 is then written back, so the next notice shows 4.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setTicker(tickerMessage)
                        .setContentTitle(getString(R.string.inbox_youtube_title))
                        .setSmallIcon(R.drawable.small_icon)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(String.format(getString(R.string.video_youtube_failed), showname)))
                        .setContentText(String.format(getString(R.string.video_youtube_failed), showname))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setWhen(new Date().getTime())
                        .setNumber(notificationCount + 1);

        // The increment is saved with commit(), which writes synchronously before the notice is
        // posted. Because the count is never reset in this service, it keeps growing across
        // notices.
        notificationCount++;
        SharedPreferences.Editor user_editor = user.edit();
        user_editor.putInt("notify_youtube", notificationCount);
        user_editor.commit();

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(youtube_notification_ID, mBuilder.build());

        // createDataBase must run before openDataBase so that the database exists before it is
        // opened. An IOException from either step skips the insert and the close call, and is only
        // logged.
        DataBaseHelper db = new DataBaseHelper(getApplicationContext());
        try {
            db.createDataBase();
            db.openDataBase();
            // The inbox row repeats the notice's title and text and carries an empty play URL,
            // because a failed job has nothing to play.
            News news = new News(0, getString(R.string.inbox_youtube_title),
                    String.format(getString(R.string.video_youtube_failed), showname),
                    "", false, new Date());
            news.setPlayUrl("");
            news.setDownloadUrl("");
            news.setYoutube(true);
            news.setNew(false);
            db.addNew(news);
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a rejected YouTube job. It shares ID 32001 and the "notify_youtube" counter with the
     * other YouTube notices, so it replaces whichever of them is showing, and it also writes a
     * matching inbox row.
     */
    private void sendNotificationRejectedYouTube(String hash, String url, String waitId, String showname) {
        int youtube_notification_ID = 32001;
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), InboxActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean(InboxActivity.EXTRA_UPDATE, true);
        notificationIntent.putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getActivity(this, youtube_notification_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String tickerMessage = String.format(getString(R.string.video_youtube_reject), showname);

        SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(this);
        int notificationCount = user.getInt("notify_youtube", 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setTicker(tickerMessage)
                        .setContentTitle(getString(R.string.inbox_youtube_title))
                        .setSmallIcon(R.drawable.small_icon)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(String.format(getString(R.string.video_youtube_reject), showname)))
                        .setContentText(String.format(getString(R.string.video_youtube_reject), showname))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setWhen(new Date().getTime())
                        .setNumber(notificationCount + 1);

        notificationCount++;
        SharedPreferences.Editor user_editor = user.edit();
        user_editor.putInt("notify_youtube", notificationCount);
        user_editor.commit();

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(youtube_notification_ID, mBuilder.build());

        DataBaseHelper db = new DataBaseHelper(getApplicationContext());
        try {
            db.createDataBase();
            db.openDataBase();
            News news = new News(0, getString(R.string.inbox_youtube_title),
                    String.format(getString(R.string.video_youtube_reject), showname),
                    "", false, new Date());
            news.setPlayUrl("");
            news.setDownloadUrl("");
            news.setYoutube(true);
            news.setNew(false);
            db.addNew(news);
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a YouTube job that has reached "processing". It shares ID and counter with the other
     * YouTube notices.
     */
    private void sendNotificationOkYouTube(String hash, String url, String waitId, String showname) {
        int youtube_notification_ID = 32001;
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), InboxActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean(InboxActivity.EXTRA_UPDATE, true);
        notificationIntent.putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getActivity(this, youtube_notification_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String tickerMessage = String.format(getString(R.string.video_youtube_ready), showname);

        SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(this);
        int notificationCount = user.getInt("notify_youtube", 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setTicker(tickerMessage)
                        .setContentTitle(getString(R.string.inbox_youtube_title))
                        .setSmallIcon(R.drawable.small_icon)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(String.format(getString(R.string.video_youtube_ready), showname)))
                        .setContentText(String.format(getString(R.string.video_youtube_ready), showname))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setWhen(new Date().getTime())
                        .setNumber(notificationCount + 1);

        notificationCount++;
        SharedPreferences.Editor user_editor = user.edit();
        user_editor.putInt("notify_youtube", notificationCount);
        user_editor.commit();

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(youtube_notification_ID, mBuilder.build());

        DataBaseHelper db = new DataBaseHelper(getApplicationContext());
        try {
            db.createDataBase();
            db.openDataBase();
            News news = new News(0, getString(R.string.inbox_youtube_title),
                    String.format(getString(R.string.video_youtube_ready), showname),
                    "", false, new Date());
            // This is the only YouTube inbox row that keeps the push URL as its play URL; the
            // failed and rejected rows store "".
            news.setPlayUrl(url);
            news.setDownloadUrl("");
            news.setYoutube(true);
            news.setNew(false);
            db.addNew(news);
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a failed video job under NOTIFICATION_ID, using the "notify" counter that
     * sendNotificationOk also uses. No inbox row is written for this case.
     */
    private void sendNotificationFailed(String hash, String url, String waitId, String showname) {
        // remove the waiting entry by its wait id
        ApiService.startActionRemove(this, waitId, null);

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), InboxActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean(InboxActivity.EXTRA_UPDATE, true);
        notificationIntent.putExtras(extras);
        // Uses the same request code as sendNotificationOk. FLAG_UPDATE_CURRENT therefore replaces
        // the extras of whichever of the two PendingIntents was created last.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(this);
        int notificationCount = user.getInt("notify", 0);

        String tickerMessage = String.format(getString(R.string.notification_ticker_video_failed), showname);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setTicker(tickerMessage)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.small_icon)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(String.format(getString(R.string.notification_ticker_video_failed), showname)))
                        .setContentText(String.format(getString(R.string.notification_ticker_video_failed), showname))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setWhen(new Date().getTime())
                        .setNumber(notificationCount + 1);

        notificationCount++;
        SharedPreferences.Editor user_editor = user.edit();
        user_editor.putInt("notify", notificationCount);
        user_editor.commit();

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Posted when the download step throws, after the item has been set to tap-to-load. Despite
     * the name, it is not posted after a download that completes without error.
     */
    private void sendNotificationOk(String showname) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Unlike the other helpers, this one opens MainActivity rather than the inbox. It also
        // adds a "goMySlide" flag alongside the inbox update flag.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean(InboxActivity.EXTRA_UPDATE, true);
        extras.putBoolean("goMySlide", true);
        notificationIntent.putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(this);
        int notificationCount = user.getInt("notify", 0);

        String tickerMessage = String.format(getString(R.string.notification_ticker_video_ready), showname);
        // Three different strings are used for one notice. The ticker uses the ready text, the
        // collapsed line uses the "undownload" text, and the expanded big-text style uses the
        // "download" text.
        String message = String.format(getString(R.string.notification_ticker_video_ready_undownload), showname);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setTicker(tickerMessage)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.small_icon)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(String.format(getString(R.string.notification_ticker_video_ready_download), showname)))
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setWhen(new Date().getTime())
                        .setNumber(notificationCount + 1);

        notificationCount++;
        SharedPreferences.Editor user_editor = user.edit();
        user_editor.putInt("notify", notificationCount);
        user_editor.commit();

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(String msg) {
        // Posts the raw send-error or deleted-messages text. It sets no ticker and no counter, and
        // it does not touch the preference counts.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent gotoInbox = new Intent(this, MainActivity.class);
        gotoInbox.putExtra(InboxActivity.EXTRA_UPDATE, true);

        // Request code 0 with no flags means a matching PendingIntent that already exists is
        // reused as it is, without taking new extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                gotoInbox, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.small_icon)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setWhen(new Date().getTime());

        mBuilder.setContentIntent(contentIntent);
        // This is 31999, so these notices never replace the video or YouTube ones. They do replace
        // each other.
        mNotificationManager.notify(NOTIFICATION_ID-1, mBuilder.build());
    }

    /**
     * Reports one video result to the API layer as a single-item list. It sets the remote URL,
     * wait id, name, preview thumbnail, creation time and the given status; the hash argument is
     * not copied into the item. For example, a "video" payload with status "ok" and a download
     * that returns normally calls this once with COLLECTION_STATUS_DOWNLOADING.
     */
    private void updateItems(String hash, String url, String waitId, String showname, String thumb, long createVideoTime, int status) {
        CollectionItem item = new CollectionItem();
        item.urlRemote = url;
        item.waitId = waitId;
        item.name = showname;
        item.thumbRemote = thumb;
        item.createVideoTime = createVideoTime;
        item.status = status;

        ArrayList<CollectionItem> items = new ArrayList<>();
        items.add(item);
        Logger.i("Push item = " + item.toString());

        // The update request for the item is started before the refresh request below, so the
        // refresh comes after the status change it is meant to show.
        ApiService.startActionUpdate(this, items, false);

        ArrayList<String> collections = new ArrayList<>();
        // Only the remote collection is refreshed, so the list reloads with the item's new status.
        collections.add(ApiService.PARAM_COLLECTION_REMOTE);
        ApiService.startActionRefresh(this, collections, true);
    }
}
