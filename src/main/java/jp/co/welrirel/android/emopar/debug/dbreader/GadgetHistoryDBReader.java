/*
 * Turns the logged gadget display history into one text line per record; selecting an item does
 * nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import logging.ActionLogger;
import app.gadget.GadgetHistoryRecord;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * ガジェット表示履歴DB閲覧クラス
 */
public class GadgetHistoryDBReader implements DbReader {

	/** {@inheritDoc} */
	@Override
	public List readItems(Context context) {
		List itemsList = new ArrayList();

		List<GadgetHistoryRecord> records = ActionLogger
				.queryHistory(context, null, null);

		// Month, day and hour are not zero-padded, while minutes and seconds are.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d H:mm:ss");
		for (GadgetHistoryRecord record : records) {
			// Each item has two lines: the formatted time, then the source, kind and detail.
			itemsList.add(sdf.format(record.getTimestamp()) + "\n" + record.getSource() + ","
					+ record.getKind() + ": " + record.getDetail());
		}

		return itemsList;
	}

	/** {@inheritDoc} */
	@Override
	public void openItem(Context context, int index) {
		// do nothing
	}

	/** {@inheritDoc} */
	@Override
	public String getTitle() {
		return "ガジェット表示履歴";
	}

}
