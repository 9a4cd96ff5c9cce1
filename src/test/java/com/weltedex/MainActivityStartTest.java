/*
 * Starts MainActivity in several states and checks what it sets up: pages, saved settings,
 * interface language, Google account login with its registration and purchases, holiday logos and
 * dialogs, and menu titles. start() waits until the news dialog is shown and, for account runs,
 * until purchases are loaded, so every assertion sees a finished start. Other tests check that
 * launch extras open the inbox or the My slideshows page, and that results returned from the
 * settings screen either log out or recreate the activity in a new language.
 */
package com.weltedex;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Window;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.news.NewsDialog;
import com.weltedex.Dialogs.HolydayDialog;
import com.weltedex.activity.InboxActivity;
import com.weltedex.activity.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); it stays null when a test fails before starting, which tearDown allows for.
     */
    private ActivityController<MainActivity> c;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        if (c != null) c.pause().stop().destroy();
    }

    /**
     * A dialog counts only while it is still showing, not merely because it was shown once.
     */
    private static boolean shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing()) return true;
        return false;
    }

    /**
     * Id 0 only builds the menu, which callers use to read item titles without selecting anything.
     */
    private static RoboMenu select(MainActivity a, int id) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        if (id != 0) a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        return menu;
    }

    private MainActivity start(Intent intent, boolean account) throws Exception {
        c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.idleUntil(() -> shown(NewsDialog.class) && (!account || AmemApp.isGetPurchases));
        return c.get();
    }

    @Test
    public void opensWithGoogleAccount() throws Exception {
        // The saved seconds value 7 and the language "ru" must both be applied on start.
        app.getSharedPreferences("AMEM_Pref", 0).edit().putInt("seconds", 7).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("langInterface", "ru").commit();
        TestSupport.addGoogleAccount("start@mail.example");
        MainActivity a = start(null, true);
        assertEquals(7, a.mViewPager.getAdapter().getCount());
        for (int i = 0; i < 7; i++)
            assertNotNull(a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView());
        assertEquals(7, AmemApp.seconds);
        assertEquals("ru", a.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AmemApp.userLogined);
        assertEquals("start@mail.example", AmemApp.email);
        // The registration request must answer with the same hash the app stored; read returns
        // only the first line of the reply.
        String reply = read("https://api.vendor.example/RegisterGooglePlus.ashx?email=start@mail.example&nick=start&pro=1");
        assertEquals(reply, "{\"hash\":\"" + AmemApp.hash + "\"}");
        assertFalse(AmemApp.logosHolyday.isEmpty());
        boolean logoSent = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) logoSent |= "com.beldeza.update.logo".equals(i.getAction());
        assertTrue(logoSent);
        assertTrue(shown(HolydayDialog.class));
        assertEquals(a.getString(R.string.title_profile), select(a, 0).findItem(1005).getTitle());
    }

    private static String read(String address) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(address).openStream()))) {
            return in.readLine();
        }
    }

    @Test
    public void extrasOpenInboxAndMySlideshows() throws Exception {
        // EXTRA_UPDATE is passed on to the started InboxActivity and leaves the pager on page 0; a
        // later intent with goMySlide moves it to page 6.
        MainActivity a = start(new Intent(app, MainActivity.class).putExtra(InboxActivity.EXTRA_UPDATE, true), false);
        Intent inbox = shadowOf(a).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        assertTrue(inbox.getBooleanExtra(InboxActivity.EXTRA_UPDATE, false));
        assertEquals(0, a.mViewPager.getCurrentItem());
        c.newIntent(new Intent(app, MainActivity.class).putExtra("goMySlide", true));
        assertEquals(6, c.get().mViewPager.getCurrentItem());
    }

    @Test
    public void settingsResults() throws Exception {
        TestSupport.addGoogleAccount("results@mail.example");
        MainActivity a = start(null, true);
        select(a, 1003);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        // Result code 1936 must log out fully: the in-memory flag and hash, the stored flag, and
        // the menu title switching from profile to login.
        shadowOf(a).receiveResult(settings, 1936, null);
        assertFalse(AmemApp.userLogined);
        assertEquals("", AmemApp.hash);
        assertFalse(app.getSharedPreferences("AMEM_Pref", 0).getBoolean("userLogined", true));
        assertEquals(a.getString(R.string.login), select(a, 0).findItem(1005).getTitle());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("langInterface", "ru").commit();
        select(a, 1003);
        // Result code 1935 after a language change recreates the activity, so c.get() must be a
        // new instance showing "ru"; the idle lets the recreation finish.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 1935, null);
        TestSupport.idleFor(200);
        assertNotSame(a, c.get());
        assertEquals("ru", AmemApp.lang);
        assertEquals("ru", c.get().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void loginWithoutGoogleAccountSaysSo() throws Exception {
        MainActivity a = start(null, false);
        // Without a Google account, login shows the no-account message and the user stays logged
        // out.
        select(a, 1005);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.main_no_google_account), shadowOf(message).getMessage());
        assertFalse(AmemApp.userLogined);
    }
}
