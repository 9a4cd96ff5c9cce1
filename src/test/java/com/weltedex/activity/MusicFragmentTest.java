/*
 * Robolectric tests for the music page, page 3 of the screen PageHost builds. Device files are
 * created with a set length under Music on external storage and chosen through AudioPickerDialog,
 * whose list is navigated by item label. Online tracks are chosen from AudioAxiManager through
 * PageHost helpers. Each test then checks the AmemApp music fields and the page's label, and
 * tearDown closes the host and clears any maintenance notice a test set.
 */
package com.weltedex.activity;

import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.FileManager.AudioAxiManager;
import com.beldeza.FileManager.AudioItemAdapter;
import com.beldeza.FileManager.AudioPickerDialog;
import com.beldeza.R;
import com.beldeza.TestSupport;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    private PageHost host;
    private View page;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        host = new PageHost();
        page = host.page(3).getView();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        TestSupport.maintenance(null);
    }

    private String label() {
        return ((TextView) page.findViewById(R.id.musicNameTextView)).getText().toString();
    }

    private static File file(String name, long length) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing any content, which is all the size
            // checks below need.
            f.setLength(length);
        }
        return file;
    }

    private ListView openPicker() {
        page.findViewById(R.id.browseButton).performClick();
        PageHost.idle();
        // The picker is found by its fragment tag; once a file is chosen, the fragment is gone.
        AudioPickerDialog picker = (AudioPickerDialog) host.activity.getSupportFragmentManager().findFragmentByTag("tag");
        return (ListView) picker.getView().findViewById(R.id.audioPickerList);
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    private static void choose(ListView list, String item) {
        // Clicks the row at its label's position and idles so the picker's handling completes
        // before the next step.
        list.performItemClick(null, items(list).indexOf(item), 0);
        PageHost.idle();
    }

    @Test
    public void deviceFileIsChosenThroughThePickerAndCleared() throws Exception {
        File song = file("song.mp3", 4000);
        file("notes.txt", 10);
        // Registers a length of 185400 ms for the song, which becomes 185 in musicDuration with
        // the fraction dropped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(185400, 0));

        ListView list = openPicker();
        assertTrue(items(list).contains("Music/"));
        choose(list, "Music/");
        // Inside Music only .. and the mp3 are listed; notes.txt is left out.
        assertEquals(Arrays.asList("..", "song.mp3"), items(list));
        choose(list, "song.mp3");

        assertEquals("song.mp3", AmemApp.musicName);
        assertEquals(song.getPath(), AmemApp.musicFilePath);
        assertTrue(AmemApp.musicFromDevice);
        assertEquals(185, AmemApp.musicDuration);
        assertEquals("song.mp3", label());
        assertNull(host.activity.getSupportFragmentManager().findFragmentByTag("tag"));

        // Clear resets every music field, restores the no-music label and hides the clear button.
        page.findViewById(R.id.clearMusic).performClick();
        assertEquals("", AmemApp.musicName);
        assertEquals("", AmemApp.musicFilePath);
        assertFalse(AmemApp.musicFromDevice);
        assertEquals(0, AmemApp.musicDuration);
        assertEquals("No music chosen", label());
        assertEquals(View.GONE, page.findViewById(R.id.clearMusic).getVisibility());
    }

    @Test
    public void filesOver50MbAreRefusedAndUnplayableOnesGetNoDuration() throws Exception {
        // big.mp3 is one byte over 50 × 1024 × 1024 = 52428800 bytes and is refused; limit.mp3 is
        // exactly that size and accepted.
        file("big.mp3", 50L * 1024 * 1024 + 1);
        File limit = file("limit.mp3", 50L * 1024 * 1024);

        ListView list = openPicker();
        choose(list, "Music/");
        choose(list, "big.mp3");
        assertEquals("The music file is too large. Choose a file of up to 50 MB.", PageHost.message(PageHost.latest()));
        assertEquals("", AmemApp.musicName);
        assertFalse(AmemApp.musicFromDevice);

        // limit.mp3 has no media info registered, so choosing it must reset this earlier 77 to 0
        // rather than keep it.
        AmemApp.musicDuration = 77;
        list = openPicker();
        choose(list, "Music/");
        choose(list, "limit.mp3");
        assertEquals(limit.getPath(), AmemApp.musicFilePath);
        assertEquals(0, AmemApp.musicDuration);
    }

    @Test
    public void onlineTrackIsPreviewedAndChosen() throws Exception {
        page.findViewById(R.id.chooseFromCollectionButton).performClick();
        ListView list = PageHost.collection();
        // Previewing a track starts streaming it, and confirming releases the player before the
        // choice is stored.
        PageHost.preview(list, "evening_tone");
        AudioItemAdapter adapter = (AudioItemAdapter) list.getAdapter();
        assertTrue(adapter.getAudioStreamer().isPlaying());

        PageHost.confirmCollection();
        assertNull(adapter.getAudioStreamer().getMediaPlayer());
        assertEquals("evening_tone", AmemApp.musicName);
        assertEquals(1, AmemApp.musicDuration);
        assertFalse(AmemApp.musicFromDevice);
        assertEquals("evening_tone", label());
        assertNull(PageHost.shown(AudioAxiManager.class));
    }

    @Test
    public void trackTimesDoNotShiftWithAHalfHourTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is offset by five and a half hours, so a one-second duration formatted as a
        // local time would shift its minutes; the row must still read 00:01.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            page.findViewById(R.id.chooseFromCollectionButton).performClick();
            View row = PageHost.row(PageHost.collection(), "evening_tone");
            assertEquals("00:01", ((TextView) row.findViewById(R.id.itemTime)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void trackCheckedThenScrolledOutOfViewIsChosen() throws Exception {
        page.findViewById(R.id.chooseFromCollectionButton).performClick();
        ListView list = PageHost.collection();
        PageHost.preview(list, "night_tone");
        // Shrinks the list to one row's height so only one row stays in view; confirming must
        // still choose the checked track.
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, list.getChildAt(0).getHeight()));
        PageHost.idle();
        assertEquals(1, list.getChildCount());
        PageHost.confirmCollection();
        assertEquals("night_tone", AmemApp.musicName);
    }

    @Test
    public void collectionUnderMaintenanceShowsTheNotice() throws Exception {
        TestSupport.maintenance("Back at noon");
        page.findViewById(R.id.chooseFromCollectionButton).performClick();
        // The collection answers asynchronously, so the test waits for the dialog with the
        // maintenance title; the list then stays empty and no music is chosen.
        TestSupport.idleUntil(() -> PageHost.latest() != null && "Under maintenance".equals(PageHost.title(PageHost.latest())));
        assertEquals("Back at noon", PageHost.message(PageHost.latest()));
        assertEquals(0, ((ListView) PageHost.shown(AudioAxiManager.class).findViewById(R.id.musicListView)).getChildCount());
        assertEquals("", AmemApp.musicName);
    }
}
