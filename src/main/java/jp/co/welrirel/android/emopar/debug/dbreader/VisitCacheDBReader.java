/*
 * Shows the cached visit history: each visit loaded from the visit database between time 0 and now
 * becomes a two-line row, with the timestamp first and then the name and visit count. Tapping a
 * row does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.facility.LocationEvent;
import app.facility.CloudVisitEvent;
import app.facility.VisitDatabase;

import android.content.Context;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 訪問履歴キャッシュを表示するクラス
 */
public class VisitCacheDBReader implements DbReader {
	
	/** 
	 * 訪問回数の履歴を文字列にして、リストに格納する
	 */
	@Override
	public List readItems(Context context) {
		List<String> items = new ArrayList<String>();
		
		List<? extends LocationEvent> list = VisitDatabase.loadVisits(context, 0, System.currentTimeMillis());
		
		Format format = new SimpleDateFormat("yyyy/M/d H:mm:ss");
		for(LocationEvent event : list) {
			// Every loaded event is cast to CloudVisitEvent, which supplies the name and visit
			// count used in the row.
			CloudVisitEvent visitEvent = (CloudVisitEvent)event;
			items.add(format.format(visitEvent.getTime()) + "\n" + visitEvent.getName() + ": " + visitEvent.getVisitCount() + "回目");
		}

		return items;
	}

	@Override
	public void openItem(Context context, int index) {
		
	}

	@Override
	public String getTitle() {
		return "訪問履歴キャッシュ";
	}
}
