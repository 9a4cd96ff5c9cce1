/*
 * Feeds GcmIntentService the registration and message broadcasts a push service would send, then
 * checks what it stores, downloads, notifies and logs. deliver() broadcasts the intent, takes the
 * service intent the receiver started and runs GcmIntentService on it directly. push() adds a run
 * of the API service so that collection changes are written before the assertions read them. Video
 * messages update the item registered with ApiService.startActionAddWaitId, start a download or
 * remove the item; YouTube messages post a notification and add an inbox row.
 */
package com.weltedex;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.beldeza.AmemApp;
import com.beldeza.TestSupport;
import com.beldeza.Utils.DataBaseHelper;
import com.beldeza.api.ApiService;
import com.beldeza.api.ApiServiceTest;
import com.beldeza.api.CollectionItem;
import com.beldeza.news.News;
import com.weltedex.activity.InboxActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.beldeza.api.ApiServiceTest.V;
import static com.beldeza.api.ApiServiceTest.app;
import static com.beldeza.api.ApiServiceTest.collection;
import static com.beldeza.api.ApiServiceTest.runApiService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApiServiceTest.LegacyRequest.class, ApiServiceTest.Downloads.class})
public class GcmIntentServiceTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void registrationIsStoredAndAReadyVideoIsDownloadedIntoItsItem() throws Exception {
        // The registration id is expected both in the "Main2Activity" preferences and in
        // AmemApp.regid.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", app().getSharedPreferences("Main2Activity", Context.MODE_PRIVATE).getString("registration_id", ""));
        assertEquals("reg-42", AmemApp.regid);

        // The waiting item must exist before the push that names its waitid. The push then fills
        // its URLs and time, sets status 1, and queues download 0 into the public SlideShowCreator
        // folder as Beach.mp4.
        ApiService.startActionAddWaitId(app(), "Beach", "push1", System.currentTimeMillis());
        push("{\"type\":\"video\",\"status\":\"ok\",\"url\":\"" + V + "push1.mp4\",\"waitid\":\"push1\","
                + "\"showname\":\"Beach\",\"preview_url\":\"https://collections.example/thumb/push1.png\",\"createVideoTime\":5000}");
        List<CollectionItem> items = collection();
        assertEquals(1, items.size());
        assertEquals(V + "push1.mp4", items.get(0).urlRemote);
        assertEquals("https://collections.example/thumb/push1.png", items.get(0).thumbRemote);
        assertEquals(5000, items.get(0).createVideoTime);
        assertEquals(1, items.get(0).status);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("SlideShowCreator"), "Beach.mp4")),
                shadowOf(shadowOf(dm).getRequest(0)).getDestination());
    }

    @Test
    public void videoThatCannotBeDownloadedOrWasNotMadeIsReported() throws Exception {
        ApiService.startActionAddWaitId(app(), "Lake", "push2a", System.currentTimeMillis());
        ApiService.startActionAddWaitId(app(), "Sea", "push2b", System.currentTimeMillis() - 1000);
        // A ready message without a url cannot be downloaded, so the item moves to status 2 and
        // notification 32000 says so.
        push("{\"type\":\"video\",\"status\":\"ok\",\"waitid\":\"push2a\",\"showname\":\"Lake\"}");
        assertEquals("Your video \"Lake\" is ready but not downloaded yet. Tap to download it in My slideshows.", text(32000));
        assertEquals(2, collection().get(0).status);

        // An error message removes its item, leaving only push2a, and the same notification id now
        // shows the failure.
        push("{\"type\":\"video\",\"status\":\"error\",\"waitid\":\"push2b\",\"showname\":\"Sea\"}");
        assertEquals("Your video \"Sea\" could not be made.", text(32000));
        assertEquals(1, collection().size());
        assertEquals("push2a", collection().get(0).waitId);
    }

    @Test
    public void youtubeMessagesAreNotifiedAndKeptInTheInbox() throws Exception {
        // All three YouTube statuses post under id 32001, each replacing the previous text; only
        // the processing message carries a url.
        push("{\"type\":\"youtube\",\"status\":\"processing\",\"url\":\"https://video.example/w1\",\"showname\":\"Clip1\"}");
        assertEquals("\"Clip1\" is published on the video channel.", text(32001));
        push("{\"type\":\"youtube\",\"status\":\"rejected\",\"showname\":\"Clip2\"}");
        assertEquals("\"Clip2\" was rejected by the video channel.", text(32001));
        push("{\"type\":\"youtube\",\"status\":\"error\",\"showname\":\"Clip3\"}");
        assertEquals("\"Clip3\" could not be published on the video channel.", text(32001));

        // The database helper must be created and opened before reading and closed afterwards.
        // Each row is a note plus its play url, so the published row is matched together with the
        // url from its message.
        DataBaseHelper db = new DataBaseHelper(app());
        db.createDataBase();
        db.openDataBase();
        List<String> rows = new ArrayList<>();
        for (News news : db.getNews(InboxActivity.FILTER.YOUTUBE))
            rows.add(news.getNote() + " " + news.getPlayUrl());
        db.close();
        assertEquals(3, rows.size());
        assertTrue(rows.contains("\"Clip1\" is published on the video channel. https://video.example/w1"));
    }

    private static void push(String message) {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        runApiService();
    }

    /** Sends the intent the push service would and runs the service it starts. */
    private static void deliver(Intent intent) {
        runApiService();
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have started GcmIntentService, or the assertion fails; handleIntent
        // then runs the service's work synchronously.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private static String text(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
