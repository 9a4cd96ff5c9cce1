/*
 * Lets the user choose a soundtrack from a device file or the online collection, or clear it, and
 * keeps the choice in AmemApp's music fields. onCreateView wires the browse, collection and clear
 * buttons. reloadState copies AmemApp.musicName into the label, and it runs again whenever the
 * PhotoFragment.ACTION_RELOAD broadcast arrives. The file path, the collection callback and the
 * clear button each update the label and then notify the host through
 * onMusicEventListener.setMusic. The public setMusicFile applies a file path that the caller
 * supplies.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.FileManager.AudioAxiManager;
import com.beldeza.FileManager.AudioItemAdapter;
import com.beldeza.FileManager.AudioPickerDialog;
import com.beldeza.FileManager.AudioRecord;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.StreamingMediaPlayer;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltedex.Main2Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicFragment extends SherlockFragment {

    private TextView musicNameTextView;
    private ImageButton clearMusicButton;
    private final ArrayList<String> audioFiles = new ArrayList<String>();
    private final Map<String, Integer> audioFilesDurations = new HashMap<String, Integer>();
    private final Map<String, Integer> audioFilesLengths = new HashMap<String, Integer>();
    private AudioItemAdapter audioFilesAdapter;
    private ListView musicListView;
    /**
     * Set in onAttach by casting the host activity; stays null when the cast fails, because the
     * exception is only logged.
     */
    onMusicEventListener someEventListener;

    /**
     * Creates a new fragment on each call and stores num in its arguments under "index".
     */
    public static MusicFragment newInstance(int num) {
        MusicFragment f = new MusicFragment();

        Bundle args = new Bundle();
        args.putInt("index", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.i("MusicFragment onCreateView");
        View view = inflater.inflate(R.layout.music_layout, container, false);
        setHasOptionsMenu(true);

        ImageButton browseButton = (ImageButton) view
                .findViewById(R.id.browseButton);

        ImageButton chooseFromCollectionButton = (ImageButton) view
                .findViewById(R.id.chooseFromCollectionButton);
        musicNameTextView = (TextView) view
                .findViewById(R.id.musicNameTextView);
        clearMusicButton = (ImageButton) view
                .findViewById(R.id.clearMusic);

        // Runs after the label and clear button are found, since reloadState writes to both.
        reloadState();

        browseButton.setOnClickListener(selectMusicFile());

        chooseFromCollectionButton
                .setOnClickListener(chooseMusicFileFromOnlineCollection());

        clearMusicButton.setOnClickListener(clearMusic());
        // Registered on the activity here and removed in onDestroyView, so reload broadcasts reach
        // this fragment only while its view exists.
        getActivity().registerReceiver(reloadBroadcastReceiver, new IntentFilter(PhotoFragment.ACTION_RELOAD));
        return view;
    }

    /**
     * A single receiver object per fragment, so the register and unregister calls refer to the
     * same instance.
     */
    private BroadcastReceiver reloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadState();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(reloadBroadcastReceiver);
    }

    //Восстанавливаем состояние экрана
    private void reloadState(){
        // Starts from the "has music" state, then switches to gray placeholder text and hides the
        // clear button when the name is empty; musicName must not be null here, since equals is
        // called on it.
        musicNameTextView.setText(AmemApp.musicName);
        musicNameTextView.setTextColor(Color.BLACK);
        clearMusicButton.setVisibility(View.VISIBLE);
        Logger.i("musicName "+AmemApp.musicName);
        if (AmemApp.musicName.equals("")) {
            musicNameTextView.setText(getString(R.string.sound_track_not));
            musicNameTextView.setTextColor(Color.GRAY);
            clearMusicButton.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // help menu item
        case Main2Activity.MENU_HELP:
            showHelp();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void showHelp() {
        try {
            // getActivity and getString throw IllegalStateException once the fragment is detached;
            // the catch below turns that into no dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.ab_help));
            View view = getSherlockActivity().getLayoutInflater().inflate(R.layout.info_photo_layout,null);
            final CheckBox showAgainCheckBox = (CheckBox) view.findViewById(R.id.InfoShowAgainCheckBox);
            // The checkbox always starts unchecked, and its state is written to
            // AmemApp.musicInfoShowAgain only when OK is pressed.
            showAgainCheckBox.setChecked(false);
            TextView text = (TextView) view.findViewById(R.id.textInfo);
            text.setText(Html.fromHtml(getString(R.string.textMInfo)), TextView.BufferType.SPANNABLE);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AmemApp.musicInfoShowAgain = showAgainCheckBox.isChecked();
                }
            });
            builder.show();
        }catch (IllegalStateException e){

        }
    }


    private View.OnClickListener selectMusicFile() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("music_page", "button",
                        "device_music", null);
                // Opens the device picker; this listener does not handle the path the user picks.
                AudioPickerDialog dialogFragment = AudioPickerDialog.newInstance();
                dialogFragment.show(getFragmentManager(), "tag");
            }
        };
    }


    public void setMusicFile(String filePath){
        File file = new File(filePath);
        // Accepts files up to 50 * 1024 * 1024 = 52,428,800 bytes. A larger file only gets an
        // error dialog and leaves the current choice unchanged, and a missing file reports length
        // 0, so it passes this check.
        if (file.length() <= 50 * 1024 * 1024) {
            // Reset first so that a file the player cannot prepare leaves a duration of 0 rather
            // than the previous track's value.
            AmemApp.musicDuration = 0;
            MediaPlayer mediaPlayer = new MediaPlayer();
            try{
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                // getDuration is in milliseconds and integer division keeps whole seconds, so
                // 185,400 ms becomes 185.
                AmemApp.musicDuration = mediaPlayer.getDuration() / 1000;
            }catch (Exception e){
            }
            // Released whether or not preparation succeeded, because the player is only used to
            // read the duration.
            mediaPlayer.release();
            musicNameTextView.setText(file.getName());
            musicNameTextView.setTextColor(Color.BLACK);
            clearMusicButton.setVisibility(View.VISIBLE);
            // The four AmemApp fields are written before the host is notified, so setMusic sees
            // the new file.
            AmemApp.musicFromDevice = true;
            AmemApp.musicName = file.getName();
            AmemApp.musicFilePath = file.getPath();
            someEventListener.setMusic();


        } else {
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.message_audio_size))
                    .setPositiveButton(getString(R.string.ok), null).show();
        }
    }


    private View.OnClickListener chooseMusicFileFromOnlineCollection() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("music_page", "button",
                        "online_music", null);
                AudioAxiManager audioAxiManager = new AudioAxiManager(getActivity());
                // On ok, the host is notified before musicFromDevice and musicName are written;
                // musicFilePath and musicDuration are not changed on this path, and cancel does
                // nothing.
                audioAxiManager.setOnFinishListener(new AudioAxiManager.OnFinishListener() {
                    public void ok(String name) {
                        musicNameTextView.setText(name);
                        musicNameTextView.setTextColor(Color.BLACK);
                        clearMusicButton.setVisibility(View.VISIBLE);
                        someEventListener.setMusic();
                        AmemApp.musicFromDevice = false;
                        AmemApp.musicName = name;
                    }

                    @Override
                    public void cancel() {
                    }
                });
                audioAxiManager.show();
            }
        };
    }


    private void showDialog() {
        final Dialog pickMusicFromCollectionDialog = new Dialog(getActivity(),R.style.Theme_Sherlock_Light_NoActionBar);
        pickMusicFromCollectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pickMusicFromCollectionDialog.setContentView(R.layout.pick_from_collection_layout);

        Button okButton = (Button) pickMusicFromCollectionDialog.findViewById(R.id.okButton);
        Button cancelButton = (Button) pickMusicFromCollectionDialog.findViewById(R.id.cancelButton);
        musicListView = (ListView) pickMusicFromCollectionDialog.findViewById(R.id.musicListView);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < musicListView.getChildCount(); i++) {
                    TextView nameTextView = (TextView) musicListView.getChildAt(i).findViewById(R.id.itemNameTextView);
                    RadioButton radioButton = (RadioButton) musicListView.getChildAt(i).findViewById(R.id.itemRadioButton);
                    if (radioButton.isChecked()) {
                        String name = nameTextView.getText().toString();
                        if (!name.equals("")) {

                            AmemApp.musicFromDevice = false;
                            AmemApp.musicName = name;
                            AmemApp.musicDuration = audioFilesDurations.get(name) / 1000;
                            musicNameTextView.setText(name);
                            musicNameTextView.setTextColor(Color.BLACK);
                            clearMusicButton.setVisibility(View.VISIBLE);
                            someEventListener.setMusic();
                        }
                        break;
                    }
                }
                mediaPlayerInterrupt();
                pickMusicFromCollectionDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mediaPlayerInterrupt();
                pickMusicFromCollectionDialog.dismiss();
            }
        });

        pickMusicFromCollectionDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK ) {
                    mediaPlayerInterrupt();
                }
                return false;
            }
        });


        audioFilesAdapter = new AudioItemAdapter(getActivity(), R.layout.audio_item, new ArrayList<AudioRecord>());
        musicListView.setAdapter(audioFilesAdapter);
        audioFilesAdapter.notifyDataSetChanged();

        for (String originalTitle : audioFiles) {
            audioFilesAdapter.add(new AudioRecord(originalTitle, false, audioFilesDurations.get(originalTitle), audioFilesLengths.get(originalTitle)));
        }
        pickMusicFromCollectionDialog.show();
    }


    private void mediaPlayerInterrupt() {
        if (audioFilesAdapter != null) {
            StreamingMediaPlayer audioStreamer = audioFilesAdapter.getAudioStreamer();
            if(audioStreamer != null){
                audioStreamer.interrupt();
            }
        }
    }


    private View.OnClickListener clearMusic() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("music_page", "button",
                        "clear_music", null);
                // Writes the empty values that reloadState treats as "no soundtrack", so a later
                // reload shows the same placeholder state.
                AmemApp.musicName = "";
                AmemApp.musicFilePath = "";
                AmemApp.musicFromDevice = false;
                AmemApp.musicDuration = 0;
                musicNameTextView.setText(getString(R.string.sound_track_not));
                musicNameTextView.setTextColor(Color.GRAY);
                clearMusicButton.setVisibility(View.GONE);
                someEventListener.setMusic();
            }
        };
    }

    /**
     * Copies AmemApp.musicName into the label in black; unlike reloadState it does not handle an
     * empty name or the clear button, and an exception such as a label not yet created is logged.
     */
    public void setMusic(){
        try{
            musicNameTextView.setText(AmemApp.musicName);
            musicNameTextView.setTextColor(Color.BLACK);
        }catch (Exception e){
            Logger.i(e);
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            someEventListener = (onMusicEventListener) activity;
        } catch (ClassCastException e) {
            Logger.i(e);
        }
    }

    /**
     * Host callback that runs after each change to the chosen soundtrack.
     */
    public interface onMusicEventListener{
        public void setMusic();
    }

}
