/*
 * Downloads the user's full collection in the background. It builds a GET URL from AmemApp.hash
 * and a language code, reads the whole reply, and parses its "collection" array through
 * JsonParser. When AmemApp.lang is "default", the device locale's language is sent instead. Any
 * failure returns null with task.exception set. A one-line reply that is not valid JSON and
 * contains UNDERCONSTRUCTION raises UnderConstructionException.
 */
package com.beldeza.api.query;

import android.content.Context;

import com.beldeza.AmemApp;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.beldeza.api.CollectionItem;
import com.beldeza.api.exception.UnderConstructionException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class RemoteCollectionLoader extends AsyncQueryLoader<Void, ArrayList<CollectionItem>> {

	public RemoteCollectionLoader(Context ctx) {
		super(ctx);
	}

	@Override
	protected ArrayList<CollectionItem> doInBackground(MyTask task,
			Void... param) {
		HttpURLConnection httpConnection = null;
		try {
			URL getCollectionURL =
					new URL("https://api.collections.example/SendUserCollection.ashx?hash=" +
							AmemApp.hash +
							"&lang=" +
							((AmemApp.lang.equals("default")) ? getContext().getResources().getConfiguration().locale.getLanguage() : AmemApp.lang));
			Logger.i("Url remote colection " + getCollectionURL.toString());

			httpConnection = (HttpURLConnection) getCollectionURL.openConnection();
			httpConnection.setConnectTimeout(60000);
			httpConnection.setReadTimeout(60000);

			if (httpConnection instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, null);
				((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslContext.getSocketFactory());
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
			String line = "";
			String data = "";
			// Lines are kept separately as well as joined, so that a one-line reply can be checked
			// for the marker.
			List<String> response = new ArrayList<String>();

			while ((line = reader.readLine()) != null) {
				data += line;
				response.add(line);
				Logger.i(line);
			}

			reader.close();

			try {
				return JsonParser.parseCollection(new JSONObject(data), "collection");
			} catch (Exception e) {
				// Only one-line replies are checked for the marker; longer unparseable replies
				// just record the parse error.
				if (response.size() == 1) {
					task.exception = e;
					Logger.i("UNDERCONSTRUCTION!");
					if (response.get(0).contains("UNDERCONSTRUCTION")) {
						Logger.i("UNDERCONSTRUCTION!!!");
						throw new UnderConstructionException();
					}
				} else {
					task.exception = e;
				}
			}
		} catch (Exception e) {
			task.exception = e;
			e.printStackTrace();
			Logger.i(e);
		} finally {
			// Runs on every path, including a successful parse, so the connection is always
			// released.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return null;
	}
}
