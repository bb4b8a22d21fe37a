/*
 * Lists four schedule cases in a dialog. On a tap, applySchedule builds a Reminder for the chosen
 * case, stores it under a preference key together with two boolean flags, and then shows a toast.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Date;

import app.reminder.Reminder;

import settings.AppPreferences;

/**
 * スケジュールデバッグ
 */
public class ScheduleDebug extends DebugItem {
	public ScheduleDebug(final Context context ){
        super( context );
    }

	@Override
	public String getTitle() {
		return "スケジュール";
	}

	@Override
	public String getKey() {
		return "Schedule";
	}

	@Override
	public void showDialog() {

		final CharSequence [] items = new CharSequence[]{
				"今日の予定", "今日の予定(終日)", "明日の予定", "明日の予定(終日)"
		};

		new AlertDialog.Builder(getContext())
				// アラートダイアログのタイトルを設定します
				.setTitle("予定選択" )
				.setItems( items, ( DialogInterface dialog, int which ) -> applySchedule( dialog, which ) )
				// アラートダイアログを表示します
				.create().show();

	}

	private void applySchedule( final DialogInterface dialog, final int which ){
		final AppPreferences pref = AppPreferences.getInstance();
		final Date start = new Date();
		final Date end = new Date();
		// This first Reminder is kept only for index 1, where start and end both stay at the
		// current time; the other cases replace it with a new one.
		Reminder schedule = new Reminder("誕生日", start, end, true, false, true );

		switch( which ) {
			case 0: {
				// Today's meeting runs from one hour to two hours from now, that is 3,600,000 ms
				// and 7,200,000 ms ahead.
				start.setTime( System.currentTimeMillis() + 60L * 60L * 1000L );
				end.setTime( System.currentTimeMillis() + 60L * 60L * 1000L * 2L );
				schedule = new Reminder("会議", start, end, false, false, true );
			}
				break;
			case 1:{
				//今日の終日予定は初期値のまま使う
			}
				break;
			case 2:{
				// Tomorrow's meeting starts 25 hours and ends 26 hours after now, that is
				// 90,000,000 ms and 93,600,000 ms.
				start.setTime( System.currentTimeMillis() + 60L * 60L * 1000L * 25L );
				end.setTime( System.currentTimeMillis() + 60L * 60L * 1000L * 26L );
				schedule = new Reminder("会議", start, end, false, false, true );
			}
				break;
			case 3: {
				// For tomorrow's all-day entry, start and end are the same instant, 24 hours or
				// 86,400,000 ms after now.
				start.setTime( System.currentTimeMillis() + 60L * 60L * 1000L * 24L );
				end.setTime( System.currentTimeMillis() + 60L * 60L * 1000L * 24L );
				schedule = new Reminder("誕生日", start, end, true, false, true );
			}
				break;
			default:
				// Any index outside 0 to 3 returns before any preference is written.
				return;
		}

		pref.putObject( "ScheduleDisplayDataKey", schedule );
		pref.putBoolean( "IsSpecialScheduleDataKey", true );
		pref.putBoolean( "IsCountdownScheduleDataKey", false );

		Toast.makeText( getContext(), "スケジュール情報をセットしました", Toast.LENGTH_SHORT ).show();
	}
}
