/*
 * Tests the slideshow page at pager position 6 against the API service used by ApiServiceTest,
 * with its request and download shadows installed. login() adds an account and waits until
 * MainActivity has a hash. upload() and writeNames() then seed server-side and on-device items
 * before showPage() switches to the page. ApiService fills the page, so every wait calls
 * runApiService() inside its condition to move queued service work on while polling. row() asks
 * the adapter for a new view, so assertions read what getView binds for that position now.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.Utils.Utils;
import com.beldeza.api.ApiService;
import com.beldeza.api.ApiServiceTest;
import com.beldeza.api.CollectionItem;
import com.weltedex.Utils.DownloadUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static com.beldeza.api.ApiServiceTest.V;
import static com.beldeza.api.ApiServiceTest.app;
import static com.beldeza.api.ApiServiceTest.collection;
import static com.beldeza.api.ApiServiceTest.get;
import static com.beldeza.api.ApiServiceTest.localFile;
import static com.beldeza.api.ApiServiceTest.remote;
import static com.beldeza.api.ApiServiceTest.runApiService;
import static com.beldeza.api.ApiServiceTest.upload;
import static com.beldeza.api.ApiServiceTest.writeNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApiServiceTest.LegacyRequest.class, ApiServiceTest.Downloads.class})
public class SlideShowsFragmentTest {

    private ActivityController<MainActivity> controller;
    // Set by showPage() and null until then.
    private SlideShowsFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void showsLocalRemoteAndPendingItemsWhichPlayAndShareAndTheAddTile() throws Exception {
        // Logging in provides the hash that upload() uses to put one server video named Party on
        // the account.
        login("slides1@mail.example");
        upload(AmemApp.email, AmemApp.hash, "slides1-a", "Party");
        // This local-only item's file exists on the device. With Party and the add tile, the page
        // shows three tiles.
        File file = localFile("Local.mp4");
        CollectionItem local = new CollectionItem();
        local.name = "Local";
        local.urlLocal = file.getPath();
        writeNames(local);
        showPage();
        showsItems(3);
        // Queues a pending item for a video still being created. It lands at position 1, ahead of
        // Party and Local.
        ApiService.startActionAddWaitId(app(), "Holiday", "slides1-new", System.currentTimeMillis());
        showsItems(4);

        assertEquals("Holiday", text(row(1), R.id.collection_item_name));
        assertEquals("Creating the video…", text(row(1), R.id.slideshow_status));
        View party = row(2);
        assertEquals("Party", text(party, R.id.collection_item_name));
        assertEquals("Tap to download", text(party, R.id.slideshow_status));
        // The trailing space is part of the lifetime text as the page builds it.
        assertEquals("Available for 1 d ", text(party, R.id.collection_item_lifetime));
        View localRow = row(3);
        assertEquals("Local", text(localRow, R.id.collection_item_name));
        // A downloaded item shows no download button.
        assertEquals(View.GONE, localRow.findViewById(R.id.collection_item_download).getVisibility());
        localRow.findViewById(R.id.collection_item_share).performClick();
        // Share starts a chooser that carries the ACTION_SEND intent as EXTRA_INTENT, and that
        // intent holds the file as EXTRA_STREAM.
        Intent send = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        localRow.findViewById(R.id.collection_item_play).performClick();
        Intent play = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(file), play.getData());
        assertEquals("video/*", play.getType());

        // Adds one picture first, so the test can show that tapping the add tile at position 0
        // clears the selection and returns the pager to page 0.
        AmemApp.imagesFiles.add(TestSupport.picture("a.png", 8, 8));
        row(0).findViewById(R.id.imageView).performClick();
        assertEquals(0, controller.get().mViewPager.getCurrentItem());
        assertTrue(AmemApp.imagesFiles.isEmpty());
    }

    @Test
    public void pendingItemOnARecycledRowKeepsItsImageAndPlaysNothing() throws Exception {
        login("slides5@mail.example");
        upload(AmemApp.email, AmemApp.hash, "slides5-a", "Party");
        CollectionItem local = new CollectionItem();
        local.name = "Local";
        local.urlLocal = localFile("Local.mp4").getPath();
        writeNames(local);
        showPage();
        showsItems(3);
        ApiService.startActionAddWaitId(app(), "Holiday", "slides5-new", System.currentTimeMillis());
        showsItems(4);
        // Local's cached thumbnail is removed before the row that showed Local is rebound.
        new File(Environment.getExternalStorageDirectory(), "SlideShowCreator/.thumb/Local.ej").delete();
        View recycled = row(3);
        // Rebinds the view that showed Local at position 3 to the pending item at position 1, as a
        // scrolling grid would.
        grid().getAdapter().getView(1, recycled, grid());
        // AsyncTask's serial executor runs tasks one at a time in order. Once this latch task
        // runs, every task queued before it has finished; the wait is bounded at 20 seconds.
        CountDownLatch thumbs = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(thumbs::countDown);
        assertTrue(thumbs.await(20, TimeUnit.SECONDS));
        // Delivers results those tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) recycled.findViewById(R.id.collection_item_image);
        // The pending item's animation is still there, so nothing loaded for Local replaced it.
        assertTrue(image.getDrawable() instanceof AnimationDrawable);
        image.performClick();
        // Tapping a pending item starts no activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheVideoFromTheServerAndTheDevice() throws Exception {
        login("slides2@mail.example");
        upload(AmemApp.email, AmemApp.hash, "slides2-a", "Trip");
        // remote() describes the server video with its address and index 0. Giving it a local path
        // makes it the downloaded copy.
        CollectionItem downloaded = remote("Trip", V + "slides2-a.mp4", 0);
        File file = localFile("Trip.mp4");
        downloaded.urlLocal = file.getPath();
        writeNames(downloaded);
        showPage();
        showsItems(2);
        // Waits until the first entry of collection() has an asset id above 0 before deleting.
        TestSupport.idleUntil(() -> collection().get(0).assetId > 0);

        row(1).findViewById(R.id.collection_item_delete).performClick();
        // Confirms the deletion in the dialog the delete button opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String collectionUrl = "http://collections.example/SendUserCollection.ashx?hash=" + AmemApp.hash;
        // Polls the server's collection until it is empty, calling runApiService each time so the
        // deletion proceeds.
        TestSupport.idleUntil(() -> runApiService() && read(collectionUrl).contains("\"collection\":[]"));
        // The device file is gone and only the add tile remains.
        assertFalse(file.exists());
        assertEquals(1, grid().getAdapter().getCount());
    }

    @Test
    public void downloadReportsSpaceAndConnectionAndShareStartsTheDownload() throws Exception {
        login("slides3@mail.example");
        upload(AmemApp.email, AmemApp.hash, "slides3-a", "Trip");
        showPage();
        showsItems(2);
        View trip = row(1);
        TextView errorText = (TextView) fragment.getView().findViewById(R.id.errorText);

        // No StatFs stats are registered yet, so storage reports no free space and the download is
        // refused in the error view.
        trip.findViewById(R.id.collection_item_download).performClick();
        assertTrue(errorText.getText().toString().startsWith("Not enough space to download \"Trip\""));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.errorView).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        trip.findViewById(R.id.collection_item_download).performClick();
        assertEquals("Could not download \"Trip\": no internet connection.", errorText.getText().toString());

        // Restores a connected Wi-Fi network, then registers 100 blocks for external storage, all
        // free and available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // Share on an item that is not yet downloaded asks first, and confirming starts the
        // download.
        trip.findViewById(R.id.collection_item_share).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The request queued under the id the app stored points at the server video.
        assertEquals(Uri.parse(V + "slides3-a.mp4"),
                shadowOf(shadowOf(dm).getRequest(Utils.getCurrentDownloadId(app()))).getUri());
        // Waits until the cached entry's status is 1; the row then reads Downloading….
        TestSupport.idleUntil(() -> runApiService() && collection() != null && collection().get(0).status == 1);
        assertEquals("Downloading…", text(row(1), R.id.slideshow_status));
    }

    @Test
    public void maintenanceIsShownInTheErrorView() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Puts the API into maintenance with a message. The page is expected to show the app's
        // under-construction string instead.
        TestSupport.maintenance("Back soon");
        showPage();
        View errorView = fragment.getView().findViewById(R.id.errorView);
        TestSupport.idleUntil(() -> runApiService() && errorView.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.api_service_error_under_contruction),
                text(fragment.getView(), R.id.errorText));
        // Once the error shows, the progress bar is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void finishedDownloadClosesItsQuery() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        showPage();
        // Clears cursors opened during setup, so only those opened while handling this download
        // are checked.
        ApiServiceTest.Downloads.opened.clear();
        long id = DownloadUtils.download(app(), V + "slides4-a.mp4", "Trip");
        // Simulates the DownloadManager completion broadcast for that id.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The isEmpty check keeps the loop below from passing with no cursors at all.
        assertFalse(ApiServiceTest.Downloads.opened.isEmpty());
        for (Cursor cursor : ApiServiceTest.Downloads.opened) assertTrue(cursor.isClosed());
    }

    private void login(String email) throws Exception {
        TestSupport.addGoogleAccount(email);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // hash starts empty and is filled once the activity's login has finished.
        TestSupport.idleUntil(() -> !AmemApp.hash.isEmpty());
    }

    private void showPage() {
        MainActivity activity = controller.get();
        // The one-argument setCurrentItem scrolls smoothly, and idling the looper lets the page
        // attach.
        activity.mViewPager.setCurrentItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Looks the page up by the FragmentPagerAdapter tag for position 6 under the pager's id.
        fragment = (SlideShowsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.mViewPager.getId() + ":6");
    }

    private void showsItems(int count) throws InterruptedException {
        // runApiService goes first so each poll moves the service on. The adapter can still be
        // null before the first load.
        TestSupport.idleUntil(() -> runApiService() && grid().getAdapter() != null && grid().getAdapter().getCount() == count);
    }

    private GridView grid() {
        return (GridView) fragment.getView().findViewById(R.id.gridView);
    }

    private View row(int position) {
        // Passing no recycled view makes the adapter inflate and bind a new row on every call.
        return grid().getAdapter().getView(position, null, grid());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Turns any failure of get into an AssertionError, so lambda conditions can call it without a
    // throws clause.
    private static String read(String url) {
        try {
            return get(url);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
