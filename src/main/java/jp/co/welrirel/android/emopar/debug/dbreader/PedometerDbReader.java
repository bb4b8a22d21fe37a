/*
 * Lists step counts for the last 30 days, today first, by asking PedometerDao for each day offset
 * from 0 to 29. Offset 0 is labelled as today and offset n as n days ago. Taps do nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.PedometerDao;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.PedometerData;

/**
 * 歩数履歴の検索
 *
 */
public class PedometerDbReader implements DbReader {

	@Override
	public List readItems(Context application) {
		ArrayList<String> items = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			PedometerData data = PedometerDao.getPedometerDataForDay(application, i);
			items.add( (0 == i ? "今日" : i + "日前") + " : " + data.getStep() + "歩");
		}
		return items;
	}

	@Override
	public void openItem(Context application, int position) {
	}

	@Override
	public String getTitle() {
        return "歩数履歴";
	}
}
