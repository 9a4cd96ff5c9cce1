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

	public static ArrayList<CollectionItem> parseCollection(
			JSONObject collectionObject, String rootItem) throws Exception {
		
		ArrayList<CollectionItem> result = new ArrayList<CollectionItem>();

		if (collectionObject.has(rootItem)) {
			JSONArray jsonRemote = collectionObject.getJSONArray(rootItem);
			for (int i = 0; i < jsonRemote.length(); i++) {
				JSONObject rem = jsonRemote.getJSONObject(i);
				if (rem.has("status") && rem.getString("status").equals("temp")) {
					String url = "";
					String thumb = "";
					String name = "";
					long size = 0;
					int timeLife = 0;
					long timeCreate = 0;
					long assetId = 0;
					String waid = "";
					if (rem.has("url")) {
						url = rem.getString("url");
						if (rem.has("thumb"))
							thumb = rem.getString("thumb");
						if (rem.has("name"))
							name = rem.getString("name");
						if (rem.has("size"))
							size = rem.getLong("size");
						if (rem.has("timelife"))
							timeLife = rem.getInt("timelife");
						if (rem.has("date")) {
							DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
							Date date;
							try {
								date = df.parse(rem.getString("date"));
								timeCreate = date.getTime();
							} catch (Exception e) { }
						}
						if (rem.has("waitId")) {
							waid = rem.getString("waitId");
						}
						if (rem.has("assetId")) {
							assetId = rem.getLong("assetId");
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
						item.waitId = waid;
						
						result.add(item);
						Logger.i("JosonParser item " + item.name + " WaitId " + item.waitId);
					}
				}
			}
		}
		
		return result;
	}
}
