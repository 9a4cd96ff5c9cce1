/*
 * Handles the download-complete broadcast from DownloadManager. It looks up the finished download
 * by id and reads its title, source URI, size, status and local path. It then hands the result to
 * ApiService through startWakefulService, either to record a local path, to update a pending
 * status, or both. Finally it posts a single, replaced-in-place notification whose badge number
 * comes from a counter in the default preferences.
 */
package com.weltedex;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.beldeza.api.ApiService;
import com.beldeza.api.CollectionItem;
import com.weltedex.Utils.DownloadUtils;
import com.weltedex.activity.InboxActivity;
import com.weltedex.activity.MainActivity;

import java.util.Date;
import java.util.Set;

public class DownloadReceiver extends WakefulBroadcastReceiver {


	public static final int NOTIFICATION_ID = 32000;

	/**
	 * Set only when the cursor has a row, so a lookup that finds nothing reports whatever value
	 * the field already holds.
	 */
	boolean isSuccessful = false;
    private NotificationManager mNotificationManager;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.i("UP: DownloadReceiver!! "+intent.toString());
		Logger.i("UP: DownloadReceiver!! "+intent.getScheme());
		Logger.i("UP: DownloadReceiver!! "+intent.getType());
		// Assumes the broadcast carries extras; without them, getExtras() returns null and these
		// log lines throw.
		Logger.i("UP: DownloadReceiver!! "+intent.getExtras().toString());
		Set<String> keys = intent.getExtras().keySet();
		for(String key : keys){
			Logger.i("UP: DownloadReceiver!! "+intent.getExtras().get(key).toString());
		}
		
		// A missing id reads as 0, which matches no download and gives an empty cursor.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		 
		// Id of the download this app recorded as its own current one; it decides below whether
		// the local path is updated.
		long currDownloadId = Utils.getCurrentDownloadId(context);
		
		Logger.i("UP: DownloadReceiver!! "+currDownloadId);

		String uriString = "";
		String path = "";
		String title = "";
		String download_uri = "";
		long downloadedLength = 0;
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downManager.query(query);
		
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = c.getInt(columnIndex);
			
			Logger.i("UP: "+status);
			
			title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
			download_uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
			downloadedLength = Long.parseLong(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
			if(status == DownloadManager.STATUS_SUCCESSFUL) {
			    isSuccessful = true;
			    try{
			    	path = c.getString(c.getColumnIndex("local_filename"));
			    }
			    catch(Exception ex){
			    	Logger.i("DownloadReciver get path "+ex.toString());
					uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					path = Uri.parse(uriString).getPath();
			    }
			}
			else{	
			    isSuccessful = false;
			}
			Logger.i("UP: "+path);
			Logger.i("UP: "+title);
			Logger.i("UP: "+download_uri);
		}
		c.close();
		
		// Path stays "" when the download failed or was not found; it is null only if the cursor
		// returned null.
		if(path != null){
		
			// The local path is recorded only for the app's current download, or for a file whose
			// path contains "SlideShowCreator".
			if(downloadId == currDownloadId || path.contains("SlideShowCreator"))
			{
				Logger.i("UP: ok!");
				startWakefulService(context, ApiService.createIntentForUpdateLocalPath(context,download_uri, path, downloadedLength, CollectionItem.COLLECTION_STATUS_TAPTOLOAD));
			}
		}
		
		// Current download at "/sdcard/Movies/a.mp4": both intents are sent. Current download at
		// ".../SlideShowCreator/a.mp4": only the local-path intent is sent. An unrelated download
		// elsewhere: only the pending-status intent is sent.
		if(path == null || ! path.contains("SlideShowCreator")){
			startWakefulService(context, ApiService.createIntentForUpdatePendingStatus(context, download_uri, CollectionItem.COLLECTION_STATUS_TAPTOLOAD));
		}
		
		
		// Sent for every broadcast, including failed and unmatched downloads; only the wording
		// changes with isSuccessful.
		sendNotificationOk(context,title,isSuccessful);
	    DownloadUtils.flurryEvent("complete");
		
	}

	/**
	 * The fixed NOTIFICATION_ID makes each call replace the previous notification.
	 * FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent rather than creating
	 * a new one.
	 */
	private void sendNotificationOk(final Context context, final String showname, boolean isSuccessful) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);

		Bundle bundle = new Bundle();
		bundle.putBoolean(InboxActivity.EXTRA_UPDATE, true);
		bundle.putBoolean("goMySlide", true);
		notificationIntent.putExtras(bundle);

		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int numberNotify = defaultSharedPreferences.getInt("notify", 0);

		CharSequence tickerText = String.format(context.getString(R.string.notification_ticker_video_ready), showname);
		
		CharSequence contentText = "";
		if(isSuccessful) {
			contentText = String.format(context.getString(R.string.notification_ticker_video_ready_download), showname);
		}
		else{
			contentText = String.format(context.getString(R.string.notification_ticker_video_ready_undownload), showname);
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setTicker(tickerText)
		.setContentTitle(context.getString(R.string.app_name))
		.setSmallIcon(R.drawable.small_icon)
		.setAutoCancel(true)
		.setOngoing(false)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
		.setContentText(contentText)
		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
		.setWhen(new Date().getTime())
		.setNumber(++numberNotify);
		
		SharedPreferences.Editor userEditor = defaultSharedPreferences.edit();
		userEditor.putInt("notify", numberNotify);
		userEditor.commit();

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
