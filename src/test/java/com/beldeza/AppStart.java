/*
 * Runs the app under Robolectric from MainActivity's launch, with one Google-type account added
 * and the LocalServers servers running. It then prints a text snapshot: the pager's page titles
 * with the current one starred, the login and holiday state in AmemApp, the dialogs still showing,
 * the options menu items and, under native graphics, a PNG of the window. It asserts nothing and
 * only reports.
 */
package com.beldeza;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.weltedex.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README), not a test of the suite: MainActivity as the launcher starts it, with a Google
 * account on the device, against the replacement server. It prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before the activity, so the activity's first network calls find the ports
        // listening.
        LocalServers.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("someone@mail.example", "com.google"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // About six seconds of looper idling, with sleeps in between, lets background work finish
        // and post its results to the main thread before anything is read.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== pages");
        for (int i = 0; i < activity.mViewPager.getAdapter().getCount(); i++) {
            System.out.println((i == activity.mViewPager.getCurrentItem() ? " * " : "   ") + activity.mViewPager.getAdapter().getPageTitle(i));
        }
        System.out.println("== logged in: " + AmemApp.userLogined + " " + AmemApp.email + ", holiday: " + AmemApp.holydayTitle
                + ", logos: " + AmemApp.logosHolyday.size());
        System.out.println("== dialogs open");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that have since been dismissed, so only the ones
            // still showing are printed.
            if (!dialog.isShowing()) continue;
            TextView title = (TextView) dialog.findViewById(android.R.id.title);
            // Plain dialogs hold their title in android.R.id.title; alert dialogs use the
            // framework's alertTitle id, looked up by name at run time.
            if (title == null) title = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
            System.out.println("   " + dialog.getClass().getSimpleName() + ": " + (title != null ? title.getText() : ""));
        }
        System.out.println("== menu");
        RoboMenu menu = new RoboMenu(activity);
        // The menu is built into a RoboMenu through onCreatePanelMenu, the same path the options
        // panel uses.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("   " + item.getItemId() + " " + item.getTitle());
        }
        // The screenshot is taken only in Robolectric's native graphics mode; the bitmap takes the
        // decor view's laid-out width and height.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen: target/start-screen.png");
        }
    }
}
