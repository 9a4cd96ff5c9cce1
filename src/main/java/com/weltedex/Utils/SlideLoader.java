/*
 * Loads the user's remote collection for a support-library Loader by fetching JSON over HTTP in an
 * AsyncTask, turning each temporary entry into a CollectionItem, and reconciling the result with a
 * local ".names" record of downloaded files. onPreExecute resets the shared mCollections list on
 * the main thread. doInBackground fills that list and rewrites the record, and onPostExecute sorts
 * it, puts an empty placeholder item first and delivers it. A single-line reply containing
 * UNDERCONSTRUCTION is shown as an alert instead of being parsed.
 */
package com.weltedex.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.Loader;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.FileDownloadItem;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.beldeza.api.CollectionItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideLoader extends Loader<ArrayList<CollectionItem>> {

    private final Context mContext;
    /**
     * Written by the background task and read in onPostExecute. It is replaced with a fresh list
     * at the start of every load.
     */
    private ArrayList<CollectionItem> mCollections;

    public SlideLoader(Context context) {
        super(context);
        mContext = context;
    }


    /**
     * Subclasses must implement this to take care of loading their data,
     * as per {@link #startLoading()}.  This is not called by clients directly,
     * but as a result of a call to {@link #startLoading()}.
     */
    @Override
    protected void onForceLoad() {
        // Each forced load starts a new AsyncTask, so one call gives one network fetch and one
        // delivered result.
        loadBackground();
    }

    private void loadBackground() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            private String strUnder;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mCollections = new ArrayList<CollectionItem>();
                // Reset to empty so that onPostExecute shows the alert only when this load found
                // an under-construction reply.
                strUnder = "";
            }

            @Override
            protected Void doInBackground(Void... params) {

                HttpURLConnection urlConnection = null;
                try {
                    // The lang parameter is the device locale's language code when AmemApp.lang is
                    // "default", and AmemApp.lang itself otherwise.
                    URL url = new URL("https://collections.example/SendUserCollection.ashx?hash=" + AmemApp.hash + "&lang=" +
                            (AmemApp.lang.equals("default") ? mContext.getResources().getConfiguration().locale.getLanguage() : AmemApp.lang ));
                    Logger.i(url.toString());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Connect and read timeouts are 60 seconds each. A timeout throws into the
                    // outer catch, which leaves mCollections empty.
                    urlConnection.setConnectTimeout(60 * 1000);
                    urlConnection.setReadTimeout(60 * 1000);

                    if (urlConnection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection)urlConnection)
                                .setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    }

                    BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String strBuffer = "";
                    String line = "";
                    List<String> strings = new ArrayList<String>();
                    // The body is kept both as one joined string for JSON parsing and as separate
                    // lines, so the catch below can test for a one-line reply.
                    while (( line =rd.readLine())!= null) {
                        strBuffer += line;
                        strings.add(line);
                        Logger.i(line);
                    }

                    rd.close();

                    try {
                        JSONObject jsonObject = new JSONObject(strBuffer);
                        if (jsonObject.has("collection")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("collection");
                            int countJson = jsonArray.length();
                            for (int i = 0; i<countJson; i++) {
                                JSONObject collectionObject = jsonArray.getJSONObject(i);
                                // Only entries marked "temp" that also carry a "url" become items.
                                // Missing optional fields fall back to an empty string or zero.
                                if (collectionObject.has("status") && collectionObject.getString("status").equals("temp") && collectionObject.has("url")) {
                                    String file_url = collectionObject.getString("url");
                                    String thumb = "";
                                    if (collectionObject.has("thumb")) {
                                        thumb = collectionObject.getString("thumb");
                                    }
                                    String name = "";
                                    if (collectionObject.has("name")) {
                                        name = collectionObject.getString("name");
                                    }
                                    long size = 0;
                                    if (collectionObject.has("size")) {
                                        size = collectionObject.getLong("size");
                                    }
                                    int timelife = 0;
                                    if (collectionObject.has("timelife")) {
                                        timelife = collectionObject.getInt("timelife");
                                    }
                                    String date = "";
                                    if (collectionObject.has("date")) {
                                        date = collectionObject.getString("date");
                                    }

                                    CollectionItem collectionItem = new CollectionItem();
                                    collectionItem.urlRemote = file_url;
                                    collectionItem.thumbRemote = thumb;
                                    collectionItem.name = name;
                                    collectionItem.size = size;
                                    collectionItem.lifetime = timelife;
                                    try {
                                        // The date must match the pattern month/day/two-digit-year
                                        // hour:minute. If it does not parse, createVideoTime keeps
                                        // its default and the item is still added.
                                        collectionItem.createVideoTime = new SimpleDateFormat("MM/dd/yy HH:mm").parse(date).getTime();
                                    } catch (ParseException e) { }
                                    mCollections.add(collectionItem);
                                }
                            }

                        }

                        StringBuffer data = new StringBuffer();
                        // The hidden ".names" file holds a JSON list of FileDownloadItem records
                        // for files saved in the SlideShowCreator folder. It is created empty when
                        // absent, so the JSON below parses from an empty string.
                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/", ".names");
                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            data = DownloadUtils.readFile(file);
                        }

                        Gson gson = new Gson();
                        ArrayList<FileDownloadItem> fileDownloadItems = gson.fromJson(data.toString(),
                                new TypeToken<ArrayList<FileDownloadItem>>() {
                                }.getType());


                        // A missing or empty record is replaced with a new list so the loop and
                        // the later write always work on a real list.
                        if (fileDownloadItems == null || fileDownloadItems.size() == 0)
                            fileDownloadItems = new ArrayList<FileDownloadItem>();

                        ArrayList<FileDownloadItem> fileDownloadItemsDelete = new ArrayList<FileDownloadItem>();
                        for (FileDownloadItem fileItem : fileDownloadItems) {
                            Logger.i("-- " + fileItem.name);
                            boolean findFile = false;
                            for (CollectionItem collectionItem : mCollections) {
                                // A record whose url matches a remote entry takes that entry's
                                // display name, and the entry learns its local file name.
                                if (fileItem.url.equals(collectionItem.urlRemote)) {
                                    Logger.i("- " + fileItem.name);
                                    findFile = true;
                                    fileItem.showname = collectionItem.name;
                                    collectionItem.urlLocal = fileItem.name;
                                    break;
                                }
                            }
                            // An unmatched record whose file still exists is kept and shown as a
                            // local-only item, with its url cleared. An unmatched record whose
                            // file is gone is removed, so the rewritten record lists only files
                            // that still exist.
                            if (!findFile) {
                                Logger.i("--- " + fileItem.name);
                                File fileExist = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/", fileItem.name);
                                if (fileExist.exists()) {
                                    CollectionItem deletedCollectionItem = new CollectionItem();
                                    deletedCollectionItem.urlLocal = fileItem.name;
                                    deletedCollectionItem.name = fileItem.showname;
                                    mCollections.add(deletedCollectionItem);
                                    fileItem.url = "";
                                } else
                                    fileDownloadItemsDelete.add(fileItem);
                            }
                        }

                        // Removal happens after the loop because removing during the for-each
                        // iteration would throw ConcurrentModificationException.
                        fileDownloadItems.removeAll(fileDownloadItemsDelete);

                        String jsonData = gson.toJson(fileDownloadItems, new TypeToken<ArrayList<FileDownloadItem>>() {
                        }.getType());
                        DownloadUtils.writeFile(file, jsonData);

                    } catch (Exception e) {
                        // Any failure in parsing or reconciliation ends up here. A one-line reply
                        // such as "UNDERCONSTRUCTION:Back soon" sets strUnder to "Back soon", the
                        // text between the first and second colon.
                        if (strings.size() == 1) {
                            Logger.i("UNDERCONSTRUCTION!");
                            if (strings.get(0).contains("UNDERCONSTRUCTION")) {
                                Logger.i("UNDERCONSTRUCTION!!!");

                                strUnder = strings.get(0).split(":")[1];

                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.i(e);
                } finally {
                    // Disconnecting in finally releases the connection whether the fetch
                    // succeeded, failed to parse, or threw.
                    if (urlConnection != null) urlConnection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Logger.i("onPostExecute");

                // Runs on the main thread, so it can show the dialog with mContext. After
                // delivering null, execution continues and the sorted list is delivered as well.
                if (!strUnder.equals("")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle(mContext.getString(R.string.error_under_title))
                            .setMessage(strUnder)
                            .setPositiveButton(mContext.getString(R.string.ok), null)
                            .show();
                    deliverResult(null);
                }


                // Sorting uses Utils.newestVideoFirstComparator. The blank CollectionItem is
                // inserted afterwards, so it stays at index 0 and the delivered list always has at
                // least one element.
                Collections.sort(mCollections, Utils.newestVideoFirstComparator);

                mCollections.add(0, new CollectionItem());

                deliverResult(mCollections);

            }

        };

        asyncTask.execute();

    }

    /**
     * Called from onPostExecute on the main thread. It only passes the data on to Loader's own
     * delivery.
     */
    @Override
    public void deliverResult(ArrayList<CollectionItem> data) {
        super.deliverResult(data);
    }
}
