/*
 * Exercises AccountHelper registration and purchase loading against a real activity, recording
 * which finish callback fires as text in outcome. register() clears that text, starts registration
 * and idles until any callback has written, so each assertion compares one callback name. After a
 * successful registration, the test loads purchases and checks the option fields on AmemApp and
 * the stored logo counter.
 */
package com.weltedex;

import android.app.Activity;
import android.app.Application;

import com.beldeza.AmemApp;
import com.beldeza.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    /**
     * Filled by the listener installed in setUp; under() appends its message after "under:".
     */
    private final StringBuilder outcome = new StringBuilder();
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        controller = Robolectric.buildActivity(Activity.class).setup();
        AccountHelper.setOnRegisterFinish(new AccountHelper.OnRegisterFinish() {
            public void success() { outcome.append("success"); }
            public void failed() { outcome.append("failed"); }
            public void mailExist() { outcome.append("mailExist"); }
            public void fatalFailed() { outcome.append("fatalFailed"); }
            public void autorizationFailed() { outcome.append("autorizationFailed"); }
            public void under(String str) { outcome.append("under:").append(str); }
            public void connectionFailed() { outcome.append("connectionFailed"); }
            public void updateRequired() { outcome.append("updateRequired"); }
        });
    }

    @After
    public void tearDown() {
        // Takes the activity built in setUp through pause, stop and destroy after every test.
        controller.pause().stop().destroy();
    }

    private String register(String email) throws Exception {
        outcome.setLength(0);
        // The nick is the part before "@"; for an address without one, it is the whole string.
        AccountHelper.registerHideUserGPlus(controller.get(), email, email.split("@")[0]);
        TestSupport.idleUntil(() -> outcome.length() > 0);
        return outcome.toString();
    }

    @Test
    public void registersAndLoadsOptions() throws Exception {
        assertEquals("success", register("buyer@mail.example"));
        assertTrue(AmemApp.hash.matches("[0-9a-f]+"));
        Application app = RuntimeEnvironment.getApplication();
        // The stored counter 5 and the field values below are the opposite of what the purchase
        // reply must leave, so the assertions prove the fields were written. For example,
        // DoneLogoVideos 5 must end as 0 both in memory and in preferences.
        app.getSharedPreferences("logo", 0).edit().putInt("DoneLogoVideos", 5).commit();
        AmemApp.min_length_video = 0;
        AmemApp.dayCountVideo = 0;
        AmemApp.video480p = true;
        AmemApp.logo = true;
        boolean[] done = {false};
        AccountHelper.setOnPurchaseListener(() -> done[0] = true);
        AccountHelper.getListPurchases(app, AmemApp.hash);
        TestSupport.idleUntil(() -> done[0]);
        assertTrue(AmemApp.isGetPurchases);
        assertEquals(60, AmemApp.max_length_video);
        assertEquals(10, AmemApp.min_length_video);
        assertEquals(3, AmemApp.TotalLogoVideos);
        assertEquals(0, AmemApp.DoneLogoVideos);
        assertEquals(0, app.getSharedPreferences("logo", 0).getInt("DoneLogoVideos", -1));
        assertEquals(3, AmemApp.dayCountVideo);
        assertTrue(AmemApp.sendEmails);
        assertFalse(AmemApp.video480p || AmemApp.video720p || AmemApp.logo || AmemApp.dayCount);
    }

    @Test
    public void refusedRegistrations() throws Exception {
        // A refused registration must leave the hash empty, whether the address is malformed or
        // the server is under maintenance.
        assertEquals("autorizationFailed", register("not-an-email"));
        assertEquals("", AmemApp.hash);
        TestSupport.maintenance("Back at noon");
        assertEquals("under:Back at noon", register("later@mail.example"));
        assertEquals("", AmemApp.hash);
    }
}
