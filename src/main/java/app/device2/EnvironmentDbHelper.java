/*
 * Creates and migrates the SQLite database environment.db at schema version 5 through a lazily
 * built singleton. onCreate builds all eleven tables, adds the two locationpoint indexes, and
 * seeds seven HolidayFromUser rows. onUpgrade applies its steps by old version, so databases from
 * versions 1 to 4 end up with the same tables.
 */
package app.device2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public final class EnvironmentDbHelper extends SQLiteOpenHelper {

	private static EnvironmentDbHelper instance;

	private EnvironmentDbHelper(final Context context) {
		// Raising this version number makes SQLiteOpenHelper call onUpgrade, so each new schema
		// step needs a matching branch there.
		super(context, "environment.db", null, 5);
	}

	private void createAlarmHistoryTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE AlarmHistory (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "TIMESTAMP integer,"
				+ "SET_TIME integer);");
	}

	private void createDayHabitTable(final SQLiteDatabase db) {
		// The primary key is DAYTIME alone, so only one habit row can exist per DAYTIME value.
		db.execSQL("CREATE TABLE DayHabit (DAYTIME integer NOT NULL,"
				+ "HABITTYPEID integer NOT NULL,"
				+ "DAYCOUNT integer,"
				+ "DAYTYPE integer,"
				+ "PRIMARY KEY (DAYTIME) );");
	}

	private void createHabitFromUserTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE HabitFromUser (_id integer NOT NULL,"
				+ "HABITTYPEID integer NOT NULL,"
				+ "CLOCKTYPEID integer,"
				+ "DAYTYPE integer,"
				+ "PRIMARY KEY (_id) );");
	}

	private void createHabitHistoryTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE HabitHistory (HABITHISTRYID integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "HABITTYPEID integer,"
				+ "CLOCKTYPEID integer,"
				+ "DAYTYPE integer,"
				+ "DAYTIME integer,"
				+ "POINT integer " + ");");
	}

	private void createHabitSummaryTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE HabitSummary (_id integer NOT NULL,"
				+ "HABITTYPEID integer NOT NULL,"
				+ "CLOCKTYPEID integer,"
				+ "SUMPOINT integer,"
				+ "DAYTYPE integer,"
				+ "PRIMARY KEY (_id) );");
	}

	private void createHolidayFromUserTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE HolidayFromUser (_id integer NOT NULL,"
				+ "DAYTYPE integer,"
				+ "HOLIDAY integer,"
				+ "PRIMARY KEY (_id) );");
	}

	private void createHomeTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Home (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "TIMESTAMP integer,"
				+ "LATITUDE real,"
				+ "LONGITUDE real,"
				+ "TYPEID integer,"
				+ "CONFIRMED integer DEFAULT 0 );");
	}

	private void createLocationIndexes(final SQLiteDatabase db) {
		// Both indexes target locationpoint, so this method must run after
		// createLocationPointTable.
		db.execSQL("CREATE INDEX STARTTIMEINDEX ON locationpoint(TIMESTAMP);");
		db.execSQL("CREATE INDEX LOCATIONINDEX ON locationpoint(LOCATIONKEY);");
	}

	private void createLocationPointTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE locationpoint (_ID integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "LOCATIONKEY integer NOT NULL,"
				+ "TIMESTAMP integer,"
				+ "POINT integer );");
	}

	private void createPrefVisitTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PrefVisit (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "PREFID text NOT NULL,"
				+ "VISITTIME integer,"
				+ "LASTVISITTIME integer,"
				+ "STAYTIME integer );");
	}

	private void createScenarioHistoryTable(final SQLiteDatabase db) {
		// SCENARIO_NO is both UNIQUE and the primary key, so a duplicate scenario number fails on
		// insert.
		db.execSQL("CREATE TABLE ScenarioHistory (SCENARIO_NO text NOT NULL UNIQUE,"
				+ "VIEW_COUNT integer,"
				+ "LAST_UPDATE_DATE integer,"
				+ "PRIMARY KEY (SCENARIO_NO) );");
	}

	private void createVisitTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Visit (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "GENREID text,"
				+ "STARTTIME integer,"
				+ "IDLETIME integer,"
				+ "GENRE text,"
				+ "LANDMARKID text,"
				+ "VISITCOUNT integer );");
	}

	private void dropPrefVisitTable(final SQLiteDatabase db) {
		db.execSQL("DROP TABLE PrefVisit;");
	}

	/**
	 * Synchronized, so concurrent first calls create only one helper. The Context from the first
	 * call is the one kept.
	 */
	public static synchronized EnvironmentDbHelper getInstance(final Context context) {
		if (instance == null) {
			instance = new EnvironmentDbHelper(context);
		}
		return instance;
	}

	private boolean tableExists(final SQLiteDatabase db, final String tableName) {
		// Counts sqlite_master entries of type table with this exact name. A count read as the
		// string "1" means the table exists.
		final String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tableName + "';";
		final Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		final boolean result = "1".equals(cursor.getString(0));
		cursor.close();
		Logger2.debug("EnvIntelligenceDBOpenHelper", "table(" + tableName + ") " + (result ? "" : "not ") + "exist");
		return result;
	}

	private void insertHolidayDefaults(final SQLiteDatabase db) {
		// _id is left out of the insert. As an INTEGER primary key, it is assigned by SQLite.
		final String sql = "INSERT INTO HolidayFromUser(DAYTYPE,HOLIDAY) VALUES(?,?);";
		SQLiteStatement query = null;
		try {
			query = db.compileStatement(sql);
			// One compiled statement is rebound and executed seven times. DAYTYPE 1 and 7 get
			// HOLIDAY 1, and DAYTYPE 2 to 6 get 0.
			bindHolidayRow(query, 1, 1);
			bindHolidayRow(query, 2, 0);
			bindHolidayRow(query, 3, 0);
			bindHolidayRow(query, 4, 0);
			bindHolidayRow(query, 5, 0);
			bindHolidayRow(query, 6, 0);
			bindHolidayRow(query, 7, 1);
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	private void bindHolidayRow(final SQLiteStatement query, final int dayType, final int holiday) {
		query.bindLong(1, dayType);
		query.bindLong(2, holiday);
		query.execute();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// The order matters: locationpoint must exist before its indexes, and HolidayFromUser must
		// exist before its defaults are inserted.
		this.createLocationPointTable(db);
		this.createVisitTable(db);
		this.createScenarioHistoryTable(db);
		this.createHomeTable(db);
		this.createHabitSummaryTable(db);
		this.createHabitHistoryTable(db);
		this.createDayHabitTable(db);
		this.createHabitFromUserTable(db);
		this.createHolidayFromUserTable(db);
		this.createPrefVisitTable(db);
		this.createAlarmHistoryTable(db);
		this.createLocationIndexes(db);
		this.insertHolidayDefaults(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Steps run in sequence. Version 1 gets the two user tables plus defaults, then PrefVisit,
		// then AlarmHistory. Version 3 drops and recreates PrefVisit, which loses its rows.
		// Version 4 only gets AlarmHistory.
		if (oldVersion == 1) {
			this.createHabitFromUserTable(db);
			this.createHolidayFromUserTable(db);
			this.insertHolidayDefaults(db);
		}
		if (oldVersion <= 2) {
			this.createPrefVisitTable(db);
		} else if (oldVersion == 3) {
			this.dropPrefVisitTable(db);
			this.createPrefVisitTable(db);
		}
		if (oldVersion <= 4) {
			// The existence check lets this step pass on databases that already have AlarmHistory,
			// where CREATE TABLE would fail.
			if (!this.tableExists(db, "AlarmHistory")) {
				this.createAlarmHistoryTable(db);
			}
		}
	}
}
