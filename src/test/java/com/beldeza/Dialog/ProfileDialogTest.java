/*
 * Robolectric tests of ProfileDialog against the local servers. One test drives the dialog from
 * MainActivity's options menu: it turns off the mail opt-in, checks the options the server stores
 * and then logs out. The other shows the dialog over a bare Activity to check the remaining
 * logo-video count and the opt-in's state after its background work has run. TestSupport.setUp
 * resets AmemApp's statics before each test, and tearDown finishes whichever activity the test
 * stored in c.
 */
package com.beldeza.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.news.NewsDialog;
import com.weltedex.activity.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileDialogTest {

    private ActivityController<? extends Activity> c;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        if (c != null) c.pause().stop().destroy();
    }

    /**
     * Builds the options menu, selects item 1005 and returns the latest shown dialog, which the
     * cast requires to be a ProfileDialog.
     */
    private static ProfileDialog openProfile(MainActivity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1005));
        return (ProfileDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the first line the options endpoint returns for the current AmemApp.hash; any failure
     * gives an empty string, so idleUntil simply keeps polling.
     */
    private static String serverOptions() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL("https://api.vendor.example/EditOptionsV19.ashx?hash=" + AmemApp.hash + "&lang=en").openStream()))) {
            return in.readLine();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void profileFromMenuSendsOptInAndLogsOut() throws Exception {
        TestSupport.addGoogleAccount("profile@mail.example");
        TestSupport.addGoogleAccount("second@mail.example");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        c = main;
        // Waits for startup to settle: purchases loaded and the news dialog shown.
        TestSupport.idleUntil(() -> AmemApp.isGetPurchases && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof NewsDialog));
        ProfileDialog dialog = openProfile(main.get());
        // Of the two accounts added, the first one is expected on the profile.
        assertEquals("profile@mail.example", ((TextView) dialog.findViewById(R.id.profile_email)).getText().toString());
        CheckBox mail = (CheckBox) dialog.findViewById(R.id.profile_checkbox_mail);
        assertTrue(mail.isChecked());
        mail.setChecked(false);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The opt-out counts once the server's stored options show SendMail 0, and the local flag
        // must then be false as well.
        TestSupport.idleUntil(() -> serverOptions().contains("\"SendMail\":0"));
        assertFalse(AmemApp.sendEmails);

        dialog = openProfile(main.get());
        // The negative button opens a confirmation; accepting it must close the profile and clear
        // both the login flag and the email.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertFalse(AmemApp.userLogined);
        assertEquals("", AmemApp.email);
    }

    @Test
    public void logoVideosLeftAndRefusedOptIn() throws Exception {
        TestSupport.addGoogleAccount("single@mail.example");
        c = Robolectric.buildActivity(Activity.class).setup();
        Activity a = c.get();
        // One of three logo videos marked done gives the expected remaining count of 2.
        a.getSharedPreferences("logo", 0).edit().putInt("DoneLogoVideos", 1).commit();
        AmemApp.TotalLogoVideos = 3;
        AmemApp.hash = "unknown";
        ProfileDialog dialog = new ProfileDialog(a);
        dialog.show();
        assertEquals(String.format(a.getString(R.string.amount_logo), "2"),
                ((TextView) dialog.findViewById(R.id.profile_logo)).getText().toString());
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.profile_checkbox_mail)).setChecked(true);
        Semaphore gate = new Semaphore(0);
        // A task blocking on the semaphore occupies AsyncTask's serial executor, so anything the
        // dialog queues there waits; this lets the test read the flag right after the click.
        AsyncTask.SERIAL_EXECUTOR.execute(gate::acquireUninterruptibly);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(AmemApp.sendEmails);
        gate.release();
        // A no-op task queued behind the dialog's work completes only after that work, so waiting
        // on it (20 s at most) means the work has run.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        assertFalse(AmemApp.sendEmails);
    }
}
