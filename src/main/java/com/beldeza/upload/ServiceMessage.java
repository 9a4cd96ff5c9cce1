/*
 * Shows an upload error as a dialog over an otherwise empty activity, chosen by the "type" extra
 * that Receiver passes on. Retry finishes the activity and starts UploadService again. Cancel
 * finishes it, removes the upload notification and lowers the stored "countTryNow" counter by one.
 * Cancelling the dialog any other way only finishes the activity. Each of these three paths calls
 * finish, so none of them leaves the activity open behind a closed dialog.
 */
package com.beldeza.upload;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;

public class ServiceMessage extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String type = "";
        // The empty default keeps the string switch below from receiving null when no type is
        // sent.
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type");
        }
        Logger.i("ServiceMessage " + type);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // A type that matches no case, including the empty one, sets no title or message, so the
        // dialog shows only its two buttons.
        switch (type) {
            case "under":
                dialog.setTitle(getString(R.string.error_under_title));
                // The message is the text that Receiver copied from its own "text" extra.
                String under = intent.getStringExtra("under");
                dialog.setMessage(under);
                break;
            case "no_internet":
                dialog.setTitle(getString(R.string.error_no_internet_title));
                dialog.setMessage(getString(R.string.error_no_internet_message));
                break;
            case "no_mount":
                dialog.setTitle(getString(R.string.error_mounted_title));
                dialog.setMessage(getString(R.string.error_mounted_message));
                break;
            case "upload_failed":
                dialog.setTitle(getString(R.string.error_upload_failed_title));
                dialog.setMessage(getString(R.string.error_upload_failed_message));
                break;
            case "unknown":
                dialog.setTitle(getString(R.string.error_unknown_title));
                dialog.setMessage(getString(R.string.error_unknown_message));
                break;
            case "prepare_zip":
                dialog.setTitle(getString(R.string.error_prepare_zip_title));
                dialog.setMessage(getString(R.string.error_prepare_zip_message));
                break;
        }

        dialog.setPositiveButton(getString(R.string.dialog_btn_retry), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Retry restarts UploadService whatever type was shown.
                ServiceMessage.this.finish();
                Intent intent = new Intent(ServiceMessage.this, UploadService.class);
                startService(intent);
            }
        });
        dialog.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ServiceMessage.this.finish();
                NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the upload notification.
                notifier.cancel(UploadService.STATUS_BAR_NOTIFICATION);

                SharedPreferences.Editor settingEditor;
                // MODE_MULTI_PROCESS makes this call reload the file, so a value written by
                // another process is seen before the counter is lowered.
                SharedPreferences setting = getSharedPreferences("AMEM_Pref", MODE_MULTI_PROCESS);
                // The stored value is the base, not the in-memory one: 3 stored becomes 2. With
                // nothing stored it starts at 0 and becomes -1.
                AmemApp.countTryNow = setting.getInt("countTryNow", 0);
                AmemApp.countTryNow--;
                settingEditor = setting.edit();
                settingEditor.putInt("countTryNow", AmemApp.countTryNow);
                // commit writes synchronously, so the new count is on disk before the log lines
                // below.
                settingEditor.commit();

                Logger.i("countTryNow " + AmemApp.countTryNow);
                Logger.i("count:: countTryNow " + String.valueOf(AmemApp.countTryNow));
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                ServiceMessage.this.finish();
            }
        });

        dialog.show();
    }
}
