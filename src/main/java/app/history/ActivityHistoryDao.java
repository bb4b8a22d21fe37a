/*
 * Static helpers read and write the activity_history table through the shared
 * ActivityHistoryDbHelper. Each insert stores an activity code stamped with the current time. A
 * time range can be read back as ActivityHistoryRecord objects, and the whole table can be
 * deleted.
 */
package app.history;

import app.util.DebugLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class ActivityHistoryDao{

   public static int deleteAll(Context x){
      SQLiteDatabase db = writableDb(x);
      // A null where clause removes every row, and the number of rows deleted is returned.
      return db.delete("activity_history",null,null);
   }


   public static ArrayList queryRange(Context x,long start,long end){
      ArrayList target = new ArrayList();
      // Half-open range: rows with start <= time < end are returned.
      String selection = "time>=? AND time<?";
      String[] selectionArgs = new String[]{
         String.valueOf(start),
         String.valueOf(end)
      };
      SQLiteDatabase db = readableDb(x);
      Cursor cursor = db.query("activity_history",null,
                               selection,selectionArgs,
                               null,null,null);
      // A null cursor yields the empty list.
      if(cursor==null) return target;
      while(cursor.moveToNext()){
         long id = cursor.getLong(cursor.getColumnIndex("_id"));
         long time = cursor.getLong(cursor.getColumnIndex("time"));
         int activity = cursor.getInt(cursor.getColumnIndex("activity"));
         target.add(new ActivityHistoryRecord(id,time,activity));
      }
      cursor.close();
      return target;
   }

   private static SQLiteDatabase readableDb(Context x){
      return ActivityHistoryDbHelper.getInstance(x).getReadableDatabase();
   }
   private static SQLiteDatabase writableDb(Context x){
      return ActivityHistoryDbHelper.getInstance(x).getWritableDatabase();
   }

   /**
    * The time is stamped here, not by the caller. The new row id is returned, or -1 if SQLite
    * rejects the insert.
    */
   public static long insert(Context x,int i){
      DebugLog.debugLog("ActivityHistoryDao","insert "+i);
      ContentValues cv = new ContentValues();
      cv.put("time",System.currentTimeMillis());
      cv.put("activity",i);
      SQLiteDatabase db = writableDb(x);
      return db.insert("activity_history",null,cv);
   }

}
