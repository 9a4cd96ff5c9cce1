/*
 * Tests SettingsActivity through its preference list. click() taps a row by position and returns
 * the newest AlertDialog. press() taps a button on it and runs queued main-looper work. As the
 * tests use them, row 0 is the language list, 1 the Wi-Fi switch, 2 the profile and 3 the
 * slideshow reset. Outcomes are checked through AmemApp's static fields, the preferences, and the
 * activity's result code and finishing state. The profile test talks to the live API through
 * read(), which turns any failure into an empty string.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.Utils.Utils;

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
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by open(), so tearDown skips it when a test never opened the activity.
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return controller.get();
    }

    private AlertDialog click(SettingsActivity a, int row) {
        // The view is null and both position and id are the row index. The list still dispatches
        // the tap to its item click handling.
        a.getListView().performItemClick(null, row, row);
        // If the row opened no dialog, this is an earlier dialog or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first line of the response, or an empty string on any error, so a polling
     * condition turns false instead of throwing.
     */
    private static String read(String address) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(address).openStream()))) {
            return in.readLine();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void wifiAndLanguage() throws Exception {
        SettingsActivity a = open();
        // Row 1 toggles the Wi-Fi-only preference; loadSettings rereads it so AmemApp reflects the
        // toggle.
        click(a, 1);
        Utils.loadSettings(app);
        assertFalse(AmemApp.WIFIOnly);
        AlertDialog languages = click(a, 0);
        // Picks item 2 of the language list, which is expected to store ru.
        shadowOf(languages).clickOnItem(2);
        // ListPreference posts its dismiss to the dialog's decor view, which does not run here.
        languages.dismiss();
        // Runs the work that the choice and the dismiss posted, before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(app).getString("langInterface", ""));
        // After the language change the activity finishes with result code 1935, the same code the
        // reset test expects.
        assertEquals(1935, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void profileSendsOptInAndLogsOut() throws Exception {
        TestSupport.addGoogleAccount("prefs@mail.example");
        TestSupport.addGoogleAccount("other@mail.example");
        // Registers the account and takes the hash from the reply. Splitting on double quotes puts
        // the first field's value at index 3; e.g. {"k":"v"} gives {, k, :, v, }.
        String reply = read("https://api.vendor.example/RegisterGooglePlus.ashx?email=prefs@mail.example&nick=prefs&pro=1");
        AmemApp.hash = reply.split("\"")[3];
        AmemApp.email = "prefs@mail.example";
        AmemApp.sendEmails = true;
        SettingsActivity a = open();
        // Row 2 opens the profile dialog, which shows the current email.
        AlertDialog dialog = click(a, 2);
        assertEquals("prefs@mail.example", ((TextView) dialog.findViewById(R.id.profile_email)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.profile_checkbox_mail)).setChecked(false);
        // The negative button here saves the options, so the unticked mail box must reach the
        // server.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Polls the stored options on the server until SendMail is 0.
        TestSupport.idleUntil(() -> read("https://api.vendor.example/EditOptionsV19.ashx?hash=" + AmemApp.hash).contains("\"SendMail\":0"));
        assertFalse(AmemApp.sendEmails);
        // The result code stays 0, so saving the profile does not finish the activity.
        assertEquals(0, shadowOf(a).getResultCode());

        // The profile's positive button asks to log out, and confirming that second dialog
        // finishes the activity with result 1936.
        press(click(a, 2), AlertDialog.BUTTON_POSITIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1936, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void resetSlideshowSettings() throws Exception {
        // These are non-default values, so each one is seen to reset: afterwards seconds is 3 and
        // the holiday logo is empty.
        AmemApp.imagesFiles.add(TestSupport.picture("reset.png", 20, 20));
        AmemApp.seconds = 9;
        AmemApp.logoHoliday = "2";
        SettingsActivity a = open();
        press(click(a, 3), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AmemApp.imagesFiles.isEmpty());
        assertEquals(3, AmemApp.seconds);
        assertEquals("", AmemApp.logoHoliday);
        // A default of -1 makes a missing key fail; the reset writes 0.
        assertEquals(0, app.getSharedPreferences("AMEM_Pref", 0).getInt("ImagesCount", -1));
        boolean reload = false;
        // Any reload broadcast sent during the test counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) reload |= PhotoFragment.ACTION_RELOAD.equals(i.getAction());
        assertTrue(reload);
        assertEquals(1935, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
