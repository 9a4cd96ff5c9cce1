/*
 * Robolectric tests for InboxActivity, which lists stored news rows together with rows it fetches
 * from the server and then saves to the database. Helpers write News rows through DataBaseHelper
 * before the screen opens. After each action they read the rows back to check persisted read flags
 * or deletion. open() runs the activity through its full lifecycle and waits for the list to fill.
 * Tests drive the screen through item clicks, options menu items, the list's multi-choice action
 * mode and buttons inside rows the adapter inflates.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.Utils.DataBaseHelper;
import com.beldeza.api.ApiServiceTest;
import com.beldeza.news.News;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<InboxActivity> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // The download test destroys the screen itself and sets controller to null, so this guard
        // keeps it from being torn down twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Builds a row with the given title, URLs and youtube flag; an empty URL leaves that action
     * out, so Beach ready's play button is hidden, and the youtube flag decides which filter the
     * row passes.
     */
    private static News video(String title, String play, String download, boolean youtube) {
        News n = new News(0, title, "", "", false, new Date());
        n.setNew(false);
        n.setPlayUrl(play);
        n.setDownloadUrl(download);
        n.setYoutube(youtube);
        return n;
    }

    /**
     * Every helper opens its own connection, and callers must close it, as store and stored do
     * before returning.
     */
    private DataBaseHelper db() throws Exception {
        DataBaseHelper db = new DataBaseHelper(app);
        db.createDataBase();
        db.openDataBase();
        return db;
    }

    private void store(News... rows) throws Exception {
        DataBaseHelper db = db();
        for (News n : rows) db.addNew(n);
        db.close();
    }

    private News stored(String title) throws Exception {
        DataBaseHelper db = db();
        News found = null;
        // Keeps the last row with a matching title, or null once the row has been deleted, so
        // assertions see what the activity actually persisted.
        for (News n : db.getNews(InboxActivity.FILTER.ALL)) if (n.getTitle().equals(title)) found = n;
        db.close();
        return found;
    }

    private InboxActivity open() throws Exception {
        controller = Robolectric.buildActivity(InboxActivity.class).setup();
        list = (ListView) controller.get().findViewById(R.id.inbox_list);
        // Every test stores at least one row and the server supplies three, so a count above three
        // means the list holds rows from both.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 3);
        return controller.get();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((News) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private View row(String title) {
        // Passing a null convertView makes the adapter inflate a fresh row for that position, so
        // clicks on it run the adapter's own handlers.
        return list.getAdapter().getView(rows().indexOf(title), null, list);
    }

    @Test
    public void showsStoredAndServerRowsAndOpensOne() throws Exception {
        store(video("Trip ready", "", "", false));
        InboxActivity a = open();
        assertEquals(4, rows().size());
        assertTrue(rows().containsAll(List.of("Trip ready", "Holiday logos", "Longer music", "New version")));
        // The New version row shows a string resource in place of its stored title.
        assertEquals(a.getString(R.string.new_version_inbox_title),
                ((TextView) row("New version").findViewById(R.id.inbox_item_text)).getText().toString());
        int pos = rows().indexOf("Longer music");
        // Clicking a row opens its full note in a dialog and marks only that row read; the other
        // server row stays unread.
        list.performItemClick(null, pos, pos);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Longer music", shadowOf(dialog).getTitle());
        assertEquals("The online music collection has new tracks.",
                ((TextView) dialog.findViewById(R.id.news_item_full_note)).getText().toString());
        assertTrue(stored("Longer music").isRead());
        assertFalse(stored("Holiday logos").isRead());
    }

    /**
     * Prepares the options menu so item 1235 exists, fires its action provider to open the filter
     * dialog, then picks a choice by its position in that dialog's list.
     */
    private static void filter(InboxActivity a, MenuBuilder menu, int choice) {
        a.onPrepareOptionsMenu(menu);
        menu.findItem(1235).getActionProvider().onPerformDefaultAction();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void filterAndRefresh() throws Exception {
        store(video("Trip ready", "", "", false), video("Channel upload", "", "", true));
        InboxActivity a = open();
        MenuBuilder menu = new MenuBuilder(a);
        // Choice 2 leaves only the non-youtube stored row, dropping both the youtube row and the
        // server rows.
        filter(a, menu, 2);
        TestSupport.idleUntil(() -> rows().equals(List.of("Trip ready")));
        store(video("Beach ready", "", "", false));
        // Item 1234 reloads the list: the row stored after opening appears while the earlier
        // filter still applies, giving two rows.
        a.onOptionsItemSelected(menu.findItem(1234));
        TestSupport.idleUntil(() -> rows().size() == 2 && rows().contains("Beach ready"));
        filter(a, menu, 3);
        // Choice 3 keeps only the youtube row.
        TestSupport.idleUntil(() -> rows().equals(List.of("Channel upload")));
    }

    private void action(String title, int item) {
        list.setItemChecked(rows().indexOf(title), true);
        // Checking a row starts the list's choice action mode, which ListView keeps in this
        // private field, so the test reads it by reflection to reach the mode's menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(item, 0));
    }

    @Test
    public void readUnreadAndDeleteSelected() throws Exception {
        store(video("Trip ready", "", "", false));
        open();
        // Per the assertions, item 110 marks the checked row read, 111 marks it unread again and
        // 120 deletes it from both the database and the list, leaving three rows.
        action("Trip ready", 110);
        assertTrue(stored("Trip ready").isRead());
        action("Trip ready", 111);
        assertFalse(stored("Trip ready").isRead());
        action("Holiday logos", 120);
        assertNull(stored("Holiday logos"));
        assertEquals(3, rows().size());
        assertFalse(rows().contains("Holiday logos"));
    }

    @Test
    @Config(shadows = ApiServiceTest.LegacyRequest.class)
    public void downloadsShareOneCompletionReceiverWhichTheScreenReleases() throws Exception {
        store(video("Beach ready", "", "https://collections.example/video/beach.mp4", false));
        open();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Counts the receivers already listening for download completion, so the assertions check
        // the change rather than an absolute number.
        int before = shadowOf(app).getReceiversForIntent(done).size();
        row("Beach ready").findViewById(R.id.inbox_item_download).performClick();
        row("Beach ready").findViewById(R.id.inbox_item_download).performClick();
        // Two download clicks add exactly one receiver, which the activity removes again when it
        // is destroyed.
        assertEquals(before + 1, shadowOf(app).getReceiversForIntent(done).size());
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(before, shadowOf(app).getReceiversForIntent(done).size());
    }

    @Test
    public void marketPlayAndDownload() throws Exception {
        store(video("Trip ready", "https://collections.example/video/trip.mp4", "", false),
                video("Beach ready", "", "https://collections.example/video/beach.mp4", false));
        InboxActivity a = open();
        // The New version row's link opens the app's market page and marks that row read.
        row("New version").findViewById(R.id.inbox_item_link).performClick();
        assertEquals("market://details?id=com.beldeza", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(stored("New version").isRead());

        row("Trip ready").findViewById(R.id.inbox_item_play).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("https://collections.example/video/trip.mp4", play.getDataString());
        assertEquals("video/*", play.getType());
        assertTrue(stored("Trip ready").isRead());

        View beach = row("Beach ready");
        // With an empty play URL, the row hides its play button and offers only download.
        assertEquals(View.GONE, beach.findViewById(R.id.inbox_item_play).getVisibility());
        beach.findViewById(R.id.inbox_item_download).performClick();
        // SDK 35's DownloadManager refuses the non-standard folder "SlideShowCreator", so the adapter
        // falls back to opening the address.
        assertEquals("https://collections.example/video/beach.mp4", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(stored("Beach ready").isRead());
    }
}
