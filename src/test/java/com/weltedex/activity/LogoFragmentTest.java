/*
 * Robolectric tests for the logo page, reached as page 5 of the screen PageHost builds, and for
 * the holiday logo dialog. logos() waits until the grid has drawn the three server logos, each
 * flagged by the image tag. Tests then click, long-press or edit rows and read back the AmemApp
 * fields, the logo preferences and the generated settings XML. A placing step runs LogoActivity
 * from the intent the page starts, and its saved placement must reach both the preferences and
 * SettingsGenerator. Other tests cover the help showcase, the receiver count after a rebuild and
 * buying from the dialog and from the page.
 */
package com.weltedex.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import com.beldeza.AmemApp;
import com.beldeza.Component.FramePreview;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.Utils.SettingsGenerator;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.weltedex.Dialogs.HolydayDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoFragmentTest {

    private PageHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Each test gets a fresh host, which tearDown closes; tests that rebuild the screen close
        // and replace it themselves.
        host = new PageHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The logo page once the server's logos are drawn in its grid. */
    private GridView logos() throws Exception {
        GridView grid = (GridView) host.page(5).getView().findViewById(R.id.logosGridView);
        // The grid fills asynchronously, so idling continues until all three rows exist and every
        // logo image has loaded.
        TestSupport.idleUntil(() -> grid.getChildCount() == 3 && loaded(grid));
        return grid;
    }

    private static boolean loaded(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A row counts as loaded only once its logo view carries the image tag.
            if (!"image".equals(grid.getChildAt(i).findViewById(R.id.hol_logo).getTag())) return false;
        }
        return true;
    }

    /**
     * Returns the last ShowcaseView among the decor's children, so once a second showcase is
     * added, the newer one is the one found.
     */
    private static ShowcaseView showcase(View decor) {
        ViewGroup root = (ViewGroup) decor;
        ShowcaseView last = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ShowcaseView) last = (ShowcaseView) root.getChildAt(i);
        }
        return last;
    }

    @Test
    public void holidayLogoIsChosenPlacedAndReachesTheSettings() throws Exception {
        GridView grid = logos();
        // Selecting the second logo stores id 2 and marks it charged; the grid redraws, so the
        // test waits for the images again.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        TestSupport.idleUntil(() -> loaded(grid));
        assertEquals("2", AmemApp.logoHoliday);
        assertEquals("yes", AmemApp.chargedlogo);

        View edit = grid.getChildAt(1).findViewById(R.id.hol_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Only the selected row shows its edit button.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.hol_edit).getVisibility());
        edit.performClick();
        Intent place = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(LogoActivity.class.getName(), place.getComponent().getClassName());

        ActivityController<LogoActivity> placing = Robolectric.buildActivity(LogoActivity.class, place).setup();
        LogoActivity logoActivity = placing.get();
        ((SeekBar) logoActivity.findViewById(R.id.logoSizeSeekBar)).setProgress(40);
        ((SeekBar) logoActivity.findViewById(R.id.logoOpacitySeekBar)).setProgress(50);
        // On save, size 40 and opacity 50 become sw 0.400 and o 0.500; x is expected at 0.600, and
        // 0.600 plus 0.400 puts the logo's right edge at 1.
        logoActivity.findViewById(R.id.logoSaveButton).performClick();
        assertTrue(logoActivity.isFinishing());
        placing.pause().stop().destroy();

        // Placing writes three-decimal strings to the logo preferences and copies y and sh into
        // AmemApp; their sum may exceed 1 only by the 0.0005 rounding slack allowed below.
        SharedPreferences saved = host.activity.getSharedPreferences("logo", Context.MODE_PRIVATE);
        assertEquals("0.600", saved.getString("logoX", ""));
        assertEquals("0.400", saved.getString("logoSW", ""));
        assertEquals("0.500", saved.getString("logoO", ""));
        assertEquals("0", saved.getString("logoA", ""));
        assertEquals(saved.getString("logoY", ""), AmemApp.logoY);
        assertEquals(saved.getString("logoSH", ""), AmemApp.logoSH);
        assertTrue(Float.parseFloat(AmemApp.logoY) + Float.parseFloat(AmemApp.logoSH) <= 1.0005f);

        // The settings XML must carry the same id, charge flag and placement values, so the
        // placement chosen in LogoActivity reaches the generated settings.
        SettingsGenerator settings = new SettingsGenerator();
        settings.setLogoID(AmemApp.logoHoliday);
        settings.setLogoCharget(AmemApp.chargedlogo);
        String xml = settings.generateXmlString("en", host.activity);
        assertTrue(xml, xml.contains("<logo id=\"2\" charged=\"yes\" x=\"0.600\" y=\"" + AmemApp.logoY
                + "\" sw=\"0.400\" sh=\"" + AmemApp.logoSH + "\" o=\"0.500\" a=\"0\""));
    }

    @Test
    public void editOnAFreshlyInflatedSelectedRowPlacesItsLogo() throws Exception {
        GridView grid = logos();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // This row, inflated with a null convertView, is separate from the grid's own child, and
        // its edit button must still start LogoActivity once its image loads.
        View row = grid.getAdapter().getView(1, null, grid);
        TestSupport.idleUntil(() -> "image".equals(row.findViewById(R.id.hol_logo).getTag()));
        row.findViewById(R.id.hol_edit).performClick();
        assertEquals(LogoActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnTheFirstLogoPreviewsItWhereItWasPlaced() throws Exception {
        // Stores a placement before the page opens: x 0.300, y 0.217, width 0.300, height 0.533
        // and opacity 0.700.
        host.activity.getSharedPreferences("logo", Context.MODE_PRIVATE).edit().putString("logoX", "0.300")
                .putString("logoY", "0.217").putString("logoSW", "0.300").putString("logoSH", "0.533")
                .putString("logoO", "0.700").putString("logoA", "0").commit();
        GridView grid = logos();
        // Long-pressing the first logo selects id 1 and shows a FramePreview without starting
        // LogoActivity.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        PageHost.idle();
        assertEquals("1", AmemApp.logoHoliday);
        FramePreview preview = PageHost.shown(FramePreview.class);
        View logo = preview.findViewById(R.id.previewLogo);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) logo.getLayoutParams();
        // The expected left,top and width x height are in pixels and follow from the stored
        // fractions, while the stored opacity becomes the view's alpha.
        assertEquals("96,43 96x107", place.leftMargin + "," + place.topMargin + " " + place.width + "x" + place.height);
        assertEquals(0.7f, logo.getAlpha(), 0.001f);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void helpShowcaseOpensOnTheLogoPageAndHidingClearsItsFlag() throws Exception {
        AmemApp.logoInfoShowAgain = true;
        logos();
        // The showcase appears after a delay, so the looper is advanced 300 ms before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View decor = host.activity.getWindow().getDecorView();
        ShowcaseView first = showcase(decor);
        assertEquals(View.VISIBLE, first.getVisibility());
        // Clicking the showcase hides it and clears logoInfoShowAgain.
        first.performClick();
        assertEquals(View.GONE, first.getVisibility());
        assertFalse(AmemApp.logoInfoShowAgain);

        // Even with the flag cleared, menu item 1004 brings the help back as a new showcase view.
        host.menu(1004);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShowcaseView again = showcase(decor);
        assertTrue(again != first && again.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRebuiltScreenHasOneLogoUpdateReceiver() throws Exception {
        logos();
        host.close();
        host = new PageHost();
        logos();
        int receivers = 0;
        // Counts registrations for the logo update action across the application; closing the
        // first host must unregister its receiver, leaving one.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction("com.beldeza.update.logo")) receivers++;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void helpAskedJustBeforeTheScreenClosesDoesNotCrash() throws Exception {
        logos();
        // Help is requested and the screen closed before the delayed showcase runs, so idling runs
        // that delayed work against a closed screen, and building a new host afterwards checks the
        // app still works.
        host.menu(1004);
        host.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host = new PageHost();
    }

    @Test
    public void holidayDialogOkChoosesTheFreeLogo() throws Exception {
        // The holiday dialog is showing as soon as the host is built, and its title names the
        // current holiday.
        HolydayDialog holiday = PageHost.shown(HolydayDialog.class);
        assertEquals("Holiday logos: Spring holiday", String.valueOf(shadowOf(holiday).getTitle()));
        GridView grid = (GridView) holiday.findViewById(R.id.gridView);
        // The first logo is free, so the positive button reads OK and confirms id 1 with
        // chargedlogo yes, closing the dialog.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("OK", holiday.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        PageHost.click(holiday, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", AmemApp.logoHoliday);
        assertEquals("yes", AmemApp.chargedlogo);
        assertFalse(holiday.isShowing());
    }

    @Test
    public void buyFromHolidayDialogAndLogoPageOpensTheStoreWhichAnswersUnpaid() throws Exception {
        HolydayDialog holiday = PageHost.shown(HolydayDialog.class);
        GridView grid = (GridView) holiday.findViewById(R.id.gridView);
        // The second logo needs a purchase, so the positive button reads Buy and opens a store
        // offer, while chargedlogo stays no.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Button positive = holiday.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Buy", positive.getText().toString());
        PageHost.click(holiday, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Slideshows without the app logo", PageHost.message(PageHost.latest()));
        assertEquals("no", AmemApp.chargedlogo);
        // Dismisses the store offer with its negative button before moving on to the page.
        PageHost.click(PageHost.latest(), DialogInterface.BUTTON_NEGATIVE);

        logos();
        // The page's own buy button leads to the same offer, and accepting it yields the
        // not-purchased message.
        host.page(5).getView().findViewById(R.id.buttonLogoBuy).performClick();
        PageHost.idle();
        PageHost.click(PageHost.latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Not purchased: Slideshows without the app logo", PageHost.message(PageHost.latest()));
    }
}
