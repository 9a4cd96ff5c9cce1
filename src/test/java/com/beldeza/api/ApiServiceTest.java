/*
 * Exercises ApiService's collection handling. Intents started through its startAction helpers are
 * run by runApiService, and each outcome is read from the last BROADCAST_ACTION_COLLECTION_UPDATED
 * broadcast, whose PARAM_COLLECTION extra holds the item list. The stored list is the ".names"
 * JSON file in SlideShowCreator on external storage, written by writeNames; server-backed tests
 * first register a user, upload an archive and read the collection over HTTP. Two shadows stand in
 * for the DownloadManager: Downloads returns row values as text, and LegacyRequest lets a download
 * target any public folder. The static helpers are public so other collection tests can reuse
 * them.
 */
package com.beldeza.api;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;

import com.beldeza.AmemApp;
import com.beldeza.TestSupport;
import com.beldeza.Utils.Compressor;
import com.beldeza.Utils.Encryptor;
import com.beldeza.api.json.JsonFileData;
import com.beldeza.api.query.JsonParser;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApiServiceTest.LegacyRequest.class, ApiServiceTest.Downloads.class})
public class ApiServiceTest {

    // Address prefixes for videos and thumbnails; items are built and matched on full addresses
    // under them.
    public static final String V = "https://collections.example/video/";
    private static final String T = "https://collections.example/thumb/";

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void pendingItemTakesServerDataByWaitIdAndRemoteWaitsForIt() throws Exception {
        // Stored in AmemApp.hash as well, so the service's requests run as this user.
        String hash = AmemApp.hash = register("api1@mail.example");
        upload("api1@mail.example", hash, "api1-a", "Beach");
        upload("api1@mail.example", hash, "api1-b", "Party");
        // Registers "api1-a" locally under a name of its own. After the refresh the server's
        // "Beach" replaces it, so server data wins.
        ApiService.startActionAddWaitId(app(), "My beach", "api1-a", System.currentTimeMillis());
        runApiService();
        assertTrue(collection().get(0).isPending());

        ApiService.startActionRefresh(app(), ApiService.PARAM_COLLECTION_ALL, true);
        // runApiService returns true so the && goes on to the cause check. The loop keeps running
        // newly started ApiService intents until a broadcast says the pending item got its server
        // data.
        TestSupport.idleUntil(() -> runApiService() && ApiService.PARAM_COLLECTION_PENDING.equals(lastUpdate().getStringExtra(ApiService.PARAM_CAUSE)));
        assertEquals(1, collection().size());
        CollectionItem item = collection().get(0);
        assertEquals(V + "api1-a.mp4", item.urlRemote);
        assertEquals(T + "api1-a.png", item.thumbRemote);
        assertEquals("Beach", item.name);
        // Lifetime is in minutes. 1440 × 60000 ms = 86,400,000 ms, so removeTime must be one day
        // from now, within a minute.
        assertEquals(1440, item.lifetime);
        assertTrue(item.size > 0 && item.assetId > 0);
        assertTrue(Math.abs(item.createVideoTime - System.currentTimeMillis()) < 180000);
        assertTrue(Math.abs(item.removeTime - System.currentTimeMillis() - 1440 * 60000L) < 60000);

        ApiService.startActionRefresh(app(), ApiService.PARAM_COLLECTION_ALL, true);
        // A second refresh reports PARAM_COLLECTION_REMOTE, and the list then also holds "Party",
        // which was never registered locally.
        TestSupport.idleUntil(() -> runApiService() && ApiService.PARAM_COLLECTION_REMOTE.equals(lastUpdate().getStringExtra(ApiService.PARAM_CAUSE)));
        assertEquals(Arrays.asList("Beach", "Party"), names(collection()));
    }

    @Test
    public void storedListIsPrunedAndSorted() throws Exception {
        long now = System.currentTimeMillis();
        File kept = localFile("Kept.mp4");
        // Created two days ago and still pending, so it is expected to be dropped.
        CollectionItem stale = pending("stale", now - 2 * 86400000L);
        CollectionItem failed = pending("failed", now);
        // An item with status 3 is expected to be dropped.
        failed.status = 3;
        CollectionItem expired = remote("Expired", V + "x1.mp4", now - 1000);
        CollectionItem expiredKept = remote("ExpiredKept", V + "x2.mp4", now - 1000);
        // Past its removeTime, but its local file exists, so it stays with urlRemote cleared to
        // "".
        expiredKept.urlLocal = kept.getPath();
        expiredKept.createTaskTime = now;
        CollectionItem gone = new CollectionItem();
        // Points at a file that was never written, so it is expected to be dropped.
        gone.urlLocal = new File(kept.getParent(), "Gone.mp4").getPath();
        CollectionItem old = remote("Old", V + "x3.mp4", 0);
        old.status = 1;
        old.createVideoTime = now - 3500000000L;
        // Differs from Old mainly by the download enqueued next, whose address has %20 where this
        // item has a space. The item keeps status 1, while Old, with no download, becomes 2.
        CollectionItem loading = remote("Loading", V + "x 4.mp4", 0);
        loading.status = 1;
        loading.createVideoTime = now - 3600000000L;
        ((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse(V + "x%204.mp4")));
        writeNames(stale, pending("p1", now - 1000), failed, expired, expiredKept, gone, old, pending("p2", now - 500), loading);

        // Only the local list is refreshed, so no server calls are needed.
        ApiService.startActionRefresh(app(), new ArrayList<>(Collections.singletonList(ApiService.PARAM_COLLECTION_LOCAL)), false);
        runApiService();
        List<CollectionItem> items = collection();
        // The two pending items come first, newer p2 ahead of p1, then the kept remote items in
        // the listed order.
        assertEquals(Arrays.asList("p2", "p1", "ExpiredKept", "Old", "Loading"), names(items));
        assertEquals("", items.get(2).urlRemote);
        assertEquals(kept.getPath(), items.get(2).urlLocal);
        assertEquals(2, items.get(3).status);
        assertEquals(1, items.get(4).status);
    }

    @Test
    public void updateMergesMatchesAndAppendsTheRest() throws Exception {
        CollectionItem byAsset = remote("Asset", V + "m1.mp4", 0);
        // Matched to the incoming item by assetId 7 alone, since that item has no address.
        byAsset.assetId = 7;
        byAsset.size = 500;
        CollectionItem byUrl = remote("Url", V + "m 2.mp4", 0);
        writeNames(byAsset, byUrl);

        CollectionItem a = new CollectionItem();
        a.assetId = 7;
        a.thumbRemote = T + "m1.png";
        CollectionItem u = new CollectionItem();
        // Matches the stored "m 2.mp4" although it is written with %20. The stored spelling is
        // kept (see below), while the new status is taken.
        u.urlRemote = V + "m%202.mp4";
        u.status = 2;
        CollectionItem fresh = remote("Fresh", V + "m3.mp4", 0);
        ApiService.startActionUpdate(app(), new ArrayList<>(Arrays.asList(a, u, fresh)), false);
        runApiService();
        List<CollectionItem> items = collection();
        assertEquals(Arrays.asList("Asset", "Url", "Fresh"), names(items));
        assertEquals(T + "m1.png", items.get(0).thumbRemote);
        // The incoming size of 0 does not overwrite the stored 500, so the update merges fields
        // instead of replacing the item.
        assertEquals(500, items.get(0).size);
        assertEquals(V + "m 2.mp4", items.get(1).urlRemote);
        assertEquals(2, items.get(1).status);

        a.urlRemote = V + "m1.mp4";
        // With the flag set to true, the matching item is replaced whole: the name becomes empty
        // and the size drops to 0.
        ApiService.startActionUpdate(app(), new ArrayList<>(Collections.singletonList(a)), true);
        runApiService();
        assertEquals("", collection().get(0).name);
        assertEquals(0, collection().get(0).size);
    }

    @Test
    public void updateKeepsAStoredWaitIdAndTakesAGivenOne() throws Exception {
        CollectionItem kept = remote("Kept", V + "w1.mp4", 0);
        kept.waitId = "w1";
        writeNames(kept, remote("Taker", V + "w2.mp4", 0));
        CollectionItem taken = remote("", V + "w2.mp4", 0);
        taken.waitId = "w2";
        ApiService.startActionUpdate(app(), new ArrayList<>(Arrays.asList(remote("", V + "w1.mp4", 0), taken)), false);
        runApiService();
        // The incoming item has no waitId, so the stored "w1" survives. For the second item the
        // given "w2" is taken.
        assertEquals("w1", collection().get(0).waitId);
        assertEquals("w2", collection().get(1).waitId);
    }

    @Test
    public void deleteGoesOverTlsAndKeepsTheHashOutOfTheLog() throws Exception {
        String hash = AmemApp.hash = register("api-del@mail.example");
        upload("api-del@mail.example", hash, "api-del", "Gone");
        String list = "https://api.collections.example/SendUserCollection.ashx?hash=" + hash;
        // Takes the item as the server lists it, so it carries the server's fields. Status 4 is
        // then written locally.
        CollectionItem item = JsonParser.parseCollection(new JSONObject(get(list)), "collection").get(0);
        item.status = 4;
        writeNames(item);
        // Only creating the service, with no intent, is expected to act on the status 4 item.
        Robolectric.buildIntentService(ApiService.class).create();
        TestSupport.idleUntil(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals("{\"collection\":[]}", get(list));
        // The request log named by the stub.server.log property must show the delete call over
        // https.
        assertTrue(new String(Files.readAllBytes(new File(System.getProperty("stub.server.log")).toPath()))
                .contains("GET https://api.collections.example/DeleteCollection.ashx"));
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            assertFalse(log.msg.contains(hash));
    }

    @Test
    public void parserTakesFinishedEntriesWithUrlOnly() throws Exception {
        // Three entries: "done" with an address, "temp" with no address, and "temp" with an
        // address and an unparseable date.
        JSONObject json = new JSONObject("{\"videos\":[{\"status\":\"done\",\"url\":\"u1\"},{\"status\":\"temp\"},"
                + "{\"status\":\"temp\",\"url\":\"u3\",\"date\":\"bad\"}]}");
        List<CollectionItem> items = JsonParser.parseCollection(json, "videos");
        assertEquals(1, items.size());
        // Only the "temp" entry with an address is kept.
        assertEquals("u3", items.get(0).urlRemote);
        // A bad date yields 0 rather than an exception.
        assertEquals(0, items.get(0).createVideoTime);
    }

    // ---- shared with the other collection tests ----

    /** Download rows as the device gives them: sizes and local file name as text, title, isAfterLast. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Every cursor the code opens is kept here, so tests can inspect it afterwards.
         */
        public static final List<Cursor> opened = new ArrayList<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Cursor cursor = super.query(query);
            opened.add(cursor);
            return new CursorWrapper(cursor) {
                @Override
                public String getString(int column) {
                    if (column == getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        return String.valueOf(getLong(column));
                    if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME))
                        return Uri.parse(getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                    if (column == getColumnIndex(DownloadManager.COLUMN_TITLE))
                        return Uri.parse(getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getLastPathSegment();
                    return super.getString(column);
                }

                @Override
                public boolean isAfterLast() {
                    // Compares position with count, so a loop guarded by isAfterLast stops after
                    // the last row.
                    return getPosition() >= getCount();
                }
            };
        }
    }

    /** Request as for an app targeting SDK 19 (legacy storage): any public folder name, made with mkdirs. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // An existing path must be a directory; a missing one must be created by mkdirs.
            // Either failure throws before a destination is set.
            if (dir.exists() ? !dir.isDirectory() : !dir.mkdirs())
                throw new IllegalStateException("Unable to create directory: " + dir);
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs every ApiService intent started so far, as the host would; true, to chain in idleUntil. */
    public static boolean runApiService() {
        // Intents for other services are collected here and restarted after the loop, so they stay
        // queued for the test without being polled again.
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Polls until the queue is empty, so ApiService intents started while an earlier one is
        // handled also run in this same call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (ApiService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildIntentService(ApiService.class, intent).create().handleIntent().destroy();
            else
                others.add(intent);
        }
        for (Intent other : others)
            app().startService(other);
        return true;
    }

    public static Intent lastUpdate() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Scans from the newest broadcast backwards. With none found, an empty Intent is returned,
        // and collection() then yields null.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (ApiService.BROADCAST_ACTION_COLLECTION_UPDATED.equals(sent.get(i).getAction()))
                return sent.get(i);
        return new Intent();
    }

    public static ArrayList<CollectionItem> collection() {
        return lastUpdate().getParcelableArrayListExtra(ApiService.PARAM_COLLECTION);
    }

    public static List<String> names(List<CollectionItem> items) {
        List<String> names = new ArrayList<>();
        for (CollectionItem item : items)
            names.add(item.name);
        return names;
    }

    public static File localFile(String name) throws Exception {
        // The same folder that writeNames uses for ".names".
        File file = new File(Environment.getExternalStorageDirectory(), "SlideShowCreator/" + name);
        file.getParentFile().mkdirs();
        // A few bytes, just so the file exists and is not empty.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        return file;
    }

    public static void writeNames(CollectionItem... items) throws Exception {
        JsonFileData data = new JsonFileData();
        data.version = 1;
        // The given order is written as is; tests that read back assert on the service's order.
        data.items = new ArrayList<>(Arrays.asList(items));
        File file = new File(Environment.getExternalStorageDirectory(), "SlideShowCreator/.names");
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(new Gson().toJson(data));
        }
    }

    public static CollectionItem remote(String name, String url, long removeTime) {
        CollectionItem item = new CollectionItem();
        item.name = name;
        item.urlRemote = url;
        item.removeTime = removeTime;
        return item;
    }

    private static CollectionItem pending(String waitId, long createTaskTime) {
        CollectionItem item = new CollectionItem();
        // The name repeats the waitId, so names() can identify pending items in assertions.
        item.name = waitId;
        item.waitId = waitId;
        item.createTaskTime = createTaskTime;
        return item;
    }

    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String register(String email) throws Exception {
        // The registration reply is JSON, and its "hash" field identifies the user in later calls.
        return new JSONObject(get("http://api.vendor.example/RegisterGooglePlus.ashx?email=" + email + "&nick=n&pro=0")).getString("hash");
    }

    /** Posts a slideshow archive as UploadService does; the server's stand-in renderer finishes it at once. */
    public static void upload(String email, String hash, String waitId, String name) throws Exception {
        Encryptor encryptor = new Encryptor();
        File set = new File(app().getCacheDir(), waitId + "_set.dat");
        try (FileWriter w = new FileWriter(set)) {
            // Two encrypted lines: a script element carrying the slideshow name, then the
            // settings.
            w.write(encryptor.encryptString("<script name=\"" + name + "\"/>") + "\n" + encryptor.encryptString("<settings/>") + "\n");
        }
        File zip = new File(app().getCacheDir(), waitId + ".zip");
        new Compressor(app(), zip.getPath(), Collections.singletonList(set.getPath())).zipFiles();
        byte[] data = Files.readAllBytes(zip.toPath());
        // The checksum is the archive's byte length, and the whole query string is encrypted and
        // sent as the id parameter.
        String id = encryptor.encryptString("?email=" + email + "&waitid=" + waitId + "&hash=" + hash + "&checksum=" + data.length);
        HttpURLConnection c = (HttpURLConnection) new URL("http://upload.example/FileUpload.ashx?id=" + id).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = c.getOutputStream()) {
            // One multipart part named "data" holding the archive, framed by the boundary declared
            // in Content-Type; the closing boundary ends in "--".
            out.write("--b0undary\r\nContent-Disposition: form-data; name=\"data\"; filename=\"amem.zip\"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        // Reading the response code also completes the request, so the upload has finished before
        // any later call.
        assertEquals(200, c.getResponseCode());
    }
}
