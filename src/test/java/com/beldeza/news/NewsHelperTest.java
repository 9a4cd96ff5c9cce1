/*
 * Checks the news flow. A "com.beldeza.update.news" broadcast makes the app store server news in
 * the DataBaseHelper database, and NewsHelper reports the ids of news not yet read, which it
 * tracks through ids kept in the "ssc_news" preferences. stored() reads every row back; unread()
 * runs getNews and waits for its listener. The dialog test marks news read by tapping an item and
 * pressing the neutral button, and shows that reading never removes stored rows.
 */
package com.beldeza.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.Utils.DataBaseHelper;
import com.weltedex.activity.InboxActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NewsHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    private List<String> stored() throws Exception {
        DataBaseHelper db = new DataBaseHelper(app);
        // The database is created before it is opened, and closed once the rows are read.
        db.createDataBase();
        db.openDataBase();
        List<String> titles = new ArrayList<>();
        // Version news get a suffix, so the assertions can tell them apart from plain news.
        for (News n : db.getNews(InboxActivity.FILTER.ALL)) titles.add(n.getTitle() + (n.isNewVersion() ? " (version)" : ""));
        db.close();
        return titles;
    }

    private List<Integer> unread() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // An array, so the listener lambda can set the flag.
        boolean[] done = {false};
        NewsHelper helper = new NewsHelper(app);
        helper.setOnNewsListener(newses -> {
            for (News n : newses) ids.add(n.getId());
            done[0] = true;
        });
        helper.getNews();
        TestSupport.idleUntil(() -> done[0]);
        return ids;
    }

    @Test
    public void receiverStoresServerNews() throws Exception {
        assertTrue(stored().isEmpty());
        app.sendBroadcast(new Intent("com.beldeza.update.news"));
        // Storing happens after the broadcast returns, so this polls. An exception while the
        // database is not ready counts as not done yet.
        TestSupport.idleUntil(() -> {
            try {
                return stored().size() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(stored().containsAll(List.of("Holiday logos", "Longer music", "New version (version)")));
    }

    @Test
    public void dialogRemembersReadNews() throws Exception {
        // Three rows are stored, yet only ids 1 and 2 come back as unread.
        assertEquals(List.of(1, 2), unread());
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        List<News> news = new ArrayList<>();
        news.add(new News(1, "Holiday logos", "", "", false, null));
        news.add(new News(2, "Longer music", "", "", false, null));
        NewsDialog dialog = new NewsDialog(c.get(), news);
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.news_list);
        list.performItemClick(null, 0, 0);
        // A second tap on the same item adds nothing: the stored list stays "1,".
        list.performItemClick(null, 0, 0);
        assertEquals("1,", app.getSharedPreferences("ssc_news", 0).getString("id", ""));
        assertEquals(List.of(2), unread());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the main-looper work the button click queued.
        TestSupport.idleFor(0);
        // The neutral button marks the remaining item as read, appending "2,".
        assertEquals("1,2,", app.getSharedPreferences("ssc_news", 0).getString("id", ""));
        assertEquals(List.of(), unread());
        assertEquals(3, stored().size());
        c.pause().stop().destroy();
    }
}
