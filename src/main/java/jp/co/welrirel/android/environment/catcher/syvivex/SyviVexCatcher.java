/*
 * Bridges pushed rail messages and on-demand rail downloads. Railway messages relayed by
 * EnvFirebaseMessagingService reach delayReceiver, which hands each one to the Handler created in
 * onCatcherStart. There the JSON contents go to RailInfoDownloadTask.getInfoText and the catcher
 * event is dispatched with no data. onCommand instead starts a RailInfoDownloadTask for the
 * requested rail lines, giving it a callback taken from the command bundle.
 */
package jp.co.welrirel.android.environment.catcher.syvivex;

import app.environment.listener.ToggleListener;

import app.download3.RailInfoDownloadTask;
import app.download3.ContentsCallback;

import app.device2.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SyviVexCatcher extends AbstractCatcher {

    private BroadcastReceiver delayReceiver = new BroadcastReceiver() {

        private void handle(Intent intent) {
            String contents = intent.getStringExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS");
            Logger2.debug("SyviVexCatcher", "onReceive: " + contents);
            try {
                // Contents that are not a valid JSON object throw JSONException here, so no event
                // is dispatched and only an error is logged.
                JSONObject jobj = new JSONObject(contents);
                RailInfoDownloadTask.getInfoText(getContext(), jobj);
                dispatchEvent(getCatcherName(), null);
            } catch (JSONException je) {
                Logger2.error("SyviVexCatcher", "can not make JSONObject");
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // ハンドラのスレッドで処理する
            handler.post(() -> handle(intent));
        }
    };

    public static String getCatcherName() {
        return "SyviVex";
    }

    private Handler handler;

    @Override
    public int onCatcherStart() {
        EnvFirebaseMessagingService.registerReceiver(getContext(), delayReceiver,
                "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_RIC_RAILWAY");
        handler = new Handler();
        return 0;
    }

    @Override
    public int onCatcherStop() {
        EnvFirebaseMessagingService.unregisterReceiver(getContext(), delayReceiver);
        handler = null;
        return 0;
    }

    @Override
    public int onCommand(String name, Bundle data) {

        List<String> railLineList = data.getStringArrayList("KeyRailList");
        Object[] listeners = (Object[]) data.getSerializable("KeyCallback");

        final ContentsCallback callback;
        // The array's runtime type picks the adapter. A ContentsCallback[] supplies its first
        // element directly, and a ToggleListener[] has its first element wrapped so completion
        // becomes onToggled. Anything else, including an empty array, leaves callback null.
        if (listeners != null && listeners.length > 0 && listeners instanceof ContentsCallback[]) {
            callback = (ContentsCallback) listeners[0];
        } else if (listeners != null && listeners.length > 0 && listeners instanceof ToggleListener[]) {
            callback = new ContentsCallback() {
                @Override
                public void onComplete(boolean completed) {
                    // 先頭のリスナーへ結果を転送する
                    ((ToggleListener) listeners[0]).onToggled(completed);
                }
            };
        } else {
            callback = null;
        }

        // With a null or empty rail list no task starts, so a callback built above is never used.
        if (railLineList == null || railLineList.isEmpty()) {
            return 0;
        }

        RailInfoDownloadTask dl = new RailInfoDownloadTask(getContext(),
                railLineList, callback);
        dl.executeWith(getContext());

        return 0;
    }
}
