/*
 * Keeps a JSON list of DownloadItem records in the "downloads_pref" preferences and offers lookups
 * over it, plus older helpers that queue an MP4 download with the system DownloadManager and read
 * or write whole text files. Callers load the list with readDownloadsItems, search or filter it
 * with the find and getWaitId methods, then store changes with saveDownloadsItems. download
 * reports its start through flurryEvent.
 */
package com.weltedex.Utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.beldeza.Utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.weltedex.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadUtils {

    /**
     * Linear scan that returns the first item whose downloadId matches, or null when none does or
     * the list is empty.
     */
    public static DownloadItem findByDownloadId(List<DownloadItem> items, long downloadId) {
        for (DownloadItem item : items) {
            if (item.downloadId == downloadId) return item;
        }
        return null;
    }

    /**
     * Compares with equals on each item's waitId and returns the first match, or null when nothing
     * matches.
     */
    public static DownloadItem findByDownloadWaitId(List<DownloadItem> items, String waitId) {
        for (DownloadItem item : items) {
            if (item.waitId.equals(waitId)) return item;
        }
        return null;
    }

    /**
     * Collects the wait ids of items that have not been started (STATUS_NONE) and are still within
     * the age window checked by isValid, in list order.
     */
    public static List<String> getWaitId(List<DownloadItem> items) {
        List<String> result = new ArrayList<>();
        for (DownloadItem item : items) {
            if (item.downloadStatus == DownloadItem.DownloadStatus.STATUS_NONE && isValid(item.dateCreate))
            {
                result.add(item.waitId);
            }
        }
        return result;
    }

    // an item stays valid for up to 5 days after creation
    private static boolean isValid(long timeStamp) {
        Calendar now = Calendar.getInstance();
        long millis = now.getTimeInMillis();
        // Integer division drops the partial day, so an item 5.9 days old counts as 5 and stays
        // valid, while one 6.0 days old fails. A timestamp in the future gives a negative count
        // and also passes.
        int days = (int)((millis - timeStamp) / (1000*60*60*24) );
        return (days <= 5);
    }

    /**
     * Returns an empty list when nothing has been saved yet or when the stored JSON fails to
     * parse, so callers get a list rather than an exception.
     */
    public static List<DownloadItem> readDownloadsItems(Context context) {
        List<DownloadItem> downloadsItems = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("downloads_pref", Context.MODE_MULTI_PROCESS);
        String jsonItems = preferences.getString("json", "");
        if (!jsonItems.isEmpty()) {
            Gson gson = new Gson();
            try {
                downloadsItems = gson.fromJson(jsonItems, new TypeToken<ArrayList<DownloadItem>>() {}.getType());
            } catch (JsonParseException e) {

            }
        }

        return downloadsItems;
    }

    public static void saveDownloadsItems(Context context, List<DownloadItem> downloadsItems) {
        SharedPreferences preferences = context.getSharedPreferences("downloads_pref", Context.MODE_MULTI_PROCESS);
        Gson gson = new Gson();
        // Serialises with the same ArrayList<DownloadItem> type token that readDownloadsItems
        // uses, so the two methods round-trip. apply() writes asynchronously.
        String jsonItems = gson.toJson(downloadsItems, new TypeToken<ArrayList<DownloadItem>>() {}.getType());
        preferences.edit().putString("json", jsonItems).apply();
    }

    @Deprecated
    public static long download(Context context, String url, String showname) {

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        flurryEvent("start");

        // Creates the SlideShowCreator folder in external storage before queueing, since the
        // request's destination points into it.
        File extFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/");
        if (!extFolder.exists())
            extFolder.mkdirs();

        // Path separators and colons would break the destination file name, so for example "a/b:c"
        // becomes "a.b_c" and is saved as "a.b_c.mp4".
        showname = showname.replace('/', '.').replace(':', '_');
        Uri uri = UriCreator.createUriFromString(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Wi-Fi or mobile data are allowed, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setDestinationInExternalPublicDir("SlideShowCreator", showname + ".mp4");
        Logger.i(showname);
        long downloadId = downloadManager.enqueue(request);
        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The queued id is stored under PREF_DOWNLOAD_ID in the default preferences with commit(),
        // which writes synchronously before the id is returned.
        prefEdit.putLong("PREF_DOWNLOAD_ID", downloadId);
        prefEdit.commit();

        return downloadId;
    }

    @Deprecated
    static public StringBuffer readFile(File file)
    {
        StringBuffer res = new StringBuffer();
        String line = "";
        try {
            BufferedReader f = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file)));
            try {
                // readLine strips line endings, so the lines are joined with no separator. On an
                // IOException the buffer holds whatever was read before the failure, possibly
                // nothing.
                while ((line = f.readLine()) != null) {
                    res.append(line);
                }
            } finally {
                f.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return res;
    }

    @Deprecated
    static public void writeFile(File file, String input)
    {
        try {

            // Opening a FileOutputStream this way replaces any existing content. The text is
            // encoded with the platform default charset.
            BufferedWriter f = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            try {
                f.write(input);
                f.flush();
            } finally {
                f.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a "Download" analytics event whose single "status" parameter carries the given value,
     * such as "start".
     */
    static public void flurryEvent(String status) {

        Map<String, String> optionalParams = new HashMap<String, String>();
        optionalParams.put("status", status);

        AnalyticsHelper.event("Download", optionalParams);
    }

}
