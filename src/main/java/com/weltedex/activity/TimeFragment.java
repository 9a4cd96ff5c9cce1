/*
 * Edits the video-length settings: the radio group sets AmemApp.timeType and the seek bar sets
 * AmemApp.seconds. reloadState is the single place that clamps seconds to the current type's
 * range, saves the value only if clamping changed it, and pushes it back into both widgets. It
 * runs at creation, on resume, when the page becomes visible and after each type change, because
 * the limits and the music length live in statics that other code can change.
 */
package com.weltedex.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;

/**
 * Time page: AmemApp.timeType 0 means AmemApp.seconds per picture (1..PER_PICTURE_MAX), 1 means
 * seconds as the length of the whole video, 2 the same taken from AmemApp.musicDuration when there
 * is music (set by hand otherwise). For 1 and 2 the seconds stay within
 * AmemApp.min_length_video..max_length_video.
 */
public class TimeFragment extends HelpPageFragment {

    private static final int PER_PICTURE_MAX = 10;

    private RadioGroup timeTypeRadioGroup;
    private SeekBar secondsSeekBar;
    private TextView secondsTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.i("TimeFragment onCreateView");
        View view = inflater.inflate(R.layout.time_layout, container, false);
        setHasOptionsMenu(true);

        timeTypeRadioGroup = (RadioGroup) view.findViewById(R.id.timeTypeRadioGroup);
        secondsSeekBar = (SeekBar) view.findViewById(R.id.secondsSeekBar);
        secondsTextView = (TextView) view.findViewById(R.id.secondsTextView);

        // Called before the listeners are attached, so the initial check and progress do not fire
        // them.
        reloadState();

        timeTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the two known buttons counts as type 0.
                if (checkedId == R.id.timeRadio1) {
                    AmemApp.timeType = 1;
                } else if (checkedId == R.id.timeRadio2) {
                    AmemApp.timeType = 2;
                } else {
                    AmemApp.timeType = 0;
                }
                // reloadState re-clamps seconds for the new type; for example, 45 s of whole video
                // becomes 10 when switching to per picture. The following save also stores the
                // type itself.
                reloadState();
                Utils.saveSettings(getActivity());
            }
        });

        secondsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in reloadState calls this listener too, with fromUser false, so only
                // user drags write the setting.
                if (fromUser) {
                    // Progress is an offset from the minimum: per picture, progress 4 gives 1 + 4
                    // = 5 seconds.
                    AmemApp.seconds = getMin() + progress;
                    secondsTextView.setText(getString(R.string.time_page_seconds, AmemApp.seconds));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved once when the drag ends rather than on every step.
                Utils.saveSettings(getActivity());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The limits can change after login, the music on its page.
        reloadState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has created the views, so the reload waits until
        // secondsSeekBar exists.
        if (isVisibleToUser && secondsSeekBar != null)
            reloadState();
    }

    private int getMin() {
        return AmemApp.timeType == 0 ? 1 : AmemApp.min_length_video;
    }

    private int getMax() {
        // Math.max keeps the range non-empty when max_length_video is below min_length_video, so
        // the seek bar's max never goes negative.
        return AmemApp.timeType == 0 ? PER_PICTURE_MAX : Math.max(AmemApp.min_length_video, AmemApp.max_length_video);
    }

    // Puts seconds into the range of the current type (type 2: the music's length) and shows it.
    public void reloadState() {
        int seconds = AmemApp.seconds;
        // Type 2 takes the music's length and locks the bar only when that length is positive;
        // otherwise it behaves like type 1.
        boolean fromMusic = AmemApp.timeType == 2 && AmemApp.musicDuration > 0;
        if (fromMusic)
            seconds = AmemApp.musicDuration;
        // Example: type 2 with music of 95 s and limits 10..60 gives 60; type 0 with a stored 45
        // gives 10.
        seconds = Math.min(Math.max(seconds, getMin()), getMax());
        if (seconds != AmemApp.seconds) {
            AmemApp.seconds = seconds;
            Utils.saveSettings(getActivity());
        }
        if (AmemApp.timeType == 1) {
            timeTypeRadioGroup.check(R.id.timeRadio1);
        } else if (AmemApp.timeType == 2) {
            timeTypeRadioGroup.check(R.id.timeRadio2);
        } else {
            timeTypeRadioGroup.check(R.id.timeRadio0);
        }
        secondsSeekBar.setEnabled(!fromMusic);
        // The max is set before the progress, because the bar would cut a progress above its old
        // max down to it.
        secondsSeekBar.setMax(getMax() - getMin());
        secondsSeekBar.setProgress(AmemApp.seconds - getMin());
        secondsTextView.setText(getString(R.string.time_page_seconds, AmemApp.seconds));
    }

    @Override
    protected int getHelpText() {
        return R.string.textTInfo;
    }

    @Override
    protected void setHelpShowAgain(boolean showAgain) {
        AmemApp.timeInfoShowAgain = showAgain;
    }

}
