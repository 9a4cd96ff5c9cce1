package com.weltedex.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TimeFragmentTest {

    private PageHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        host = new PageHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A tap at the right end of the bar, as a finger gives it. */
    private static void tapEnd(SeekBar bar) {
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        PageHost.idle();
    }

    @Test
    public void controlsSetTimeTypeSecondsAndTransition() {
        View time = host.page(1).getView();
        time.findViewById(R.id.timeRadio1).performClick();
        assertEquals(1, AmemApp.timeType);
        assertEquals(AmemApp.min_length_video, AmemApp.seconds);

        tapEnd((SeekBar) time.findViewById(R.id.secondsSeekBar));
        assertEquals(AmemApp.max_length_video, AmemApp.seconds);
        assertEquals(AmemApp.max_length_video + " s", ((TextView) time.findViewById(R.id.secondsTextView)).getText().toString());
        assertEquals(AmemApp.max_length_video, host.prefs().getInt("seconds", 0));
        assertEquals(1, host.prefs().getInt("timeType", 0));

        host.page(2).getView().findViewById(R.id.transitionRadio2).performClick();
        assertEquals(2, AmemApp.transitionType);
        assertEquals(2, host.prefs().getInt("transitionType", 0));
    }

    @Test
    public void musicLengthFixesSecondsAndPerPictureIsCapped() {
        AmemApp.musicDuration = 95;
        View time = host.page(1).getView();
        SeekBar bar = (SeekBar) time.findViewById(R.id.secondsSeekBar);
        time.findViewById(R.id.timeRadio2).performClick();
        assertEquals(2, AmemApp.timeType);
        assertEquals(95, AmemApp.seconds);
        assertFalse(bar.isEnabled());
        tapEnd(bar);
        assertEquals(95, AmemApp.seconds);

        // The music changes on its page: the length follows without the Time page shown again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/short.wav"), new ShadowMediaPlayer.MediaInfo(27000, 0));
        ((MusicFragment) host.page(3)).setMusicFile("/sdcard/Music/short.wav");
        assertEquals(27, AmemApp.seconds);

        time.findViewById(R.id.timeRadio0).performClick();
        assertEquals(0, AmemApp.timeType);
        assertEquals(10, AmemApp.seconds);
        tapEnd(bar);
        assertEquals(10, AmemApp.seconds);
        assertEquals(10, host.prefs().getInt("seconds", 0));
    }
}
