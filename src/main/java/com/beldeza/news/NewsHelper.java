/*
 * Fetches news over HTTP off the main thread, saves each entry to the local database, and hands
 * the unread ones to a listener. getNews starts an AsyncTask. Its background step builds the
 * request language, reads the whole JSON body, and stores a News row for each "SSCNews" entry that
 * has an id. It keeps for display only the entries whose link is not "google_play". onPostExecute
 * runs on the UI thread: it removes ids found in the "ssc_news" read list that NewsDialog writes,
 * then calls showNews. setOnNewsListener must be called before the task finishes, or the results
 * are dropped.
 */
package com.beldeza.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.beldeza.AmemApp;
import com.beldeza.Utils.DataBaseHelper;
import com.beldeza.Utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsHelper {

    /**
     * Added to the id of the stored copy only. At 0, the stored id and the shown id are equal.
     */
    private static final int mDelta = 0;
    private Context mContext;
    private OnNewsListener mListener;

    public NewsHelper(Context mContext) {

        this.mContext = mContext;
    }

    public void getNews() {

        new AsyncTask<Void, Void, List<News>>() {

            @Override
            protected List<News> doInBackground(Void... voids) {

                List<News> newses = new ArrayList<News>();
                HttpURLConnection connection = null;
                DataBaseHelper dataBaseHelper = null;
                try {

                    // When AmemApp.lang is "default", the device locale's language is sent,
                    // otherwise the app setting is. Either one is lower-cased, so "EN" becomes
                    // "en".
                    URL url = new URL("https://news.example/GetNewsAndVersion.ashx?lang=" + (AmemApp.lang.equals("default") ? mContext.getResources().getConfiguration().locale.getLanguage() : AmemApp.lang).toLowerCase(Locale.getDefault()));
                    Logger.i(url);

                    connection = (HttpURLConnection) url.openConnection();
                    // Both limits are 60,000 ms: one minute to connect and one minute for each
                    // read.
                    connection.setConnectTimeout(1000 * 60);
                    connection.setReadTimeout(1000 * 60);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String response = "", line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without the line breaks that readLine removes.
                        response += line;
                        Logger.i("news: " + line);
                    }
                    reader.close();
                    // An empty body skips parsing and the database, so the returned list stays
                    // empty.
                    if (response.length() > 0) {
                        JSONObject json = new JSONObject(response);

                        // The database is opened only once a body has arrived, and the finally
                        // block closes it.
                        dataBaseHelper = new DataBaseHelper(mContext);
                        dataBaseHelper.createDataBase();
                        dataBaseHelper.openDataBase();

                        if (json.has("SSCNews")) {
                            JSONArray ssc_news = json.getJSONArray("SSCNews");
                            for (int i = 0; i < ssc_news.length(); i++) {
                                JSONObject news_obj = ssc_news.getJSONObject(i);
                                if (news_obj.has("id")) {
                                    int id = news_obj.getInt("id");
                                    String title = news_obj.getString("title");
                                    // Turns the two-character sequence backslash plus n in the
                                    // content into a real line break.
                                    String note = news_obj.getString("content").replace("\\n", "\n");
                                    String urlNews = news_obj.getString("link");

                                    // store in db
                                    News newsAdd = new News(id + mDelta, title, note, urlNews, false, new Date());
                                    // A "google_play" link marks a version notice. It is stored
                                    // with setNewVersion(true) and setNew(false), and it is never
                                    // added to the shown list.
                                    if (!urlNews.equals("google_play")) {
                                        // add new for show dialog
                                        newses.add(new News(id, title, note, urlNews, false, new Date()));
                                    } else {
                                        newsAdd.setNewVersion(true);
                                        newsAdd.setNew(false);
                                    }
                                    newsAdd.setDownloadUrl("");
                                    newsAdd.setPlayUrl("");
                                    // addNew returning -1 is logged as not added, and the loop
                                    // carries on.
                                    boolean added = dataBaseHelper.addNew(newsAdd) != -1;
                                    Logger.i("news: " + added);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A network, JSON or database error ends the loop early, but the entries added
                    // before it stay in the returned list.
                    Logger.i("NewsHelper " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (dataBaseHelper != null) {
                        dataBaseHelper.close();
                    }
                }

                // Never null: after a failure the list is empty or only partly filled.
                return newses;
            }

            @Override
            protected void onPostExecute(List<News> newses) {

                super.onPostExecute(newses);

                // checking if news already read
                try {
                    SharedPreferences mSettings = mContext.getSharedPreferences("ssc_news", Context.MODE_PRIVATE);
                    String text = mSettings.getString("id", "");
                    String[] tempId = text.split(",");
                    List<String> id = Arrays.asList(tempId);

                    Iterator<News> iterator = newses.iterator();
                    while (iterator.hasNext()) {
                        News item = iterator.next();
                        // Matching is on whole strings, so id 12 is removed only if the stored
                        // list holds exactly "12", not "112".
                        if (id.contains(String.valueOf(item.getId()))) {
                            iterator.remove();
                        }
                    }
                } catch (Exception e) {
                    Logger.i("------" + e);
                }

                // With no listener set, the filtered list is discarded.
                if (mListener != null) {
                    mListener.showNews(newses);
                }
            }
        }.execute();
    }

    public void setOnNewsListener(OnNewsListener listener) {

        mListener = listener;
    }

    public interface OnNewsListener {
        public void showNews(List<News> newses);
    }
}
