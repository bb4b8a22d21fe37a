/*
 * Backs up the vehicle table behind Vehicles.URI and writes rows back under the same column names.
 * Reads are capped at RECORD_LIMIT rows in both the count and getRecords, and getRecords keeps the
 * last rows in cursor order. RecordRestorer reads the same cap when restoring with limits.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Vehicles;

public class VehicleDBRecord implements Restorable {

	private static final long serialVersionUID = 664104685448523692L;
	long mId;
	int mVehicleType;
	double mLatitude;
	double mLongitude;
	long mTimestamp;

	int mAccuracy;
	String mLandmarkId;


 	public VehicleDBRecord(long aId, int aVehicleType, int aAccuracy, double aLatitude, double aLongitude, long aTimestamp,
	 String aLandmarkid) {
		mId = aId;
		mVehicleType =aVehicleType;
		mAccuracy = aAccuracy;
		mLatitude= aLatitude;
		mLongitude = aLongitude;
		mTimestamp = aTimestamp;
		mLandmarkId = aLandmarkid;

	}


	/**
	 * Shared cap of 600 rows; RecordRestorer also uses it as the per-class limit for this class.
	 */
	public static int RECORD_LIMIT = 600;

	public static int getRecordCount(Context context) {
		// Asks the provider for a single count(*) row instead of loading every row.
		String[] columns = {"count(*)"};
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Vehicles.URI, columns, null, null, null);
		if (cursor == null) {
			return 0;
		}

		int count = 0;
		if (cursor.moveToFirst() == false){
			cursor.close();
			return 0;
		}

		try {
			int index = cursor.getColumnIndexOrThrow("count(*)");
			count = cursor.getInt(index);
		} catch (IllegalArgumentException ex) {
			// ignore and return 0
		}

		// Example: a table of 750 rows reports 600.
		cursor.close();
		// 最大値ガード
		return count > RECORD_LIMIT ? RECORD_LIMIT : count;
	}

	public static List<VehicleDBRecord> getRecords(Context context) {
		ArrayList<VehicleDBRecord> ret = new ArrayList<>();

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Vehicles.URI, null, null, null, null);
		if (cursor == null) {
			return ret;
		}

		if (cursor.moveToFirst() == false){
			cursor.close();
			return ret;
		}

		int idIndex, typeIndex, latitudeIndex, longitudeIndex, timestampIndex, accuracyIndex,landmarkidIndex;

		// If any one of the seven columns is missing, an empty list is returned.
		try {
			idIndex = cursor.getColumnIndexOrThrow("_id");
			typeIndex = cursor.getColumnIndexOrThrow("VEHICLETYPE");
			latitudeIndex = cursor.getColumnIndexOrThrow("LATITUDE");
			longitudeIndex = cursor.getColumnIndexOrThrow("LONGITUDE");
			timestampIndex = cursor.getColumnIndexOrThrow("TIMESTAMP");
			accuracyIndex = cursor.getColumnIndexOrThrow("ACCURACY");
			landmarkidIndex = cursor.getColumnIndexOrThrow("LANDMARKID");
		} catch (IllegalArgumentException ex) {
			return ret;
		}

		// Starting from the first row, move(750 - 600) lands on row 150, so rows 150 to 749 are
		// read, 600 in all. The query has no sort order, so these are the last rows as the
		// provider returns them.
		int cursorCount = cursor.getCount();
		if (cursorCount <= RECORD_LIMIT) {
			cursor.moveToFirst();
		} else {
			// 新しい側のRECORD_LIMIT件だけ取得する
			cursor.move(cursorCount - RECORD_LIMIT);
			cursorCount = RECORD_LIMIT;
		}

		ret.ensureCapacity(cursorCount);

		// The cursor already sits on the first row to read, so each pass reads and then advances,
		// stopping after the last row.
		while (true) {
			ret.add(new VehicleDBRecord(cursor.getLong(idIndex), cursor.getInt(typeIndex), cursor.getInt(accuracyIndex),
					cursor.getDouble(latitudeIndex), cursor.getDouble(longitudeIndex), cursor.getLong(timestampIndex),
					cursor.getString(landmarkidIndex)));

			if (cursor.moveToNext() == false)
				break;
		}

		cursor.close();

		return ret;
	}

	@Override
	public void restoreToDB(Context context) {

		ContentValues values = new ContentValues();
		// The saved _id goes into the insert along with the other six columns.
		values.put("_id", this.mId);
		values.put("VEHICLETYPE", this.mVehicleType);
		values.put("LATITUDE", this.mLatitude);
		values.put("LONGITUDE", this.mLongitude);
		values.put("TIMESTAMP", this.mTimestamp);
		values.put("ACCURACY", this.mAccuracy);
		values.put("LANDMARKID", this.mLandmarkId);

		context.getContentResolver().insert(Vehicles.URI, values);
	}

}
