/*
 * Shows a dialog with a spinner of four alarm types. While it is open, the chosen index and a time
 * one hour ahead are kept in two preference keys, and closing or cancelling the dialog sets both
 * keys back to 0. saveAlarmType and resetAlarmDebug are the only methods here that write those
 * keys.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import settings.AppPreferences;

/**
 * アラームの発声デバッグ
 */
public class RecommendAlarmDebug extends DebugItem {
	public RecommendAlarmDebug( final Context context ){
        super( context );
    }

	@Override
	public String getTitle() {
		return "アラームのおすすめ";
	}

	/**
	 * アラーム種別
	 */
	private final static String [] alarmTypes = new String[]{
			"通知不要",
			"設定お勧め(アラーム無し)",
			"アラーム確認のお勧め",
			"時間を早めるお勧め"
	};

	@Override
	public String getKey() {
		return "RecommendAlarm";
	}

	@Override
	public void showDialog() {
		final Spinner spinner = new Spinner(getContext());
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, alarmTypes);
		spinner.setAdapter(adapter);
		final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( final AdapterView parent, final View view, final int position, final long id ) {
				// The spinner position, 0 to 3, is stored directly as the alarm type, so the order
				// of alarmTypes defines the stored values.
				saveAlarmType( position );
			}

			@Override
			public void onNothingSelected( final AdapterView parent ) {

			}
		};
		spinner.setOnItemSelectedListener( listener );


		final TextView memo = new TextView( getContext() );
		memo.setText( "※このダイアログを開いている間だけアラーム種別をごまかします\n一度発話すると優先度が落ちるのでダイアログを閉じて下さい" );
		final LinearLayout parent = new LinearLayout( getContext() );
		parent.setOrientation( LinearLayout.VERTICAL );
		parent.addView( spinner );
		parent.addView( memo );
		parent.setPadding( 20, 20, 20, 20 );

		//初期化
		saveAlarmType( 0 );

		// アラートダイアログ
		new AlertDialog.Builder( getContext() )
				// アラートダイアログのタイトルを設定します
				.setTitle( "アラーム種別を選択" )
				// アラートダイアログのビューを設定します
				.setView( parent )
				// アラートダイアログの肯定ボタンを設定します
				.setPositiveButton( "閉じる", (dialog, which)-> onCloseClicked(dialog, which) )
				.setOnCancelListener( (dialog)->onCancelDismissed( dialog ) )
				// アラートダイアログを表示します
				.create().show();
	}


	private void onCloseClicked( final DialogInterface dialog, final int which ) {
		resetAlarmDebug();
	}

	/**
	 * Cancelling the dialog without the button also resets, so both ways of leaving the dialog
	 * shown here clear the two keys.
	 */
	private void onCancelDismissed( final DialogInterface dialog ) {
		resetAlarmDebug();
	}

	private void resetAlarmDebug() {
		AppPreferences.getInstance().putInt( "DebugKeyAlarmType", 0 );
		// The time is reset to 0 here, while saveAlarmType(0) writes a time one hour ahead, so
		// type 0 with the dialog open is not the same state as the closed dialog.
		AppPreferences.getInstance().putLong( "DebugKeyAlarmTime", 0L );
	}


	private void saveAlarmType( final int _i ) {
		AppPreferences.getInstance().putInt( "DebugKeyAlarmType", _i );
		// The time is recomputed on every selection: one hour, 60 * 60 * 1000 = 3,600,000 ms,
		// after the moment of saving.
		AppPreferences.getInstance().putLong( "DebugKeyAlarmTime", System.currentTimeMillis() + ( 60L * 60L * 1000L ) );
	}
}
