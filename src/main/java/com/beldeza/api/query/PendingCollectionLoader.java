/*
 * Asks the server for the state of pending items. It builds a body of the form
 * {"videos":[{"wait_id":...}]} from the given waitIds, posts it with a synchronous client, and
 * parses the reply's "videos" array through JsonParser. The response handler stores the status,
 * body and error in instance fields, which the rest of doInBackground reads after post returns.
 * Failures return null, usually with task.exception set. An unparseable reply containing
 * UNDERCONSTRUCTION raises UnderConstructionException instead of recording the parse error.
 */
package com.beldeza.api.query;

import android.content.Context;

import com.beldeza.Utils.Logger;
import com.beldeza.api.CollectionItem;
import com.beldeza.api.exception.UnderConstructionException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class PendingCollectionLoader extends AsyncQueryLoader<String, ArrayList<CollectionItem>> {

	SyncHttpClient client;
	/**
	 * Shared between the handler callbacks and doInBackground; it is cleared only after a
	 * successful parse.
	 */
	private byte[] response = null;
	private int statusCode = 0;
	private Throwable throwable = null;

	public PendingCollectionLoader(Context ctx) {
		super(ctx);
	}

	@Override
	protected ArrayList<CollectionItem> doInBackground(MyTask task,
			String... waitIds) {
		try {
			JSONObject jsonReqParams = new JSONObject();
			JSONArray jsonVideoArray = new JSONArray();
			
			// The array is attached before it is filled; later puts still show up because the same
			// array object is referenced. No waitIds send an empty array.
			jsonReqParams.put("videos", jsonVideoArray); 
			for (String waitId : waitIds) {
				JSONObject jsonVideo = new JSONObject();
				jsonVideo.put("wait_id", waitId);
				jsonVideoArray.put(jsonVideo);
			}
	
			String url = "http://api.collections.example/GetMyCollection.ashx";
			Logger.i("PedningCollectionLoader: " + url);
			// Created once per loader and reused on later calls.
			if (client == null) {
				client = new SyncHttpClient();
			}
			StringEntity entity = new StringEntity(jsonReqParams.toString());
			// the client is synchronous, so the handler has run when post() returns
			client.post(getContext(), url, entity, "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							PendingCollectionLoader.this.statusCode = statusCode;
							response = responseBody;
							throwable = null;
						}
	
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							PendingCollectionLoader.this.statusCode = statusCode;
							response = responseBody;
							throwable = error;
						}
					});
			// A reply without a body returns null and leaves task.exception untouched.
			if (response == null)
				return null;
			String line = new String(response, "UTF-8");
			Logger.i("PendingColectionLoader answer " + line);
			
			try {
				ArrayList<CollectionItem> collection = JsonParser.parseCollection(
						new JSONObject(line), "videos");
				throwable = null;
				response = null;
				return collection;
			} catch (Exception e) {
				if (line.contains("UNDERCONSTRUCTION")) {
					throw new UnderConstructionException();
				} else {
					throwable = e;
					task.exception = e;
				}
			}
		} catch (Exception e) {
			task.exception = e;
			Logger.i(e);
		}
		return null;
	}
	
}
