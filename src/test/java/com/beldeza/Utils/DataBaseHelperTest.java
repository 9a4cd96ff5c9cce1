/*
 * Robolectric tests of DataBaseHelper on a database created and opened in setUp for a logged-in
 * user. One test adds a row of each kind and checks what every FILTER returns, by user and by
 * login state. The other checks which inserts addNew rejects as duplicates, and that deleteNews
 * hides rows rather than removing them.
 */
package com.beldeza.Utils;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldeza.AmemApp;
import com.beldeza.TestSupport;
import com.beldeza.news.News;
import com.weltedex.activity.InboxActivity.FILTER;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DataBaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        AmemApp.userLogined = true;
        AmemApp.email = "me@mail.example";
        db = new DataBaseHelper(app);
        db.createDataBase();
        db.openDataBase();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Returns addNew's result: -1 for a rejected row, otherwise the value deleteNews takes to
     * address that row.
     */
    private int add(int id, String title, boolean isNew, boolean version, boolean youtube, boolean facebook) {
        News n = new News(id, title, "", "", false, new Date());
        n.setNew(isNew);
        n.setNewVersion(version);
        n.setYoutube(youtube);
        n.setFacebook(facebook);
        return db.addNew(n);
    }

    private Set<String> titles(FILTER filter) {
        Set<String> titles = new TreeSet<>();
        for (News n : db.getNews(filter)) titles.add(n.getTitle());
        return titles;
    }

    @Test
    public void filtersByKindAndUser() {
        // Only the first row has a nonzero id and the new flag; the others use id 0 and at most
        // one kind flag each.
        add(10, "news", true, false, false, false);
        add(0, "version", false, true, false, false);
        add(0, "video", false, false, false, false);
        add(0, "youtube", false, false, true, false);
        add(0, "facebook", false, false, false, true);
        // This row is stored under another email, so none of the filters run as me return it.
        AmemApp.email = "other@mail.example";
        add(0, "other video", false, false, false, false);
        AmemApp.email = "me@mail.example";
        assertEquals(Set.of("news", "version", "video", "youtube", "facebook"), titles(FILTER.ALL));
        assertEquals(Set.of("news", "version"), titles(FILTER.NEWS));
        assertEquals(Set.of("video"), titles(FILTER.VIDEO));
        assertEquals(Set.of("youtube"), titles(FILTER.YOUTUBE));
        assertEquals(Set.of("facebook"), titles(FILTER.FACEBOOK));
        AmemApp.userLogined = false;
        // Logged out, ALL keeps only the news and version rows.
        assertEquals(Set.of("news", "version"), titles(FILTER.ALL));
    }

    @Test
    public void duplicatesSkippedAndDeleteHidesRows() {
        assertNotEquals(-1, add(10, "news", true, false, false, false));
        // The same id 10 is rejected even with a different title.
        assertEquals(-1, add(10, "news again", true, false, false, false));
        assertNotEquals(-1, add(0, "version", false, true, false, false));
        // A version row with id 0 is rejected when its title repeats.
        assertEquals(-1, add(0, "version", false, true, false, false));
        int video = add(0, "video", false, false, false, false);
        // Plain rows with id 0 and the same title are both kept.
        assertNotEquals(-1, add(0, "video", false, false, false, false));
        // Four unread rows: news, version and the two videos.
        assertEquals(4, db.getNewsNotReadCount());
        db.deleteNews(new HashSet<>(Set.of(video)));
        // The second video row keeps "video" in the set, while the list size drops to 3.
        assertEquals(Set.of("news", "version", "video"), titles(FILTER.ALL));
        assertEquals(3, db.getNews(FILTER.ALL).size());
        assertEquals(3, db.getNewsNotReadCount());
        // Reads the database file directly to show the deleted row still exists with isVisible 0.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getFilesDir().getParent() + "/databases/ssc_news.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor hidden = raw.rawQuery("select title from News where isVisible=0 and id=?", new String[]{String.valueOf(video)})) {
            assertEquals(1, hidden.getCount());
        }
        raw.close();
    }
}
