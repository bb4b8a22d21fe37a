/*
 * Fills a list of ten FeedItem records from four parallel arrays and stores it under a preference
 * key only when no value exists there yet. The toast is shown either way.
 */
package app.debug2;

import app.util.DateUtils;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import epg.schedule.FeedItem;

import settings.AppPreferences;

/**
 * 視聴ランキング情報のデバッグデータ設定クラス
 */
public class ProgramRatingDebug extends DebugItem {
	/** 番組名 */
	private final static String [] titles = { "タイトル1", "タイトル2", "タイトル3", "タイトル4", "タイトル5",
									"タイトル6", "タイトル7", "タイトル8", "タイトル9", "タイトル10" };
	/** 番組名の読み */
	private final static String [] names = { "たいとる1", "たいとる2", "たいとる3", "たいとる4", "たいとる5",
									"たいとる6", "たいとる7", "たいとる8", "たいとる9", "たいとる10" };
	/** サービス名 */
	private final static String [] channels = { "テレビ朝日", "フジテレビ","テレビ東京","NHK総合 東京","NHKEテレ 東京",
										"日本テレビ", "TBS", "TOKYO MX", "サンテレビ", "テレビ埼玉"
									};
	/** 順位 */
	private final static int [] ranks = { 7,6,2,5,10,8,4,1,9,3 };

    public ProgramRatingDebug( final Context context ){
        super( context );
    }

	@Override
	public String getTitle() {
		return "AQUOS視聴ランキング";
	}

	@Override
	public String getKey() {
		return "ProgramRating";
	}

	@Override
	public void showDialog(){
        final AppPreferences pref = AppPreferences.getInstance();
        // Because of this check, a second tap keeps the earlier list, so its dates are not moved
        // to the new day.
        if( pref.getObject( "ProgramingRatingDataListKey" ) == null ) {
            final ArrayList<FeedItem> list = new ArrayList<>();
            final Calendar cal = Calendar.getInstance();
            // The calendar is moved back one day before DateUtils.clearTimeOfDay is applied, so
            // every item shares the same base time from yesterday.
            cal.add( Calendar.DAY_OF_YEAR, -1 );
            DateUtils.clearTimeOfDay( cal );
            // The loop runs over titles.length and indexes names, channels and ranks with the same
            // i, so all four arrays must keep the same length of ten.
            for( int i = 0; i < titles.length; i ++ ) {
				// Each item gets i + 1 as its number and two times 10 and 50 minutes after the
				// base time, that is 600,000 ms and 3,000,000 ms later.
				list.add( new FeedItem( "東京", cal.getTimeInMillis(), titles[i], names[i], i + 1, channels[ i ], ranks[i], "http://www.google.co.jp/",
						cal.getTimeInMillis() + (1000L * 60L * 10L ), cal.getTimeInMillis() + ( 1000L * 60L * 50L ) ) );
            }
            pref.putList( "ProgramingRatingDataListKey", list );
        }

      	Toast.makeText( getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT ).show();
	}
}
