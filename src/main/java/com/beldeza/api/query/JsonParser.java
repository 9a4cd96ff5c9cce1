/*
 * Converts a JSON reply into CollectionItem objects. It reads the array under the root key the
 * caller names and keeps only entries whose status is "temp" and that carry a url. Missing
 * optional fields fall back to empty strings or zero. A missing root key yields an empty list.
 * Both collection loaders call this, with different root keys.
 */
package com.beldeza.api.query;

import com.beldeza.Utils.Logger;
import com.beldeza.api.CollectionItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Throws when the root value is not an array or a present field has the wrong type; the
	 * callers treat that as a failed parse.
	 */
	public static ArrayList<CollectionItem> parseCollection(
			JSONObject collectionObject, String rootItem) throws Exception {
		
		ArrayList<CollectionItem> result = new ArrayList<CollectionItem>();

		if (collectionObject.has(rootItem)) {
			JSONArray jsonRemote = collectionObject.getJSONArray(rootItem);
			for (int i = 0; i < jsonRemote.length(); i++) {
				JSONObject entry = jsonRemote.getJSONObject(i);
				// Entries with any other status, or with no url, are skipped without logging.
				if (entry.has("status") && entry.getString("status").equals("temp")) {
					String url = "";
					String thumb = "";
					String name = "";
					long size = 0;
					int timeLife = 0;
					long timeCreate = 0;
					long assetId = 0;
					String waitId = "";
					if (entry.has("url")) {
						url = entry.getString("url");
						if (entry.has("thumb"))
							thumb = entry.getString("thumb");
						if (entry.has("name"))
							name = entry.getString("name");
						if (entry.has("size"))
							size = entry.getLong("size");
						if (entry.has("timelife"))
							timeLife = entry.getInt("timelife");
						if (entry.has("date")) {
							DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
							Date date;
							try {
								// An unparseable date is ignored, leaving createVideoTime 0 so
								// getTimeForSort falls back to createTaskTime.
								date = df.parse(entry.getString("date"));
								timeCreate = date.getTime();
							} catch (Exception e) { }
						}
						if (entry.has("waitId")) {
							waitId = entry.getString("waitId");
						}
						if (entry.has("assetId")) {
							assetId = entry.getLong("assetId");
						}
						CollectionItem item = new CollectionItem();
						item.assetId = assetId;
						item.urlRemote = url;
						item.thumbRemote = thumb;
						item.name = name;
						item.size = size;
						// lifetime is given in minutes
						item.removeTime = System.currentTimeMillis()
								+ timeLife * 60L * 1000L;
						item.lifetime = timeLife;
						item.createVideoTime = timeCreate;
						item.waitId = waitId;
						
						result.add(item);
						Logger.i("JosonParser item " + item.name + " WaitId " + item.waitId);
					}
				}
			}
		}
		
		return result;
	}
}
