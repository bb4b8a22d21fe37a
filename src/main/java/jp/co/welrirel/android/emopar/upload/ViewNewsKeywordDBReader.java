/*
 * Supplies the "view_news_keyword" section from every keyword that NewsQueries.getViewKeywords
 * returns, each with word, count and time. start and limit are ignored, and an empty list still
 * gives an empty array.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.NewsQueries;

import android.content.Context;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.db.data.ViewNewsKeyword;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNewsKeywordDBReader implements UploadDataSource  { 

	@Override
	public Object collectData(Context context, long start, long limit)
			throws JSONException {
		
		JSONArray ja = new JSONArray();
		
		ArrayList<ViewNewsKeyword> listdata = NewsQueries.getViewKeywords(context);
		for ( ViewNewsKeyword e : listdata ) {
			JSONObject list = new JSONObject();
			list.put("word", e.getKeyword());
			// putOpt leaves count out when it is null rather than putting anything.
			list.putOpt("count", e.getCount());
			list.put("time", e.getTimestamp());
			ja.put(list);
		}
		return ja;

	}

	@Override
	public String getKey() {
		return "view_news_keyword";
	}

}
