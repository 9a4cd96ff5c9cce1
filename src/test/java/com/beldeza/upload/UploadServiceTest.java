/*
 * Drives UploadService end to end under Robolectric. Each test writes task JSON files into the
 * task directory, starts the service with a plain intent, and reads back what the service leaves
 * behind. The success path checks the API intent it starts, the downscaled picture, counters in
 * shared preferences, the task moved from the task directory to the checker directory, and the
 * collection that RemoteCollectionLoader then returns. Error paths are provoked by removing the
 * network, shrinking free space, binding during work, maintenance, a refused hash, or a file that
 * blocks folder creation. Each error is read from the notification under NOTIFICATION and its
 * content intent's "type" extra.
 */
package com.beldeza.upload;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.Utils.StorageUtils;
import com.beldeza.api.CollectionItem;
import com.beldeza.api.query.RemoteCollectionLoader;
import com.weltedex.AccountHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /**
     * Id under which the assertions look up the service's notification; a later post with the same
     * id replaces the earlier one, so current() sees the latest.
     */
    private static final int NOTIFICATION = 1923714;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void uploadsTaskAndCountsIt() throws Exception {
        // Registration runs with no activity and no finish listener. The test waits until a hash
        // is stored so that this task carries a real one, unlike the "none" and "0000" hashes used
        // by the error tests.
        AccountHelper.setOnRegisterFinish(null);
        AccountHelper.registerHideUserGPlus(null, "upload-ok@mail.example", "upload");
        TestSupport.idleUntil(() -> !AmemApp.hash.isEmpty());
        // A 2000 pixel wide picture lets the width check below prove that the service wrote a
        // smaller copy into the root directory.
        File picture = TestSupport.picture("upload-ok.png", 2000, 1000);
        write(task("wait-ok", AmemApp.hash, picture).put("chargedlogo", "yes"));

        start(new Intent(app, UploadService.class));
        // Success is seen as the service starting the API service; waiting for that intent makes
        // the remaining checks run after the upload has finished.
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);

        Intent api = shadowOf(app).getNextStartedService();
        assertEquals("com.beldeza.api.action.ADD_WAIT_ID", api.getAction());
        assertEquals("wait-ok", api.getStringExtra("com.beldeza.api.extra.WAITID"));
        assertTrue(text(current()).startsWith(app.getString(R.string.progress_ready_time)));
        assertTrue(ImageIO.read(new File(StorageUtils.getRootDirectory(app), picture.getName())).getWidth() < 2000);
        boolean progress = false;
        // Progress is reported through broadcasts whose "text" extra carries the upload message; a
        // single match is enough.
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            progress |= app.getString(R.string.notification_upload).equals(b.getStringExtra("text"));
        }
        assertTrue(progress);
        assertEquals(2, app.getSharedPreferences("AMEM_Pref", 0).getInt("video_count", 0));
        assertEquals(2, app.getSharedPreferences("logo", 0).getInt("DoneLogoVideos", 0));
        // A finished task is moved, not copied: it must appear in the checker directory and be
        // gone from the task directory.
        assertTrue(new File(StorageUtils.getTaskCheckerDirectory(app), "wait-ok.dat").exists());
        assertFalse(new File(StorageUtils.getTaskDirectory(app), "wait-ok.dat").exists());

        // The loader reports through a callback, so the result is captured in an AtomicReference
        // and the test idles until it is set. The one item must carry the task's waitid and its
        // videoName "Trip".
        AtomicReference<ArrayList<CollectionItem>> collection = new AtomicReference<>();
        RemoteCollectionLoader loader = new RemoteCollectionLoader(app);
        loader.registerListener((sender, result, e) -> collection.set(result));
        loader.startTask();
        TestSupport.idleUntil(() -> collection.get() != null);
        assertEquals(1, collection.get().size());
        assertEquals("wait-ok", collection.get().get(0).waitId);
        assertEquals("Trip", collection.get().get(0).name);
    }

    @Test
    public void stopsBeforeUploadWithoutInternetSpaceOrWhenBound() throws Exception {
        // Three stops share one test. Each case writes a fresh task and starts a new service
        // instance, and the saved network info is restored before the second case.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        write(task("wait-offline", "none", TestSupport.picture("offline.png", 40, 30)));
        start(new Intent(app, UploadService.class));
        assertError("wait-offline", R.string.notif_error_no_internet_title, UploadService.TYPE_ERROR_NETWORK);

        shadowOf(cm).setActiveNetworkInfo(online);
        // The device music file is filled with 1,600,000 characters, and a StatFs with a single
        // available block is registered. This makes the chosen audio larger than the free space;
        // the expected text shows the amount the service asks the user to free.
        File music = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        try (FileWriter w = new FileWriter(music)) {
            w.write(new String(new char[1600000]));
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        write(task("wait-space", "none", TestSupport.picture("space.png", 40, 30)).put("musicFromDevice", true).put("audio", music.getPath()));
        start(new Intent(app, UploadService.class));
        assertError("wait-space", R.string.notif_error_not_enought_space_title, UploadService.TYPE_ERROR_NOT_ENOUGH_FREE_SPACE);
        assertEquals("Free up 1.5 MB, then tap to retry.", text(current()));

        // Overriding the AsyncTask executor queues the service's background work instead of
        // running it, so the service can be bound before pending.get(0) runs that work. The run
        // must then end with a "cancel" title, and the task must still be moved to the checker
        // directory.
        List<Runnable> pending = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        write(task("wait-bound", "none", TestSupport.picture("bound.png", 40, 30)));
        start(new Intent(app, UploadService.class)).bind();
        pending.get(0).run();
        assertEquals("cancel", title(current()));
        assertTrue(new File(StorageUtils.getTaskCheckerDirectory(app), "wait-bound.dat").exists());
    }

    @Test
    public void reportsMaintenanceAndRefusedUpload() throws Exception {
        // The maintenance text set here is expected to reach the error notification's content
        // intent as its "text" extra; it is cleared before the second case.
        TestSupport.maintenance("Back soon");
        write(task("wait-under", "none", TestSupport.picture("under.png", 40, 30)));
        start(new Intent(app, UploadService.class));
        assertError("wait-under", R.string.notif_error_under_title, UploadService.TYPE_ERROR_UNDER);
        assertEquals("Back soon", shadowOf(current().contentIntent).getSavedIntent().getStringExtra("text"));

        TestSupport.maintenance(null);
        // The hash "0000" is the one this test expects the upload to refuse, giving the
        // upload-failed type and the uploading_failed text.
        write(task("wait-refused", "0000", TestSupport.picture("refused.png", 40, 30)));
        start(new Intent(app, UploadService.class));
        assertError("wait-refused", R.string.data_upload, UploadService.TYPE_ERROR_UPLOAD_FAILED);
        assertEquals(app.getString(R.string.uploading_failed), text(current()));
    }

    @Test
    public void retriesOnceWhenFoldersCannotBeMadeThenReports() throws Exception {
        // Creating a plain file where the parent of the root directory should be makes every
        // folder creation under it fail.
        File blocker = StorageUtils.getRootDirectory(app).getParentFile();
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());

        // The first failure posts no notification and instead schedules an alarm whose intent
        // carries countErrorMount 2. Starting the service with that same intent is the second try,
        // which schedules no further alarm and posts the mount error instead.
        start(new Intent(app, UploadService.class));
        assertEquals(0, notifications.getActiveNotifications().length);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent retry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(2, retry.getIntExtra("countErrorMount", 0));

        start(retry);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(app.getString(R.string.notif_error_mouted_title), title(current()));
        assertEquals(UploadService.TYPE_ERROR_MOUNT, shadowOf(current().contentIntent).getSavedIntent().getStringExtra("type"));
    }

    @Test
    public void unreadableTaskFolderFindsNoTask() throws Exception {
        // A plain file in place of the task directory cannot be listed, so the service finds no
        // task and must post no notification at all.
        File tasks = StorageUtils.getTaskDirectory(app);
        tasks.getParentFile().mkdirs();
        assertTrue(tasks.createNewFile());
        start(new Intent(app, UploadService.class));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    /**
     * Creates the service and delivers one start command with flags 0 and start id 1. The
     * controller is returned so a caller can also bind(), and each call builds a new service
     * instance.
     */
    private ServiceController<UploadService> start(Intent intent) {
        return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Builds a task JSON holding every field the service reads. Email and guid are derived from
     * waitId so tasks stay distinct, and each picture is stored by path in the "files" array.
     * Callers may put() over any field before writing.
     */
    private JSONObject task(String waitId, String hash, File... pictures) throws Exception {
        JSONArray files = new JSONArray();
        for (File picture : pictures) files.put(picture.getPath());
        return new JSONObject().put("email", waitId + "@mail.example").put("hash", hash).put("videoName", "Trip")
                .put("lang", "en").put("guid", "guid-" + waitId).put("audioOnline", "").put("addToYouTube", false)
                .put("youTubeChannel", "axi").put("youTubeToken", "").put("youTubeRefreshToken", "")
                .put("videoWidth", 640).put("videoHeight", 360).put("musicFromDevice", false).put("audio", "")
                .put("seconds", 3).put("timeType", 0).put("transitionType", 1).put("logoHoliday", "")
                .put("chargedlogo", "no").put("files", files).put("waitid", waitId);
    }

    /**
     * The file is named after the "waitid" field plus UploadService.EXT_TASK; mkdirs lets the
     * first task create the directory.
     */
    private void write(JSONObject task) throws Exception {
        File dir = StorageUtils.getTaskDirectory(app);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, task.getString("waitid") + UploadService.EXT_TASK))) {
            w.write(task.toString());
        }
    }

    /**
     * Waits for both the moved task and the expected title, because the same notification id may
     * show other titles first; only then is the content intent's "type" extra compared.
     */
    private void assertError(String waitId, int title, String type) throws Exception {
        TestSupport.idleUntil(() -> new File(StorageUtils.getTaskCheckerDirectory(app), waitId + ".dat").exists()
                && app.getString(title).equals(title(current())));
        assertEquals(type, shadowOf(current().contentIntent).getSavedIntent().getStringExtra("type"));
    }

    private Notification current() {
        return shadowOf(notifications).getNotification(NOTIFICATION);
    }

    /**
     * Returns null while no notification is posted, so idle conditions can poll it safely; a
     * missing title becomes the string "null".
     */
    private static String title(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Unlike title, this expects the notification to exist and is only called after one has been
     * posted.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
