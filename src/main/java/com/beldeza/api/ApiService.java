/*
 * Keeps a list of collection items in a JSON file on external storage and updates it from queued
 * intents on the service's worker thread. Static helpers build one intent per action, and
 * onHandleIntent dispatches each action to a handler that changes the shared collectionItems list,
 * saves it with saveToJson and broadcasts the sorted list. onCreate must build both loaders and
 * the remover before it loads and cleans the file, because clearItems can hand removed items to
 * the remover. Loader callbacks either merge their results through mergeRemoteCollection or turn
 * failures into an error broadcast. The remover's callback queues a remove action by URL.
 */
package com.beldeza.api;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.api.exception.UnderConstructionException;
import com.beldeza.api.json.JsonFileData;
import com.beldeza.api.query.AsyncQueryLoader;
import com.beldeza.api.query.CollectionRemover;
import com.beldeza.api.query.PendingCollectionLoader;
import com.beldeza.api.query.RemoteCollectionLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltedex.Utils.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ApiService extends IntentService {
	public static final String BROADCAST_ACTION_COLLECTION_UPDATED = "com.beldeza.api.COLLECTION_UPDATED";
	public static final String BROADCAST_ACTION_ERROR = "com.beldeza.api.ERROR";
	/**
	 * Extra key for the item list in the update broadcast, and also the base of the three
	 * collection names below.
	 */
	public static final String PARAM_COLLECTION = ".api.extra.COLLECTION";
	public static final String PARAM_COLLECTION_LOCAL = PARAM_COLLECTION + ".LOCAL";
	public static final String PARAM_COLLECTION_REMOTE = PARAM_COLLECTION + ".REMOTE";	
	public static final String PARAM_COLLECTION_PENDING = PARAM_COLLECTION + ".PENDING";
	/**
	 * This is null, and startActionRefresh compares against it by reference. So both this constant
	 * and a plain null list are expanded to the local, pending and remote names.
	 */
	public static final ArrayList<String> PARAM_COLLECTION_ALL = null;
	/**
	 * Built on first use and then reused, as the same list instance, for every later refresh of
	 * all collections.
	 */
	private static ArrayList<String> PARAM_COLLECTION_REAL_ALL = null;
	public static final String BROADCAST_ACTION_ERROR_MSG = "com.beldeza.api.extra.ERROR_MSG";
	public static final String PARAM_CAUSE = "com.beldeza.api.CAUSE_COLLECTION";
	private static final String PACKAGE_NAME = "com.beldeza";

	private static final String ACTION_REFRESH_COLLECTION = PACKAGE_NAME + ".api.REFRESH_COLLECTION";
	private static final String ACTION_REFRESH_COLLECTION_PARAM_COLLECTIONS = PACKAGE_NAME + ".api.extra.COLLECTIONS";
	private static final String ACTION_REFRESH_COLLECTION_PARAM_FORCE_UPDATE = PACKAGE_NAME + ".api.extra.FORCE_UPDATE";
	private static final String ACTION_COLLECTION_UPDATE = PACKAGE_NAME + ".api.UPDATE_COLLECTION";
	private static final String ACTION_COLLECTION_UPDATE_ITEMS = PACKAGE_NAME + ".api.extra.ITEMS";
	private static final String ACTION_COLLECTION_UPDATE_FULL = PACKAGE_NAME + ".api.extra.FULL";
	private static final String ACTION_REMOVE_ITEM = PACKAGE_NAME + ".api.REMOVE_ITEM";
	private static final String ACTION_REMOVE_ITEM_PARAM_WAITID = PACKAGE_NAME + ".extra.WAITID";
	private static final String ACTION_REMOVE_ITEM_PARAM_URL = PACKAGE_NAME + ".extra.URL";
	public static final String ACTION_UPDATE_PENDING_STATUS = PACKAGE_NAME + ".api.UPDATE_PENDING_STATUS";
	private static final String ACTION_UPDATE_PENDING_STATUS_URL = PACKAGE_NAME + ".api.extra.PENDING_URL";
	private static final String ACTION_UPDATE_PENDING_STATUS_STATUS = PACKAGE_NAME + ".api.extra.PENDING_STATUS";
	private static final String ACTION_UPDATE_LOCAL_PATH = PACKAGE_NAME + ".api.UPDATE_LOCAL_PATH";
	private static final String ACTION_UPDATE_LOCAL_PATH_PARAM_LOCAL_URL = PACKAGE_NAME + ".api.extra.LOCAL_URL";
	private static final String ACTION_UPDATE_LOCAL_PATH_PARAM_REMOTE_URL = PACKAGE_NAME + ".api.extra.REMOTE_URL";
	private static final String ACTION_UPDATE_LOCAL_PATH_PARAM_STATUS = PACKAGE_NAME + ".api.extra.LOCAL_STATUS";
	private static final String ACTION_UPDATE_LOCAL_PATH_PARAM_SIZE = PACKAGE_NAME + ".api.extra.LOCAL_SIZE";
	
	private static final String ACTION_ADD_WAITID = "com.beldeza.api.action.ADD_WAIT_ID";
	private static final String ACTION_ADD_WAITID_PARAM_NAME = "com.beldeza.api.extra.NAME";
	private static final String ACTION_ADD_WAITID_PARAM_WAITID = "com.beldeza.api.extra.WAITID";
	private static final String ACTION_ADD_WAITID_PARAM_CREATETASKTIME = "com.beldeza.api.extra.CREATETASKTIME";

	
	private RemoteCollectionLoader remoteCollectionLoader;
	private PendingCollectionLoader pendingCollectionLoader;
	private CollectionRemover remover;
	
	/**
	 * Every handler reads and changes this list. loadFromJson replaces it with the saved items,
	 * and it stays empty when no file exists.
	 */
	private ArrayList<CollectionItem> collectionItems = new ArrayList<CollectionItem>();
	
	/**
	 * Queues a refresh of the named collections. forceUpdate makes the pending and remote handlers
	 * start a load even when items of that kind already exist.
	 */
	public static void startActionRefresh(Context context, ArrayList<String> collections, boolean forceUpdate) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_REFRESH_COLLECTION);
		if (collections == PARAM_COLLECTION_ALL) {
			if (PARAM_COLLECTION_REAL_ALL == null) {
				PARAM_COLLECTION_REAL_ALL = new ArrayList<String>(3);
				PARAM_COLLECTION_REAL_ALL.add(PARAM_COLLECTION_LOCAL);
				PARAM_COLLECTION_REAL_ALL.add(PARAM_COLLECTION_PENDING);
				PARAM_COLLECTION_REAL_ALL.add(PARAM_COLLECTION_REMOTE);
			}
			collections = PARAM_COLLECTION_REAL_ALL;
		}
		intent.putStringArrayListExtra(ACTION_REFRESH_COLLECTION_PARAM_COLLECTIONS, collections);
		intent.putExtra(ACTION_REFRESH_COLLECTION_PARAM_FORCE_UPDATE, forceUpdate);
		context.startService(intent);
	}
	
	/**
	 * Builds the intent without starting it, so a caller can send it later. fullUpdate makes
	 * mergeRemoteCollection overwrite every field of a matched item, even with empty values.
	 */
	public static Intent createActionUpdate(Context context, ArrayList<CollectionItem> collectionItems, boolean fullUpdate) {
		return new Intent(context, ApiService.class)
			.setAction(ACTION_COLLECTION_UPDATE)
			.putParcelableArrayListExtra(ACTION_COLLECTION_UPDATE_ITEMS, collectionItems)
			.putExtra(ACTION_COLLECTION_UPDATE_FULL, fullUpdate);
	}
	
	public static void startActionUpdate(Context context, ArrayList<CollectionItem> collectionItems, boolean fullUpdate) {
		context.startService(createActionUpdate(context, collectionItems, fullUpdate));
	}
	
	/**
	 * Either argument may be null. handleRemoveWaitId then skips that key and matches items by the
	 * other one.
	 */
	public static Intent createActionRemove(Context context, String waitId, String URL) {
		return new Intent(context, ApiService.class)
			.setAction(ACTION_REMOVE_ITEM)
			.putExtra(ACTION_REMOVE_ITEM_PARAM_WAITID, waitId).putExtra(ACTION_REMOVE_ITEM_PARAM_URL, URL);
	}
	
	public static void startActionRemove(Context context, String waitId, String URL) {
		context.startService(createActionRemove(context, waitId, URL));
	}
	
	/**
	 * Queues a new item that holds only a name, a wait id and a task time. clearItems ages pending
	 * items out by createTaskTime, and sortCollectionItems orders them by it.
	 */
	public static  void startActionAddWaitId(Context context, String name, String waitId, long createTaskTime) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_ADD_WAITID);
		intent.putExtra(ACTION_ADD_WAITID_PARAM_NAME, name);
		intent.putExtra(ACTION_ADD_WAITID_PARAM_WAITID, waitId);
		intent.putExtra(ACTION_ADD_WAITID_PARAM_CREATETASKTIME, createTaskTime);
		context.startService(intent);
	}
	
	/**
	 * The status, local URI and size are written onto the item whose decoded remote URL matches
	 * URL. Nothing is created when no item matches.
	 */
	public static Intent createIntentForUpdateLocalPath(Context context, String URL, String localURI, long localSize, int status) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_UPDATE_LOCAL_PATH);
		intent.putExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_LOCAL_URL, localURI);
		intent.putExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_REMOTE_URL, URL);
		intent.putExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_STATUS, status);
		intent.putExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_SIZE, localSize);
		Logger.i(ACTION_UPDATE_LOCAL_PATH + "remote URL = " + URL);
		return intent;
	}
	
	/**
	 * The status is applied to the item found by decoded remote URL. An unmatched URL changes
	 * nothing.
	 */
	public static Intent createIntentForUpdatePendingStatus(Context context, String URL, int status) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_UPDATE_PENDING_STATUS);
		intent.putExtra(ACTION_UPDATE_PENDING_STATUS_STATUS, status);
		intent.putExtra(ACTION_UPDATE_PENDING_STATUS_URL, URL);
		return intent;
	}
	
	public static void startUpdatePendingStatus(Context context, String URL, int status) {
		context.startService(createIntentForUpdatePendingStatus(context, URL, status));
	}
	
	public static void startActionUpdateLocalPath(Context context, String URL, String localURI, long localSize, int status) {
		context.startService(createIntentForUpdateLocalPath(context, URL, localURI, localSize, status));
	}

	public ApiService() {
		super("ApiService");
	}
	/**
	 * Parses the saved file with Gson into JsonFileData and takes its items as the whole in-memory
	 * list. Without the file, the list is left as it was.
	 */
	void loadFromJson(){
		File f = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator");
        if (f.exists()){
    	    f.mkdirs();
    	}
		
		File jsonFile = new File(Environment.getExternalStorageDirectory().getPath() 
				+ "/SlideShowCreator/", ".names");
		if (jsonFile.exists()){
			StringBuffer sbufJson = DownloadUtils.readFile(jsonFile);
			Gson gson = new Gson();
			
			
			JsonFileData data = gson.fromJson(sbufJson.toString(), new TypeToken<JsonFileData>() {}.getType());
			collectionItems = data.items;
		}
	}

	/**
	 * This returns true when an item was removed, changed or handed to the remover, so the caller
	 * knows to save. A status change from downloading to tap-to-load alone does not set it.
	 */
	boolean clearItems() {
		boolean needSave = false;
		DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		DownloadManager.Query q = new  DownloadManager.Query();
		// The cursor covers only paused, pending and running downloads, so the downloading status
		// survives only while one of these has the item's URL.
		q.setFilterByStatus(DownloadManager.STATUS_PAUSED|
				            DownloadManager.STATUS_PENDING|
				            DownloadManager.STATUS_RUNNING); 
		Cursor cur = dm.query(q);
		long now = System.currentTimeMillis();
		for (Iterator<CollectionItem> i = collectionItems.iterator(); i.hasNext(); ) {
		    CollectionItem ci = i.next();
		    // pending tasks older than one day or failed ones are dropped
		    if (ci.isPending() && (now > (ci.createTaskTime + 86400000L) || ci.status == CollectionItem.COLLECTION_STATUS_FAILED)) {
		        i.remove();
		        needSave = true;
		    } else if (ci.status == CollectionItem.COLLECTION_STATUS_REMOVED) {
		    	// Only one removal task runs at a time. Other removed items wait for a later
		    	// pass. When the remover finishes, it posts a remove action by URL.
		    	if (!remover.isStarted()) {
		    		remover.startTask(ci);
		    		needSave = true;
		    	}
		    } else if (ci.hasRemote() && ci.removeTime != 0 && ci.removeTime < now) {
		    	if (ci.hasLocal()) {
		    		ci.thumbRemote = "";
		    		ci.urlRemote = "";
		    		if (!ci.isLocalExists()) 
		    			i.remove();
		    	} else
		    		i.remove();
		    	needSave = true;
		    } else if (!ci.isPending() && !ci.hasRemote() && !ci.isLocalExists()) {
		    	i.remove();
		    	needSave = true;
		    }
		    // an item marked as downloading stays so only while the download manager still has it
		    if (ci.status == CollectionItem.COLLECTION_STATUS_DOWNLOADING) {
		    	ci.status = CollectionItem.COLLECTION_STATUS_TAPTOLOAD;
		    	// Each downloading item rescans the whole cursor from its first row. A match on
		    	// the decoded URI restores the downloading status; otherwise the item stays
		    	// tap-to-load.
		    	if (cur.moveToFirst()) {
		    		cur.moveToFirst();
		    		while(!cur.isAfterLast()){
		    			
		    			String url = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_URI));
		    			url = Uri.decode(url);
		    			if (TextUtils.equals(url, ci.urlRemote))
		    				ci.status = CollectionItem.COLLECTION_STATUS_DOWNLOADING;
		    			cur.moveToNext();
		    		}
		    	}
		    }
		}
		// The cursor is closed only after the loop, because every downloading item reuses it.
		cur.close();
		return needSave;
	}

	/**
	 * Writes the list back as version 1 JSON, deleting any old file first. Exceptions are left to
	 * the callers, and each call site in this class catches and logs them.
	 */
	void saveToJson(){
		File f = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator");
        if (f.exists() == false){
    	    f.mkdirs();
    	}
		
		File jsonFile = new File(Environment.getExternalStorageDirectory().getPath() 
				+ "/SlideShowCreator/", ".names");
		if (jsonFile.exists()){
			jsonFile.delete();
		}
		JsonFileData file = new JsonFileData();
		file.version = 1;
		file.items = collectionItems;
		Gson gson = new Gson();
		String json_str = gson.toJson(file, new TypeToken<JsonFileData>() {}.getType());
        DownloadUtils.writeFile(jsonFile, json_str);
	}

	/**
	 * The loaders and the remover are built before loadFromJson and clearItems run, since
	 * clearItems may call remover.startTask. A failure while loading or cleaning is logged, and
	 * the service goes on with whatever the list holds.
	 */
	@Override  
	public void onCreate() {
	  super.onCreate();
	  remoteCollectionLoader = new RemoteCollectionLoader(this);
	  remoteCollectionLoader.registerListener(new AsyncQueryLoader.OnLoadCompleted<ArrayList<CollectionItem>>() {

			@Override
			public void onLoad(AsyncQueryLoader<?, ArrayList<CollectionItem>> sender,
					ArrayList<CollectionItem> result, Exception e) {
				if (e != null) {
					handleQueryError(remoteCollectionLoader, e);
				} else {
					// Remote results merge as a partial update, so a stored field is kept where
					// the result has an empty or zero value.
					mergeRemoteCollection(result, false, PARAM_COLLECTION_REMOTE);
				}
			}
		});
	  pendingCollectionLoader = new PendingCollectionLoader(this);
	  pendingCollectionLoader.registerListener(new AsyncQueryLoader.OnLoadCompleted<ArrayList<CollectionItem>>() {
		
		@Override
		public void onLoad(AsyncQueryLoader<?, ArrayList<CollectionItem>> sender,
				ArrayList<CollectionItem> result, Exception e) {
	        if (e != null) {
	        	handleQueryError(pendingCollectionLoader, e);
	        } else {
	        	// A null result from the pending loader is ignored, so no merge or broadcast
	        	// follows.
	        	if (result != null) {
	        		mergeRemoteCollection(result, false, PARAM_COLLECTION_PENDING);
	        	}
	        }
		}
	 });
	remover = new CollectionRemover(this);
    remover.registerListener(new AsyncQueryLoader.OnLoadCompleted<String>() {
		
		@Override
		public void onLoad(AsyncQueryLoader<?, String> sender,
				String cause, Exception e) {
			// The remover reports the URL it finished with. Queuing a remove action makes the
			// deletion from the list run through onHandleIntent like any other change.
			if (cause != null) {
				startActionRemove(ApiService.this, null, cause);
			}
		}
	});
	try {
		loadFromJson();
		if (clearItems()) {
			saveToJson();
		}
	} catch (Exception e) {
		Logger.i(e);
	}
	}

	/**
	 * Saves unconditionally, so cleanup done during broadcasts, which those paths do not save
	 * themselves, still reaches the file.
	 */
	@Override  
	public void onDestroy() {  
	  super.onDestroy();
	  try {
		  saveToJson();
	  } catch (Exception e) {
		  Logger.i(e);
	  }
	}
	
	/**
	 * Intents run one at a time on the worker thread. An exception from any handler is logged, and
	 * the intent is always completed so that a wake lock held for it by WakefulBroadcastReceiver
	 * is released.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			try {
			final String action = intent.getAction();
			switch (action) {
			case ACTION_REFRESH_COLLECTION:
				final ArrayList<String> collectionName = intent.getStringArrayListExtra(
                        ACTION_REFRESH_COLLECTION_PARAM_COLLECTIONS);
				final boolean forceUpdate = intent.getBooleanExtra(ACTION_REFRESH_COLLECTION_PARAM_FORCE_UPDATE, false);
				// true means a loader was started and its callback will broadcast; if it ends
				// false, the list is broadcast now. The local handler always returns false, so a
				// refresh that includes local starts at false, and &= keeps it false. Such a
				// refresh broadcasts at once and again when the loaders finish.
				boolean delayedUpdate = true;
				if (collectionName.contains(PARAM_COLLECTION_LOCAL)) {
					delayedUpdate = handleActionUpdateLocalCollection();
					Logger.i("start handleActionUpdateLocalCollection");
				}
				if (collectionName.contains(PARAM_COLLECTION_PENDING)) {
					delayedUpdate &= handleActionUpdatePendingCollection(forceUpdate);
					Logger.i("start handleActionUpdatePendingCollection");
				}
				if (collectionName.contains(PARAM_COLLECTION_REMOTE)) {
					ArrayList<String> waitidArray = getPendingWaitId();
					// The remote load is skipped while any pending item holds a wait id. In that
					// case delayedUpdate is left unchanged.
					if (waitidArray.size() == 0) {
						delayedUpdate &= handleActionUpdateRemoteCollection(forceUpdate);
						Logger.i("start handleActionUpdateRemoteCollection");
					}
				}
				if (!delayedUpdate) {
					sendUpdateBroadcast(null);
				}
				break;
			case ACTION_COLLECTION_UPDATE:
				// Items from the intent merge with REMOTE as the cause. fullUpdate defaults to a
				// partial merge when the extra is absent.
				ArrayList<CollectionItem> collectionItems = intent.getParcelableArrayListExtra(ACTION_COLLECTION_UPDATE_ITEMS);
				boolean fullUpdate = intent.getBooleanExtra(ACTION_COLLECTION_UPDATE_FULL, false);
				mergeRemoteCollection(collectionItems, fullUpdate, PARAM_COLLECTION_REMOTE);
				break;
			case ACTION_REMOVE_ITEM:
				String waitId = intent.getStringExtra(ACTION_REMOVE_ITEM_PARAM_WAITID);
				String URL = intent.getStringExtra(ACTION_REMOVE_ITEM_PARAM_URL);
				handleRemoveWaitId(waitId, URL);
				break;
			case ACTION_UPDATE_LOCAL_PATH:
				String localURL = intent.getStringExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_LOCAL_URL);
				String remoteURL = intent.getStringExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_REMOTE_URL);
				int status = intent.getIntExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_STATUS, 0);
				long size = intent.getLongExtra(ACTION_UPDATE_LOCAL_PATH_PARAM_SIZE, 0);
				Logger.i("Recive " + ACTION_UPDATE_LOCAL_PATH + "remote URL = " + remoteURL);
				handleActionUpdateLocalPath(remoteURL, localURL, size, status);
				break;
			case ACTION_UPDATE_PENDING_STATUS:
				String pendingURL = intent.getStringExtra(ACTION_UPDATE_PENDING_STATUS_URL);
				int pendingStatus = intent.getIntExtra(ACTION_UPDATE_PENDING_STATUS_STATUS, 0);
				handleActionUpdatePendingStatus(pendingURL, pendingStatus);
				break;
				case ACTION_ADD_WAITID:
					final String name = intent.getStringExtra(ACTION_ADD_WAITID_PARAM_NAME);
					final String waitid = intent.getStringExtra(ACTION_ADD_WAITID_PARAM_WAITID);
					final long createTaskTime = intent.getLongExtra(ACTION_ADD_WAITID_PARAM_CREATETASKTIME, 0);
					handleActionAddWaitId(name, waitid, createTaskTime);
					break;
				default:
					Logger.i("unknown action: " + action);
			}
			} catch (Exception e) {
				Logger.i(e);
			} finally {
			    WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
		} else {
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	
	/**
	 * Removes every matching item, not just the first. An item matches by wait id when waitId is
	 * non-null, otherwise by exact remote URL when URL is non-null. The method saves but sends no
	 * broadcast.
	 */
	private void handleRemoveWaitId(String waitId, String URL) {
		for (Iterator<CollectionItem> i = collectionItems.iterator(); i.hasNext();) {
			CollectionItem ci = i.next();
			if(waitId != null && TextUtils.equals(ci.waitId, waitId)) {
				i.remove();
			} else if (URL != null && TextUtils.equals(ci.urlRemote, URL)) {
				i.remove();
			}
		}
		try {
			saveToJson();
		} catch (Exception e) {
			Logger.i(e);
		}
	}

	/**
	 * A URL that matches no item is dropped without saving or broadcasting.
	 */
	private void handleActionUpdateLocalPath(String remoteURL, String localURI, long localSize, int status) {
		Logger.i("Find by remote URL remote URL = " + remoteURL);
		CollectionItem ci = findItemByRemoteUrl(remoteURL);
		if (ci != null)
		{
			Logger.i("handleActionUpdateLocalPath item = " + ci.toString());
		    ci.urlLocal = localURI;
		    ci.status = status;
		    ci.size = localSize;
		    Logger.i("handleActionUpdateLocalPath new item = " + ci.toString());
			try {
			    saveToJson();
			    Logger.i("Json saved!");
			} catch (Exception e) {
			    Logger.i("Json not saved " + e.toString());
			}
			sendUpdateBroadcast(null);
		}
	}

	private void handleActionUpdatePendingStatus(String URL, int status) {
		CollectionItem ci = findItemByRemoteUrl(URL);
		if (ci != null) {
			Logger.i("handleActionUpdatePendingStatus item = " + ci.toString());
			ci.status = status;
			try {
			    saveToJson();
			} catch (Exception e) {
				Logger.i(e);
			}
			sendUpdateBroadcast(null);
		}
	}

	/**
	 * Always returns false, so a local refresh never defers the broadcast.
	 */
	private boolean handleActionUpdateLocalCollection() {
		return false;
	}

	private boolean handleActionUpdateRemoteCollection(boolean forceUpdate) {
		boolean result = false;
		// A remote load starts only when no item has a remote URL yet, or when forced.
		if (filterRemote().size() == 0 || forceUpdate) {
			remoteCollectionLoader.startTask();
			result = true;
		}
		return result;
	}
	
	private ArrayList<String> getPendingWaitId() {
		ArrayList<String> valueArray = new ArrayList<String>();
		for (CollectionItem ci: filterPending()) {
			if (!TextUtils.isEmpty(ci.waitId))
				valueArray.add(ci.waitId);
		}
		return valueArray;
	}
	
	private boolean handleActionUpdatePendingCollection(boolean forceUpdate) {
		boolean result = false;
		// The guard also skips a pending load that is already running. It returns true only when
		// a load starts, that is when there are wait ids.
		if ((filterPending().size() == 0 || forceUpdate) && !pendingCollectionLoader.isStarted()) {
			ArrayList<String> valueArray = getPendingWaitId();
			if (valueArray.size() > 0) {
			    String[] values = new String[valueArray.size()];
				pendingCollectionLoader.startTask(valueArray.toArray(values));
				result = true;
			}
		}
		return result;
	}

	/**
	 * Pending items come first, newest task first. The others follow, newest first, by the later
	 * of video time and task time. The long difference is reduced to its sign instead of being
	 * cast to int. For example, lhs at max 5000 and rhs at 7000 give 2000, so compare returns 1
	 * and rhs sorts ahead.
	 */
	private void sortCollectionItems() {
		Collections.sort(collectionItems, new Comparator<CollectionItem>() {
			@Override
			public int compare(CollectionItem lhs, CollectionItem rhs) {
				long result;
				if (lhs.isPending() && rhs.isPending())
					result = rhs.createTaskTime - lhs.createTaskTime;
				else if (lhs.isPending())
					return -1;
				else if (rhs.isPending())
					return 1;
				else
					result = Math.max(rhs.createVideoTime, rhs.createTaskTime) - Math.max(lhs.createVideoTime, lhs.createTaskTime);
				return result >= 0 ? (result > 0 ? 1 : 0) : -1;
			}
			
		});
	}
	/**
	 * Sorts the list, then cleans it, so the broadcast leaves out expired and orphaned items. The
	 * save flag from clearItems is ignored here, so that cleanup is written by a later save. The
	 * broadcast carries the whole list and, for merges, the collection name as the cause.
	 */
	private void sendUpdateBroadcast(String cause) {
		sortCollectionItems();
		try {
			clearItems();
		} catch (Exception e) {
			Logger.i(e);
		}
		Intent intent = new Intent(BROADCAST_ACTION_COLLECTION_UPDATED);
		intent.putParcelableArrayListExtra(PARAM_COLLECTION, collectionItems);
		
		if (cause != null) {
			intent.putExtra(PARAM_CAUSE, cause);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Sends msg under BROADCAST_ACTION_ERROR_MSG, the same extra that handleQueryError fills.
	 */
	private void sendErrorBroadcast(String msg) {
		Intent intent = new Intent(BROADCAST_ACTION_ERROR);
		intent.putExtra(BROADCAST_ACTION_ERROR_MSG, msg);
		sendBroadcast(intent);
	}
	
	private ArrayList<CollectionItem> filterPending() {
		ArrayList<CollectionItem> items = new ArrayList<CollectionItem>();
		for (CollectionItem ci: collectionItems) {
			if (ci.isPending()) 
				items.add(ci);
		}
		return items;
	}
	
	private ArrayList<CollectionItem> filterRemote() {
		ArrayList<CollectionItem> items = new ArrayList<CollectionItem>();
		for (CollectionItem ci: collectionItems) {
			if (ci.hasRemote())
				items.add(ci);
		}
		return items;
	}
	
	/**
	 * The class test is exact, so only UnderConstructionException itself gets that message. Any
	 * IOException subclass gets the IO message, and everything else gets the unknown-error
	 * message.
	 */
	private void handleQueryError(AsyncQueryLoader<?, ?> loader, Exception e) {
		Intent intent = new Intent(BROADCAST_ACTION_ERROR);
		String errorMsg;
		if (e.getClass() == UnderConstructionException.class)
			errorMsg = getString(R.string.api_service_error_under_contruction);
		else if (e instanceof IOException) {
			errorMsg = getString(R.string.api_service_error_io);
		} else	
			errorMsg = getString(R.string.api_service_error_unknown);
		intent.putExtra(ApiService.BROADCAST_ACTION_ERROR_MSG, errorMsg);
		sendBroadcast(intent);
	}

	/**
	 * Each item, in list order, is checked against all keys. So an earlier item that matches by
	 * asset id or URL wins over a later one that matches by wait id. An empty wait id, a zero
	 * asset id or an empty URL never matches, and URLs are compared after Uri.decode.
	 */
	private CollectionItem smartFindItem(CollectionItem insItem) {
		for (CollectionItem ci : collectionItems) {
			if (!TextUtils.isEmpty(insItem.waitId) && 
				TextUtils.equals(insItem.waitId, ci.waitId)) {
			    Logger.i("smartFindItem found by waitId");
				return ci;
			}
			else if ((insItem.assetId != 0 && insItem.assetId == ci.assetId) || 
					(!TextUtils.isEmpty(insItem.urlRemote) && 
					TextUtils.equals(Uri.decode(ci.urlRemote), Uri.decode(insItem.urlRemote)))) {
				return ci;
			}
		}
		return null;
	}
	
	/**
	 * Only items with a remote URL are considered. Both sides are decoded, so the encoded and
	 * plain forms of one URL match, and the first match is returned.
	 */
	private CollectionItem findItemByRemoteUrl(String URL) {
		for (CollectionItem ci : collectionItems) {
			if ( ci.hasRemote() && TextUtils.equals(Uri.decode(ci.urlRemote), Uri.decode(URL))) {
				return ci;
			}
		}
		return null;
	}

	/**
	 * Each incoming item updates its match from smartFindItem, or is appended if none is found.
	 * Without fullUpdate, a field is overwritten only when the incoming value is non-empty or
	 * non-zero, and removeTime only when it is positive. For example, an incoming name of "" keeps
	 * the stored name. The list is then saved and broadcast with cause as the collection name.
	 */
	private void mergeRemoteCollection(ArrayList<CollectionItem> insItems,
			boolean fullUpdate, String cause) {
		Logger.i("!!!mergeRemoteCollection");
    	for (CollectionItem insItem : insItems) {
			CollectionItem ci = smartFindItem(insItem);
			if (ci != null) {
				if (insItem.lifetime != 0 || fullUpdate)
					ci.lifetime = insItem.lifetime;
				if (!TextUtils.isEmpty(insItem.urlRemote) || fullUpdate)
					ci.urlRemote = Uri.decode(insItem.urlRemote);
				if (!TextUtils.isEmpty(insItem.thumbRemote) || fullUpdate)
					ci.thumbRemote = insItem.thumbRemote;
				if (!TextUtils.isEmpty(insItem.name) || fullUpdate)
					ci.name = insItem.name;
				if (insItem.createVideoTime != 0 || fullUpdate)
					ci.createVideoTime = insItem.createVideoTime;
				if (insItem.size != 0 || fullUpdate)
					ci.size = insItem.size;
				if (insItem.assetId != 0 || fullUpdate)
					ci.assetId = insItem.assetId;
				if (!TextUtils.isEmpty(insItem.waitId) || fullUpdate)
					ci.waitId = insItem.waitId;
				if (insItem.status != 0 || fullUpdate)
					ci.status = insItem.status;
				if (insItem.removeTime > 0 || fullUpdate)
					ci.removeTime = insItem.removeTime;
			} else {
				collectionItems.add(insItem);
			}
		}
    	try {
    		saveToJson();
    	} catch (Exception e) {
    		Logger.i(e);
    	}
    	sendUpdateBroadcast(cause);
	}

	/**
	 * The new item is appended without any lookup, so the same wait id sent twice gives two items.
	 * It is saved and broadcast right away.
	 */
	private void handleActionAddWaitId(String name, String waitId, long createTaskTime) {
		CollectionItem ci = new CollectionItem();
		ci.name = name;
		ci.waitId = waitId;
		ci.createTaskTime = createTaskTime;
		collectionItems.add(ci);

		try {
			saveToJson();
		} catch (Exception e) {
			Logger.i(e);
		}
		sendUpdateBroadcast(null);		
	}
	
}
