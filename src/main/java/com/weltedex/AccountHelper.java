/*
 * Talks to the account server over HTTPS on background AsyncTasks and reports back through static
 * listeners. One path fetches the user's purchase options and copies each flag, limit and counter
 * into static fields of AmemApp. The other registers a Google-account user and, on success, stores
 * the returned hash in AmemApp.hash. Each listener lives in a single static slot, so the last
 * setter wins, and it must be set before the task finishes. Results are delivered on the main
 * thread in onPostExecute, and a null listener silently drops them.
 */
package com.weltedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper {

	/**
	 * Outcome of RegTask; onPostExecute maps each value one-to-one onto the OnRegisterFinish
	 * callback of the same meaning.
	 */
	public static enum RegisterStatus {
		SUCCEED,
		FAILED,
		EMAIL_EXIST,
		LOGIN_REQUEST_FAILED_IDENTIFIER,
		AUTORIZATION_FAILED,
		UNDERCONSTRUCTION,
		CONNECTION_FAILED,
		UPDATE_REQUIRED,
		}

	/**
	 * Read only on the main thread when the purchase fetch finishes; if it is null at that moment,
	 * completion goes unnoticed.
	 */
	private static OnPurchaseListener mPurchaseListener;
	public static void setOnPurchaseListener(OnPurchaseListener onPurchaseListener) {
		mPurchaseListener = onPurchaseListener;
	}
	public interface OnPurchaseListener {
		void finish();
	}		
	
	
	/**
	 * Called from RegTask.onPostExecute, and also directly on the caller's thread when
	 * registerHideUserGPlus cannot build its request URL.
	 */
	private static OnRegisterFinish mRegisterListener;
	public static void setOnRegisterFinish(OnRegisterFinish onAccountHelperFinish) {
		mRegisterListener = onAccountHelperFinish;
	}
	public interface OnRegisterFinish {
		void success();
		void failed();
		void mailExist();
		void fatalFailed();
		void autorizationFailed();
		void under(String str);
		void connectionFailed();
		void updateRequired();
	}	
	
private static OnAccountHelperUpdatePassFinish mUpdatePassListener;
	
	public static void setOnAccountHelperUpdatePassFinish(final OnAccountHelperUpdatePassFinish onAccountHelperFinish) {
		mUpdatePassListener = onAccountHelperFinish;
	}
	public interface OnAccountHelperUpdatePassFinish {
		void success();
		void failed();
		void oldPassError();
	}	
	
	/**
	 * The request carries the hash and a language code, and the whole response body is parsed as
	 * one JSON object. Each entry of its "options" array either applies a named boolean via
	 * changePurchaseParams or supplies numeric limits and counters. The listener's finish() fires
	 * whether or not this worked, so callers must check AmemApp.isGetPurchases to tell the two
	 * apart.
	 */
	public static void getListPurchases(final Context mContext, final String hash)
	{
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpURLConnection urlConnection = null;
				
				try {
					String request;
					request = "?hash="+hash;
					String lang = AmemApp.lang;
					// The "default" setting falls back to the device locale's language, for
					// example "de", so the server always receives a concrete code.
					if(AmemApp.lang.equals("default"))
					{
						lang = mContext.getResources().getConfiguration().locale.getLanguage();
					}						
					
					URL url2 = null;
					url2 = new URL("https://api.vendor.example/EditOptionsV19.ashx"+request+"&lang="+lang);

					Logger.i(url2.toString());		
					urlConnection = (HttpsURLConnection) url2.openConnection();
					
					// Both waits are capped at 60 seconds; a timeout throws, lands in the catch
					// below and leaves isGetPurchases false.
					urlConnection.setConnectTimeout(60000);
					urlConnection.setReadTimeout(60000);
										
					// For an HTTP error status, getInputStream throws, so the response-code log
					// below only ever shows a successful code.
					BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							
					Logger.i(request);
					Logger.i(url2.toString());
					Logger.i(String.valueOf(urlConnection.getResponseCode()));

					// Lines are joined without separators; this is harmless for JSON, where
					// newlines are only whitespace.
					String text = "";
					String inputLine;
					while ((inputLine = in.readLine()) != null)
					{
						text += inputLine;
						Logger.i(inputLine);
					}
					in.close();
					JSONObject jsonObject = new JSONObject(text);
					// Without an "options" key nothing is changed, isGetPurchases keeps its
					// earlier value, and the listener is still notified.
					if(jsonObject.has("options"))
					{
						JSONArray mNames = jsonObject.getJSONArray("options");
						
						for (int i = 0; i < mNames.length(); i++) {
							JSONObject a = mNames.getJSONObject(i);
							String nameStr = "";
							
							// An entry without "name" reaches changePurchaseParams with an empty
							// name, which lands in the default branch.
							if(a.has("name"))
							{
								nameStr = a.getString("name");									
							}
							if(a.has("value"))
							{
								// getBoolean accepts a JSON boolean or the strings "true"/"false";
								// any other value throws, which stops the loop and leaves earlier
								// entries applied.
								Boolean b = a.getBoolean("value");
								
								changePurchaseParams(mContext, nameStr, b);
							}
							else 
							{
								// Video length limits are read only from entries that have no
								// "value" key.
								if(a.has("MaxLengthVideo"))
								{	
									AmemApp.max_length_video = a.getInt("MaxLengthVideo");
									Logger.i(String.valueOf(AmemApp.max_length_video));
								}
								if(a.has("MinLengthVideo"))
								{	
									AmemApp.min_length_video = a.getInt("MinLengthVideo");
									Logger.i(String.valueOf(AmemApp.min_length_video));
								}
								
							}
							// These keys are checked on every entry, whether or not it also has a
							// "value" key.
							if(a.has("TotalLogoVideos"))
							{									
								AmemApp.TotalLogoVideos = a.getInt("TotalLogoVideos");
							}
							if(a.has("DoneLogoVideos"))
							{	
								AmemApp.DoneLogoVideos = a.getInt("DoneLogoVideos");
								
								// The done count is also saved to the "logo" preferences with a
								// synchronous commit, so it outlives the process.
								SharedPreferences userSettings = mContext.getSharedPreferences("logo", Context.MODE_MULTI_PROCESS);
								SharedPreferences.Editor userEditor = userSettings.edit();	
								userEditor.putInt("DoneLogoVideos", AmemApp.DoneLogoVideos);
								userEditor.commit();
							}	
							if(a.has("DayCountVideo"))
							{	
								AmemApp.dayCountVideo = a.getInt("DayCountVideo");
								
							}
							if(a.has("SendMail"))
							{	
								// Only the integer 1 turns mail sending on; any other number turns
								// it off.
								AmemApp.sendEmails = a.getInt("SendMail") == 1; 
							}
							
						}	
						
						// These flags are forced on after the loop. For example,
						// {"name":"longer_video","value":false} first sets lengthVideo false, and
						// the next line sets it back to true.
						AmemApp.publish = true;
						AmemApp.lengthVideo = true;
						AmemApp.countVideo = true;
						AmemApp.isGetPurchases = true;
					}
				} catch (Exception e) {
					AmemApp.isGetPurchases = false;
					e.printStackTrace();
					Logger.i("-"+e.toString());
				}finally{
					if (urlConnection != null)
						urlConnection.disconnect();
				}
				return null;				
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);					
				if(mPurchaseListener != null)
				{
					mPurchaseListener.finish();
				}
				
			};
			
		}.execute(hash);
	}

	/**
	 * Maps one named option onto its AmemApp flag, and unknown names go into otherItems. dayCount
	 * only ratchets upward: the daily option can set it only while it is false, and any option
	 * whose value is true also sets it true. For example, ("remove_ssc_logo", true) sets both logo
	 * and dayCount. ("daily_unlimited_slideshows", false) leaves dayCount as it was.
	 */
	private static void changePurchaseParams(final Context mContext, final String nameStr, final Boolean b) {
		Logger.i(nameStr+" "+b);
		switch (nameStr)
		{
		case "daily_unlimited_slideshows":
			if(!AmemApp.dayCount)
			{
				AmemApp.dayCount = b;
			}
			break;
		case "longer_video":
			AmemApp.lengthVideo = b;
			break;
		case "extend_online_collection":
			AmemApp.countVideo = b;
			break;
		case "remove_ssc_logo":
			AmemApp.logo = b;
			break;	
		case "publish_video":
			AmemApp.publish = b;
			break;
		case "video_resolution_480p":
			AmemApp.video480p = b;
			break;
		// A true 720p value also switches 480p on; a false one leaves 480p unchanged.
		case "video_resolution_720p_and_480p":
			AmemApp.video720p = b;
			if(AmemApp.video720p)
				AmemApp.video480p = AmemApp.video720p;
			break;
		default:
			// Keyed by option name, so a later entry with the same name overwrites the earlier
			// one.
			AmemApp.otherItems.put(nameStr, b);
			break;
		}
		if(b)
			AmemApp.dayCount = b;	
		Logger.i("AmemApp.dayCount"+AmemApp.dayCount);
	}	
	

	/**
	 * Shows a titled message whose OK button only dismisses it. It must run on the UI thread, with
	 * a context that can host a window, such as an Activity.
	 */
	public static void MessageError(Context mContext, String TitleMsg, String msg) {
		new AlertDialog.Builder(mContext)
			.setTitle(TitleMsg)
			.setMessage(msg)
			.setPositiveButton(mContext.getString(R.string.ok), null)
			.show();
	}

	/**
	 * Trims the email and removes backticks from the nick, URL-encodes both with the platform
	 * default charset, and starts a RegTask with pro=1. If building the URL throws, for example on
	 * a null email or nick, fatalFailed is called at once on the calling thread.
	 */
	public static void registerHideUserGPlus(final Activity mContext, String emailFine, String nick) {
		try {
			final String email = emailFine.trim();
			// Backticks are stripped before encoding, so "a`b c" becomes "ab c" and then "ab+c".
			nick = nick.replace("`","");
			nick = URLEncoder.encode(nick);
			final URL url = new URL("https://api.vendor.example/RegisterGooglePlus.ashx" + "?email=" + URLEncoder.encode(email) + "&nick=" + nick+ "&pro=1");
			
			Logger.i(url.toString());
			new RegTask().execute(url);
		} catch (Exception e) {
			
			Logger.i("regPlus: 1 "+e.toString());
			Logger.i(e);
			if(mRegisterListener != null)
			{	
				mRegisterListener.fatalFailed();
			}
		}
	}	
	
	/**
	 * Each instance runs once. strUnder and jObj are written in doInBackground and read in
	 * onPostExecute, and AsyncTask makes those writes visible on the main thread.
	 */
	private static class RegTask extends AsyncTask<URL, Void, RegisterStatus> {
		private String strUnder = "";
		private JSONObject jObj = null;
	    @Override
	    protected RegisterStatus doInBackground(URL... urls) {
			HttpURLConnection connection = null;
			RegisterStatus status;
			
			try {
				connection = (HttpURLConnection)urls[0].openConnection();
				connection.setConnectTimeout(60000);
	            connection.setReadTimeout(60000);

	            // The body is kept both as a list of lines and as joined text: the text is parsed
	            // as JSON, and the list lets a single plain-text line be recognised.
	            BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                List<String> lines = new ArrayList<String>();
                String line, text = "";
                while ((line = inputStream.readLine()) != null) {
                    lines.add(line);
                    text += line;
                    Logger.i("reg g+: " + line);
                    Logger.i("regPlus: text "+line);
                }
                inputStream.close();

                // An empty body gives FAILED.
                if (lines.size() >= 1) {
                    Logger.i("reg: " + lines.get(0));
                    try {
                    	jObj = new JSONObject(text);
                    	// JSON with a non-blank "hash" gives SUCCEED and stores it lower-cased,
                    	// and a blank hash gives FAILED. JSON without a "hash" key gives
                    	// AUTORIZATION_FAILED.
                    	if(jObj.has("hash"))
		                {	 
                    		
		                	String hash = jObj.getString("hash");
		                	hash = hash.toLowerCase(Locale.getDefault());
		                	Logger.i(hash);
		                	// trim() is used only for this emptiness test, so a hash of "   "
		                	// counts as FAILED.
		                	if(!hash.trim().equals(""))
		                	{
			                	lines.clear();
			                	lines = null;
		                		AmemApp.hash = hash;
		                		status = RegisterStatus.SUCCEED;
		                	}
		                	else
		                	{
                				Logger.i("regPlus: 8 ");
			                	lines.clear();
			                	lines = null;
			                	status = RegisterStatus.FAILED;	                		
		                	}
		                }
		                else
		                {  
		                	Logger.i("regPlus: 7 ");
		                	lines.clear();
		                	lines = null;
		                	status = RegisterStatus.AUTORIZATION_FAILED;
		                }
                    } catch (JSONException e) {
                    	Logger.i("regPlus: 3 "+e.toString());
	    				Logger.i("UNDERCONSTRUCTION");
                    	if(lines.size() == 1){
		                    Logger.i("UNDERCONSTRUCTION!");
		                    if(lines.get(0).contains(("UNDERCONSTRUCTION"))){
	    	                    Logger.i("UNDERCONSTRUCTION!!!");
		                    	strUnder = lines.get(0).split(":")[1];
		                		Logger.i(strUnder);
		                		lines.clear();
		                		status = RegisterStatus.UNDERCONSTRUCTION;
		                	}
		                	else
		                	{
		                		Logger.i("regPlus: 6 ");
			                	lines.clear();
			                	status = RegisterStatus.FAILED;
		                	}
                    	}
                    	else
		                {   	
		                	Logger.i("regPlus: 5 ");
		                	lines.clear();
		                	status = RegisterStatus.FAILED;
		                }
                    }
                }
                else{
                	Logger.i("regPlus: 4 ");
                    lines.clear();
                    status = RegisterStatus.FAILED;
                }	

			} catch(ConnectException e) {
				Logger.i("regPlus: 2 "+e.toString());
				status = RegisterStatus.CONNECTION_FAILED;
			}				
			catch (Exception e) {
				Logger.i("regPlus: 2 "+e.toString());
				e.printStackTrace();
				status = RegisterStatus.LOGIN_REQUEST_FAILED_IDENTIFIER;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			// Every branch above assigns status, so a value is always returned.
			return status;	        	
	    }	        

	    @Override
	    protected void onPostExecute(RegisterStatus status) {
	        super.onPostExecute(status);	 
	        
			switch(status) {
			case SUCCEED:
				if(mRegisterListener != null)
					mRegisterListener.success();
				break;
			case EMAIL_EXIST:
				if(mRegisterListener != null)
					mRegisterListener.mailExist();
				break;
			case UNDERCONSTRUCTION:
				Logger.i("3- "+strUnder);
				if(mRegisterListener != null)
					mRegisterListener.under(strUnder);
				break;
			case FAILED:
				if(mRegisterListener != null)
					mRegisterListener.failed();
				break;
			case LOGIN_REQUEST_FAILED_IDENTIFIER:
				if(mRegisterListener != null)
					mRegisterListener.fatalFailed();
				break;
			case AUTORIZATION_FAILED:
				if(mRegisterListener != null)
					mRegisterListener.autorizationFailed();
				break;				
			case CONNECTION_FAILED:
				if(mRegisterListener != null)
					mRegisterListener.connectionFailed();
				break;			
			case UPDATE_REQUIRED:
				if(mRegisterListener != null)
					mRegisterListener.updateRequired();
				break;				
			}
	    }
	}	
}
