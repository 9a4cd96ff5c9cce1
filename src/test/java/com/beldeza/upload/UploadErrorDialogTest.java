/*
 * Covers ServiceMessage, the activity that Receiver opens for a "com.beldeza.notif" broadcast to
 * show an upload error dialog. open() sends the broadcast with the given extras, checks that
 * ServiceMessage was started, and builds it from that very intent. For the "under" type, the
 * dialog shows the under-maintenance title with the given text, and its positive button finishes
 * the activity and starts UploadService. For a failed upload, the negative button removes the
 * notification posted under the test's id and lowers countTryNow by one, starting no service.
 */
package com.beldeza.upload;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldeza.R;
import com.beldeza.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadErrorDialogTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void retryRestartsUploadAndCancelClearsNotificationAndTryCount() {
        ActivityController<ServiceMessage> retry = open(new Intent().putExtra("type", "under").putExtra("text", "Back soon"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_under_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Back soon", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retrying also finishes the activity.
        assertTrue(retry.get().isFinishing());
        // Consumes the started UploadService, so the later check for no started services covers
        // only the cancel path.
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        retry.pause().stop().destroy();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under the id the cancel path is expected to remove.
        notifications.notify(1923714, new Notification.Builder(app).setSmallIcon(R.drawable.small_icon).build());
        // commit() writes synchronously, so the count is in place before the dialog opens.
        app.getSharedPreferences("AMEM_Pref", Context.MODE_PRIVATE).edit().putInt("countTryNow", 2).commit();
        ActivityController<ServiceMessage> cancel = open(new Intent().putExtra("type", UploadService.TYPE_ERROR_UPLOAD_FAILED));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_upload_failed_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1923714));
        // 2 becomes 1, so cancelling lowers the count by one rather than clearing it.
        assertEquals(1, app.getSharedPreferences("AMEM_Pref", Context.MODE_PRIVATE).getInt("countTryNow", 0));
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        cancel.pause().stop().destroy();
    }

    private ActivityController<ServiceMessage> open(Intent extras) {
        // Explicitly addressed to Receiver, with the action it handles and the given extras.
        app.sendBroadcast(new Intent(app, Receiver.class).setAction("com.beldeza.notif").putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceMessage.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ServiceMessage.class, started).setup();
    }
}
