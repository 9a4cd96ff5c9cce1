/*
 * Robolectric tests for SlideLoader that set up server state and files through the shared test
 * helpers, run the loader, then inspect what its listener received. load() builds a loader on the
 * application and registers a listener that appends every delivered list to the delivered field.
 * It then forces a load and idles until a non-null list arrives. The first test checks that server
 * data fills the items and that the .names index on external storage is rewritten; the second
 * covers the maintenance notice.
 */
package com.weltedex.Utils;

import android.os.Environment;

import com.beldeza.AmemApp;
import com.beldeza.TestSupport;
import com.beldeza.Utils.FileDownloadItem;
import com.beldeza.api.CollectionItem;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.beldeza.api.ApiServiceTest.V;
import static com.beldeza.api.ApiServiceTest.app;
import static com.beldeza.api.ApiServiceTest.localFile;
import static com.beldeza.api.ApiServiceTest.register;
import static com.beldeza.api.ApiServiceTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideLoaderTest {

    /**
     * Every list the listener receives, in order, null deliveries included; JUnit creates a fresh
     * instance per test, so it starts empty each time.
     */
    private final List<ArrayList<CollectionItem>> delivered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void itemsCarryTheServersDataAndTheLocalIndexIsReconciled() throws Exception {
        AmemApp.hash = register("loader1@mail.example");
        upload("loader1@mail.example", AmemApp.hash, "loader1-a", "Beach");
        String url = V + "loader1-a.mp4";
        localFile("Old.mp4");
        File index = new File(Environment.getExternalStorageDirectory(), "SlideShowCreator/.names");
        // Each of the three index entries covers a different case: Beach.mp4 matches the uploaded
        // server video by URL, Old.mp4 has a local file but an unknown URL, and Lost.mp4 has
        // neither a local file nor a server entry.
        Files.write(index.toPath(), ("[{\"name\":\"Beach.mp4\",\"url\":\"" + url + "\",\"showname\":\"\"},"
                + "{\"name\":\"Old.mp4\",\"url\":\"https://h/old.mp4\",\"showname\":\"Old\"},"
                + "{\"name\":\"Lost.mp4\",\"url\":\"https://h/lost.mp4\",\"showname\":\"Lost\"}]").getBytes(StandardCharsets.UTF_8));
        load();

        List<CollectionItem> items = delivered.get(0);
        assertEquals(3, items.size());
        CollectionItem beach = items.get(1);
        assertEquals(url, beach.urlRemote);
        assertEquals("https://collections.example/thumb/loader1-a.png", beach.thumbRemote);
        assertEquals("Beach", beach.name);
        assertTrue(beach.size > 0);
        assertEquals(1440, beach.lifetime);
        // The creation time must lie within 180000 ms, three minutes, of the current time.
        assertTrue(Math.abs(beach.createVideoTime - System.currentTimeMillis()) < 180000);
        assertEquals("Beach.mp4", beach.urlLocal);
        assertEquals("Old", items.get(2).name);
        assertEquals("Old.mp4", items.get(2).urlLocal);

        // Reading the rewritten index back: Lost.mp4, the one entry without a local file, is gone,
        // Beach took the server's name as its showname, and Old keeps its entry with an emptied
        // URL.
        FileDownloadItem[] saved = new Gson().fromJson(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8), FileDownloadItem[].class);
        assertEquals(2, saved.length);
        assertEquals("Beach", saved[0].showname);
        assertEquals("", saved[1].url);
    }

    @Test
    public void maintenanceNoticeIsShownBeforeTheList() throws Exception {
        TestSupport.maintenance("Back soon");
        load();
        // The loader first delivers null while the maintenance notice is up, then a list of one
        // item.
        assertNull(delivered.get(0));
        assertEquals(1, delivered.get(1).size());
        assertEquals("Back soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void load() throws InterruptedException {
        SlideLoader loader = new SlideLoader(app());
        loader.registerListener(1, (l, data) -> delivered.add(data));
        loader.startLoading();
        loader.forceLoad();
        // Idling stops only once the most recent delivery is non-null, so an interim null delivery
        // does not end the wait.
        TestSupport.idleUntil(() -> !delivered.isEmpty() && delivered.get(delivered.size() - 1) != null);
    }
}
