/*
 * Shows stored news items in a list and lets the user filter them by type, mark selections read or
 * unread, delete them, or open one in a dialog. getData loads the list on a background task,
 * either straight from the local database or after a network fetch through NewsHelper, whose
 * listener then reloads the database. The handlers share mList, mInboxAdapter, dataBaseHelper,
 * mFilter and isRead; isRead is false while a load runs, which keeps the refresh and filter menu
 * items hidden until loading ends. onCreate also zeroes three notification counters in preferences
 * and schedules a repeating broadcast every four hours, and the time spent on the page is reported
 * when the user leaves by back or home.
 */
package com.weltedex.activity;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.Adapter.InboxAdapter;
import com.beldeza.Component.FilterActionProvider;
import com.beldeza.R;
import com.beldeza.Utils.DataBaseHelper;
import com.beldeza.Utils.Logger;
import com.beldeza.news.News;
import com.beldeza.news.NewsHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltedex.AnalyticsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InboxActivity extends SherlockActivity
{
  /**
   * Intent extra key; onNewIntent starts a network reload whenever an incoming intent carries it,
   * whatever its value.
   */
  public static final String EXTRA_UPDATE = "InboxActivity.ExtraUpdate";

  /**
   * Options menu ids; they must stay distinct from each other and from android.R.id.home, which
   * onOptionsItemSelected also matches.
   */
  private static final int MENU_REFRESH = 1234;
  private static final int MENU_FILTER = 1235;
  private static final int MENU_FILTER_1 = 1236;
  private static final int MENU_FILTER_2 = 1237;
  private static final int MENU_FILTER_3 = 1238;
  private static final int MENU_FILTER_4 = 1239;
  private static final int MENU_FILTER_5 = 1240;

  /**
   * Backing list shared with the adapter and indexed by adapter position. getData replaces it with
   * a new list, so the adapter must be given it again through setList after every reload.
   */
  private List<News> mList = new ArrayList<>();
  private InboxAdapter mInboxAdapter;
  /**
   * Reassigned each time the database is used; onStop closes whichever helper was assigned last.
   */
  private DataBaseHelper dataBaseHelper;

  /**
   * False while getData is loading and true once it finishes; onPrepareOptionsMenu adds refresh
   * and filter only when it is true.
   */
  private boolean isRead;

  // for time science
  private long timeStart;
  /**
   * timeStop minus timeStart is the page time in milliseconds sent to analytics on back or home.
   */
  private long timeStop;

  /**
   * Passed to getNews to choose which items are loaded.
   */
  public enum FILTER {ALL, NEWS, VIDEO, YOUTUBE, FACEBOOK}

  /**
   * Maps the five filter ids to FILTER in enum order and reloads from the database only; it uses
   * the same order as the position switch in onPrepareOptionsMenu.
   */
  private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
  {
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
      switch (item.getItemId())
      {
        case MENU_FILTER_1:
          mFilter = FILTER.ALL;
          getData(false);
          break;
        case MENU_FILTER_2:
          mFilter = FILTER.NEWS;
          getData(false);
          break;
        case MENU_FILTER_3:
          mFilter = FILTER.VIDEO;
          getData(false);
          break;
        case MENU_FILTER_4:
          mFilter = FILTER.YOUTUBE;
          getData(false);
          break;
        case MENU_FILTER_5:
          mFilter = FILTER.FACEBOOK;
          getData(false);
          break;
      }
      return true;
    }
  };

  private ActionMode.Callback callback = new ActionMode.Callback()
  {
    @Override
    public boolean onCreateActionMode(com.actionbarsherlock.view.ActionMode actionMode, com.actionbarsherlock.view.Menu menu)
    {
      return true;
    }

    @Override
    public boolean onPrepareActionMode(com.actionbarsherlock.view.ActionMode actionMode, com.actionbarsherlock.view.Menu menu)
    {
      return false;
    }

    @Override
    public boolean onActionItemClicked(com.actionbarsherlock.view.ActionMode actionMode, com.actionbarsherlock.view.MenuItem menuItem)
    {
      return false;
    }

    @Override
    public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode actionMode)
    {

    }
  };
  /**
   * Read by getNews on the background thread, so it must be set before getData is called.
   */
  private FILTER mFilter = FILTER.ALL;

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AnalyticsHelper.setContext(this);
    // Window features must be requested before setContentView; this one enables the spinner that
    // setSupportProgressBarIndeterminateVisibility toggles.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.inbox_layout);

    timeStart = System.currentTimeMillis();

    ActionBar mBar = getSupportActionBar();
    mBar.setDisplayHomeAsUpEnabled(true);

    // The adapter starts with the empty list; real data arrives through setList once getData
    // completes.
    mInboxAdapter = new InboxAdapter(this, mList);
    ListView mListView = (ListView) findViewById(R.id.inbox_list);
    mListView.setAdapter(mInboxAdapter);
    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    // The multi-choice listener exists only from Honeycomb on; on older levels rows can still be
    // tapped but no selection action mode is offered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
      {
        // mMenu is the action-mode menu captured on creation so that onItemCheckedStateChanged can
        // rebuild it; hasUnread chooses between the Read and Unread items.
        android.view.Menu mMenu;
        boolean hasUnread = false;

        @Override
        public void onItemCheckedStateChanged(android.view.ActionMode actionMode, int position, long id, boolean checked)
        {
          Logger.i("list: " + position + " " + checked);
          // The adapter keeps its own selection set, separate from the ListView's checked state.
          // Inside an action mode each event toggles the position; with a null mode the position
          // is removed.
          if (actionMode != null)
            if (!mInboxAdapter.isPositionChecked(position))
              mInboxAdapter.setNewSelection(position, true);
            else
              mInboxAdapter.removeSelection(position);
          else
            mInboxAdapter.removeSelection(position);
          // When anything is selected the title becomes the news string; the count is not shown.
          int checkedCount = mInboxAdapter.getCurrentCheckedPosition().size();
          if (actionMode != null)
            if (checkedCount > 0)
            {
              actionMode.setTitle(getString(R.string.news));
            }
          Set<Integer> set = mInboxAdapter.getCurrentCheckedPosition();
          Logger.i("check: " + set.size());
          // Positions are scanned in list order, and the first selected unread item sets hasUnread
          // and rebuilds the menu at once. Example: selection {0, 2}, item 0 read and item 2
          // unread, gives true at 2, so Read is offered. With nothing selected the flag keeps its
          // previous value and the menu is rebuilt only if that value is false.
          for (int j = 0; j < mList.size(); j++)
          {
            if (set.contains(j))
            {
              if (!mList.get(j).isRead())
              {
                Logger.i("check: " + mList.get(j).getNote() + " " + mList.get(j).isRead());
                hasUnread = true;
                onPrepareActionMode(actionMode, mMenu);
                return;
              }
              else
              {
                Logger.i("check: " + mList.get(j).getNote() + " " + mList.get(j).isRead());
                hasUnread = false;
              }
            }
          }
          if (!hasUnread)
            onPrepareActionMode(actionMode, mMenu);
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode actionMode, android.view.Menu menu)
        {
          Logger.i("list: onCreateActionMode");
          mMenu = menu;
          return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode actionMode, android.view.Menu menu)
        {
          Logger.i("list: onPrepareActionMode");
          // The menu is cleared and rebuilt on every call, so only one of Read (110) or Unread
          // (111) shows next to Delete (120); onActionItemClicked matches these ids.
          menu.clear();
          if (hasUnread)
            menu.add(0, 110, 0, getString(R.string.read)).setIcon(R.drawable.content_read);
          else
            menu.add(0, 111, 0, getString(R.string.unread)).setIcon(R.drawable.content_unread);
          menu.add(0, 120, 0, getString(R.string.delete_inbox)).setIcon(R.drawable.discard);
          mMenu = menu;
          return true;
        }


        @Override
        public boolean onActionItemClicked(android.view.ActionMode actionMode, android.view.MenuItem menuItem)
        {
          try
          {
            // Positions are turned into news ids first, because deleting rows shifts every later
            // position.
            Set<Integer> set = mInboxAdapter.getCurrentCheckedPosition();
            HashSet<Integer> ids = new HashSet<>(0);
            for (int i = 0; i < mList.size(); i++)
            {
              if (set.contains(i))
              {
                ids.add(mList.get(i).getId());
                Logger.i("list: " + mList.get(i).getTitle());
              }
            }
            // Each action opens its own helper; createDataBase then openDataBase is the order used
            // everywhere before a query.
            dataBaseHelper = new DataBaseHelper(InboxActivity.this);
            dataBaseHelper.createDataBase();
            dataBaseHelper.openDataBase();
            switch (menuItem.getItemId())
            {

              // The database is updated first, then the matching in-memory items, so the adapter
              // shows the change without a reload.
              case 111:
                dataBaseHelper.unreadNews(ids);
                for (Integer id : ids)
                  for (News n : mList)
                    if (n.getId() == id)
                    {
                      n.setRead(false);
                    }
                break;

              case 110:
                dataBaseHelper.readNews(ids);
                for (Integer id : ids)
                  for (News n : mList)
                    if (n.getId() == id)
                    {
                      n.setRead(true);
                    }
                break;

              // Removal goes through the iterator so the list can shrink during the scan without
              // ConcurrentModificationException; every id scans the whole list.
              case 120:

                dataBaseHelper.deleteNews(ids);
                Logger.i("list: " + mList.size());
                for (Integer id : ids)
                  for (Iterator<News> iterator = mList.iterator(); iterator.hasNext(); )
                  {
                    News n = iterator.next();
                    if (n.getId() == id)
                    {
                      iterator.remove();
                    }
                  }
                break;

            }
            // Rebinding and invalidating makes the list redraw with the changed read flags or
            // removed rows.
            mInboxAdapter.setList(mList);
            Logger.i("list: " + mInboxAdapter.getCount());
            mInboxAdapter.notifyDataSetInvalidated();
            dataBaseHelper.close();
          }
          catch (Exception ex)
          {
            Logger.i(ex);
          }
          finally
          {
            // In finally, the mode ends even when the database work throws; ending it calls
            // onDestroyActionMode, which clears the adapter selection.
            actionMode.finish();
          }
          return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode actionMode)
        {
          mInboxAdapter.clearSelection();
        }

      });
    }
    // Tapping a row marks it read in memory, redraws, and writes it through the current
    // dataBaseHelper. It then opens a dialog with the note; the URL is shown only for ordinary
    // items, and new-version items get a fixed title.
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        Logger.i("list: onItemClick " + position);
        mList.get(position).setRead(true);
        mInboxAdapter.setList(mList);
        mInboxAdapter.notifyDataSetInvalidated();
        Logger.i("inbox: update " + mList.get(position).getTitle() + " " + mList.get(position).getId());
        Logger.i("inbox: update " + dataBaseHelper.updateNew(mList.get(position)));
        View fullView = getLayoutInflater().inflate(R.layout.item_news_full, null);
        TextView note = (TextView) fullView.findViewById(R.id.news_item_full_note);
        TextView url = (TextView) fullView.findViewById(R.id.news_item_full_url);

        if (!mList.get(position).isNewVersion())
        {
          url.setText(mList.get(position).getUrl());
          url.setVisibility(View.VISIBLE);
        }
        else
          url.setVisibility(View.GONE);

        note.setText(mList.get(position).getNote());
        if (mList.get(position).isNewVersion())
          new AlertDialog.Builder(InboxActivity.this).setTitle(getString(R.string.new_version_inbox_title)).setView(fullView).setPositiveButton(getString(R.string.ok), null).show();
        else
          new AlertDialog.Builder(InboxActivity.this).setTitle(mList.get(position).getTitle()).setView(fullView).setPositiveButton(getString(R.string.ok), null).show();
      }
    });

    // The first load goes to the network; the list is filled when NewsHelper's listener reloads
    // the database.
    getData(true);

    // Adapter callbacks: click opens a dialog only for new or new-version items, and update saves
    // the item at pos using a helper it opens and closes itself.
    mInboxAdapter.setUpdateListener(new InboxAdapter.UpdateListener()
    {
      @Override
      public void click(int pos)
      {
        Logger.i("inbox: click!");
        if (mList.get(pos).isNew() || mList.get(pos).isNewVersion())
        {
          mList.get(pos).setRead(true);
          Logger.i("inbox: update " + dataBaseHelper.updateNew(mList.get(pos)));
          View view = getLayoutInflater().inflate(R.layout.item_news_full, null);
          TextView note = (TextView) view.findViewById(R.id.news_item_full_note);
          TextView url = (TextView) view.findViewById(R.id.news_item_full_url);
          note.setText(mList.get(pos).getNote());
          url.setText(mList.get(pos).getUrl());
          if (mList.get(pos).isNewVersion())
            new AlertDialog.Builder(InboxActivity.this).setTitle(getString(R.string.new_version_inbox_title) + " " + mList.get(pos).getTitle()).setView(view).setPositiveButton(getString(R.string.ok), null).show();
          else
            new AlertDialog.Builder(InboxActivity.this).setTitle(mList.get(pos).getTitle()).setView(view).setPositiveButton(getString(R.string.ok), null).show();
        }
      }

      @Override
      public void longClick(int pos)
      {
      }

      @Override
      public void update(int pos)
      {
        try
        {
          dataBaseHelper = new DataBaseHelper(InboxActivity.this);
          dataBaseHelper.createDataBase();
          dataBaseHelper.openDataBase();
          dataBaseHelper.updateNew(mList.get(pos));
          dataBaseHelper.close();
        }
        catch (Exception e)
        {
          Logger.i(e);
        }
      }
    });

    // All three counters are set to 0 every time the inbox opens; commit writes them
    // synchronously.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor userEditor = preferences.edit();
    userEditor.putInt("notify", 0);
    userEditor.putInt("notify_youtube", 0);
    userEditor.putInt("notify_fb", 0);
    userEditor.commit();

    Intent intent = new Intent();
    intent.setAction("com.beldeza.update.news");
    // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each onCreate, so
    // setRepeating replaces the earlier alarm instead of adding another.
    PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // 1000 * 3600 * 4 = 14,400,000 ms, i.e. four hours: the first broadcast fires four hours from
    // now and then repeats at that interval, waking the device.
    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 3600 * 4, 1000 * 3600 * 4, pIntent);

    AnalyticsHelper.event("Inbox opened", null);
  }

  /**
   * With fromNetwork true, the background task calls NewsHelper.getNews and the listener reloads
   * the database and updates the UI; onPostExecute then does nothing. With false, the database is
   * read in the background and onPostExecute updates the UI on the main thread.
   */
  private void getData(final boolean fromNetwork)
  {

    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        // Spinner on, isRead cleared and menu invalidated, so refresh and filter disappear until
        // the load finishes.
        setSupportProgressBarIndeterminateVisibility(true);
        isRead = false;
        invalidateOptionsMenu();
      }

      @Override
      protected Void doInBackground(Void... voids)
      {
        try
        {
          if (fromNetwork)
          {
            NewsHelper newsHelper = new NewsHelper(InboxActivity.this);
            newsHelper.setOnNewsListener(new NewsHelper.OnNewsListener()
            {
              @Override
              public void showNews(List<News> list)
              {
                Logger.i("inbox: news");
                try
                {
                  dataBaseHelper = new DataBaseHelper(InboxActivity.this);
                  dataBaseHelper.createDataBase();
                  dataBaseHelper.openDataBase();
                  mList = dataBaseHelper.getNews(mFilter);
                  dataBaseHelper.close();
                  setSupportProgressBarIndeterminateVisibility(false);
                  isRead = true;
                  invalidateOptionsMenu();
                  mInboxAdapter.setList(mList);
                  mInboxAdapter.notifyDataSetChanged();
                }
                catch (Exception ex)
                {
                  Logger.i("inbox: " + ex);
                }
              }
            });
            newsHelper.getNews();
          }
          else
          {
            dataBaseHelper = new DataBaseHelper(InboxActivity.this);
            dataBaseHelper.createDataBase();
            dataBaseHelper.openDataBase();
            // mList now holds the new list, but the adapter keeps the old one until onPostExecute
            // calls setList.
            mList = dataBaseHelper.getNews(mFilter);
            dataBaseHelper.close();
          }
        }
        catch (Exception ex)
        {
          // The error is only logged; if getNews threw, mList keeps its old contents and
          // onPostExecute shows them again.
          Logger.i("inbox: " + ex);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid)
      {
        super.onPostExecute(aVoid);
        Logger.i("inbox: onPostExecute");
        // Only the local path finishes here; the network path finishes in its listener.
        if (!fromNetwork)
        {
          setSupportProgressBarIndeterminateVisibility(false);
          isRead = true;
          invalidateOptionsMenu();
          mInboxAdapter.setList(mList);
          mInboxAdapter.notifyDataSetChanged();
        }
      }
    }.execute();
  }

  @Override
  protected void onStart()
  {
    AnalyticsHelper.onActivityStart(this);
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    AnalyticsHelper.onActivityStop(this);
    // Closes the helper last assigned by getData or an action handler.
    if (dataBaseHelper != null)
      dataBaseHelper.close();
  }

  @Override
  protected void onDestroy()
  {
    // Unregisters the adapter's download receiver before the activity is torn down.
    mInboxAdapter.unregisterDownloadReceiver();
    super.onDestroy();
  }


  @Override
  public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
  {
    try
    {
      // A new provider is built each time the menu is prepared. Positions 0 to 4 map to FILTER in
      // enum order, and each choice reloads from the database only.
      FilterActionProvider filterActionProvider = new FilterActionProvider(this);
      filterActionProvider.setOnFilterClickListener(new FilterActionProvider.OnFilterClickListener()
      {
        @Override
        public void click(int position)
        {
          switch (position)
          {
            case 0:
              mFilter = FILTER.ALL;
              getData(false);
              break;
            case 1:
              mFilter = FILTER.NEWS;
              getData(false);
              break;
            case 2:
              mFilter = FILTER.VIDEO;
              getData(false);
              break;
            case 3:
              mFilter = FILTER.YOUTUBE;
              getData(false);
              break;
            case 4:
              mFilter = FILTER.FACEBOOK;
              getData(false);
              break;
          }
        }
      });
      // Clearing prevents duplicate items across invalidations; while isRead is false the menu
      // stays empty.
      menu.clear();
      if (isRead)
      {
        try
        {
          // Adds the item as an action if room allows; if that call throws or the method is
          // missing, the item is added without it.
          menu.add(0, MENU_REFRESH, 0, getString(R.string.inbox_menu_refresh)).setIcon(R.drawable.refresh).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        catch (Exception | NoSuchMethodError e)
        {
          menu.add(0, MENU_REFRESH, 0, getString(R.string.inbox_menu_refresh)).setIcon(R.drawable.refresh);
        }
        try
        {
          menu.add(0, MENU_FILTER, 0, getString(R.string.inbox_menu_filter)).setIcon(R.drawable.filter).setActionProvider(filterActionProvider).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        catch (Exception | NoSuchMethodError e)
        {
          menu.add(0, MENU_FILTER, 0, getString(R.string.inbox_menu_filter)).setIcon(R.drawable.filter).setActionProvider(filterActionProvider);
        }
      }
    }
    catch (Exception ex)
    {
      Logger.i("inbox: " + ex);
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The menu key is consumed and does nothing; back reports page time and finishes; all other
    // keys get default handling.
    Logger.i("key: " + keyCode);
    boolean handled = false;
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_MENU:
        handled = true;
        break;
      case KeyEvent.KEYCODE_BACK:
        handled = true;
        timeStop = System.currentTimeMillis();
        // Elapsed time since onCreate, e.g. opened at 10,000 ms and closed at 25,000 ms gives
        // 15,000.
        EasyTracker.getTracker().sendTiming("page", timeStop - timeStart, "time_inbox_page", "inbox");
        finish();
        break;
      default:
        handled = super.onKeyDown(keyCode, event);
        break;
    }
    return (handled);
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
  {
    try
    {
      // Refresh reloads from the network; home reports page time and finishes, as back does. True
      // is always returned, even when handling throws.
      switch (item.getItemId())
      {
        case MENU_REFRESH:
          getData(true);
          break;
        case android.R.id.home:
          timeStop = System.currentTimeMillis();
          EasyTracker.getTracker().sendTiming("page", timeStop - timeStart, "time_inbox_page", "inbox");
          finish();
          break;
      }
    }
    catch (Exception ex)
    {
      Logger.i("inbox: " + ex);
    }
    return true;

  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Only intents carrying EXTRA_UPDATE trigger a network reload.
    if (intent.hasExtra(EXTRA_UPDATE))
    {
      getData(true);
    }
  }

}
