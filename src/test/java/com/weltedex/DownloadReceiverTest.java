/*
 * Checks how DownloadReceiver settles a collection item when the system download manager reports a
 * finished download, using shadows shared with ApiServiceTest. downloadFinished() stores an item
 * with status 1, starts a DownloadUtils request, sets its result on the shadow request and sends
 * ACTION_DOWNLOAD_COMPLETE. Each test then reads the item and the notification posted under
 * DownloadReceiver.NOTIFICATION_ID.
 */
package com.weltedex;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beldeza.TestSupport;
import com.beldeza.api.ApiServiceTest;
import com.beldeza.api.CollectionItem;
import com.weltedex.Utils.DownloadUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import static com.beldeza.api.ApiServiceTest.V;
import static com.beldeza.api.ApiServiceTest.app;
import static com.beldeza.api.ApiServiceTest.collection;
import static com.beldeza.api.ApiServiceTest.remote;
import static com.beldeza.api.ApiServiceTest.runApiService;
import static com.beldeza.api.ApiServiceTest.writeNames;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApiServiceTest.LegacyRequest.class, ApiServiceTest.Downloads.class})
public class DownloadReceiverTest {

    private static final String URL = V + "dl1.mp4";

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void finishedDownloadGivesTheItemItsFileAndTellsTheUser() throws Exception {
        downloadFinished(DownloadManager.STATUS_SUCCESSFUL);
        CollectionItem item = collection().get(0);
        // On success, the item points at the file named after the show in the public
        // SlideShowCreator folder, takes status 2, and takes the 4096 total size set on the
        // request.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory("SlideShowCreator"), "Beach.mp4").getPath(), item.urlLocal);
        assertEquals(2, item.status);
        assertEquals(4096, item.size);
        assertEquals("Your video \"Beach.mp4\" is ready. Tap to see it in My slideshows.", text());
    }

    @Test
    public void failedDownloadLeavesTheItemToTapAgain() throws Exception {
        downloadFinished(DownloadManager.STATUS_FAILED);
        CollectionItem item = collection().get(0);
        // On failure, the item also reaches status 2 but keeps an empty local path; the expanded
        // big text must match the short text.
        assertEquals("", item.urlLocal);
        assertEquals(2, item.status);
        assertEquals("Your video \"Beach.mp4\" is ready but not downloaded yet. Tap to download it in My slideshows.", text());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(text(), shadowOf(nm).getNotification(DownloadReceiver.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    private static void downloadFinished(int status) throws Exception {
        CollectionItem item = remote("Beach", URL, 0);
        // Status 1 is set before saving so the test can see the receiver move it to 2.
        item.status = 1;
        writeNames(item);
        long id = DownloadUtils.download(app(), URL, "Beach");
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        // The shadow request now reports the given status and 4096 bytes, as if the download had
        // ended that way.
        request.setStatus(status);
        request.setTotalSize(4096);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is delivered on the main looper, so the looper is idled before the API
        // service work is run.
        shadowOf(Looper.getMainLooper()).idle();
        runApiService();
    }

    private static String text() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(DownloadReceiver.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
