/*
 * Turns a stored voice alarm record into the RemoteViews shown by the alarm gadget. The record's
 * normalised kind picks a label, and the code returned by ValdeNiaIntents.validate picks either an
 * error message or, when it is 0, a time or duration text. A non-null sub text appears only for
 * kind 1 with a trigger today or tomorrow, and in that case a titled layout is used. Every other
 * case uses an image layout with the main text alone.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.valdenia;

import android.content.Context;
import android.widget.RemoteViews;

import app.device.TimeFormatUtility;
import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.R;
import app.memo.MemoData;
import valdenia.ValdeNiaIntents;

/**
 * 音声アラームガジェットの表示データ生成クラス.
 */
public class ValdeNiaGadgetRemoteViewsCreator {

    /**
     * 音声アラームガジェットのRemoteViewsを生成する.
     * @param context  コンテキスト
     * @param valdeNiaData  音声アラームデータ
     * @param currentTimeMillis  現在時刻（ミリ秒）
     * @return 音声アラームガジェットのRemoteViews
     */
    public static RemoteViews createRemoteViews(Context context, MemoData valdeNiaData,
            long currentTimeMillis) {
        // Null data means there is nothing to show, so the caller receives null instead of views.
        if (valdeNiaData == null) {
            return null;
        }

        final String mainText;
        final String subText;

        // アラーム種別の名称
        String alarmName = null;
        // Kinds other than 1 and 3 leave alarmName null, and that null is still passed as a format
        // argument to the messages below.
        int kind = ValdeNiaIntents.normalizeKind(valdeNiaData);
        switch (kind) {
        case 1:
            alarmName = context.getString(R.string.alarm_text);
            break;
        case 3:
            alarmName = context.getString(R.string.timer_text);
            break;
        }
        final int validateErrorCode = ValdeNiaIntents.validate(context, valdeNiaData);
        // Codes 2 and 4 share one message with no alarm name. Codes without a case leave both
        // texts null, as do kind values without a case in the 0 branch.
        switch (validateErrorCode) {
        case 1:
            mainText = context.getString(R.string.error_alarm_delay_by_dnd, alarmName);
            subText = null;
            break;
        case 10:
            mainText = context.getString(R.string.error_alarm_delay_by_other_alarm, alarmName);
            subText = null;
            break;
        case 2:
        case 4:
            mainText = context.getString(R.string.error_alarm_delay_by_driving_mode);
            subText = null;
            break;
        case 3:
            mainText = context.getString(R.string.error_failed_create_folder);
            subText = null;
            break;
        case 0:
            String dateTimeText = null;
            switch (kind) {
            case 1:
                long triggerTimeMillis = ValdeNiaIntents.getTriggerMillis(context, valdeNiaData);
                String timeText = TimeFormatUtility.formatDateTimeMillis(context, triggerTimeMillis);

                mainText = timeText + "\n" + alarmName;

                // 今日・明日の場合のみサブテキストを表示する
                final int timeUntilDay = ValdeNiaIntents.daysBetween(triggerTimeMillis, currentTimeMillis);
                if (timeUntilDay == 0) {
                    dateTimeText = context.getString(R.string.recognized_voice_alarm_today);
                } else if (timeUntilDay == 1) {
                    dateTimeText = context.getString(R.string.recognized_voice_alarm_tomorrow);
                }
                subText = dateTimeText;
                break;
            case 3:
                // 設定値が無い場合は開始時刻から秒数を求める
                int seconds = valdeNiaData.getSentCount();
                if (seconds <= 0) {
                    seconds = ValdeNiaIntents.secondsUntil(valdeNiaData.getStartMillis());
                }
                final String durationText = TimeFormatUtility.formatDuration(context, seconds);
                mainText = durationText + "\n" + alarmName;
                subText = null;
                break;
            default:
                mainText = null;
                subText = null;
                break;
            }
            break;
        case 11:
            mainText = context.getString(R.string.error_alarm_set_by_not_signed_in, alarmName);
            subText = null;
            break;
        default:
            mainText = null;
            subText = null;
            break;
        }

        RemoteViews rv = null;
        if (subText == null) {
            rv = RemoteViewsProvider.createImage(context,
                    null,
                    mainText,
                    false);
        } else {
            rv = RemoteViewsProvider.createTitled(context,
                    null,
                    subText,
                    null,
                    null,
                    mainText);
        }

        return rv;
    }

}
