/*
 * Opens activity_history.db through one shared helper and creates the table on first use. A
 * trigger caps the table at its newest 500 rows.
 */
package app.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ActivityHistoryDbHelper extends SQLiteOpenHelper{
   private static ActivityHistoryDbHelper instance;
   private ActivityHistoryDbHelper(Context context){
      super(context,"activity_history.db",null,1);
   }
   /**
    * The first call creates the instance, and later calls return it whatever context they pass.
    */
   static ActivityHistoryDbHelper getInstance(Context context){
      if(instance==null)
         instance = new ActivityHistoryDbHelper(context);
      return instance;
   }
   @Override
   public void onCreate(SQLiteDatabase db){
      db.execSQL("create table activity_history (_id integer primary key autoincrement,"
                 +"time integer,activity integer)");
      // After each insert, rows with an _id below the 500th-newest _id are deleted. With fewer
      // than 500 rows the subquery yields NULL, the comparison is never true, and nothing is
      // deleted.
      db.execSQL("CREATE TRIGGER LIMIT_TABLE_SIZE AFTER INSERT ON activity_history BEGIN "+
                 "DELETE  FROM activity_history WHERE _id < "+
                 " (SELECT _id FROM activity_history ORDER BY _id DESC LIMIT 1 OFFSET 499); "+
                 "END");
   }
   @Override
   public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
   }
}
