/*
 * Stores server headline entries in a SQLite table and selects which ones to show. saveHeadlines
 * parses each JSON entry into HeadlineData and inserts a row; getShowList reads every row and
 * keeps those passing the show-once, device, version, OS and time-window checks; markChecked sets
 * a row's checked flag so a show-once row drops out of later lists. One helper instance is kept
 * for the process.
 */
package app.download4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadlineDatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "headline.db";
	private static final int DB_VER = 3;
	private static final String TABLE_NAME = "headline";

	private static HeadlineDatabaseHelper instance;

	/**
	 * For every bound field, -1 means unset; both constructors reset all fields to these defaults
	 * first.
	 */
	public class HeadlineData {
		private int id;
		private String text;
		private String actionType;
		private String actionValue;
		private int lowerEmoparVersion;
		private int upperEmoparVersion;
		private int lowerOsVersion;
		private int upperOsVersion;
		private int periodStart;
		private int periodEnd;
		private String targetDevices;
		private boolean showOnce;

		/**
		 * Used when reading rows back: only id, text and action are filled, and the bounds stay
		 * -1.
		 */
		HeadlineData(int id, String text, String actionType, String actionValue) {
			this.text = null;
			this.actionType = null;
			this.actionValue = null;
			this.lowerEmoparVersion = -1;
			this.upperEmoparVersion = -1;
			this.lowerOsVersion = -1;
			this.upperOsVersion = -1;
			this.periodStart = -1;
			this.periodEnd = -1;
			this.targetDevices = null;
			this.showOnce = false;
			this.id = id;
			this.text = text;
			this.actionType = actionType;
			this.actionValue = actionValue;
		}

		/**
		 * The id stays -1 because the database assigns it on insert. A present action must carry
		 * both type and value or a JSONException is thrown. Condition types other than the four
		 * checked are ignored, and a repeated type overwrites the earlier values.
		 */
		HeadlineData(JSONObject json) throws JSONException {
			this.text = null;
			this.actionType = null;
			this.actionValue = null;
			this.lowerEmoparVersion = -1;
			this.upperEmoparVersion = -1;
			this.lowerOsVersion = -1;
			this.upperOsVersion = -1;
			this.periodStart = -1;
			this.periodEnd = -1;
			this.targetDevices = null;
			this.showOnce = false;
			this.id = -1;
			if (json.has("text")) {
				this.text = json.getString("text");
			}
			if (json.has("action")) {
				JSONObject act = json.getJSONObject("action");
				this.actionType = act.getString("type");
				this.actionValue = act.getString("value");
			}
			if (json.has("conditions")) {
				JSONArray cond = json.getJSONArray("conditions");
				for (int i = 0; i < cond.length(); i++) {
					JSONObject obj = cond.getJSONObject(i);
					if (obj.getString("type").equals("emoparVersion")) {
						JSONObject val = obj.getJSONObject("value");
						if (val.has("upper")) {
							this.upperEmoparVersion = val.getInt("upper");
						}
						if (val.has("lower")) {
							this.lowerEmoparVersion = val.getInt("lower");
						}
					} else if (obj.getString("type").equals("OSVersion")) {
						JSONObject val2 = obj.getJSONObject("value");
						if (val2.has("upper")) {
							this.upperOsVersion = val2.getInt("upper");
						}
						if (val2.has("lower")) {
							this.lowerOsVersion = val2.getInt("lower");
						}
					} else if (obj.getString("type").equals("period")) {
						JSONObject val3 = obj.getJSONObject("value");
						if (val3.has("start")) {
							this.periodStart = val3.getInt("start");
						}
						if (val3.has("end")) {
							this.periodEnd = val3.getInt("end");
						}
					} else if (obj.getString("type").equals("targetDevices")) {
						this.targetDevices = obj.getString("value");
					}
				}
			}
			if (json.has("extra")) {
				JSONArray extra = json.getJSONArray("extra");
				for (int i2 = 0; i2 < extra.length(); i2++) {
					JSONObject obj2 = extra.getJSONObject(i2);
					if (obj2.getString("type").equals("showonce")) {
						// If several showonce entries exist, the last one wins.
						this.showOnce = obj2.getBoolean("value");
					}
				}
			}
		}

		public String getActionValue() {
			return this.actionValue;
		}

		public String getActionType() {
			return this.actionType;
		}

		public int getId() {
			return this.id;
		}

		public String getText() {
			return this.text;
		}
	}

	private HeadlineDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VER);
	}

	/**
	 * The context from the first call is the one kept; later contexts are ignored.
	 */
	public static HeadlineDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new HeadlineDatabaseHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append(" ");
		sb.append("(");
		sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("action_type TEXT,");
		sb.append("action_str TEXT,");
		sb.append("target_low INTEGER,");
		sb.append("target_high INTEGER,");
		sb.append("target_os_low INTEGER,");
		sb.append("target_os_high INTEGER,");
		sb.append("period_start INTEGER,");
		sb.append("period_end INTEGER,");
		sb.append("show_text TEXT,");
		sb.append("show_once BOOLEAN,");
		sb.append("checked BOOLEAN,");
		sb.append("target_devices TEXT ");
		sb.append(");");
		DebugLog.debugLog("HeadlineJSONDatabaseHelper", "DB Created");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.logError("HeadlineJSONDatabaseHelper", "DB Upgrade");
		// Versions 1 and 2 are altered in place and keep their rows: 1 gains target_devices plus
		// both OS columns, 2 gains only the OS columns. An old version above 2 drops the table and
		// recreates it, losing all rows.
		if (oldVersion <= 2) {
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE headline ADD COLUMN target_devices TEXT;");
			}
			db.execSQL("ALTER TABLE headline ADD COLUMN target_os_low INTEGER;");
			db.execSQL("ALTER TABLE headline ADD COLUMN target_os_high INTEGER;");
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * New rows are appended to whatever is already stored. The id variable starts at -1, so a
	 * failed insert, a JSON error or an empty array leaves it negative. Example: with three
	 * entries where the second is malformed, the first is inserted and then removed by the delete
	 * below, together with any rows already present.
	 */
	public synchronized void saveHeadlines(JSONArray headlines) {
		SQLiteDatabase db = getWritableDatabase();
		long id = -1;
		int i = 0;
		while (true) {
			if (i < headlines.length()) {
				try {
					HeadlineData data = new HeadlineData(headlines.getJSONObject(i));
					ContentValues values = new ContentValues();
					values.put("action_type", data.actionType);
					values.put("action_str", data.actionValue);
					values.put("target_low", Integer.valueOf(data.lowerEmoparVersion));
					values.put("target_high", Integer.valueOf(data.upperEmoparVersion));
					values.put("target_os_low", Integer.valueOf(data.lowerOsVersion));
					values.put("target_os_high", Integer.valueOf(data.upperOsVersion));
					values.put("period_start", Integer.valueOf(data.periodStart));
					values.put("period_end", Integer.valueOf(data.periodEnd));
					values.put("show_text", data.text);
					values.put("show_once", Boolean.valueOf(data.showOnce));
					values.put("checked", Boolean.valueOf(false));
					values.put("target_devices", data.targetDevices);
					id = db.insert(TABLE_NAME, null, values);
					if (id < 0) {
						break;
					}
					i++;
				} catch (JSONException e) {
					e.printStackTrace();
					id = -1;
					break;
				}
			} else {
				break;
			}
		}
		// Any failure (or an empty list) leaves the table empty
		if (id < 0) {
			db.delete(TABLE_NAME, null, null);
		}
		// Each public method closes the database at its end, and the next call reopens it.
		db.close();
	}

	public synchronized void clearHeadlines() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}

	public synchronized List getShowList() {
		List list;
		list = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				try {
					// Booleans are stored as 0 or 1, so a row is kept when it is not show-once or
					// has not yet been marked checked.
					if (cursor.getInt(cursor.getColumnIndex("show_once")) == 0 || cursor.getInt(cursor.getColumnIndex("checked")) == 0) {
						int id = cursor.getInt(cursor.getColumnIndex("id"));
						String text = cursor.getString(cursor.getColumnIndex("show_text"));
						String type = cursor.getString(cursor.getColumnIndex("action_type"));
						String params = cursor.getString(cursor.getColumnIndex("action_str"));
						String device = cursor.getString(cursor.getColumnIndex("target_devices"));
						// target_devices is a comma-separated model list matched exactly: "A,B"
						// shows the row only when Build.MODEL is A or B, while null or empty means
						// every device. A space after a comma becomes part of the next name.
						if (device != null && device.length() != 0 && !Arrays.asList(device.split(",")).contains(Build.MODEL)) {
							DebugLog.debugLog("HeadlineJSONDatabaseHelper", "not Target Device");
						} else {
							int ver_low = cursor.getInt(cursor.getColumnIndex("target_low"));
							int ver_high = cursor.getInt(cursor.getColumnIndex("target_high"));
							// A bound of 0 or less, including the default -1, means no limit, and
							// both ends are inclusive. With 130214 as the compared value, a lower
							// bound of 130300 or an upper bound of 130000 hides the row.
							if (ver_low > 0 && 130214 < ver_low) {
								DebugLog.debugLog("HeadlineJSONDatabaseHelper", "lower version");
							} else if (ver_high <= 0 || 130214 <= ver_high) {
								int osver_low = cursor.getInt(cursor.getColumnIndex("target_os_low"));
								int osver_high = cursor.getInt(cursor.getColumnIndex("target_os_high"));
								// The same inclusive rule applies to the device's SDK level
								// against the stored OS bounds.
								if (osver_low > 0 && android.os.Build.VERSION.SDK_INT < osver_low) {
									DebugLog.debugLog("HeadlineJSONDatabaseHelper", "lower OSversion");
								} else if (osver_high <= 0 || android.os.Build.VERSION.SDK_INT <= osver_high) {
									int startTime = cursor.getInt(cursor.getColumnIndex("period_start"));
									int endTime = cursor.getInt(cursor.getColumnIndex("period_end"));
									// Current time in whole seconds since the epoch, compared
									// inclusively with the stored start and end, where 0 or less
									// means no limit.
									int nowTime = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
									if (startTime > 0 && nowTime < startTime) {
										DebugLog.debugLog("HeadlineJSONDatabaseHelper", "early time");
									} else if (endTime <= 0 || nowTime <= endTime) {
										list.add(new HeadlineData(id, text, type, params));
									} else {
										DebugLog.debugLog("HeadlineJSONDatabaseHelper", "past time");
									}
								} else {
									DebugLog.debugLog("HeadlineJSONDatabaseHelper", "upper OSversion");
								}
							} else {
								DebugLog.debugLog("HeadlineJSONDatabaseHelper", "upper version");
							}
						}
					} else {
						DebugLog.debugLog("HeadlineJSONDatabaseHelper", "onceOnly and checked");
					}
				} catch (SQLException e) {
					DebugLog.logError("HeadlineJSONDatabaseHelper", "getShowDataList: can not get data");
				}
			}
			cursor.close();
		}
		db.close();
		return list;
	}

	public boolean isHeadlineFile(String filePath) {
		// Plain substring test on the path.
		return filePath.contains("headline-json");
	}

	public synchronized void markChecked(int id) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("checked", Boolean.valueOf(true));
		// The int id is placed directly into the where clause, so an id that matches no row
		// updates nothing.
		db.update(TABLE_NAME, values, "id = " + id, null);
		db.close();
	}
}
