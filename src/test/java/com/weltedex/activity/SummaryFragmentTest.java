/*
 * Tests the summary page at pager position 4, where the video name, resolution and channel option
 * are chosen. start() resets shared state, may add an account and wait for login, then builds the
 * activity through PageHost and keeps the page's root view. chooseChannel() ticks
 * addToYouTubeCheckBox and picks an item from the list it opens. The tests then read AmemApp's
 * static fields, the stored preferences and the page's texts, and apply or open help through
 * PageHost.menu() with ids 1001 and 1004.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.activity.WebViewAuthActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest {

    private PageHost host;
    private View page;

    private void start(String account) throws Exception {
        TestSupport.setUp();
        if (account != null) TestSupport.addGoogleAccount(account);
        host = new PageHost();
        // Login is awaited only when an account was added; without one, userLogined is never
        // waited for.
        if (account != null) TestSupport.idleUntil(() -> AmemApp.userLogined);
        page = host.page(4).getView();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private CheckBox youTube() {
        return (CheckBox) page.findViewById(R.id.addToYouTubeCheckBox);
    }

    private String channel() {
        return ((TextView) page.findViewById(R.id.youTubeChannelText)).getText().toString();
    }

    private void chooseChannel(int which) {
        youTube().performClick();
        // As the tests use them, item 0 is the app channel and item 1 is the user's own channel.
        shadowOf(PageHost.latest()).clickOnItem(which);
        PageHost.idle();
    }

    @Test
    public void nameResolutionAndAppChannelReachTheSettings() throws Exception {
        start(null);
        ((EditText) page.findViewById(R.id.videoNameEditText)).setText("Spring walk");
        page.findViewById(R.id.resolutionRadio3).performClick();
        chooseChannel(0);
        assertEquals("App channel", channel());

        // Menu item 1001 copies the page's choices into AmemApp and the preferences.
        host.menu(1001);
        assertEquals("Spring walk", AmemApp.setVideoName);
        // resolutionRadio3 becomes videoResolution 3, and channel item 0 is stored as axi.
        assertEquals(3, AmemApp.videoResolution);
        assertTrue(AmemApp.addToYouTube);
        assertEquals("axi", AmemApp.youTubeChannel);
        assertTrue(host.prefs().getBoolean("addToYouTubeCheckBox", false));
    }

    @Test
    public void lockedResolutionsOpenTheStoreWhichAnswersUnpaid() throws Exception {
        start(null);
        // Without a subscription the higher resolutions are locked.
        AmemApp.subscription = false;
        RadioGroup group = (RadioGroup) page.findViewById(R.id.videoResolutionRadioGroup);

        page.findViewById(R.id.resolutionRadio3).performClick();
        // The radio falls back to resolutionRadio1 and a purchase offer opens; the negative button
        // dismisses it.
        assertEquals("Video resolution 720p and 480p", PageHost.message(PageHost.latest()));
        assertEquals(R.id.resolutionRadio1, group.getCheckedRadioButtonId());
        PageHost.click(PageHost.latest(), DialogInterface.BUTTON_NEGATIVE);

        page.findViewById(R.id.resolutionRadio2).performClick();
        assertEquals(R.id.resolutionRadio1, group.getCheckedRadioButtonId());
        // The positive button goes to the store, which answers unpaid, so a not-purchased message
        // follows and video480p stays false.
        PageHost.click(PageHost.latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Not purchased: Video resolution 480p", PageHost.message(PageHost.latest()));
        assertFalse(AmemApp.video480p);
        // A second attempt is still refused and the selection stays on resolutionRadio1.
        page.findViewById(R.id.resolutionRadio2).performClick();
        assertEquals(R.id.resolutionRadio1, group.getCheckedRadioButtonId());
    }

    @Test
    public void ownChannelThroughSignInThenItsTokensAreReused() throws Exception {
        start("summary-own@mail.example");
        chooseChannel(1);
        ShadowActivity shadow = shadowOf(host.activity);
        // Choosing the own channel starts WebViewAuthActivity for a result, pointed at the account
        // sign-in host.
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        assertEquals(WebViewAuthActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("accounts.google.com", signIn.getData().getHost());
        // Hands back the tokens under the keys token and refresh_token.
        shadow.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("token", "tok-1").putExtra("refresh_token", "ref-1"));
        PageHost.idle();

        assertEquals("user", AmemApp.youTubeChannel);
        assertEquals("tok-1", AmemApp.youTubeToken);
        assertEquals("ref-1", AmemApp.youTubeRefreshToken);
        assertTrue(AmemApp.addToYouTube);
        assertTrue(youTube().isChecked());
        assertEquals("Your own channel", channel());
        assertEquals("user", host.prefs().getString("youTubeChannel", ""));

        // Unticking turns the option off. Choosing the own channel again reuses the stored tokens,
        // so no sign-in starts.
        youTube().performClick();
        assertFalse(AmemApp.addToYouTube);
        chooseChannel(1);
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(AmemApp.addToYouTube);
        assertTrue(youTube().isChecked());
    }

    @Test
    public void ownChannelNeedsLoginAndACancelledSignInLeavesItOff() throws Exception {
        start(null);
        chooseChannel(1);
        // Without login, a message asks the user to log in and no sign-in starts.
        assertEquals("Please log in first.", PageHost.message(PageHost.latest()));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        // Marking the user as logged in lets the sign-in start. Cancelling it leaves the box
        // unticked and the channel at axi.
        AmemApp.userLogined = true;
        chooseChannel(1);
        ShadowActivity shadow = shadowOf(host.activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        PageHost.idle();
        assertFalse(youTube().isChecked());
        assertFalse(AmemApp.addToYouTube);
        assertEquals("axi", AmemApp.youTubeChannel);
    }

    @Test
    public void aNullTokenMarkerCountsAsNoOwnChannel() throws Exception {
        start(null);
        AmemApp.youTubeChannel = "user";
        // The token is the text null, not a Java null.
        AmemApp.youTubeToken = "null";
        AmemApp.youTubeRefreshToken = "ref-1";
        AmemApp.addToYouTube = true;
        ((SummaryFragment) host.page(4)).setAddToYouTube(page);
        assertFalse(youTube().isChecked());
    }

    @Test
    public void deviceMusicOnAppChannelOffersTheCollection() throws Exception {
        start(null);
        // Device music conflicts with the app channel, so the box stays off and a dialog titled
        // Music from your device opens.
        AmemApp.musicFromDevice = true;
        AmemApp.musicName = "song.mp3";
        chooseChannel(0);
        assertFalse(youTube().isChecked());
        assertFalse(AmemApp.addToYouTube);
        AlertDialog conflict = PageHost.latest();
        assertEquals("Music from your device", PageHost.title(conflict));

        // Its positive button opens the online collection. Previewing night_tone and confirming
        // replaces the device track and turns the option on.
        PageHost.click(conflict, DialogInterface.BUTTON_POSITIVE);
        PageHost.preview(PageHost.collection(), "night_tone");
        PageHost.confirmCollection();
        assertEquals("night_tone", AmemApp.musicName);
        assertFalse(AmemApp.musicFromDevice);
        assertTrue(AmemApp.addToYouTube);
        assertTrue(youTube().isChecked());
        assertEquals("App channel", channel());
        // The music page at position 3 shows the new track.
        assertEquals("night_tone", ((TextView) host.page(3).getView().findViewById(R.id.musicNameTextView)).getText().toString());
    }

    @Test
    public void helpOpensOnFirstVisitAndFromTheMenu() throws Exception {
        start(null);
        // The help dialog opened on the first visit to the page is the latest dialog.
        AlertDialog help = PageHost.latest();
        assertTrue(((TextView) help.findViewById(R.id.textInfo)).getText().length() > 0);
        PageHost.click(help, DialogInterface.BUTTON_POSITIVE);
        // Closing it with the positive button turns off showing it on later visits.
        assertFalse(AmemApp.summaryInfoShowAgain);

        // Menu item 1004 still opens a new help dialog after that.
        host.menu(1004);
        AlertDialog again = PageHost.latest();
        assertTrue(again != help && again.isShowing());
        assertEquals("Help", PageHost.title(again));
    }
}
