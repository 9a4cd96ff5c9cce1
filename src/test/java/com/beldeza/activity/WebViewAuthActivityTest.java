/*
 * Drives WebViewAuthActivity through one sign-in page load. The activity must load the address it
 * gets as intent data, then read the finished page's title and finish with either tokens or a
 * cancel. pageFinished supplies the title through a history entry, fires onPageFinished on the
 * activity's own client, and waits for the activity to finish before destroying it, so the result
 * can be read from its shadow. The success case takes its title from the page actually served at
 * AUTH, so the code it carries is one the server issued.
 */
package com.beldeza.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldeza.TestSupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewAuthActivityTest {

    /** The sign-in address SummaryFragment sends. */
    private static final String AUTH = "https://accounts.google.com/o/oauth2/auth?scope=https://www.googleapis.com/auth/youtube"
            + "&redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code&client_id=YOUR_CLIENT_ID.apps.googleusercontent.com";

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Opens the activity and finishes loading a page with that title; returns the finished activity. */
    private static WebViewAuthActivity pageFinished(String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAuthActivity.class).setData(Uri.parse(AUTH));
        ActivityController<WebViewAuthActivity> c = Robolectric.buildActivity(WebViewAuthActivity.class, intent).setup();
        // The WebView is the first child of the content root, so the activity sets it directly as
        // its content view.
        WebView web = (WebView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        // The intent's data address must be loaded unchanged.
        assertEquals(AUTH, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView reports its last history entry as the page title.
        shadowOf(web).pushEntryToHistory(title);
        shadowOf(web).getWebViewClient().onPageFinished(web, AUTH);
        // The result may come only after a token exchange, so this idles until the activity is
        // finishing instead of checking at once.
        TestSupport.idleUntil(() -> c.get().isFinishing());
        c.pause().stop().destroy();
        return c.get();
    }

    @Test
    public void signInReturnsServerTokens() throws Exception {
        String page;
        try (InputStream in = new URL(AUTH).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // 7 is the length of "<title>", so the substring starts just after the opening tag and
        // ends before the closing one.
        String title = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
        assertTrue(title.startsWith("Success code="));
        WebViewAuthActivity a = pageFinished(title);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        // Both tokens come back as extras named "token" and "refresh_token".
        assertTrue(data.getStringExtra("token").startsWith("access-"));
        assertTrue(data.getStringExtra("refresh_token").startsWith("refresh-"));
    }

    @Test
    public void deniedOrUnknownCodeCancels() throws Exception {
        // An error title cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pageFinished("Denied error=access_denied")).getResultCode());
        WebViewAuthActivity a = pageFinished("Success code=code-never-issued");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // A well-formed but never-issued code also cancels, and leaves no result intent.
        assertNull(shadowOf(a).getResultIntent());
    }
}
