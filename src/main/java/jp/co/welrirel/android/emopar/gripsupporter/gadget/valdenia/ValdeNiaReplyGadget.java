/*
 * Shows the outcome of a voice alarm request stored in preferences and decides where a tap leads.
 * onResume reads the record, sets replyIntent from ValdeNiaIntents.getFallbackIntent, then
 * branches on the stored gadget type. Type 1 reuses ValdeNiaGadgetRemoteViewsCreator; type 2
 * builds a one-line message and may launch a delayed Intent through startReply. getIntent returns
 * whatever replyIntent holds afterwards, which is null for kind 3. startReply reads replyIntent,
 * so it must run after that field is set for the current record.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.valdenia;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.DelayedIntentSender;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import app.memo.MemoData;
import settings.AppPreferences;
import valdenia.ValdeNiaIntents;

/**
 * 音声アラームの応答ガジェット.
 */
public class ValdeNiaReplyGadget extends SupporterGadget {

    /**
     * 音声アラームに戻るIntent.
     */
    private Intent replyIntent = null;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public ValdeNiaReplyGadget(final Context context) {
        super(context);
    }

    /**
     * 遷移先Intentを決定する.
     *
     * @param memoData 音声アラームデータ
     * @return 遷移先Intent
     */
    private Intent buildReplyIntent(final MemoData memoData) {
        return ValdeNiaIntents.getFallbackIntent(getContext(), memoData);
    }

    /**
     * 遅延Intentを生成して起動する.
     *
     * @param errorMessage メッセージ
     */
    private void startReply(String errorMessage) {
        // createSimpleDelayedIntent wraps replyIntent together with the gadget name and message.
        // When it returns null, nothing is started.
        Intent delayedIntent = DelayedIntentSender.createSimpleDelayedIntent(
                getContext(),
                replyIntent,
                getGadgetName(),
                errorMessage,
                true);
        if (delayedIntent != null) {
            // setFlags replaces any flags the helper set. NEW_TASK lets startActivity work from a
            // Context that is not an Activity.
            delayedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            delayedIntent.putExtra("start_immediately", true);
            getContext().startActivity(delayedIntent);
        }
    }

    @Override
    public void onResume() {
        RemoteViews views = null;

        // 音声アラームデータ
        final MemoData memoData = (MemoData) AppPreferences
                .getInstance().getObject("MEMO_LISTEN_DATA");
        // Without a record, views stay null and replyIntent keeps whatever an earlier call left in
        // it.
        if (memoData != null) {

            replyIntent = buildReplyIntent(memoData);
            int kind = ValdeNiaIntents.normalizeKind(memoData);

            // Types other than 1 and 2 also leave views null.
            int type = AppPreferences
                    .getInstance().getInt("ValdeNiaGadgetType");

            if (type == 1) {
                views = ValdeNiaGadgetRemoteViewsCreator.createRemoteViews(
                        getContext(), memoData, System.currentTimeMillis());
                // タイマーの場合はIntentを削除する
                if (kind == 3) {
                    replyIntent = null;
                }
            } else if (type == 2) {

                String alarmName = "";
                switch (kind) {
                case 1:
                    alarmName = getContext().getString(R.string.alarm_text);
                    break;
                case 3:
                    alarmName = getContext().getString(R.string.timer_text);
                    break;
                }

                String message = "";
                final int validateErrorCode = ValdeNiaIntents.validate(getContext(), memoData);
                // Code 1 launches the delayed Intent and clears the gadget views before returning.
                // Codes 2, 3, 4 and 11 launch it but still show the message, code 10 only shows
                // the message, and code 0 shows the activation text with no launch. Any other code
                // shows an empty message.
                switch (validateErrorCode) {
                case 1:
                    message = getContext().getString(R.string.error_alarm_delay_by_dnd, alarmName);
                    startReply(message);
                    setViews(null, null, null);
                    return;
                case 2:
                case 3:
                case 4:
                    message = getContext().getString(R.string.error_alarm_delay_by_dnd, alarmName);
                    startReply(message);
                    break;
                case 10:
                    message = getContext().getString(R.string.error_alarm_delay_by_other_alarm_no_name);
                    break;
                case 11:
                    message = getContext().getString(R.string.error_alarm_set_by_not_signed_in_no_name);
                    startReply(message);
                    break;
                case 0:
                    // Kinds 1 and 3 get the same message, but only kind 3 drops the tap Intent.
                    // Kinds other than 1 and 3 keep the fallback Intent and show an empty message.
                    if (kind == 1) {
                        message = getContext().getString(R.string.activate_reply, alarmName);
                    } else if (kind == 3) {
                        message = getContext().getString(R.string.activate_reply, alarmName);
                        // タイマーの場合はIntentを削除する
                        replyIntent = null;
                    }
                    break;
                }
                views = RemoteViewsProvider.createImage(getContext(),
                        null,
                        message,
                        false);
            }
        }

        // Both speech texts are always null on this path.
        setViews(views, null, null);
    }

    @Override
    protected String getFullScreenWallpaper() {
        // 壁紙
        return "fullscreen/fullscreen_wallpaper_normal.webp";
    }

    @Override
    protected String getText() {
        return "normal";
    }

    @Override
    public Intent getIntent() {
        return replyIntent;
    }

    @Override
    public String getGadgetName() {
        return "ValdeNiaReply";
    }

}
