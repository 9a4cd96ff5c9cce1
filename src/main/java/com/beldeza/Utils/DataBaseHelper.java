/*
 * Copies a prebuilt SQLite database of news items from the app's assets into the app's databases
 * directory on first use, then keeps one read-write handle to it in mDataBase. Callers run
 * createDataBase, then openDataBase, before any query or update method, because every one of those
 * goes through mDataBase. Rows belong to a user: either the logged-in email or "unreg". Deleting
 * an item only clears its isVisible flag, and readers leave out hidden rows.
 */
package com.beldeza.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldeza.AmemApp;
import com.beldeza.news.News;
import com.weltedex.activity.InboxActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper{
    /**
     * Static and set by every constructor call, so the static checkDataBase uses the path of the
     * most recently built helper. It is empty until a helper is constructed.
     */
    private static String DB_PATH = "";
    private static final String DB_NAME = "ssc_news.db";
    private SQLiteDatabase mDataBase;
    private final Context mContext;

    private static final String DB_CREATE_COLLECTION_TABLE = "CREATE TABKE IF NOT EXISTS " +
    "CollectionItems (id INT," +
            "urlRemote TEXT," +
            "thumbRemote TEXT," +
            "name TEXT," +
            "date TEXT," +
            "size INT," +
            "lifetime INT" +
            "urlLocal TEXT," +
            "waitid TEXT)";



    public DataBaseHelper(Context context) {
    	// Version 4 reaches SQLiteOpenHelper, but onCreate and onUpgrade change no schema. The
    	// schema comes from the asset file and from the column check in openDataBase.
    	super(context, DB_NAME, null, 4);
        this.mContext = context;
        // The path is the parent of the files directory plus "/databases/". For a parent P it
        // becomes P + "/databases/", and DB_NAME is appended to it wherever the file is opened.
        DB_PATH = mContext.getFilesDir().getParent() + "/databases/";
        Logger.i("open database: " + DB_PATH);
    }	

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Logger.i("DataBaseHelper onUpgrade " + oldVersion + " " + newVersion);
    }

    /**
     * The asset is copied only when checkDataBase finds no file it can open, so an existing
     * database is never overwritten.
     */
    public void createDataBase() throws IOException{
        boolean dbExist = checkDataBase();
        if(!dbExist){
            // This call lets the base helper create its database file, which also creates the
            // databases directory that copyDataBase then writes into.
            getReadableDatabase();
            copyDataBase();
        }
    }

    /**
     * A read-only open decides whether the file exists. An SQLiteException from a missing or
     * unreadable file is swallowed and leaves checkDB null, which gives false.
     */
    private static boolean checkDataBase(){
        SQLiteDatabase checkDB = null;
        try{
        	String myPath = DB_PATH + DB_NAME;
        	checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            
    	}catch(SQLiteException e){}
    	if(checkDB != null){
            checkDB.close();
    	}
    		return checkDB != null;
    }

    /**
     * Copies the asset to DB_PATH + DB_NAME in 1024-byte chunks, replacing any file there. The
     * loop ends when read returns -1 at the end of the stream.
     */
    private void copyDataBase() throws IOException{
        InputStream myInput = mContext.getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.close();
        myInput.close();
    }

    public void openDataBase(){
    	// Opens the file directly rather than through getWritableDatabase, so close must release
    	// this handle itself.
    	mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        
        Logger.i("DataBaseHelper v " + mDataBase.getVersion());
        
        // With null columns the query returns every column of News, so getColumnCount gives the
        // table's width.
        Cursor cursor = mDataBase.query("News",
                null, null,
                null, null, null, null);
        
        Logger.i("DataBaseHelper v " + cursor.getColumnCount());
        // older databases lack the isVisible column
        if (cursor.getColumnCount() == 14){
        	// The added column becomes index 14, which getNews reads. DEFAULT 1 keeps every
        	// existing row visible. Any other column count leaves the table as it is.
        	mDataBase.execSQL("alter table News add column isVisible integer DEFAULT 1;");
        }
        cursor.close();
    }

    @Override
    public void close() {
    	// Releases the directly opened handle, then lets the base class close any database it
    	// opened in createDataBase.
    	if (mDataBase != null)
    		mDataBase.close();
    	super.close();
    }
    
    /**
     * Builds a user filter, then appends a type filter. For example, a logged-in user asking for
     * VIDEO gets "(user=? or user=?) and (isNews=0 and ...)" with the arguments email and "unreg".
     * Rows come newest first, and rows with isVisible 0 are dropped in Java rather than in SQL.
     */
    public List<News> getNews(InboxActivity.FILTER filter) {
    	
    	List<News> news = new ArrayList<News>();

		String whereClause = "";
		String[] whereArgs;
		
		if (AmemApp.userLogined){
			whereClause = "(user=? or user=?)";
			whereArgs =  new String[]{AmemApp.email, "unreg"};
		}else{
			whereClause = "user=?";
			whereArgs =  new String[]{"unreg"};
		}
		
		switch (filter) {
		case NEWS:
			whereClause += " and (isNews=1 or isVersion=1)";
			break;
		case VIDEO:
			whereClause += " and (isNews=0 and isVersion=0 and isYoutube=0 and isFacebook=0)";
			break;
		case YOUTUBE:
			whereClause += " and isYoutube=1";
			break;
		case FACEBOOK:
			whereClause += " and isFacebook=1";
			break;
		// Any other filter adds no type condition, so all of the user's rows are returned.
		default:
			break;
		}
		
        Cursor cursor = mDataBase.query("News",
                null, whereClause,
                whereArgs, null, null, "date DESC");

        while (cursor.moveToNext()) {
        	Date date = new Date();
        	// The date column holds epoch milliseconds, as addNew stores them. It is read as a
        	// string and parsed, so a non-numeric value throws NumberFormatException.
        	date.setTime(Long.parseLong(cursor.getString(7)));
        	
        	// Columns are read by position (0 to 11 and 14), so this mapping depends on the
        	// table's column order.
        	News item = new News(cursor.getInt(0), cursor.getString(1), cursor.getString(2), 
        			cursor.getString(6), cursor.getInt(3) !=0, date);
        	
       	    item.setDownloadUrl(cursor.getString(4));
       	    item.setPlayUrl(cursor.getString(5));
            item.setNewVersion(cursor.getInt(8) !=0);
            item.setNew(cursor.getInt(9) !=0);
            item.setFacebook(cursor.getInt(10) !=0);
            item.setYoutube(cursor.getInt(11) !=0);
            item.setVisible(cursor.getInt(14) !=0);
            Logger.i("inbox: " + item.getTitle());
       	    if (item.isVisible())
       	    	news.add(item);
        }       	
        cursor.close();
        
		return news;
    }
    
    /**
     * Inserts one row and returns the new row id as an int, or -1 when the item already exists or
     * an exception is logged. News items are matched by id_news and version items by title. All
     * other items are inserted without any lookup.
     */
    public int addNew(News news){

		ContentValues cv = new ContentValues();
		cv.clear();
		// Only news items keep their server id in id_news. Every other item stores "0", so id_news
		// cannot identify them.
		if (news.isNew()){
			cv.put("id_news", news.getId());
		}else{
			cv.put("id_news", "0");
		}
		cv.put("title", news.getTitle());
		cv.put("description", news.getNote());
		cv.put("read", news.isRead());
		cv.put("download_link", news.getDownloadUrl());
		cv.put("play_link", news.getPlayUrl());
		cv.put("link", news.getUrl());
		cv.put("date", news.getDate().getTime());
		cv.put("isVersion", news.isNewVersion());
		cv.put("isNews", news.isNew());
		cv.put("isFacebook", news.isFacebook());
		cv.put("isYoutube", news.isYoutube());
		
		// While logged in, only items that are neither news nor version go under the email. For
		// example, a Facebook item is stored under the email, while news and version items go
		// under "unreg" and are shown to every user.
		if (AmemApp.userLogined){
			if (!news.isNewVersion() && !news.isNew())
				cv.put("user", AmemApp.email);
			else
				cv.put("user", "unreg");
		}else{
			cv.put("user", "unreg");
		}

		
		try {
			if (news.isNew()){
				Cursor cursor = mDataBase.query("News", null, 
						"id_news=?", new String[]{String.valueOf(news.getId())}, null, null, null); 
				int count = cursor.getCount();
				cursor.close();
				// A matching id_news already present falls through to return -1.
				if (count == 0)
					return (int)mDataBase.insertWithOnConflict("News", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			}else{
				// Items that are neither news nor version skip the duplicate check entirely.
				if (!news.isNewVersion())
					return (int)mDataBase.insertWithOnConflict("News", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				else{
					Cursor cursor = mDataBase.query("News", null, 
							"title=?", new String[]{String.valueOf(news.getTitle())}, null, null, null); 
					int count = cursor.getCount();
					cursor.close();
					if (count == 0)
						return (int)mDataBase.insertWithOnConflict("News", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		} catch (Exception e) {
			Logger.i(e);
		}
		return -1;
    }

    /**
     * Rewrites the content fields of the row whose id equals news.getId() and returns the number
     * of rows changed, 0 when none match. The id_news and user columns keep their values.
     */
    public int updateNew(News news){
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put("title", news.getTitle());
		cv.put("description", news.getNote());
		cv.put("read", news.isRead());
		cv.put("download_link", news.getDownloadUrl());
		cv.put("play_link", news.getPlayUrl());
		cv.put("link", news.getUrl());
		cv.put("date", news.getDate().getTime());
		cv.put("isVersion", news.isNewVersion());
		cv.put("isNews", news.isNew());
		cv.put("isFacebook", news.isFacebook());
		cv.put("isYoutube", news.isYoutube());
		int i = 0;
		try {
			i = mDataBase.update("News", cv, "id=?", new String[]{String.valueOf(news.getId())});
		} catch (NullPointerException | IllegalStateException e) {
			openDataBase();
			i = mDataBase.update("News", cv, "id=?", new String[]{String.valueOf(news.getId())});
		}

		return i; 
    }

	public int getNewsNotReadCount() {
        // Counts the rows that getNews shows this user: their own and the "unreg" ones.
        String[] whereArgs = AmemApp.userLogined ? new String[]{AmemApp.email, "unreg"} : new String[]{"unreg", "unreg"};
        Cursor cursor = mDataBase.query("News",
                new String[]{"id"}, "read=0 AND isVisible=1 AND (user=? or user=?)",
                whereArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		Logger.i("News: " + count);
		return count;
	}
	
	/**
	 * Hides each selected id by setting isVisible to 0, which getNews and getNewsNotReadCount then
	 * exclude. One ContentValues object is cleared and reused per id, and ids with no row change
	 * nothing.
	 */
	public void deleteNews(HashSet<Integer> select) {
		ContentValues cv = new ContentValues();
		Iterator<Integer> it = select.iterator();
		while (it.hasNext()) {
			Integer id = it.next();
			cv.clear();
			cv.put("isVisible", 0);
			mDataBase.update("News", cv, "id=?", new String[]{String.valueOf(id)});
		}
	}
	
	/**
	 * Marks each selected id as read, which lowers getNewsNotReadCount. unreadNews below sets the
	 * flag back to false the same way.
	 */
	public void readNews(HashSet<Integer> select) {
		ContentValues cv = new ContentValues();
		Iterator<Integer> it = select.iterator();
		while (it.hasNext()) {
			Integer id = it.next();
			cv.clear();
			cv.put("read", true);
			mDataBase.update("News", cv, "id=?", new String[]{String.valueOf(id)});
		}		
	}
	
	public void unreadNews(HashSet<Integer> select) {
		ContentValues cv = new ContentValues();
		Iterator<Integer> it = select.iterator();
		while (it.hasNext()) {
			Integer id = it.next();
			cv.clear();
			cv.put("read", false);
			mDataBase.update("News", cv, "id=?", new String[]{String.valueOf(id)});
		}		
	}
	
}
