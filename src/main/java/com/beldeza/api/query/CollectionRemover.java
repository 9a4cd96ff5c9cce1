/*
 * Deletes one collection item on the server in the background. It builds a GET URL from
 * AmemApp.hash and the item's assetId, then reads the whole response body. A JSON reply whose
 * status is "ok" counts as success and returns the item's urlRemote. Network errors, parse errors
 * and any other status all return null, so the result's nullness is the only outcome signal.
 */
package com.beldeza.api.query;

import android.content.Context;

import com.beldeza.AmemApp;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.beldeza.api.CollectionItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class CollectionRemover extends AsyncQueryLoader<CollectionItem, String> {

	public CollectionRemover(Context ctx) {
		super(ctx);
	}

	@Override
	protected String doInBackground(MyTask task, CollectionItem... item) {
		HttpURLConnection httpConnection = null;
		try {
			// Only the first argument is used; an empty argument list throws inside the try and
			// ends in null.
			String assetId = String.valueOf(item[0].assetId);
			URL deleteUrl = new URL("https://api.collections.example/DeleteCollection.ashx?hash="
			+ AmemApp.hash + "&assetId=" + assetId);
			Logger.i("CollectionRemover: assetId=" + assetId);

			httpConnection = (HttpURLConnection) deleteUrl.openConnection();
			httpConnection.setConnectTimeout(60000);
			httpConnection.setReadTimeout(60000);

			if (httpConnection instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null arguments make the context use the default key managers, trust managers and
				// random source.
				sslContext.init(null, null, null);
				((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslContext.getSocketFactory());
			}

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));
			String line = "";
			String data = "";

			while ((line = reader.readLine()) != null) {
				data += line;
				Logger.i(line);
			}

			reader.close();

			// Parse errors are caught here so a malformed body still reaches the finally block and
			// returns null.
			try {
				JSONObject json = new JSONObject(data);
				if (json.has("status") && json.getString("status").equals("ok")) {
					return item[0].urlRemote;
				}
			} catch (Exception e) { 
				Logger.i(e.toString());
			}

		} catch (Exception e) {
			Logger.i("CollectionRemover " + e.toString());
		} finally {
			// Runs on every path, including the early success return, so the connection is always
			// released.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		
		return null;
	}
}
