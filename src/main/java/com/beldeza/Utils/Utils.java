/*
 * Static helpers shared across the app: TLS setup and hostname checking, file-name and e-mail
 * checks, sort orders for files and CollectionItem entries, dp-to-pixel conversion, connectivity
 * and Google-account lookups, and square preview bitmaps. The session and slideshow settings live
 * in AmemApp static fields and are copied to and from the "AMEM_Pref" SharedPreferences file:
 * loadSettings fills the fields and calls getAccount to restore the login fields, and saveSettings
 * writes them back. A separate "Download" preferences file holds a single download id.
 */
package com.beldeza.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.beldeza.AmemApp;
import com.beldeza.api.CollectionItem;

import java.io.File;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class Utils {

	/**
	 * Key under which the download id is stored in the "Download" preferences file.
	 */
	private static String PREF_DOWNLOAD_ID = "PREF_DOWNLOAD_ID";
	
	public static void installDefaultSslSocketFactory() {
		try {
			// Passing null key and trust managers makes init use the provider's defaults. The
			// resulting factory then becomes the default for every HttpsURLConnection created
			// afterwards. A failure is only printed, and the previous default stays in place.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captured once, when the class initialises, so a later setDefaultHostnameVerifier call does
	 * not change what VERIFY_WITH_PLATFORM checks against.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public final static HostnameVerifier VERIFY_WITH_PLATFORM = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return PLATFORM_VERIFIER.verify(hostname, session);
		}
	};
	
	/**
	 * Returns the text after the last dot, such as "JPG" for "Photo.JPG". It returns "" when there
	 * is no dot (index -1) or the dot comes first (".nomedia"). It also returns "" when the dot
	 * sits at index 255 or beyond.
	 */
	public static String getFileExt(String filename) {
		String extension = "";
		int i = filename.trim().lastIndexOf('.');
		if(i>0 && 255 > i){
			extension = filename.substring(i+1);
		}
		return extension;
	}
	
	public static boolean isValidEmailAddress(String emailAddress) {
		String emailRegEx;
		Pattern pattern;

		emailRegEx = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		pattern = Pattern.compile(emailRegEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	/**
	 * Case-insensitive name order, lowercased with the device's default locale.
	 */
	public static final Comparator<? super File> fileNameComparator = new Comparator<File>() {
		public int compare(File file1, File file2) {
			return String.valueOf(file1.getName().toLowerCase(Locale.getDefault())).compareTo(file2.getName().toLowerCase(Locale.getDefault()));
		}
	};

	/**
	 * Puts directories before files and treats all other pairs as equal. A stable sort applied
	 * after fileNameComparator keeps the name order within each group.
	 */
	public static final Comparator<? super File> directoriesFirstComparator = new Comparator<File>() {
		
		public int compare(File file1, File file2) {
			if(file1.isDirectory() && !file2.isDirectory())return -1;
			else if(!file1.isDirectory() && file2.isDirectory())return 1;
			else return 0;
		}
	};

	/**
	 * Subtracts the two lifetimes, so a smaller lifetime sorts first.
	 */
	public static final Comparator<? super CollectionItem> lifetimeComparator = new Comparator<CollectionItem>(){
		// Ascending lifetime.
		public int compare(CollectionItem item1, CollectionItem item2) {
			return item1.lifetime - item2.lifetime;
		}};
		
	/**
	 * Orders by createVideoTime, largest first.
	 */
	public static final Comparator<? super CollectionItem> newestVideoFirstComparator = new Comparator<CollectionItem>(){
		public int compare(CollectionItem item1, CollectionItem item2) {
			if(item1.createVideoTime>item2.createVideoTime){
				return -1;
			}else if(item1.createVideoTime<item2.createVideoTime){
				return 1;
			}else if(item1.createVideoTime==item2.createVideoTime){
				return 0;
			}else{
				return 0;
			}
		}};

	/**
	 * Multiplies by the display density and truncates toward zero. For example, 16dp at density
	 * 2.0 gives 32px, and 15dp at density 1.5 gives 22 (22.5 truncated).
	 */
	public static int convertDpToPx(int input,Context context){
		 final float scale = context.getResources().getDisplayMetrics().density;
		 int px = (int) (input * scale);
		 return px;
	}

	/**
	 * Clears only the in-memory session fields. The stored preferences are unchanged until
	 * saveSettings writes these blanks.
	 */
	public static void logout(){
		Logger.i("lang: 1 logout");
		AmemApp.userLogined=false;
		AmemApp.rememberMe=false;
		AmemApp.username="";
		AmemApp.hash="";
		AmemApp.nick="";
		AmemApp.email="";
	}
	
	public static void loadSettings(Context context){
		// MODE_MULTI_PROCESS makes the preferences reload from disk when requested, so values
		// written by another process are picked up.
		SharedPreferences settings = context.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS);
		Logger.i("load settings:\n" + settings.getAll().toString());
		AmemApp.rememberMe=settings.getBoolean("rememberMe", false);
		
		// The image list is replaced only when a nonzero count is stored. Paths whose files no
		// longer exist are dropped, so the list can come back shorter than ImagesCount.
		if(settings.contains("ImagesCount")){
			int size=settings.getInt("ImagesCount", 0);
			if(size!=0){
				AmemApp.imagesFiles.clear();
				for(int i=0; i<size;i++){
					File f=new File(settings.getString("Image"+i, ""));
					if(f.exists())
						AmemApp.imagesFiles.add(f);
				}
			}
			
		}
		// Restores userLogined, hash, username, nick and email from the same file.
		getAccount(context);
	
		// Several keys fall back to the field's current value, so the in-memory default stays when
		// the key was never saved.
		AmemApp.timeType=settings.getInt("timeType", AmemApp.timeType);
		AmemApp.seconds=settings.getInt("seconds", AmemApp.seconds);
		AmemApp.transitionType=settings.getInt("transitionType", AmemApp.transitionType);
		AmemApp.musicFromDevice=settings.getBoolean("musicFromDevice", false);
		AmemApp.musicName=settings.getString("musicName", AmemApp.musicName);
		AmemApp.musicFilePath=settings.getString("musicFilePath", "");
		AmemApp.musicDuration=settings.getInt("musicDuration", AmemApp.musicDuration);
		AmemApp.videoResolution=settings.getInt("videoResolution", 0);
		AmemApp.imagesInfoShowAgain=settings.getBoolean("imagesInfoShowAgain", false);
		AmemApp.timeInfoShowAgain=settings.getBoolean("timeInfoShowAgain", true);
		AmemApp.transitionInfoShowAgain=settings.getBoolean("transitionInfoShowAgain", true);
		AmemApp.musicInfoShowAgain=settings.getBoolean("musicInfoShowAgain", true);
		AmemApp.summaryInfoShowAgain=settings.getBoolean("summaryInfoShowAgain", true);
		AmemApp.goInfoShowAgain=settings.getBoolean("goInfoShowAgain", true);
		AmemApp.logoInfoShowAgain=settings.getBoolean("logoInfoShowAgain", false);
		AmemApp.logoInfoShowAgain1=settings.getBoolean("logoInfoShowAgain1", false);
		AmemApp.summaryBuyShowAgain=settings.getBoolean("summaryBuyShowAgain", false);
		AmemApp.youTubeChannel=settings.getString("youTubeChannel", "axi");
		AmemApp.addToYouTube = settings.getBoolean("addToYouTubeCheckBox", false);
		AmemApp.loginedFacebook=settings.getBoolean("loginedFacebook", false);
		AmemApp.countHideSummaryInfo = settings.getInt("countHideSummaryInfo", 0);
		AmemApp.countTryNow = settings.getInt("countTryNow", 0);
		AmemApp.isMusic = settings.getBoolean("isMusic", false);
		AmemApp.isTime = settings.getBoolean("isTime", false);
		AmemApp.isTransition = settings.getBoolean("isTransition", false);
		AmemApp.isSummary = settings.getBoolean("isSummary", false);
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
		// Read from the default preferences file rather than "AMEM_Pref"; absent means true.
		AmemApp.WIFIOnly = preferenceManager.getBoolean("checkbox_wifi", true);
		Logger.i("load pref settings:\n" + preferenceManager.getAll().toString());
	}

	public static void saveSettings(Context context){
		Logger.i("lang: 1 " + AmemApp.userLogined);
		try{
		SharedPreferences settings = context.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS);
		final SharedPreferences.Editor userEditor = settings.edit();
		
		// When the user is neither remembered nor logged in, the session fields are blanked first,
		// so empty credentials are what get written below.
		if(!AmemApp.rememberMe && !AmemApp.userLogined){
			logout();
		}
		
		userEditor.putBoolean("userLogined", AmemApp.userLogined);
		userEditor.putString("userName", AmemApp.username);
		userEditor.putString("hash", AmemApp.hash);
		userEditor.putString("nick", AmemApp.nick);
		userEditor.putBoolean("rememberMe", AmemApp.rememberMe);
		// Stale Image keys past the new count stay in the file, but loadSettings reads only up to
		// ImagesCount.
		userEditor.putInt("ImagesCount", AmemApp.imagesFiles.size());
		for(int i=0;i<AmemApp.imagesFiles.size();i++){
			userEditor.putString("Image"+i, AmemApp.imagesFiles.get(i).toString());
		}
		
		userEditor.putInt("timeType", AmemApp.timeType);
		userEditor.putInt("seconds", AmemApp.seconds);
		userEditor.putInt("transitionType", AmemApp.transitionType);
		userEditor.putBoolean("musicFromDevice", AmemApp.musicFromDevice);
		userEditor.putString("musicName", AmemApp.musicName);
		userEditor.putString("musicFilePath", AmemApp.musicFilePath);
		userEditor.putInt("musicDuration", AmemApp.musicDuration);
		userEditor.putInt("videoResolution", AmemApp.videoResolution);
		userEditor.putString("email", AmemApp.email);
	
		userEditor.putBoolean("imagesInfoShowAgain", AmemApp.imagesInfoShowAgain);
		userEditor.putBoolean("timeInfoShowAgain", AmemApp.timeInfoShowAgain);
		userEditor.putBoolean("transitionInfoShowAgain", AmemApp.transitionInfoShowAgain);
		userEditor.putBoolean("musicInfoShowAgain", AmemApp.musicInfoShowAgain);
		userEditor.putBoolean("goInfoShowAgain", AmemApp.goInfoShowAgain);
		userEditor.putBoolean("logoInfoShowAgain", AmemApp.logoInfoShowAgain);
		userEditor.putBoolean("logoInfoShowAgain1", AmemApp.logoInfoShowAgain1);
		userEditor.putBoolean("summaryInfoShowAgain", AmemApp.summaryInfoShowAgain);
		userEditor.putBoolean("summaryBuyShowAgain", AmemApp.summaryBuyShowAgain);
		userEditor.putString("youTubeChannel",	AmemApp.youTubeChannel);	
		userEditor.putInt("countHideSummaryInfo", AmemApp.countHideSummaryInfo);
		userEditor.putBoolean("addToYouTubeCheckBox", AmemApp.addToYouTube);
		userEditor.putBoolean("loginedFacebook", AmemApp.loginedFacebook);
		userEditor.putBoolean("isMusic", AmemApp.isMusic);
		userEditor.putBoolean("isTime", AmemApp.isTime);
		userEditor.putBoolean("isTransition", AmemApp.isTransition);
		userEditor.putBoolean("isSummary", AmemApp.isSummary);
		userEditor.putInt("countTryNow", AmemApp.countTryNow);
		
		// commit writes synchronously, before the logging below reads the file back. Any exception
		// in this method is swallowed, so a failed save is silent.
		userEditor.commit();
		Logger.i("save settings:\n" + settings.getAll().toString());
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
		Logger.i("save pref settings:\n" + preferenceManager.getAll().toString());
		}catch(Exception e){}
	}
		
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static Bitmap getPreview(URI uri,int DesiredPreviewSize) {
		try {
			File image = new File(uri);
			Logger.i(image.getPath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions; outWidth and outHeight stay -1 when the
			// file cannot be decoded, which leads to a null result.
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			BitmapFactory.decodeFile(image.getPath(),options);
			int originalImageWidth = options.outWidth;
			int originalImageHeight = options.outHeight;

			if (-1 != originalImageWidth && -1 != originalImageHeight) { // decoded
				// Calculate how much to scale down
				int SmallerDimension = (originalImageWidth < originalImageHeight) ? originalImageWidth
						: originalImageHeight;
				// Used as inSampleSize, which BitmapFactory treats as 1 when it is 0 or 1. For
				// example, a 1200x800 image at size 200 gives 800/200 = 4, decoding a 300x200
				// bitmap. A size of 0 throws ArithmeticException, and the catch below turns that
				// into null.
				int scaleFactor = SmallerDimension / DesiredPreviewSize;

				// Decode Uri Second time
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = scaleFactor;
				options2.inPurgeable = true;
				Bitmap scaledImage = BitmapFactory.decodeFile(image.getPath(),options2);
				Bitmap finalImage;

				// An image smaller than the target in both dimensions is stretched to a square
				// without keeping its aspect ratio. If only one dimension is smaller, the image is
				// letterboxed instead.
				if (originalImageWidth < DesiredPreviewSize && originalImageHeight < DesiredPreviewSize) {
					finalImage = Bitmap.createScaledBitmap(scaledImage,
							DesiredPreviewSize, DesiredPreviewSize, false);
				} else {

					int w, h;
					int x, y;
					// Fits the longer side to the target and centres the shorter one. For example,
					// 1200x800 at size 200 gives scale 0.1667, w=200, h=133, x=0 and y=100-66=34.
					if (originalImageWidth > originalImageHeight) {
						float scale = (float) DesiredPreviewSize / originalImageWidth;
						w = DesiredPreviewSize;
						h = (int) (originalImageHeight * scale);
						x = 0;
						y = DesiredPreviewSize / 2 - h / 2;
					} else {
						float scale = (float) DesiredPreviewSize / originalImageHeight;
						w = (int) (originalImageWidth * scale);
						h = DesiredPreviewSize;
						x = DesiredPreviewSize / 2 - w / 2;
						y = 0;
					}

					// Dark-grey square background on which the aspect-preserving bitmap is drawn,
					// leaving bars above and below or at the sides.
					finalImage = Bitmap.createBitmap(DesiredPreviewSize, DesiredPreviewSize,Bitmap.Config.RGB_565);
					Paint p = new Paint();
					p.setColor(Color.DKGRAY);
					Canvas c = new Canvas(finalImage);
					c.drawRect(new Rect(0, 0, DesiredPreviewSize, DesiredPreviewSize), p);
					Bitmap resizedImage = Bitmap.createScaledBitmap(scaledImage,w, h, true);

					c.drawBitmap(resizedImage, x, y, null);
				}

				return finalImage;
			}

		} catch (OutOfMemoryError outError) {
			
		} catch (Exception exception) {
			Logger.i(exception.toString());
		}
		return null;
	}
	
	/**
	 * Overwrites the in-memory session fields with the stored values (false or "" when absent) and
	 * returns the stored login flag.
	 */
	public static boolean getAccount(Context c){
		SharedPreferences settings=c.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS);
		AmemApp.userLogined=settings.getBoolean("userLogined", false);
		AmemApp.hash=settings.getString("hash", "");
		AmemApp.username=settings.getString("userName", "");
		AmemApp.nick=settings.getString("nick", "");
		AmemApp.email=settings.getString("email", "");
		Logger.i("lang: "+AmemApp.userLogined);
		Logger.i("lang: "+AmemApp.hash);
		return AmemApp.userLogined;
	}
	
	public static boolean isGoogleAccountPresent(Context c){
	    AccountManager mAccountManager = AccountManager.get(c);
	    Account[] accounts = mAccountManager.getAccounts();                        
	    for (Account account : accounts) { 
	        // "com.google" is the account type of Google accounts on Android.
	        if ("com.google".equals(account.type)) {                  
	            return true;
	        } 
	    }
	    return false;   
	}  
	
	
	/**
	 * Returns the name of the first Google account, or "" when there is none.
	 */
	public static String getGPAccaunt(Context c){
		boolean isPresent=isGoogleAccountPresent(c);
		if(isPresent){
			AccountManager mAccountManager = AccountManager.get(c);  
			Account[] accounts = mAccountManager.getAccountsByType("com.google");
			return accounts[0].name;	
		}else{
			return "";
		}

	}
	
	/**
	 * Kept in its own "Download" file, separate from the app settings.
	 */
	public static void setCurrentDownloadId(Context ctx,long id) {
		SharedPreferences preferenceManager = ctx.getSharedPreferences("Download", Context.MODE_MULTI_PROCESS);
		final SharedPreferences.Editor PrefEdit = preferenceManager.edit();
		PrefEdit.putLong(PREF_DOWNLOAD_ID, id);
		PrefEdit.commit();
	}
	
	public static long getCurrentDownloadId(Context ctx) {
		SharedPreferences preferenceManager = ctx.getSharedPreferences("Download", Context.MODE_MULTI_PROCESS);
		// -1 means no id has been stored.
		return preferenceManager.getLong(PREF_DOWNLOAD_ID, -1);
	}
}
