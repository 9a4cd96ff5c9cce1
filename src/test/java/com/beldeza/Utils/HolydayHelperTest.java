/*
 * Checks how HolydayHelper fills the app-wide holiday state in AmemApp, driven from a plain
 * Robolectric activity. Each run() asks for holidays, idles until the finish listener fires, then
 * reads the logo ids back out of AmemApp.logosHolyday. The tests compare those ids for signed-out
 * and signed-in users, and check the notice dialog shown while the server is under maintenance.
 */
package com.beldeza.Utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HolydayHelperTest {

    private ActivityController<Activity> controller;
    private HolydayHelper helper;
    /**
     * Counts finish callbacks across the whole test. run() compares against the count taken before
     * its call, so each run waits for its own completion.
     */
    private int finished;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        controller = Robolectric.buildActivity(Activity.class).setup();
        helper = new HolydayHelper(controller.get());
        // Registered once, so every later getHolydays call bumps the counter.
        helper.setOnFinishListener(() -> finished++);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private List<String> run() throws Exception {
        int before = finished;
        helper.getHolydays();
        // Waits for a strictly larger count, so a finish left over from an earlier run cannot end
        // this wait.
        TestSupport.idleUntil(() -> finished > before);
        List<String> ids = new ArrayList<>();
        // Each entry's first field is the logo id; its second is a pair whose second field is the
        // preview address, as the assertion on logo 2 shows.
        for (android.util.Pair<String, ?> logo : AmemApp.logosHolyday) ids.add(logo.first);
        return ids;
    }

    @Test
    public void logosByLoginState() throws Exception {
        // A signed-out user gets all three logos.
        assertEquals(List.of("1", "2", "3"), run());
        assertEquals("Spring holiday", AmemApp.holydayTitle);
        assertEquals("https://holidays.example/logos/holiday_2_preview.png", AmemApp.logosHolyday.get(1).second.second);
        AmemApp.userLogined = true;
        // After sign-in the same data yields only 2 and 3, and logo 1 moves to AmemApp.logoAxi
        // instead.
        assertEquals(List.of("2", "3"), run());
        assertEquals("1", AmemApp.logoAxi.first);
        // A normal run never opens a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void underConstructionShowsTheNotice() throws Exception {
        TestSupport.maintenance("Back at noon");
        // Under maintenance the run still finishes, but with no logos, and the notice carries the
        // server's text as its message.
        assertEquals(List.of(), run());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.error_under_title), shadowOf(notice).getTitle());
        assertEquals("Back at noon", shadowOf(notice).getMessage());
        notice.dismiss();
        TestSupport.maintenance(null);
        assertEquals(List.of("1", "2", "3"), run());
        // After maintenance is cleared, logos come back and no new dialog was created: the latest
        // is still the dismissed one.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }
}
