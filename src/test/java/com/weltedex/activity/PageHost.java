/*
 * Drives MainActivity under Robolectric for the page tests. The constructor builds the activity
 * and waits until both start-up dialogs are showing. page() switches the pager and returns the
 * fragment registered for that position, and menu() replays an options-menu selection. The static
 * helpers find dialogs among those Robolectric recorded as shown and press their buttons, then
 * drain the main looper so posted work has run before the caller asserts. The collection helpers
 * act on a showing AudioAxiManager, so they only work after something has opened it.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.FileManager.AudioAxiManager;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.news.NewsDialog;
import com.weltedex.Dialogs.HolydayDialog;
import com.weltedex.Utils.UriCreator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** MainActivity as the launcher starts it, with its start-up dialogs in, and the pages' shared steps. */
final class PageHost {

    /**
     * preview() registers media under this prefix plus a track name, so a tap plays only if the
     * player is given that same source.
     */
    private static final String PREVIEW = "http://ssc1.music-service.example/MusicCollectionV16.ashx?get=";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    PageHost() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // before the dialogs are awaited.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waiting for both start-up dialogs here keeps them from appearing mid-test, where they
        // would become the dialog latest() returns.
        TestSupport.idleUntil(() -> shown(HolydayDialog.class) != null && shown(NewsDialog.class) != null);
    }

    void close() {
        // Tears down in lifecycle order so pause, stop and destroy callbacks run before the next
        // test.
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T page(int index) {
        // With false the switch has no smooth scroll, so the fragment is attached once the looper
        // is idled.
        activity.mViewPager.setCurrentItem(index, false);
        idle();
        // Uses the tag format of FragmentPagerAdapter, e.g. index 4 gives
        // android:switcher:<R.id.pager>:4. The cast is unchecked, so a wrong T only fails where
        // the caller assigns it.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    void menu(int id) {
        // Inflates the activity's real options menu into a RoboMenu, then selects the item with
        // this id. If no item has the id, findItem gives null and that null is passed on.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("AMEM_Pref", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last matching dialog that is still showing, or null. Dismissed dialogs stay in
     * Robolectric's list, which is why isShowing is checked.
     */
    static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) found = type.cast(d);
        }
        return found;
    }

    /** The dialog shown last, when it is an AlertDialog. */
    static AlertDialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when nothing was shown or the latest dialog is not an AlertDialog.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static void click(AlertDialog dialog, int button) {
        // Idles after the click because button handlers may post work to the main looper.
        dialog.getButton(button).performClick();
        idle();
    }

    /** The online collection's list once the server's tracks are in it. */
    static ListView collection() throws Exception {
        // Throws NullPointerException when no AudioAxiManager is showing.
        ListView list = (ListView) shown(AudioAxiManager.class).findViewById(R.id.musicListView);
        // Waits for exactly three laid-out rows. With any other number of tracks the condition is
        // never met.
        TestSupport.idleUntil(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Only child views are searched, that is rows currently laid out, not every adapter item.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.itemNameTextView)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps a track of the collection: its preview starts. */
    static void preview(ListView list, String name) {
        // Robolectric's media player rejects data sources it has no info for, so 1500 ms of media
        // is registered for the preview before the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getContext(), UriCreator.createUriFromString(PREVIEW + name)),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        row(list, name).findViewById(R.id.itemNameTextView).performClick();
        idle();
    }

    static void confirmCollection() {
        // Presses the manager's OK button to accept the previewed track.
        shown(AudioAxiManager.class).findViewById(R.id.okButton).performClick();
        idle();
    }
}
