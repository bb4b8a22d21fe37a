/*
 * Holds one most-far-visit entry for backup: its period name, whether it came from a speak table,
 * and a MostFarVisitData payload. For each period in PERIOD_ARRAY, getRecords and getRecordCount
 * read two tables found through DistanceHistoryDb's periodUris and speakPeriodUris maps.
 * restoreToDB sends a record back through insertDataToDB, which picks the target table from the
 * same maps. Non-speak rows carry value and timestamp differences; speak rows do not.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.DistanceHistoryDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.MostFarVisit.Period;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;

public class MostFarVisitDBRecord implements Restorable{
	private static final long serialVersionUID = 1090105738628474858L;
	public static final Integer RECORD_LIMIT = 450;
	String mPeriodStr = null;
	boolean mIsSpeakData = false;
	
	/**
	 * Only ENTIRE and PAST_3MONTH are read here. insertDataToDB also drops DAILY, so daily rows
	 * have no backup path in this class.
	 */
	private static final Period[] PERIOD_ARRAY = new Period[]{
        Period.ENTIRE,
        Period.PAST_3MONTH
    };
	
	public MostFarVisitDBRecord(final String periodStr, final boolean isSpeakData, final MostFarVisitData mFarVisitData){
		this.mPeriodStr = periodStr;
		this.mIsSpeakData = isSpeakData;
		this.mData = mFarVisitData;
	}
	public static int getRecordCount(final Context context){
    	int recordCount = 0;
		String[] selection = new String[]{ "_ID" };
		// Adds the row counts of each period table and its speak table. For example, 3 and 1 rows
		// for ENTIRE plus 2 and 0 for PAST_3MONTH give 6. A speak table is counted only when its
		// period cursor was non-null.
		for(Period p : PERIOD_ARRAY){
    		Uri uri = (Uri) DistanceHistoryDb.periodUris.get(p);
    		Cursor c = context.getContentResolver().query(uri, selection, null, null, null);
    		if(c != null){
    			recordCount += c.getCount();
    			c.close();
    			
    			uri = (Uri) DistanceHistoryDb.speakPeriodUris.get(p);
    			c = context.getContentResolver().query(uri, selection, null, null, null);
    			if(c != null){
    				recordCount += c.getCount();
        			c.close();
    			}
    		}
    	}
    	return recordCount;
    }
    
    public static List<MostFarVisitDBRecord> getRecords(final Context context){
    	List<MostFarVisitDBRecord> records = new ArrayList<>();
    	
    	for(Period p : PERIOD_ARRAY){
    		Uri uri = (Uri) DistanceHistoryDb.periodUris.get(p);
    		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
    		if(c != null){
    			while(c.moveToNext()){
    				// Non-speak rows go through the diff-aware reader and are tagged false; the
    				// period name is stored as p.toString() for restoreToDB to parse.
    				MostFarVisitData data = DistanceHistoryDb.readMostFarVisitWithDiff(c);
    				records.add(new MostFarVisitDBRecord(p.toString(), false, data));
    			}
    			c.close();
    			
    			uri = (Uri) DistanceHistoryDb.speakPeriodUris.get(p);
    			c = context.getContentResolver().query(uri, null, null, null, null);
    			if(c != null){
    				while(c.moveToNext()){
        				// Speak rows use the plain reader and are tagged true.
        				MostFarVisitData data = DistanceHistoryDb.readMostFarVisit(c);
        				records.add(new MostFarVisitDBRecord(p.toString(), true, data));
        			}
        			c.close();
    			}
    			
    			
    		}
    	}
        
        return records;
    }
    
    public static void insertDataToDB(final Context context, final Period period, final boolean isSpeakData,
    		final MostFarVisitData data){
    	Uri uri = null;
    	 // A DAILY period returns before any insert, so the database is left unchanged.
    	 if(period == Period.DAILY)
             return;
    	if(isSpeakData){
    		uri = (Uri) DistanceHistoryDb.speakPeriodUris.get(period);
    		
            ContentValues cv = new ContentValues();
            cv.put("TYPE", data.getType());
            cv.put("VALUE", data.getValue());
            cv.put("TIMESTAMP", data.getTimestamp());
            cv.put("LATITUDE", data.getLatitude());
            cv.put("LONGITUDE", data.getLongitude());
            context.getContentResolver().insert(uri, cv);
    	}else{
    		uri = (Uri) DistanceHistoryDb.periodUris.get(period);
    		

            ContentValues cv = new ContentValues();
            cv.put("TYPE", data.getType());
            cv.put("VALUE", data.getValue());
            cv.put("TIMESTAMP", data.getTimestamp());
            // Only the non-speak table receives VALUE_DIFF and TIMESTAMP_DIFF; speak rows store
            // five columns.
            cv.put("VALUE_DIFF", data.getValueDiff());
            cv.put("TIMESTAMP_DIFF", data.getTimestampDiff());
            cv.put("LATITUDE", data.getLatitude());
            cv.put("LONGITUDE", data.getLongitude());
            context.getContentResolver().insert(uri, cv);
            
    	}
    	
    }
    
	/**
	 * The payload read by the describe and insert code through its getters; it must be non-null
	 * before restoreToDB runs.
	 */
	MostFarVisitData mData = null;

	@Override
	public void restoreToDB(Context context) {
		// Period.valueOf needs mPeriodStr to be an exact constant name. Null or any other text
		// throws before an insert is attempted.
		insertDataToDB(context, Period.valueOf(mPeriodStr), mIsSpeakData, mData);
	}

}
