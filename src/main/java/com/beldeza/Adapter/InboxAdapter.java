/*
 * Binds a list of News items to inbox rows: a title and note, shown bold until the item is read,
 * plus up to three action icons. The icons are a store link for new-version items, a play button
 * when there is a play URL, and a download button when there is a download URL. Each action marks
 * the item read, invalidates the list and reports the position through UpdateListener.update
 * before it starts its intent. A download goes to DownloadManager and its id is stored in default
 * shared preferences; a completion receiver, registered on the first download and removed by
 * unregisterDownloadReceiver, opens the downloads screen on success. A separate
 * position-to-boolean map drives selection highlighting.
 */
package com.beldeza.Adapter;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.news.News;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Utils.DownloadUtils;
import com.weltedex.Utils.UriCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class InboxAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Read directly by getCount, getItem and getView, so every position the list reports must be
     * valid in this list.
     */
    private List<News> mList;
    private UpdateListener mUpdateListener;

    /**
     * Preference key that holds only the most recent download id; the receiver looks up this
     * single id.
     */
    final String strPref_Download_ID = "PREF_DOWNLOAD_ID";
    private final SharedPreferences preferenceManager;

    /**
     * Once registered, it runs for every ACTION_DOWNLOAD_COMPLETE broadcast and logs the success
     * event before it checks anything. It then queries only the id stored under
     * strPref_Download_ID, using 0 when none is stored. It opens the system downloads view only
     * when that download's status is successful.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            AnalyticsHelper.event("Inbox Download success", null);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(preferenceManager.getLong(strPref_Download_ID, 0));
            Cursor c = downloadManager.query(query);

            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Intent intent = new Intent();
                    intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    mContext.startActivity(intent);
                }
            }
            // Closed whether or not the query returned a row.
            c.close();
        }
    };
    /**
     * Lets the download click register the receiver once, and lets unregisterDownloadReceiver skip
     * the call when nothing was registered.
     */
    private boolean downloadReceiverRegistered = false;

    /**
     * Keys are list positions, not item ids, so after the list changes a flag applies to whatever
     * item now sits at that position; a position can remain a key with the value false.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<>(0); // for selected items

    private final DownloadManager downloadManager;

    /**
     * The given context is kept to fetch services and to start every activity, register the
     * receiver and show toasts.
     */
    public InboxAdapter(Context context, List<News> list) {
        mContext = context;
        mList = list;
        preferenceManager = PreferenceManager.getDefaultSharedPreferences(mContext);

        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it stays stable only while the list order does.
        return position;
    }

    /**
     * Replaces the backing list without calling notifyDataSetChanged.
     */
    public void setList(List<News> list) {
        mList = list;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        // Inflates and caches the child views only for a new row; a recycled row brings its
        // ViewHolder back through the tag.
        if (rowView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.inbox_item, null);
            holder.name = (TextView) rowView.findViewById(R.id.inbox_item_text);
            holder.note = (TextView) rowView.findViewById(R.id.inbox_item_note);
            holder.play = (ImageView) rowView.findViewById(R.id.inbox_item_play);
            holder.download = (ImageView) rowView.findViewById(R.id.inbox_item_download);
            holder.link = (ImageView) rowView.findViewById(R.id.inbox_item_link);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // A recycled row may still show another item, so typeface, icon visibility, dividers and
        // background are all set again below.
        final News news = mList.get(position);
        holder.name.setText(news.getTitle());
        holder.note.setText(news.getNote());
        if (news.isRead()) {
            holder.name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            holder.note.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
            holder.name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.note.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        // This branch sets all three icons, but the play and download checks below override those
        // two, so a new-version item with a play URL shows both the link and the play icon.
        if (news.isNewVersion()) {
            holder.name.setText(mContext.getString(R.string.new_version_inbox_title));
            holder.play.setVisibility(View.GONE);
            holder.download.setVisibility(View.GONE);
            holder.link.setVisibility(View.VISIBLE);
            holder.link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the item read, redraws the list and tells the listener, before leaving
                    // the app.
                    news.setRead(true);
                    notifyDataSetInvalidated();
                    if (mUpdateListener != null) {
                        mUpdateListener.update(position);
                    }
                    EasyTracker.getTracker().sendEvent("inbox", "click", "market", null);
                    // Points the store at this app's own package; when no activity can handle the
                    // market URI, a toast appears instead.
                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        mContext.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, R.string.couldnt_launch_market_gp, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            holder.play.setVisibility(View.GONE);
            holder.download.setVisibility(View.GONE);
            holder.link.setVisibility(View.GONE);
        }

        // An empty play URL hides the icon, and the click listener of a recycled row is left in
        // place but cannot be reached.
        if (!news.getPlayUrl().equals("")) {
            holder.play.setVisibility(View.VISIBLE);
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    news.setRead(true);
                    notifyDataSetInvalidated();
                    if (mUpdateListener != null) {
                        mUpdateListener.update(position);
                    }
                    try {
                        if (news.isYoutube() || news.isFacebook()) {
                            if (news.isYoutube()) {
                                EasyTracker.getTracker().sendEvent("inbox", "click", "play_youtube", null);
                            } else {
                                EasyTracker.getTracker().sendEvent("inbox", "click", "play_facebook", null);
                            }
                            final Uri videoUri = UriCreator.createUriFromString(news.getPlayUrl());
                            Logger.i("play yt/f video: " + videoUri);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(videoUri);
                            mContext.startActivity(i);
                        } else {
                            AnalyticsHelper.event("Inbox Play click", null);
                            EasyTracker.getTracker().sendEvent("inbox", "click", "play_video", null);
                            final Uri videoUri = UriCreator.createUriFromString(news.getPlayUrl());
                            Logger.i("play video: " + videoUri);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(videoUri, "video/*");
                            mContext.startActivity(i);
                        }
                    } catch (Exception e) {
                        Logger.i(e);
                    }
                }
            });
        } else {
            holder.play.setVisibility(View.GONE);
        }

        // An empty download URL hides the icon; otherwise a click marks the item read, notifies,
        // then starts the download.
        if (!news.getDownloadUrl().equals("")) {
            holder.download.setVisibility(View.VISIBLE);
            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.event("Inbox Download click", null);
                    news.setRead(true);
                    EasyTracker.getTracker().sendEvent("inbox", "click", "download", null);
                    notifyDataSetInvalidated();
                    if (mUpdateListener != null) {
                        mUpdateListener.update(position);
                    }
                    try {
                        String url = news.getDownloadUrl();
                        Logger.i("qwerty: " + news.getNote());
                        // Worked example: for the note Get "report.pdf" now, fstIndex is 5 and
                        // lstIndex is 15, so the name is report.pdf. A note without quotes gives 0
                        // and -1, and Math.max turns that into an empty name. A note with one
                        // quote gives an end below the start, which Math.max also turns into an
                        // empty name.
                        int fstIndex = news.getNote().indexOf('"') + 1;
                        int lstIndex = news.getNote().lastIndexOf('"');
                        Logger.i("qwerty: " + fstIndex + " " + lstIndex);
                        // file name is the text between the first and last quote of the note
                        long downloadID = DownloadUtils.download(mContext, url, news.getNote().substring(fstIndex, Math.max(fstIndex, lstIndex)));
                        // The receiver reads this id, so each new download overwrites the previous
                        // one. commit writes synchronously, before the receiver is registered once
                        // for the screen.
                        SharedPreferences.Editor PrefEdit = preferenceManager.edit();
                        PrefEdit.putLong(strPref_Download_ID, downloadID);
                        PrefEdit.commit();

                        // The flag is set even when registration is skipped, so later downloads
                        // reuse the same receiver until unregisterDownloadReceiver clears it.
                        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        if (!downloadReceiverRegistered)
                            mContext.registerReceiver(downloadReceiver, intentFilter);
                        downloadReceiverRegistered = true;
                    } catch (Exception e) {
                        // When the download or the preference write throws, the URL is opened with
                        // a view intent instead. When that also fails, a toast built from the item
                        // title is shown.
                        try {
                            Logger.i("qwerty: " + e.toString());
                            String url = news.getDownloadUrl();
                            Logger.i(url);
                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, UriCreator.createUriFromString(url));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(browserIntent);
                        } catch (Exception ignore) {
                            Logger.i(ignore);
                            Toast.makeText(mContext, String.format(mContext.getString(R.string.error_download_unknown), news.getTitle()), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

        } else {
            holder.download.setVisibility(View.GONE);
        }
        // Dividers between the text and the icons are hidden when all three icons are gone and
        // shown between children otherwise; both calls apply only on Honeycomb and later.
        if (holder.download.getVisibility() == View.GONE && holder.play.getVisibility() == View.GONE && holder.link.getVisibility() == View.GONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((LinearLayout) rowView).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((LinearLayout) rowView).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            }
        }
        // A position is highlighted only when its map entry exists and is true; missing or false
        // entries get the normal selector background.
        if (mSelection.get(position) != null && mSelection.get(position)) {
            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.back_solid2));
        } else {
            rowView.setBackgroundResource(R.drawable.list_selector_background);
        }
        return rowView;
    }

    /**
     * Unregisters the download receiver, if a download registered it; the screen calls this when
     * it is destroyed.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiverRegistered)
            mContext.unregisterReceiver(downloadReceiver);
        downloadReceiverRegistered = false;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    /**
     * Stores the flag even when it is false and redraws the rows so the highlight follows.
     */
    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        // A position never stored counts as unchecked.
        return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // Returns the map's live key set, which includes positions stored as false; clearSelection
        // swaps in a new map, so a set returned earlier no longer follows the selection.
        return mSelection.keySet();
    }

    /**
     * Removes the position's entry so it counts as unchecked again, then redraws the rows.
     */
    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Replaces the map instead of clearing it, then redraws so every row returns to the normal
        // background.
        mSelection = new HashMap<>(0);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView name;
        public TextView note;
        public ImageView download;
        public ImageView play;
        public ImageView link;
    }

    /**
     * Of these three callbacks, only update is called from this adapter, after an icon click has
     * marked an item read.
     */
    public interface UpdateListener {
        public void click(int position);

        public void longClick(int position);

        public void update(int position);
    }
}
