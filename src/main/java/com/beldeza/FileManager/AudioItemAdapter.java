/*
 * Binds each AudioRecord to a row with its name, radio button, time and seek bar, and plays a
 * streamed preview of the tapped track. Only one StreamingMediaPlayer is held, with selectedFile
 * naming its track: clickItem pauses, resumes or replaces it, and startPlayProgressUpdater polls
 * it every second on the handler to move the seek bar. The selected flags set here are what
 * AudioAxiManager reads on OK, and getAudioStreamer lets that dialog stop playback.
 */
package com.beldeza.FileManager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldeza.R;
import com.beldeza.Utils.StreamingMediaPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class AudioItemAdapter extends ArrayAdapter<AudioRecord> {

	private final Context context;
	/**
	 * The same list given to the ArrayAdapter, so getItem and this field see the same records and
	 * their selected flags.
	 */
	private final ArrayList<AudioRecord> audioItems;
	/**
	 * Null until the first click; a click on another track replaces it with a new streamer after
	 * interrupting the old one.
	 */
	private StreamingMediaPlayer audioStreamer;
	private final Handler handler = new Handler();
	/**
	 * Name of the track loaded in audioStreamer; getView shows the seek bar only in that track's
	 * row.
	 */
	private String selectedFile = "";
	/**
	 * Set when playback is started; when the seek bar is released while paused, playback resumes
	 * only if it is still true.
	 */
	private boolean keepPlaying = false;
	private Runnable progressUpdater;

	public AudioItemAdapter(Context context, int textViewResourceId, ArrayList<AudioRecord> objects) {
		super(context, textViewResourceId, objects);
		this.audioItems = objects;
		this.context = context;
	}

	public StreamingMediaPlayer getAudioStreamer() {
		return audioStreamer;
	}

	public static class ViewHolder {
		public TextView itemName;
		public RadioButton itemRadioButton;
		public SeekBar seekBar;
		public TextView itemTime;
		public ImageView itemImageView;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder1;
		final AudioRecord item;
		View row = convertView;
		ViewHolder holder;
		// Rows are recycled, so the holder found through the tag is reused instead of looking up
		// the views again.
		if (row == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.audio_item, null);
			holder.itemName = (TextView) row.findViewById(R.id.itemNameTextView);
			holder.itemRadioButton = (RadioButton) row.findViewById(R.id.itemRadioButton);
			holder.seekBar = (SeekBar) row.findViewById(R.id.seekaudio);
			holder.itemTime = (TextView) row.findViewById(R.id.itemTime);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		item = audioItems.get(position);
		if (item != null) {
			if (item.name.equals(selectedFile)) {
				holder.seekBar.setVisibility(View.VISIBLE);
				// A placeholder maximum; once playback runs, the progress updater sets it to the
				// player's duration.
				holder.seekBar.setMax(100);
			} else
				holder.seekBar.setVisibility(View.GONE);
			if (holder.itemName != null) {
				holder.itemName.setText(item.name);
			}
			if (holder.itemRadioButton != null) {
				holder.itemRadioButton.setChecked(item.selected);
			}
			// The millisecond duration is shown as minutes and seconds, so 95000 shows "01:35". A
			// zero duration shows no time.
			if (item.duration > 0) {
				holder.itemTime.setText(String.format(Locale.getDefault(), "%02d:%02d", item.duration / 60000, item.duration / 1000 % 60));
			} else
				holder.itemTime.setText("");
			holder1 = holder;
			// Listeners are set again on every bind so a recycled row acts on the item now at this
			// position.
			holder.itemRadioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickItem(v, v, parent, holder1, item);
				}
			});
			holder.itemName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name's parent is passed as radioContainer, so the radio in the same row
					// is checked.
					clickItem((View) v.getParent(), v, parent, holder1, item);
				}
			});

		}
		return row;
	}


	/**
	 * radioContainer is the radio or the row holding it, clickedView is the clicked view and parent
	 * is the list.
	 */
	private void clickItem(View radioContainer, View clickedView, ViewGroup parent, final ViewHolder holder, final AudioRecord item) {
		// Every visible radio is cleared so only the clicked row ends up checked; the tracks keep
		// the choice for rows bound later.
		for (int i = 0; i < parent.getChildCount(); i++) {
			RadioButton rb = (RadioButton) parent.getChildAt(i).findViewById(R.id.itemRadioButton);
			rb.setChecked(false);
		}
		for (AudioRecord record : audioItems)
			record.selected = record == item;
		((RadioButton) radioContainer.findViewById(R.id.itemRadioButton)).setChecked(true);
		holder.seekBar.setVisibility(View.VISIBLE);

		String musicFilename = item.name;
		String musicServer = "http://ssc1.music-service.example/MusicCollectionV16.ashx?get=";
		// Playing the clicked track pauses it; playing another one starts a new stream; when
		// nothing plays, the clicked track resumes if already loaded, or a new stream starts.
		if (audioStreamer != null && audioStreamer.isPlaying()) {
			if (selectedFile.equals(item.name)) {
				if (audioStreamer.isPlaying()) {
					audioStreamer.pause();
				} else {
					audioStreamer.start();
				}
				keepPlaying = false;
				// Removing the pending runnable stops the once-per-second progress loop while
				// paused.
				handler.removeCallbacks(progressUpdater);
			} else {
				holder.seekBar.setProgress(0);
				holder.seekBar.setSecondaryProgress(0);
				handler.removeCallbacks(progressUpdater);
				if (audioStreamer != null)
					audioStreamer.interrupt();
				selectedFile = item.name;
				audioStreamer = new StreamingMediaPlayer(context);
				// The track name is URL-encoded so spaces and symbols survive as a query value.
				audioStreamer.startStreaming(musicServer + Uri.encode(musicFilename));
				keepPlaying = true;
				startPlayProgressUpdater(holder.seekBar, item.duration);
			}
		} else {
			if (selectedFile.equals(item.name)) {
				audioStreamer.start();
				keepPlaying = true;
				startPlayProgressUpdater(holder.seekBar, item.duration);
			} else {
				holder.seekBar.setProgress(0);
				holder.seekBar.setSecondaryProgress(0);
				if (audioStreamer != null)
					audioStreamer.interrupt();
				selectedFile = item.name;
				audioStreamer = new StreamingMediaPlayer(context);
				audioStreamer.startStreaming(musicServer + Uri.encode(musicFilename));
				keepPlaying = true;
				startPlayProgressUpdater(holder.seekBar, item.duration);
			}
		}

		// Replaced on every click so it uses the current streamer and this row's seek bar.
		holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Because the bar's maximum is the player's duration, its progress can be passed
				// straight to seekTo; if playback is paused and keepPlaying is false, releasing
				// the bar does nothing.
				if (audioStreamer.isPlaying()) {
					audioStreamer.seekTo(holder.seekBar.getProgress());
				} else if (keepPlaying) {
					audioStreamer.start();
					audioStreamer.seekTo(holder.seekBar.getProgress());
				}

			}
		});

		// All seek bars are hidden, then the one in the clicked row is shown. clickedView's
		// grandparent is that row.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View rb = parent.getChildAt(i);
			SeekBar sk = (SeekBar) rb.findViewById(R.id.seekaudio);
			sk.setVisibility(View.GONE);
		}
		SeekBar s = (SeekBar) ((View) clickedView.getParent().getParent()).findViewById(R.id.seekaudio);
		s.setVisibility(View.VISIBLE);

	}

	/**
	 * Reschedules itself every second while playing. Once playback stops, it pauses and clears
	 * keepPlaying, which ends the loop. An IllegalStateException also ends it.
	 */
	private void startPlayProgressUpdater(final SeekBar seekBar, final int duration) {
		try {
			// Maximum and progress come from the player in the same units, so a track at half its
			// length shows the bar half full.
			seekBar.setMax(audioStreamer.getDuration());
			seekBar.setProgress(audioStreamer.getCurrentPosition());
			if (audioStreamer.isPlaying()) {
				progressUpdater = new Runnable() {
					public void run() {
						startPlayProgressUpdater(seekBar, duration);
					}
				};
				// The pending runnable is kept in progressUpdater so a pause can remove it.
				handler.postDelayed(progressUpdater, 1000);
			} else {
				keepPlaying = false;
				audioStreamer.pause();
			}
		} catch (IllegalStateException e) {
		}
	}
}
