/*
 * Reads care list to-do items added in a time range and emits each item's added time with a
 * numeric type ID under the key "carelist". The ID is looked up by the item's type name in a fixed
 * table.
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import app.db.CareListRepository;
import app.util.DebugLog;

import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ケアリストメモ追加履歴の読み取り
class CareListTodoDBReader implements UploadDataSource {

	/**
	 * Maps type names to the numeric IDs that are sent instead of the name; lookups go through
	 * getTypeId.
	 */
	private final static HashMap<String, Integer> typeIds;
	static {
		typeIds = new HashMap<String, Integer>();
		typeIds.put("manual", 1);
		typeIds.put("season", 101);
		typeIds.put("schedule", 102);
		typeIds.put("nearWordPeriodicSchedule", 103);
		typeIds.put("pastSchedule", 104);
		typeIds.put("periodicTodo", 105);
		typeIds.put("nearWordPeriodicTodo", 106);
		typeIds.put("pastTodo", 107);
		typeIds.put("subTask", 108);
		typeIds.put("visitPlace", 110);
		typeIds.put("guide", 501);
	}

	// CareListTodoItemからtype名を元に、サーバが理解できる（数値の）type IDを取得
	private int getTypeId(String typeName) {
		// "from_suggest-" を取り除いてから対応表を引く
		typeName = typeName.replace("from_suggest-", "");
		// Example: "from_suggest-pastTodo" becomes "pastTodo" and maps to 107. A name that is not
		// in the table is logged and yields -1.
		if (typeIds.containsKey(typeName)) {
			// 対応するidの値を取得
			return typeIds.get(typeName);
		} else {
			// 対応表にないtype
			DebugLog.debugLog("CareListTodoDBReader", "getTypeId error: " + typeName);
		}
		return -1;
	}

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
										throws JSONException {
		List<CareListTodoItem> items = CareListRepository.getTodoItemsAddedBetween(context,
												startMillsec, endMillsec);
		JSONArray array = new JSONArray();
		for( CareListTodoItem item : items ) {
			JSONObject obj = new JSONObject();
			obj.put("time", item.getAddedTimestamp());
			// Items with an unknown type name are still uploaded, with type -1, rather than
			// skipped.
			obj.put("type", getTypeId(item.getType()));
			array.put(obj);
		}
		return array;
	}

	@Override
	public String getKey() {
		return "carelist";
	}

}
