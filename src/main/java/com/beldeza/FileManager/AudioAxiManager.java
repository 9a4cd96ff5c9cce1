/*
 * Lets the user pick one track from the server's music collection in a full-screen dialog. The
 * constructor inflates the layout, disables both buttons and runs ShowConnectingTask, whose
 * onPostExecute shows a progress dialog and starts the preparingFiles thread. That thread
 * downloads the list, fills audioFiles and the two maps, and sends one of three codes to a
 * Handler. The Handler fills an AudioItemAdapter or shows an error, enables the buttons and closes
 * the progress dialog. OK copies the checked track into AmemApp and calls OnFinishListener.ok; OK,
 * Cancel and Back all stop any preview through the adapter's streamer.
 */
package com.beldeza.FileManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.StreamingMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AudioAxiManager extends Dialog {

	private OnFinishListener mListener;
	private final Context mContext;
	private final Button okButton;
	private final Button cancelButton;
	private final ListView musicListView;

	/**
	 * Track names in server order; both maps are keyed by name, durations in milliseconds and
	 * lengths in kilobytes.
	 */
	private final ArrayList<String> audioFiles = new ArrayList<String>();
	private final Map<String, Integer> audioFilesDurations = new HashMap<String, Integer>();
	private final Map<String, Integer> audioFilesLengths = new HashMap<String, Integer>();
	private AudioItemAdapter audioFilesAdapter;
	private ProgressDialog dialog;
	/**
	 * Message codes the worker thread sends to the Handler; only their distinctness matters.
	 */
	private static final int COLLECTION_LOADED_OK_IDENTIFIER = 60110;
	private static final int COLLECTION_LOADED_FAILED_IDENTIFIER = 60111;
	private static final int COLLECTION_LOADED_UNDER = 60112;
	/**
	 * Started only from ShowConnectingTask.onPostExecute; a Thread can be started just once.
	 */
	private final Thread preparingFiles;
	/**
	 * Written by the worker thread before it sends COLLECTION_LOADED_UNDER, then read by the
	 * Handler as the alert message.
	 */
	private String strUnder = "";

	public AudioAxiManager(Context context) {
		super(context, R.style.Theme_Sherlock_Light_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
		setContentView(R.layout.pick_from_collection_layout);
		setCancelable(true);
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		musicListView = (ListView) findViewById(R.id.musicListView);
		// Both buttons stay disabled until the Handler receives any of the three results.
		cancelButton.setEnabled(false);
		okButton.setEnabled(false);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				mediaPlayerInterrupt();
				if (mListener != null)
					mListener.cancel();
				dismiss();
			}
		});
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Every track of the list is scanned, shown or scrolled away, and the first checked
				// one wins.
				for (int i = 0; audioFilesAdapter != null && i < audioFilesAdapter.getCount(); i++) {
					AudioRecord record = audioFilesAdapter.getItem(i);
					if (record.selected) {
						String musicFilename = record.name;
						if (!musicFilename.equals("")) {
							AmemApp.musicFromDevice = false;
							AmemApp.musicName = musicFilename;
							// Milliseconds become whole seconds, so 95000 gives 95 and 95999 also
							// gives 95.
							AmemApp.musicDuration = audioFilesDurations.get(musicFilename) / 1000;
							if (mListener != null)
								mListener.ok(musicFilename);
						}
						// The loop stops at the first checked track even when its name is empty,
						// so later checked tracks are ignored.
						break;
					}
				}
				mediaPlayerInterrupt();
				dismiss();
			}
		});

		// Bound to the looper of the thread running the constructor, so handleMessage can touch
		// views while the worker thread only posts codes.
		Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == COLLECTION_LOADED_OK_IDENTIFIER) {
					cancelButton.setEnabled(true);
					okButton.setEnabled(true);
					// A new, empty adapter is attached on every success and filled afterwards;
					// each add updates the list.
					audioFilesAdapter = new AudioItemAdapter(mContext, R.layout.audio_item, new ArrayList<AudioRecord>());
					musicListView.setAdapter(audioFilesAdapter);
					audioFilesAdapter.notifyDataSetChanged();
					for (String name : audioFiles) {
						audioFilesAdapter.add(new AudioRecord(name, false, audioFilesDurations.get(name), audioFilesLengths.get(name)));
					}
				} else if (msg.what == COLLECTION_LOADED_FAILED_IDENTIFIER) {
					cancelButton.setEnabled(true);
					okButton.setEnabled(true);
					new AlertDialog.Builder(mContext)
							.setTitle(mContext.getString(R.string.info))
							.setMessage(mContext.getString(R.string.access_failed))
							.setPositiveButton(mContext.getString(R.string.ok), null).show();
				} else if (msg.what == COLLECTION_LOADED_UNDER) {
					cancelButton.setEnabled(true);
					okButton.setEnabled(true);
					new AlertDialog.Builder(mContext)
							.setTitle(mContext.getString(R.string.error_under_title))
							.setMessage(strUnder)
							.setPositiveButton(mContext.getString(R.string.ok), null).show();
				}
				// The progress dialog is closed after any result; an IllegalArgumentException,
				// raised when its window is no longer attached, is ignored.
				try {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}
		};
		preparingFiles = new Thread() {
			public void run() {
				Logger.i("preparingFiles start");
				String result;
				HttpClient httpclient = new DefaultHttpClient();
				try {
					// A language setting of "default" is replaced by the device locale's language
					// code.
					String url = "http://ssc1.music-service.example/MusicCollectionV16.ashx?lang=" + (AmemApp.lang.equals("default") ? mContext.getResources().getConfiguration().locale.getLanguage() : AmemApp.lang);
					String file = "all";
					Logger.i(url);
					HttpPost httppost = new HttpPost(url + "&get=" + file);
					HttpResponse response = httpclient.execute(httppost);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					// Cleared before reading so a reload does not keep tracks from an earlier
					// list.
					audioFiles.clear();
					audioFilesDurations.clear();
					audioFilesLengths.clear();
					// Each line: name|duration|length in bytes
					while ((result = reader.readLine()) != null) {
						Logger.i("MusicCollectionV16: " + result);
						// Stopping here leaves the marker line in result, which the check after
						// the loop relies on; at normal end of stream result is null.
						if (result != null && result.contains("UNDERCONSTRUCTION"))
							break;
						// A line "Song|95000|2048000" stores duration 95000 and length 2000 for
						// Song; a line with fewer than three fields or a non-number throws and
						// ends in COLLECTION_LOADED_FAILED_IDENTIFIER.
						final String[] split = result.split("\\|");
						final String key = split[0];
						final int duration = Integer.valueOf(split[1]);
						final int lengthKb = Integer.valueOf(split[2]) / 1024;
						audioFilesDurations.put(key, duration);
						audioFilesLengths.put(key, lengthKb);
						audioFiles.add(key);
					}
					reader.close();
					if (result != null && result.contains("UNDERCONSTRUCTION")) {
						Logger.i("UNDERCONSTRUCTION!!!");
						// The text between the first colon and any later colon becomes the
						// message; a marker line without a colon throws and reports failure
						// instead.
						strUnder = result.split(":")[1];
						handler.sendEmptyMessage(COLLECTION_LOADED_UNDER);
						return;
					}
					handler.sendEmptyMessage(COLLECTION_LOADED_OK_IDENTIFIER);
				} catch (Exception e) {
					Logger.i(e);
					handler.sendEmptyMessage(COLLECTION_LOADED_FAILED_IDENTIFIER);
				} finally {
					// Shutting the manager down also closes the reply's stream after an error.
					httpclient.getConnectionManager().shutdown();
				}
			}
		};
		// The task waits briefly off the UI thread, then shows the progress dialog and starts the
		// download from onPostExecute.
		ShowConnectingTask showConnectingTask = new ShowConnectingTask();
		showConnectingTask.execute();


	}

	public void setOnFinishListener(OnFinishListener mListener) {
		this.mListener = mListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i("onCreate");
	}

	public interface OnFinishListener {
		public void ok(String name);

		public void cancel();
	}

	class ShowConnectingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Logger.i(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			super.onPostExecute(voids);
			Logger.i("onPostExecute");
			try {
				// If the window token is invalid, the exception is swallowed, preparingFiles never
				// starts and both buttons stay disabled.
				dialog = ProgressDialog.show(getContext(), getContext().getString(R.string.connecting), getContext().getString(R.string.connecting_2), true);
				preparingFiles.start();
			} catch (WindowManager.BadTokenException e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		mediaPlayerInterrupt();
		super.onBackPressed();
	}

	/**
	 * Interrupts the adapter's streamer and stops its player; it does nothing until a list has
	 * loaded and a track has been played.
	 */
	private void mediaPlayerInterrupt() {
		if (audioFilesAdapter != null) {
			StreamingMediaPlayer audioStreamer = audioFilesAdapter.getAudioStreamer();
			if (audioStreamer != null) {
				audioStreamer.interrupt();
				if (audioStreamer.getMediaPlayer() != null)
					audioStreamer.getMediaPlayer().stop();
			}
		}
	}
}
