/*
 * Runs the pending upload jobs that other code leaves as .dat files in the task directory.
 * onStartCommand checks that the storage directories exist, retrying through AlarmManager if they
 * do not. It calls run only while status is FREE. run marks the service BUSY and builds a Task
 * from the first file. On a background AsyncTask it shrinks the images, then prepare writes the
 * encrypted script and settings and zips everything, and upload posts the archive to a URL whose
 * query is encrypted by Encryptor. Progress and results go to one status-bar notification and to
 * "com.beldeza.update.progress" broadcasts. Each outcome ends in deleteAllFiles and returns status
 * to FREE. Binding sets isCancel, which the pipeline checks between steps.
 */
package com.beldeza.upload;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Compressor;
import com.beldeza.Utils.Encryptor;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.ScriptGenerator;
import com.beldeza.Utils.SettingsGenerator;
import com.beldeza.Utils.StorageUtils;
import com.beldeza.Utils.Utils;
import com.beldeza.api.ApiService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Main2Activity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.http.Header;

public class UploadService extends Service {

  public static final String EXT_TASK = ".dat";
  public static final String EXT_ARCHIVE = ".zip";
  /**
   * Fixed name the task archive is renamed to before upload; it is also the value sent as the
   * filename query parameter.
   */
  public static final String AMEM_ZIP = "amem.zip";
  /**
   * Suffix appended to the task name for the file that holds the encrypted script and settings.
   */
  public static final String FILE_SETTINGS = "_set.dat";
  public static final String AMEMSET_DAT = "amemset.dat";
  /**
   * These error types go into the "type" extra of the intent that notificationError attaches, and
   * several are also sent as analytics status values.
   */
  public static final String TYPE_ERROR_NETWORK = "no_internet";
  public static final String TYPE_ERROR_MOUNT = "no_mount";
  public static final String TYPE_ERROR_UPLOAD_FAILED = "upload_failed";
  public static final String TYPE_ERROR_PREPARE_ZIP = "prepare_zip";
  public static final String TYPE_ERROR_UNKNOWN = "unknown";
  public static final String TYPE_ERROR_NOT_ENOUGH_FREE_SPACE = "not_enough_free_space";
  public static final String TYPE_ERROR_UNDER = "under";

  /**
   * One id is shared by the progress, error and success notifications, so each one replaces the
   * one shown before it.
   */
  static final int STATUS_BAR_NOTIFICATION = 1923714;
  /**
   * countErrorMount starts at 1 and is incremented before this comparison. The first failed
   * directory check gives 2 and schedules a retry; a failure on that retry gives 3 and shows the
   * mount error.
   */
  private static final int TRY_COUNT_ERROR = 3;
  /**
   * Delay in milliseconds (20 seconds) before the AlarmManager restarts the service after a failed
   * directory check.
   */
  static final int TIME_DELAY = 20000;
  private static final String TYPE_ERROR_CANCEL = "cancel";
  private NotificationCompat.Builder mBuilder;
  private NotificationManager mNotifyManager;
  /**
   * Holds the client of the most recent upload, so that onBind, onRebind and onDestroy can call
   * cancelRequests on it; it stays null until the first upload.
   */
  private static AsyncHttpClient client;
  /**
   * Minutes read from the "time" response header on success; used to compute the ready time and
   * sent in the success broadcast.
   */
  private static double time;
  /**
   * Read from shared preferences on every start command and sent as the reg_id query parameter.
   */
  private String registrationId;
  /**
   * Message taken from an under-construction failure body; notificationError attaches it only for
   * TYPE_ERROR_UNDER.
   */
  private String underStr;

  /**
   * BUSY from the start of run until an outcome sets FREE again; a start command that arrives
   * while BUSY does not begin a second task.
   */
  private TASK status;
  /**
   * Set by onBind and onRebind, cleared by each onStartCommand, and checked before each image,
   * before compression and before the post.
   */
  private boolean isCancel = false;
  /**
   * TreeSet orders files by path, so first() picks the task whose path sorts lowest.
   * deleteAllFiles removes a finished task's entry.
   */
  private TreeSet<File> filesSet;

  /**
   * Writes every path in filesChecked into <task.name>.zip in the task data directory. It returns
   * true when zipping finishes, and errors from Compressor propagate to prepare.
   */
  private boolean compressFiles(Task task, List<String> filesChecked) throws IOException, NoSuchAlgorithmException {
    File archive = new File(StorageUtils.getTaskDataDirectory(this), task.name + EXT_ARCHIVE);
    final String pathFinFile = archive.getPath();

    Compressor compressor = new Compressor(this, pathFinFile, filesChecked);
    compressor.zipFiles();

    return true;
  }

  /**
   * True if the directory already exists or could be created; false only when mkdirs fails.
   */
  private static boolean checkFile(String pathStr) {
    File dir = new File(pathStr);
    return dir.exists() || dir.mkdirs();
  }

  private static boolean checkFile(File path) {
    return path.exists() || path.mkdirs();
  }

  /**
   * The generator receives task.imagesPrepare. prepare calls this after the images are reduced but
   * before the settings file and music path are appended, so the script lists only the reduced
   * images.
   */
  private static String getScriptXmlStr(Task task) throws IOException {
    ScriptGenerator scriptGenerator = new ScriptGenerator(task.videoName, task.videoWidth, task.videoHeight,
        task.imagesPrepare, task.timeType, task.seconds, task.transitionType,
        task.musicFromDevice, task.musicName);
    return scriptGenerator.generateXmlString();
  }

  /**
   * Returns the root directory, creating it if needed, or null if it cannot be created. With null,
   * reducingAnImage ends in its catch and keeps the original image path.
   */
  private static File getMediaDir(Context context) {
    File mediaStorageDir = StorageUtils.getRootDirectory(context);
    if (!mediaStorageDir.exists()) {
      if (!mediaStorageDir.mkdirs()) {
        mediaStorageDir = null;
      }
    }
    return mediaStorageDir;
  }

  /**
   * Writes the encrypted script and the encrypted settings into one file
   */
  private File getEncryptedSettingsFile(Task task, String encryptedScriptStr, String encryptedSettingsStr) throws IOException {
    // The script goes on the first line and the settings on the second. Write errors are printed
    // and passed on, so prepare() reports them instead of zipping a partial file.
    File encryptedSettingsFile = new File(StorageUtils.getTaskDataDirectory(this), task.name + FILE_SETTINGS);

    try (FileWriter f = new FileWriter(encryptedSettingsFile)) {
      f.append(encryptedScriptStr);
      f.append("\n");
      f.append(encryptedSettingsStr);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }

    // prepare adds this path to imagesPrepare so the file goes into the archive; deleteAllFiles
    // removes it afterwards.
    return encryptedSettingsFile;
  }

  /**
   * The returned Binder exposes no methods; binding works only as a cancel signal. It sets
   * isCancel and aborts any request on the client.
   */
  @Override
  public IBinder onBind(Intent intent) {
    Logger.i("UploadService onBind " + status);
    isCancel = true;
    if (client != null) {
      Logger.i("UploadService cancelRequests ");
      client.cancelRequests(this, true);
    }

    return new Binder();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Logger.i("UploadService onUnbind " + status);
    return true;
  }

  @Override
  public void onRebind(Intent intent) {
    isCancel = true;
    if (client != null) {
      client.cancelRequests(this, true);
      Logger.i("UploadService cancelRequests ");
    }
    Logger.i("UploadService onRebind " + status);
    super.onRebind(intent);
  }

  @Override
  public void onCreate() {
    // status and filesSet are set up once per service instance; later start commands reuse them.
    super.onCreate();
    Logger.i("UploadService onCreate");
    status = TASK.FREE;
    filesSet = new TreeSet<>();
    AnalyticsHelper.onActivityStart(this);
  }

  @Override
  public void onDestroy() {
    Logger.i("UploadService onDestroy");
    AnalyticsHelper.onActivityStop(this);
    // Requests still running when the service is destroyed are cancelled.
    if (client != null) {
      client.cancelRequests(this, true);
      Logger.i("UploadService cancelRequests ");
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.i("UploadService onStartCommand");
    isCancel = false;
    int countErrorMount;
    // The intent is null when the system restarts a sticky service, so counting starts again from
    // 1.
    if (intent != null) {
      countErrorMount = intent.getIntExtra("countErrorMount", 1);
    } else {
      countErrorMount = 1;
    }

    Logger.i("UploadService countErrorMount " + countErrorMount);

    Logger.i("registrationId: " + AmemApp.regid);
    // The preference file is named after Main2Activity's simple name; an empty string is used when
    // no id is stored.
    SharedPreferences customSharedPreference = getSharedPreferences(
        Main2Activity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
    registrationId = customSharedPreference.getString(
        "registration_id", "");
    Logger.i("Registration id " + registrationId);

    // Logo values are copied into the AmemApp static fields, and each keeps its current value when
    // the key is missing.
    SharedPreferences prefs = getSharedPreferences("logo", Context.MODE_MULTI_PROCESS);
    AmemApp.logoX = prefs.getString("logoX", AmemApp.logoX);
    AmemApp.logoY = prefs.getString("logoY", AmemApp.logoY);
    AmemApp.logoSW = prefs.getString("logoSW", AmemApp.logoSW);
    AmemApp.logoSH = prefs.getString("logoSH", AmemApp.logoSH);
    AmemApp.logoO = prefs.getString("logoO", AmemApp.logoO);
    AmemApp.logoA = prefs.getString("logoA", AmemApp.logoA);

    Logger.i("asd: 1 " + AmemApp.logoX + " " + AmemApp.logoY + " " + AmemApp.logoSW + " " + AmemApp.logoSH + " " + AmemApp.logoO + " " + AmemApp.logoA);
    Logger.i("registrationId: " + registrationId);

    //notification dialog
    mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // A new builder for this start; notification() keeps modifying this same instance.
    mBuilder = new NotificationCompat.Builder(this);

    boolean existFiles = true;
    // All four directories must exist or be creatable. The || chain stops at the first one that
    // fails.
    if (!checkFile(StorageUtils.getRootDirectoryPath(this)) || !checkFile(StorageUtils.getTaskDirectory(this))
        || !checkFile(StorageUtils.getTaskCheckerDirectory(this)) || !checkFile(StorageUtils.getTaskDataDirectory(this))) {
      existFiles = false;
    }

    int result;
    if (existFiles) {
      // While BUSY, the command only returns START_STICKY and leaves the running task alone.
      if (status == TASK.FREE) {
        run();
      }

      result = START_STICKY;
    } else {
      countErrorMount++;
      if (countErrorMount >= TRY_COUNT_ERROR) {
        notificationError(getString(R.string.notif_error_mouted_title),
            getString(R.string.notif_error_mouted_tisker), getString(R.string.notif_error_mouted_text), TYPE_ERROR_MOUNT);
        flurryEvent(TYPE_ERROR_MOUNT);
      } else {
        // retry later, passing on the number of failed attempts
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent startService_intent = new Intent(this, UploadService.class);
        startService_intent.putExtra("countErrorMount", countErrorMount);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent, so a newer
        // countErrorMount replaces the older extra.
        PendingIntent pIntent = PendingIntent.getService(this, 0, startService_intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TIME_DELAY, pIntent);
      }

      // START_NOT_STICKY stops the system from restarting the service; any retry comes only from
      // the alarm.
      result = START_NOT_STICKY;
    }

    return result;
  }

  /**
   * Shows a dismissable notification whose tap broadcasts to Receiver with the error type. It then
   * sends an error broadcast and frees the service, so every caller ends the task through here.
   */
  private void notificationError(String title, String ticker, String text, String errorType) {
    Intent notificationIntent = new Intent(getApplicationContext(), Receiver.class)
        .setAction("com.beldeza.notif")
        .putExtra("type", errorType);

    if (errorType.equals(TYPE_ERROR_UNDER)) {
      notificationIntent.putExtra("text", underStr);
    }

    mBuilder = new NotificationCompat.Builder(getApplicationContext());
    mBuilder
        .setTicker(ticker)
        .setContentTitle(title)
        .setSmallIcon(R.drawable.small_icon)
        .setAutoCancel(false)
        .setOngoing(false)
        .setDefaults(0)
        .setContentText(text)
        .setWhen(new Date().getTime())
        .setContentIntent(PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());

    sendProgressBroadcast(title, text, 0, true);
    status = TASK.FREE;
  }

  private void sendProgressBroadcast(String title, String text, int progress, boolean error) {
    Intent intentBroadcast = new Intent();
    intentBroadcast.putExtra("title", title);
    intentBroadcast.putExtra("text", text);
    // Error broadcasts carry no "progress" extra, so receivers must use their own default for it.
    if (!error) {
      intentBroadcast.putExtra("progress", progress);
    }
    intentBroadcast.putExtra("error", error);
    intentBroadcast.setAction("com.beldeza.update.progress");
    sendBroadcast(intentBroadcast);
  }

  private void run() {
    status = TASK.BUSY;
    File dir = StorageUtils.getTaskDirectory(this);
    Logger.i(dir.getPath());

    // The filter matches absolute paths ending in ".dat". The backslash makes the dot literal, so
    // a name like "xdat" does not match.
    File[] files = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.getAbsolutePath().matches(".*\\" + EXT_TASK);
      }
    });

    String pathFiles = dir.getAbsolutePath();

    // listFiles returns null when the directory is missing or cannot be read; both cases are
    // treated as having no task.
    if (files == null || files.length == 0) {
      status = TASK.FREE;
      flurryEvent("task not found");
    } else {
      // The set ignores duplicates, so files seen in earlier runs are not added twice.
      for (File file : files) {
        filesSet.add(file);
      }

      String text = getString(R.string.notification_prepare);
      notification(text);

      if (filesSet.isEmpty()) {
        status = TASK.FREE;
      } else {
        // Each run handles only this one task. Other .dat files wait for the next start command,
        // because run is called only from onStartCommand.
        File file = filesSet.first();
        final Task task = new Task(file);

        // SyncHttpClient blocks, so the whole prepare-and-upload chain runs on this background
        // thread, and the upload response is handled before doInBackground returns.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {

            if (Utils.isOnline(getApplicationContext())) {

              String text = getString(R.string.notification_image_compress);
              notification(text);

              // Each reduced image path is added in order. If reducing fails, the original path is
              // added instead, so imagesPrepare always has one entry per processed image.
              for (String img : task.images) {
                if (!isCancel) {
                  task.imagesPrepare.add(reducingAnImage(getMediaDir(UploadService.this), img, task.videoWidth));
                } else {
                  notificationError(TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL);
                  deleteAllFiles(task);
                  flurryEvent(TYPE_ERROR_CANCEL);
                  return null;
                }
              }

              // prepare has already shown an error and deleted the files whenever it returns
              // false.
              if (prepare(task)) {
                upload(task);
              }

            } else {
              notificationError(getString(R.string.notif_error_no_internet_title),
                  getString(R.string.notif_error_no_internet_tisker),
                  getString(R.string.notif_error_no_internet_text), TYPE_ERROR_NETWORK);
              deleteAllFiles(task);
              flurryEvent(TYPE_ERROR_NETWORK);
            }

            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
          }
        }.execute();
      }
    }
  }

  private void upload(final Task task) {

    Logger.i("UploadService upload");
    AnalyticsHelper.event("Files archived success",null);

    System.setProperty("http.keepAlive", "false");

    File file = new File(StorageUtils.getTaskDataDirectory(this), task.name + EXT_ARCHIVE);
    File f = new File(StorageUtils.getTaskDataDirectory(this), AMEM_ZIP);
    // If the rename fails, the original <name>.zip is uploaded, but the query still names
    // amem.zip.
    if (file.renameTo(f)) {
      file = new File(StorageUtils.getTaskDataDirectory(this), AMEM_ZIP);
    }

    final String fileName = AMEM_ZIP;
    Logger.i(file.getPath());
    // The byte count is sent as the checksum parameter and also used as the maximum of the
    // notification progress bar.
    final long archiveSize = file.length();

    // "0" is sent as the version when package info cannot be read.
    String ver = "0";
    try {
      ver = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    Encryptor encryptor = new Encryptor();
    Logger.i("Waitid=" + task.waitId);
    // The full query, including email, guid, waitid, hash, reg_id, size, file name and version, is
    // encrypted and passed as the single id parameter.
    String query = "?email=" + task.email + "&guid=" + task.guid + "&waitid=" + task.waitId + "&hash=" + task.hash + "&reg_id=" + registrationId + "&checksum=" + String.valueOf(archiveSize) + "&filename=" + fileName + "&version=" + ver;
    String encryptedQuery = encryptor.encryptString(query);

    String url = "https://upload.example/FileUpload.ashx?id=" + encryptedQuery;
    // These empty-field checks only record analytics events; the upload still proceeds.
    if (task.email.isEmpty()) {
      flurryEvent("Upload failed", "email", "empty");
    }
    if (task.hash.isEmpty()) {
      flurryEvent("Upload failed", "hash", "empty");
    }
    if (fileName.isEmpty()) {
      flurryEvent("Upload failed", "file name", "empty");
    }

    Logger.i("FileUploadV332: " + query);
    Logger.i("FileUploadV332: " + encryptedQuery);
    Logger.i("FileUploadV332: " + url);

    RequestParams params = new RequestParams();
    try {
      params.put("data", file);
      Logger.i("registrationId: " + registrationId);

      // A new client for each upload replaces the static one, which is the one the lifecycle
      // callbacks cancel.
      client = new SyncHttpClient();

      if (!isCancel) {
        client.post(url, params, new AsyncHttpResponseHandler() {
          @Override
          public void onProgress(int bytesWritten, int totalSize) {
            super.onProgress(bytesWritten, totalSize);
            Logger.i("onProgress");

            // Float division comes before the multiply, so the percentage is not truncated to
            // zero. For example, 512000 of 2048000 bytes gives 0.25 × 100 = 25.
            int percent = (int) ((float) bytesWritten / totalSize * 100);

            mBuilder.setContentText(getString(R.string.notification_upload))
                .setProgress((int) archiveSize, bytesWritten, false);
            mBuilder.setContentTitle(getString(R.string.data_upload));
            mBuilder.setContentIntent(PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(UploadService.this, ReceiverEmpty.class), 0));
            mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());

            sendProgressBroadcast(getString(R.string.data_upload), getString(R.string.notification_upload), percent, false);
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            Logger.i("onFailure");
            Logger.i(String.valueOf(statusCode));
            String res;

            if (responseBody != null) {
              res = new String(responseBody);
              Logger.i(res);

              // The expected body form is "UNDERCONSTRUCTION:<message>". The part after the first
              // colon (empty without one) is kept in underStr, which notificationError attaches as
              // the "text" extra.
              if (res.contains("UNDERCONSTRUCTION")) {
                // The limit of 2 keeps any later colons in the message. "UNDERCONSTRUCTION:back at
                // noon: sharp" gives underStr "back at noon: sharp".
                String[] split = res.split(":", 2);
                underStr = split.length > 1 ? split[1] : "";
                notificationError(getString(R.string.notif_error_under_title),
                    getString(R.string.notif_error_under_text),
                    getString(R.string.notif_error_under_tisker), TYPE_ERROR_UNDER);
              } else {
                notificationError(getString(R.string.data_upload),
                    getString(R.string.uploading_failed),
                    getString(R.string.uploading_failed), TYPE_ERROR_UPLOAD_FAILED);
              }
            } else {
              notificationError(getString(R.string.data_upload),
                  getString(R.string.uploading_failed),
                  getString(R.string.uploading_failed), TYPE_ERROR_UPLOAD_FAILED);
            }

            // Every server failure removes the task files and moves the .dat file, so the task is
            // not retried automatically.
            deleteAllFiles(task);
            status = TASK.FREE;
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            Logger.i("onSuccess");
            Logger.i(String.valueOf(statusCode));
            Logger.i(new String(responseBody));

            // Reset before the scan, so a response without a "time" header gives a ready time
            // equal to now.
            time = 0;
            for (Header header : headers) {
              if (header.getName().equals("time")) {
                time = Double.parseDouble(header.getValue());
                break;
              }
            }

            try {
              long date_unixtime = Calendar.getInstance().getTimeInMillis();
              SharedPreferences preferences = getSharedPreferences("AMEM_Pref", Context.MODE_PRIVATE);
              SharedPreferences.Editor edit = preferences.edit();
              // One video is taken off the stored count, or off AmemApp.dayCountVideo when nothing
              // is stored. With no stored value and a default of 5, the value written is 4. The
              // upload time is saved as "date".
              int count = preferences.getInt("video_count", AmemApp.dayCountVideo) - 1;
              edit.putLong("date", date_unixtime);
              edit.putInt("video_count", count);
              edit.commit();
            } catch (Exception e) {
              Logger.i("uploader: update video_count" + e.toString());
            }

            deleteAllFiles(task);
            // Only tasks with chargedlogo "yes" are counted. The default of 1 means the first such
            // success stores 2.
            if (task.chargedlogo.equals("yes")) {
              SharedPreferences prefs = getSharedPreferences("logo", Context.MODE_MULTI_PROCESS);
              SharedPreferences.Editor edit = prefs.edit();
              int DoneLogoVideos = prefs.getInt("DoneLogoVideos", 1);
              DoneLogoVideos = DoneLogoVideos + 1;
              edit.putInt("DoneLogoVideos", DoneLogoVideos);
              edit.commit();

            }

            Logger.i("DELETE FILES");


            Date dateCurrent = new Date();
            // time is in minutes. A header of 12.5 adds 12.5 × 60 × 1000 = 750000 ms, and the
            // result is shown as "hh:mm a".
            dateCurrent.setTime((long) (dateCurrent.getTime() + time * 60 * 1000));

            mBuilder = new NotificationCompat.Builder(getApplicationContext());
            mBuilder
                .setTicker(getString(R.string.data_upload) + " " + getString(R.string.ready))
                .setContentTitle(getString(R.string.data_upload))
                .setSmallIcon(R.drawable.small_icon)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(0)
                .setContentText(getString(R.string.progress_ready_time) + " " + new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(dateCurrent))
                .setWhen(new Date().getTime())
                .setContentIntent(PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), ReceiverEmpty.class), 0));
            mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());


            // The success broadcast has no progress or error extras; it carries "time" instead.
            Intent intentBroadcast = new Intent();
            intentBroadcast.putExtra("title", getString(R.string.data_upload));
            intentBroadcast.putExtra("text", getString(R.string.ready));
            intentBroadcast.putExtra("time", time);
            intentBroadcast.setAction("com.beldeza.update.progress");
            sendBroadcast(intentBroadcast);

            final long currentTime = System.currentTimeMillis();
            // Records the video name and waitId with the current time through ApiService.
            ApiService.startActionAddWaitId(UploadService.this, task.videoName, task.waitId, currentTime);

            flurryEvent("success");
            status = TASK.FREE;
          }
        });


      } else {
        // A cancel that arrives before the post skips the request and cleans up like the other
        // cancel paths.
        notificationError(TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL);
        flurryEvent(TYPE_ERROR_CANCEL);
        deleteAllFiles(task);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      notificationError(getString(R.string.notif_error_prepare_failed_zip_title),
          getString(R.string.notif_error_prepare_failed_zip_text),
          getString(R.string.notif_error_prepare_failed_zip_tisker), TYPE_ERROR_PREPARE_ZIP);

      flurryEvent(TYPE_ERROR_PREPARE_ZIP);
      deleteAllFiles(task);
      status = TASK.FREE;
    } catch (Exception e) {
      flurryEvent(e);
      status = TASK.FREE;
    }
  }

  /**
   * Deletes the task's files after the upload attempt. To prevent the task from being processed again,
   * its .dat file is moved to the checker directory (or deleted if the move fails).
   */
  private void deleteAllFiles(Task task) {

    File pathTaskData = StorageUtils.getTaskDataDirectory(this);
    File fileSet = new File(pathTaskData, task.name + FILE_SETTINGS);
    fileSet.delete();

    File archive = new File(pathTaskData, task.name + EXT_ARCHIVE);
    archive.delete();

    File taskFile = new File(StorageUtils.getTaskDirectory(this), task.name + EXT_TASK);

    // Drops the finished task from filesSet so that a later run's first() does not pick it again.
    Iterator<File> it = filesSet.iterator();
    while (it.hasNext()) {
      File element = it.next();
      Logger.i("Iterator " + element.getPath() + " " + taskFile.getPath());
      if (element.getPath().equals(taskFile.getPath())) {
        it.remove();
      }
    }

    if (!taskFile.renameTo(new File(StorageUtils.getTaskCheckerDirectory(this), task.name + EXT_TASK))) {
      taskFile.delete();
    }

    // amem.zip is the renamed archive; it and amemset.dat are removed whichever name the upload
    // used.
    File amem = new File(pathTaskData, AMEM_ZIP);
    amem.delete();

    File amemset = new File(pathTaskData, AMEMSET_DAT);
    amemset.delete();
  }

  /**
   * Returns true only when the archive was built. Every failure shows an error notification,
   * deletes the task files and returns false, and a cancel detected here does the same.
   */
  private boolean prepare(Task task) {
    try {
      SharedPreferences prefs = getSharedPreferences("logo", Context.MODE_MULTI_PROCESS);
      Logger.i("asd: " + prefs.contains(AmemApp.logoX));
      // Logo values are read from preferences again right before the script and settings are
      // generated, so changes made since onStartCommand are used.
      AmemApp.logoX = prefs.getString("logoX", AmemApp.logoX);
      AmemApp.logoY = prefs.getString("logoY", AmemApp.logoY);
      AmemApp.logoSW = prefs.getString("logoSW", AmemApp.logoSW);
      AmemApp.logoSH = prefs.getString("logoSH", AmemApp.logoSH);
      AmemApp.logoO = prefs.getString("logoO", AmemApp.logoO);
      AmemApp.logoA = prefs.getString("logoA", AmemApp.logoA);
      Logger.i("asd: 2 " + AmemApp.logoX + " " + AmemApp.logoY + " " + AmemApp.logoSW + " " + AmemApp.logoSH + " " + AmemApp.logoO + " " + AmemApp.logoA);
      String scriptXmlStr = getScriptXmlStr(task);
      Logger.i(scriptXmlStr);

      String settingsXmlStr = buildSettings(task);

      Encryptor encryptor = new Encryptor();
      String encryptedScriptStr = encryptor.encryptString(scriptXmlStr);
      String encryptedSettingsStr = encryptor.encryptString(settingsXmlStr);
      File encryptedSettingsFile = getEncryptedSettingsFile(task, encryptedScriptStr, encryptedSettingsStr);

      // Added after the script was generated, so the settings file is zipped but not listed in the
      // script.
      task.imagesPrepare.add(encryptedSettingsFile.getPath());

      Logger.i("task.musicFromDevice " + task.musicFromDevice);
      if (task.musicFromDevice) {
        // A music file from the device is zipped along with the images.
        task.imagesPrepare.add(task.musicFilePath);
      }

      long sizeFile = calculateSize(task.imagesPrepare);
      long availableSize = StorageUtils.getAvailableSize(this);

      // A non-positive available size skips the check. For example, 120 MB of input with 80 MB
      // free throws.
      if (availableSize > 0 && sizeFile > availableSize) {
        throw new NotEnoughSpaceException(sizeFile);
      }

      notification(getString(R.string.notification_compress));

      // Cancellation is checked after the space check and before compressing, which is the longest
      // local step.
      if (isCancel) {
        notificationError(TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL);
        deleteAllFiles(task);
        return false;
      }

      compressFiles(task, task.imagesPrepare);
    } catch (NotEnoughSpaceException e) {
      e.printStackTrace();

      flurryEvent(e);

      String ticker = String.format(getString(R.string.notif_error_not_enought_space_tisker),
          e.getNeedMbSpace());
      String text = String.format(getString(R.string.notif_error_not_enought_space_text),
          e.getNeedMbSpace());

      notificationError(getString(R.string.notif_error_not_enought_space_title),
          ticker,
          text, TYPE_ERROR_NOT_ENOUGH_FREE_SPACE);

      deleteAllFiles(task);
      return false;
    } catch (java.io.FileNotFoundException e) {
      e.printStackTrace();
      flurryEvent(e);
      notificationError(getString(R.string.notif_error_prepare_failed_zip_title),
          getString(R.string.notif_error_prepare_failed_zip_text),
          getString(R.string.notif_error_prepare_failed_zip_tisker), TYPE_ERROR_PREPARE_ZIP);
      deleteAllFiles(task);
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      flurryEvent(e);
      notificationError(getString(R.string.notif_error_prepare_failed_zip_title),
          getString(R.string.notif_error_prepare_failed_zip_text),
          getString(R.string.notif_error_prepare_failed_zip_tisker), TYPE_ERROR_PREPARE_ZIP);
      deleteAllFiles(task);
      return false;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      flurryEvent(e);
      notificationError(getString(R.string.notif_error_unknown_title),
          getString(R.string.notif_error_unknown_text),
          getString(R.string.notif_error_unknown_tisker), TYPE_ERROR_UNKNOWN);

      deleteAllFiles(task);
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      flurryEvent(e);
      notificationError(getString(R.string.notif_error_prepare_failed_zip_title),
          getString(R.string.notif_error_prepare_failed_zip_text),
          getString(R.string.notif_error_prepare_failed_zip_tisker), TYPE_ERROR_PREPARE_ZIP);
      deleteAllFiles(task);
      return false;
    }

    return true;
  }

  /**
   * Sums the sizes of the given files to estimate the size of the archive being created.
   */
  private long calculateSize(ArrayList<String> filesChecked) {
    long needSize = 0;
    for (String filePath : filesChecked) {
      try {
        File file = new File(filePath);
        // File.length returns 0 for a missing file, so a missing path adds nothing to the total.
        needSize += file.length();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return needSize;
  }

  /**
   * Updates the shared builder into an ongoing notification with an indeterminate bar. Fields set
   * earlier on mBuilder, such as the title, stay in place unless they are set here again.
   */
  private void notification(String text) {

    mBuilder
        .setTicker("Start upload data")
        .setContentTitle(getString(R.string.data_upload))
        .setSmallIcon(R.drawable.small_icon)
        .setAutoCancel(false)
        .setOngoing(true)
        .setDefaults(0)
        .setContentText(text).setProgress(0, 0, true);
    mBuilder.setContentIntent(PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(this, ReceiverEmpty.class), 0));
    mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());

    // This broadcast and the sendProgressBroadcast call below carry the same title, text and
    // progress 0, so receivers get the update twice; only the second one also carries error=false.
    Intent intentBroadcast = new Intent();
    intentBroadcast.putExtra("title", getString(R.string.data_upload));
    intentBroadcast.putExtra("text", text);
    intentBroadcast.putExtra("progress", 0);
    intentBroadcast.setAction("com.beldeza.update.progress");
    sendBroadcast(intentBroadcast);

    sendProgressBroadcast(getString(R.string.data_upload), text, 0, false);
  }

  private String reducingAnImage(File mediaStorageDir, String file, int videoWidth) {
    Logger.i("");
    Bitmap bitmap = null;
    try {
      InputStream is = getContentResolver().openInputStream(Uri.fromFile(new File(file)));
      BitmapFactory.Options ops = new BitmapFactory.Options();
      // This first pass reads only the image dimensions into ops and decodes no pixels.
      ops.inJustDecodeBounds = true;
      bitmap = BitmapFactory.decodeStream(is, null, ops);
      is.close();

      BitmapFactory.Options ops2 = new BitmapFactory.Options();
      float width = ops.outWidth;
      // inSampleSize is the width ratio, rounded. A 4000 px image for a 1280 px video gives 3.125,
      // so 3. An image narrower than the video gives a ratio below 1, which means no downsampling.
      float scale = width / videoWidth;
      ops2.inSampleSize = Math.round(scale);
      ops2.inScaled = true;

      is = getContentResolver().openInputStream(Uri.fromFile(new File(file)));
      bitmap = BitmapFactory.decodeStream(is, null, ops2);
      is.close();
      // The reduced copy keeps the original file name inside the media directory and is written as
      // PNG.
      File reducedFile = new File(mediaStorageDir.getPath() + "/"
          + new File(file).getName());
      OutputStream os = new FileOutputStream(reducedFile);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
      os.close();
      return reducedFile.getPath();
    } catch (OutOfMemoryError | Exception e) {
      Logger.i(e);
    } finally {
      // The bitmap is recycled on every path once the compressed copy has been written or the
      // attempt has failed.
      if (bitmap != null) {
        bitmap.recycle();
      }
    }

    return file;
  }

  /**
   * Copies the task's logo and YouTube fields into SettingsGenerator, which builds the XML for
   * task.lang.
   */
  private String buildSettings(Task task) {

    SettingsGenerator settings = new SettingsGenerator();
    settings.setLogoID(task.logoHoliday);
    settings.setLogoCharget(task.chargedlogo);
    settings.setAddToYouTube(task.addToYouTube);
    settings.setYouTubeToken(task.youTubeToken);
    settings.setYouTubeTokenRefresh(task.youTubeRefreshToken);
    settings.setYouTubeChannel(task.youTubeChannel);

    return settings.generateXmlString(task.lang, getApplicationContext());
  }

  private enum TASK {FREE, BUSY}

  /**
   * Each event is wrapped in its own analytics session start and stop and sent as an "Upload"
   * event with a single "status" parameter.
   */
  private void flurryEvent(String value) {
    AnalyticsHelper.onActivityStart(this);
    HashMap<String, String> mapParam = new HashMap<>();
    mapParam.put("status", value);
    AnalyticsHelper.event("Upload", mapParam);
    AnalyticsHelper.onActivityStop(this);
  }

  /**
   * Sends one key and value under an event name chosen by the caller.
   */
  private void flurryEvent(String nameEvent, String key, String value) {
    AnalyticsHelper.onActivityStart(this);
    HashMap<String, String> mapParam = new HashMap<>();
    mapParam.put(key, value);
    AnalyticsHelper.event(nameEvent, mapParam);
    AnalyticsHelper.onActivityStop(this);
  }

  /**
   * Reports the exception's simple class name, such as "IOException", as the upload status.
   */
  private void flurryEvent(Exception e) {
    flurryEvent(e.getClass().getSimpleName());
  }
}
