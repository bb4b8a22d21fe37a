/*
 * Defines the SQLite schema that content providers share. An abstract open helper, fixed at schema
 * version 11, creates thirteen tables in a new database and migrates older ones. Databases older
 * than version 9 are dropped and rebuilt empty, while versions 9 and 10 are changed in place. A
 * subclass supplies only the database file name.
 */
package jp.co.welrirel.android.cdl.content.common;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class ShcdlBaseProvider extends ContentProvider
{

    protected abstract class DatabaseHelper extends SQLiteOpenHelper
    {
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Columns declared as string have no recognized SQLite type keyword, so under SQLite's
            // affinity rules they take NUMERIC affinity.
            db.execSQL("create table deviceid (ID integer primary key,DEVICE_ID string not null)");
            db.execSQL("create table contentid (CONTENT_ID string primary key,TYPE string not null,KEY string not null)");
            db.execSQL("create table service (CONTENT_ID string,SERVICE_ID string, primary key (CONTENT_ID,SERVICE_ID))");
            db.execSQL("create table servicetype (SERVICE_ID string,SERVICE_TYPE string not null,NAME string,TYPE string not null,SRC string, primary key (SERVICE_ID,NAME))");
            db.execSQL("create table schedule (SERVICE_ID string primary key,SRC string,STARTDATE string not null,INTERVAL string not null,SLOT string not null)");
            db.execSQL("create table weather_location (SERVICE_PARAM string primary key,LCODE string,LNAME string,LATITUDE string,LONGITUDE string,HREF string)");
            db.execSQL("create table weather_data (SERVICE_PARAM string,DATE string not null,WCODE string not null,WALT string,TVALUE string,TMIN string,TMAX string,PROBABILIY string,AMOUNT , primary key (SERVICE_PARAM, DATE))");
            db.execSQL("create table news (GUID string primary key,TITLE string not null,CATEGORY string not null,LINK string not null,PUBDATE string not null,UPDATEDDATE string,TTL string not null)");
            db.execSQL("create table astrology (STAR string primary key,STARSIGN string not null,KANA string not null,KIKAN string not null,RANKING string not null,TOTAL string not null,RATING string not null,LOVE string not null,L_RATING string not null,MONEY string not null,M_RATING string not null,WORK string not null,W_RATING string not null,LUCKYCOLOR string not null,LUCKYCOLORCODE string not null,LUCKYITEM string not null,DAY string not null,LINK string,TOPLINK string)");
            db.execSQL("create table recommend (DESCRIPTION string primary key,IMAGE string not null,LINK string not null)");
            // The key is the DATE, RANK and TITLE triple, so a second row with the same three
            // values is rejected.
            db.execSQL("create table program_rating (DATE integer not null, RANK integer not null, TITLE string not null, TITLE_KANA string, AREA string not null, STATION string, GENRE string, START string, END string,LINK string, primary key (DATE,RANK,TITLE))");
            db.execSQL("create table interests (BASE text not null,WORD text not null,SPEAK text,TYPE integer not null,WORD_TYPE integer,WEIGHT integer not null,LAYER integer not null,PARENT text,LAST_UPDATE integer not null,primary key (BASE,WORD,TYPE))");
            db.execSQL("CREATE TABLE epg_program (PROGRAM_ID text NOT NULL,BRANCH_ID integer NOT NULL,KT_CODE text NOT NULL,TV_STATION_NAME text NOT NULL,START_DATE integer NOT NULL,END_DATE integer NOT NULL,NEW_PROGRAM integer NOT NULL,FINAL_EPISODE integer NOT NULL,REPEAT_PROGRAM integer NOT NULL,RECOMMEND integer NOT NULL,TITLE text NOT NULL,TITLE_KANA text NOT NULL,CATEGORY text NOT NULL,CATEGORY_CODE text NOT NULL,INTEREST_POINT real NOT NULL,INTEREST_KEYWORD text,INTEREST_KEYWORD_KANA text,INTEREST_KEYWORD_TYPE integer,READ_TIMESTAMP integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Before version 9 every table is dropped and recreated, so all stored rows are lost.
            if (oldVersion < 9)
            {
                db.execSQL("drop table deviceid;");
                db.execSQL("drop table contentid;");
                db.execSQL("drop table service;");
                db.execSQL("drop table servicetype;");
                db.execSQL("drop table schedule;");
                db.execSQL("drop table weather_location;");
                db.execSQL("drop table weather_data;");
                db.execSQL("drop table news;");
                db.execSQL("drop table astrology;");
                db.execSQL("drop table recommend;");
                // Each of these tables is dropped only when the old version is high enough to have
                // it; dropping a table that does not exist makes execSQL throw and stops the
                // upgrade.
                if (oldVersion >= 2) {
                    db.execSQL("DROP TABLE program_rating");
                }
                if (oldVersion >= 3) {
                    db.execSQL("DROP TABLE interests");
                }
                if (oldVersion >= 4) {
                    db.execSQL("DROP TABLE epg_program");
                }
                // Rebuilds at the current layout, so the in-place steps below are not needed on
                // this path.
                onCreate(db);
            } else {
                if (oldVersion < 10)
                {
                    // Adds the column that onCreate already declares; rows that exist before the
                    // change get NULL in it.
                    db.execSQL("ALTER TABLE epg_program ADD READ_TIMESTAMP integer;");
                }
                // Runs only when the target is exactly 11: an upgrade from 9 to 11 adds the column
                // and then rebuilds program_rating, while 10 to 11 only rebuilds it, and its rows
                // are discarded either way.
                if (oldVersion < 11 && newVersion == 11)
                {
                    db.execSQL("DROP TABLE program_rating");
                    db.execSQL("create table program_rating (DATE integer not null, RANK integer not null, TITLE string not null, TITLE_KANA string, AREA string not null, STATION string, GENRE string, START string, END string,LINK string, primary key (DATE,RANK,TITLE))");
                }
            }
        }

        protected DatabaseHelper(Context context, String name)
        {
            // No cursor factory is given, so default cursors are used; version 11 is what the
            // framework compares with the stored version to choose onCreate or onUpgrade.
            super(context, name, null, 11);
        }

    }
}
