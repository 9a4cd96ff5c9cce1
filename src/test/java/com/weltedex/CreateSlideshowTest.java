/*
 * Checks that choosing the create action in MainActivity turns the slideshow settings held in
 * AmemApp and the summary page's inputs into one task file and starts UploadService, or else
 * refuses with a dialog and writes nothing. Settings are placed directly on AmemApp and on the
 * summary fragment's views, select() fires the menu item, and the written file is read back
 * through Task. The refusal test also fixes the order of checks: missing pictures are reported
 * before a missing login.
 */
package com.weltedex;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;
import com.beldeza.Utils.StorageUtils;
import com.beldeza.upload.Task;
import com.beldeza.upload.UploadService;
import com.weltedex.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateSlideshowTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void writesTaskAndStartsUpload() throws Exception {
        TestSupport.addGoogleAccount("create@mail.example");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The account added above logs in asynchronously, and the hash it produces is what the
        // task must carry.
        TestSupport.idleUntil(() -> AmemApp.userLogined);
        File picture = TestSupport.picture("create.png", 800, 600);
        AmemApp.imagesFiles.add(picture);
        AmemApp.timeType = 1;
        AmemApp.seconds = 30;
        AmemApp.transitionType = 2;
        AmemApp.musicName = "waves";
        AmemApp.logoHoliday = "7";
        AmemApp.chargedlogo = "yes";
        // ViewPager fragments are found by the "android:switcher:<pager id>:<position>" tag that
        // FragmentPagerAdapter gives them; position 4 holds the name field and the resolution
        // radios.
        View summary = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4").getView();
        ((EditText) summary.findViewById(R.id.videoNameEditText)).setText("Beach");
        // The third resolution choice is expected below as 1280 by 720.
        summary.findViewById(R.id.resolutionRadio3).performClick();

        select(activity);

        // Exactly one task file must exist, so the action wrote no duplicate.
        File[] tasks = StorageUtils.getTaskDirectory(app).listFiles();
        assertEquals(1, tasks.length);
        Task task = new Task(tasks[0]);
        assertEquals("create@mail.example", task.email);
        assertEquals(AmemApp.hash, task.hash);
        assertEquals("Beach", task.videoName);
        assertEquals(Arrays.asList(1, 30, 2), Arrays.asList(task.timeType, task.seconds, task.transitionType));
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(task.videoWidth, task.videoHeight));
        assertEquals("waves", task.musicName);
        assertFalse(task.musicFromDevice);
        assertEquals("7", task.logoHoliday);
        assertEquals("yes", task.chargedlogo);
        assertEquals(Arrays.asList(picture.getPath()), task.images);
        // The task's name and waitId must be the same value.
        assertEquals(task.name, task.waitId);
        assertTrue(startedServices().contains(UploadService.class.getName()));
        // After starting the upload, the pager must have moved to page 6.
        assertEquals(6, activity.mViewPager.getCurrentItem());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutPicturesOrLoginSaysSoAndWritesNothing() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With neither a picture nor a login, the pictures message must come first.
        select(controller.get());
        assertEquals(app.getString(R.string.main_no_pictures), message());

        AmemApp.imagesFiles.add(TestSupport.picture("nologin.png", 80, 60));
        select(controller.get());
        assertEquals(app.getString(R.string.first_login), message());

        File[] tasks = StorageUtils.getTaskDirectory(app).listFiles();
        // listFiles returns null when the directory was never made, which also counts as no task.
        assertTrue(tasks == null || tasks.length == 0);
        assertFalse(startedServices().contains(UploadService.class.getName()));
        controller.pause().stop().destroy();
    }

    /**
     * The options menu is created first so findItem can resolve the id, then the item is selected
     * as a tap would select it. The main looper is idled so that posted work and dialogs finish
     * before the assertions run.
     */
    private static void select(MainActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1001));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Only explicit intents carry a component; implicit ones are skipped rather than failing
        // on null.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null) names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
