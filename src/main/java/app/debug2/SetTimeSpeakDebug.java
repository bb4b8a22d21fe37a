/*
 * Lets the user pick an hour and minute in a TimePickerDialog that starts at the current time. It
 * then posts a Handler callback for the next occurrence of that time, and the callback sends a
 * local broadcast. The toast reports the chosen time at once; the broadcast comes later.
 */
package app.debug2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import app.util.DateUtils;
import app.util.DebugLog;

/**
 * 発声システムの発声時刻をセットする
 */
public class SetTimeSpeakDebug extends DebugItem {
    public SetTimeSpeakDebug( final Context context ) {
        super( context );
    }

    @Override
    public String getTitle() {
        return "発話時刻設定";
    }

    @Override
    public String getKey() {
        return "SetTimeSpeak";
    }

    @Override
    public void showDialog() {
        final TimePickerDialog.OnTimeSetListener callBack = (view, hour, minute) -> onTimeSet( view, hour, minute );

        // 現在時刻を初期状態にする
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get( Calendar.HOUR_OF_DAY );
        final int minute = calendar.get( Calendar.MINUTE );
        // ダイアログの作成
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(),
                callBack,
                hour,
                minute,
                true );
        // ダイアログの表示
        timePickerDialog.show();
    }

    private void onTimeSet( final TimePicker timePicker, final int hour, final int minute ) {
        scheduleAlarm( hour, minute );

        // 設定した時刻を表示する。
        Toast.makeText( getContext(), "発話時刻を " + Integer.toString( hour ) + " 時 " + Integer.toString( minute ) + " 分 に設定しました", Toast.LENGTH_SHORT ).show();
    }

    private void scheduleAlarm(final int hour, final int minute ) {
        final Calendar targetCal = Calendar.getInstance();
        DateUtils.clearTimeOfDay( targetCal );
        targetCal.set(Calendar.HOUR_OF_DAY, hour);
        targetCal.set(Calendar.MINUTE, minute );
        // A time that has already passed today moves to tomorrow. For example, at 14:30 picking
        // 09:00 gives 09:00 the next day, a delay of 18.5 hours or 66,600,000 ms.
        if( targetCal.getTimeInMillis() < System.currentTimeMillis() ) {
            targetCal.add( Calendar.DAY_OF_YEAR, 1 );
        }

        final long delay = targetCal.getTimeInMillis() - System.currentTimeMillis();
        DebugLog.debugLog( "SetTimeSpeakDebugData", "setAlarm delay=" + delay );
        // The callback is posted only for a positive delay; a delay of zero or less posts nothing.
        if( ! ( delay <= 0L ) ) {
            // The handler uses the calling thread's Looper, so the broadcast is sent on that
            // thread.
            final Handler handler = new Handler( Looper.myLooper() );
            handler.postDelayed( () -> sendPutDownBroadcast(), delay );
        }
    }

    //発声システムへの指示ブロードキャスト
    private void sendPutDownBroadcast(){
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // app for this action see it.
        LocalBroadcastManager.getInstance( getContext() ).
                sendBroadcast( new Intent( "jp.co.welrirel.android.emopar.action.DEBUG_PUTDOWN" ) );

    }

}
