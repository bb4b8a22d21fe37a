/*
 * Offers five greeting kinds in a list dialog. On a tap, it stores the matching GreetingType value
 * under a shared preference key and reports the choice with a toast.
 */
package app.debug2;

import greeting.GreetingModule.GreetingType;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import settings.AppPreferences;

/**
 * あいさつデバッグ
 */
class GreetingDebug extends DebugItem {
	public GreetingDebug( final Context context ){
        super( context );
    }

	@Override
	public String getTitle() {
		return "あいさつ";
	}

	@Override
	public String getKey() {
		return "Greeting";
	}

	@Override
	public void showDialog() {

		// The order of these labels must match the case numbers in applyChoice, since the tapped
		// index selects the GreetingType value.
		final CharSequence [] items = new CharSequence[]{
				"朝", "出かける前", "昼", "帰宅", "就寝"
		};

		new AlertDialog.Builder(getContext())
				// アラートダイアログのタイトルを設定します
				.setTitle("あいさつ種別選択" )
				.setItems( items, ( DialogInterface dialog, int which ) -> applyChoice( items, dialog, which ) )
				// アラートダイアログを表示します
				.create().show();
	}

	private void applyChoice( final CharSequence[] items, final DialogInterface dialog, final int which ) {
		int type = 0;
		switch( which ) {
			case 0: type = GreetingType.Morning.getValue(); break;
			case 1: type = GreetingType.BeforeGoOut.getValue(); break;
			case 2: type = GreetingType.DayTime.getValue(); break;
			case 3: type = GreetingType.ReturnHome.getValue(); break;
			case 4: type = GreetingType.BeforeSleep.getValue(); break;
			// An index outside 0 to 4 returns here, before anything is written or shown.
			default: return;
		}

		final AppPreferences pref = AppPreferences.getInstance();
		pref.putInt( "GreetingDataKey", type );

		// By this point which is between 0 and 4, so it picks out the same label the user tapped.
		Toast.makeText( getContext(), items[ which ] + "の挨拶の優先度を上げました", Toast.LENGTH_SHORT ).show();
	}
}
