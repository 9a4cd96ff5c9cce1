/*
 * Fetches holiday data over HTTP on a background AsyncTask and publishes it into static fields of
 * AmemApp: title, content, the first logo as logoAxi, and a list of logos in logosHolyday. The
 * reply JSON is also saved to logos.dat under StorageUtils' root directory. Back on the main
 * thread, onPostExecute shows a dialog if the reply carried an under-construction notice, then
 * calls the listener. The listener must therefore be set before getHolydays to be notified.
 */
package com.beldeza.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.beldeza.AmemApp;
import com.beldeza.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolydayHelper{
	private final Context mContext;
	private OnFinishListener onFinishListener;
	/**
	 * Shared by both halves of the task: written in doInBackground, read in onPostExecute.
	 */
	private String strUnder;
	
	public HolydayHelper(Context context) {
		mContext = context;
	}
	
	public interface OnFinishListener{
		public void finish();
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		onFinishListener = listener;
	}
	
	/**
	 * Every call starts a new task, and all results land in AmemApp statics, so overlapping calls
	 * write the same fields.
	 */
	public void getHolydays() {
	
		new AsyncTask<Void, Void, Void>(){
	
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// Non-empty only when the reply's first line contained the under-construction
				// marker.
				if (!strUnder.equals(""))
				{
					new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.error_under_title))
					.setMessage(strUnder)
					.setPositiveButton(mContext.getString(R.string.ok), null)
					.show();
				}
				
				Logger.i("HolydayHelper " + AmemApp.logosHolyday.size());
				// Runs whether the fetch succeeded or failed.
				if (onFinishListener != null){
					onFinishListener.finish();
				}

			}
			
			protected Void doInBackground(Void... params) {

				strUnder = "";
				
				HttpURLConnection connection = null;
				
				try {
					// "default" means the device locale's language is used. Otherwise the app's
					// chosen language is sent, lowercased.
					String lang = AmemApp.lang.equals("default") ? mContext.getResources().getConfiguration().locale.getLanguage() : AmemApp.lang;
					URL url = new URL("https://holidays.example/HolidayV32.ashx" + "?lang=" + lang.toLowerCase(Locale.getDefault()) + "&market=" + "BuyId" + "&hash=" + AmemApp.hash);
					Logger.i(url.toString());
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// Lines are joined without separators for JSON parsing and also kept one by
					// one, so the first line can be checked for a notice.
					String contents = "";
					String line = "";
					List<String> result = new ArrayList<String>();
					while ((line = reader.readLine()) != null) {
						contents += line;
						result.add(line);
						Logger.i("holydays " + line);
					}
					reader.close();
					
					if (contents.length() > 0){
						try {
							JSONObject mainJson = new JSONObject(contents);
		                    // A reply without "holiday" changes no statics and writes no file.
		                    if (mainJson.has("holiday")) {
		                    	JSONArray json = mainJson.getJSONArray("holiday");
		                    	// Only the first holiday entry is used.
		                    	JSONObject jsonObj = json.getJSONObject(0);
		                    	
		                    	AmemApp.holydayTitle = jsonObj.getString("Title");
		                    	AmemApp.holydayContent = jsonObj.getString("Content");
		                    	JSONArray logos = jsonObj.getJSONArray("logos");
		                    	
		                    	AmemApp.logosHolyday.clear();
		                    	
		                    	// logged-in users skip the first logo
		                    	int n = AmemApp.userLogined ? 1 : 0;
		                    	
		                    	// logoAxi always takes logos[0], even for logged-in users. With
		                    	// three logos, a logged-in user gets entries 1 and 2 in the list
		                    	// and entry 0 only as logoAxi.
		                    	AmemApp.logoAxi = Pair.create(logos.getJSONObject(0).getString("id"), 
		                    		Pair.create(logos.getJSONObject(0).getString("url"), logos.getJSONObject(0).getString("urlPreview"))); 
		                    	
		                    	for (int i = n; i < logos.length(); i++) {
		                    		JSONObject logo = logos.getJSONObject(i);
		                    		// Entries without an id are left out of the list.
		                    		if (logo.has("id")) {
		                    			Logger.i("id: " +logo.getString("id"));
			                    		AmemApp.logosHolyday.add(Pair.create(logo.getString("id"), 
			                    			Pair.create(logo.getString("url"), logo.getString("urlPreview"))));
		                    		}
		                    	}
		                    	
								File file = new File(StorageUtils.getRootDirectory(mContext), "logos.dat");
								try {
									// createNewFile returns false when the file exists. An
									// IOException here is only logged, and the write below still
									// replaces the contents.
									file.createNewFile();
								} catch (IOException e) {
									Logger.i("File already created");
								}
								// The parsed object is serialized again, not the raw reply text.
								byte[] data = mainJson.toString().getBytes();
								try (FileOutputStream fos = new FileOutputStream(file)) {
									fos.write(data);
									fos.flush();
								} catch (IOException e) {
									Logger.i(e);
								}
		                    }
						} catch (Exception e) {
							Logger.i(e);
							// a non-JSON reply may carry an under-construction notice
							if (result.get(0).contains("UNDERCONSTRUCTION")) {
								Logger.i("UNDERCONSTRUCTION!!!");
								// Keeps the text between the first and second colons, so
								// "UNDERCONSTRUCTION:Back soon" gives "Back soon".
								strUnder = result.get(0).split(":")[1];
							}
						}
					}				
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i(e);
				}finally{
					// Runs on every path, including failures.
					if (connection != null)
						connection.disconnect();
				}
				return null;
			}
		}.execute();
	}
}
