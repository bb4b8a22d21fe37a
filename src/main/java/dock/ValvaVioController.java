/*
 * Sends dock move, search and stop commands as broadcasts and turns the dock's replies into calls
 * on one callback. Each start command carries two immutable PendingIntents, one for each reply
 * action, both aimed back at this app's own package. DockResponseReceiver is registered as
 * non-exported and runs on a private HandlerThread. It maps a reply's action and result code to
 * success or failure, and turns a FaceParcelable extra into a Bundle. release() clears the
 * callback, unregisters the receiver and quits the thread.
 */
package dock;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import jp.co.welrirel.android.dockif.DockCommandBuilder;
import jp.co.welrirel.android.dockif.DockIF;
import jp.co.welrirel.android.dockif.DockScenario;
import jp.co.welrirel.android.dockif.ScenarioParser;
import jp.co.welrirel.android.systemwrapper.DebugLog;

public class ValvaVioController {
    public interface ResultCallback {
        void onResult(boolean success, Bundle data);
    }

    private final Context context;
    /**
     * Bound to the dedicated thread's looper, and passed to registerReceiver as the scheduler, so
     * onReceive and therefore every onResult call run on that thread rather than the main thread.
     */
    private final Handler handler;
    /**
     * Written by setCallback and release, and read by the receiver on the handler thread.
     */
    private ResultCallback callback = null;
    /**
     * Non-null exactly while the receiver is registered; registerResponseReceiver uses it as a
     * guard against registering twice.
     */
    private DockResponseReceiver receiver = null;

    public ValvaVioController(Context context) {
        this.context = context;
        // Started here and quit only in release(), so each instance keeps one live thread until
        // then.
        HandlerThread thread = new HandlerThread("ValvaVioControllerThread");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        registerResponseReceiver();
    }

    /**
     * Idempotent, which lets both start methods call it again after stopScenario has unregistered
     * the receiver.
     */
    private void registerResponseReceiver() {
        if (receiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.welrirel.android.emopar.DOCK_RESPONSE");
        intentFilter.addAction("jp.co.welrirel.android.emopar.DOCK_RESULT");
        receiver = new DockResponseReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app or the system. The
        // replies can still arrive because they come through PendingIntents that this app created.
        context.registerReceiver(receiver, intentFilter, null,
                handler, Context.RECEIVER_NOT_EXPORTED);
    }

    public void release() {
        callback = null;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // quitSafely lets replies already queued up to now be handled before the looper stops.
        handler.getLooper().quitSafely();
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Parses the XML into a scenario and broadcasts a move command. The outcome arrives later
     * through the receiver, not as a return value. An encoding failure reports false through the
     * callback at once.
     */
    public void startScenario(String xml) {
        DebugLog.logDebug("ValvaVioController", "startScenario");

        ScenarioParser parser = new ScenarioParser();
        DockScenario scenario;

        try {
            scenario = parser.parse(new ByteArrayInputStream(
                    xml.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException("ValvaVioController", "XML load error", e);
            callback.onResult(false, null);
            return;
        }

        registerResponseReceiver();

        // Both PendingIntents and startSearch use request code 5. The two intents differ in
        // action, so they stay distinct, and FLAG_CANCEL_CURRENT replaces whichever pair an
        // earlier command left.
        final int CALLBACK_CODE = 5;
        Intent responseIntent = new Intent("jp.co.welrirel.android.emopar.DOCK_RESPONSE");
        // The explicit package keeps the reply broadcast inside this app, where the non-exported
        // receiver can get it.
        responseIntent.setPackage(context.getPackageName());
        responseIntent.putExtra("COMMAND", CALLBACK_CODE);
        Intent resultIntent = new Intent("jp.co.welrirel.android.emopar.DOCK_RESULT");
        resultIntent.setPackage(context.getPackageName());
        resultIntent.putExtra("COMMAND", CALLBACK_CODE);

        PendingIntent responsePIntent = PendingIntent.getBroadcast(context,
                CALLBACK_CODE, responseIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent resultPIntent = PendingIntent.getBroadcast(context,
                CALLBACK_CODE, resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intent = new DockCommandBuilder().newCommand()
                .move()
                .scenario(scenario)
                .packageName(context.getPackageName())
                .response(responsePIntent)
                .result(resultPIntent)
                .getIntent();

        context.sendBroadcast(intent);
    }

    /**
     * Uses the same reply wiring as startScenario, with a direction search in place of a move.
     * Because request code 5 and FLAG_CANCEL_CURRENT are reused, reply PendingIntents still held
     * from an earlier command are cancelled and can no longer deliver.
     */
    public void startSearch() {
        DebugLog.logDebug("ValvaVioController", "startSearch");
        registerResponseReceiver();

        final int CALLBACK_CODE = 5;
        Intent responseIntent = new Intent("jp.co.welrirel.android.emopar.DOCK_RESPONSE");
        responseIntent.setPackage(context.getPackageName());
        responseIntent.putExtra("COMMAND", CALLBACK_CODE);
        Intent resultIntent = new Intent("jp.co.welrirel.android.emopar.DOCK_RESULT");
        resultIntent.setPackage(context.getPackageName());
        resultIntent.putExtra("COMMAND", CALLBACK_CODE);

        PendingIntent responsePIntent = PendingIntent.getBroadcast(context,
                CALLBACK_CODE, responseIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent resultPIntent = PendingIntent.getBroadcast(context,
                CALLBACK_CODE, resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intent = new DockCommandBuilder().newCommand()
                .search()
                .direction()
                .setDirection()
                .packageName(context.getPackageName())
                .response(responsePIntent)
                .result(resultPIntent)
                .getIntent();

        context.sendBroadcast(intent);
    }

    /**
     * Unregisters the receiver before sending stop, so no later reply, not even a final result,
     * reaches the callback for the stopped scenario. A later start registers it again.
     */
    public void stopScenario() {
        DebugLog.logDebug("ValvaVioController", "stopScenario");
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        Intent intent = new DockCommandBuilder().newCommand()
                .stop()
                .packageName(context.getPackageName())
                .getIntent();
        context.sendBroadcast(intent);
    }

    /**
     * Sends the same stop command as stopScenario but keeps the receiver registered, so late
     * replies from the search still reach the callback.
     */
    public void stopSearch() {
        DebugLog.logDebug("ValvaVioController", "stopSearch");
        Intent intent = new DockCommandBuilder().newCommand()
                .stop()
                .packageName(context.getPackageName())
                .getIntent();
        context.sendBroadcast(intent);
    }

    class DockResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int resCode = getResultCode();
            DebugLog.logDebug("ValvaVioController",
                    "Action: " + action + " resCode: " + resCode);
            // Read once: release() clears the field from another thread while a reply is handled.
            ResultCallback callback = ValvaVioController.this.callback;
            if (callback == null) {
                return;
            }
            // Success is either a DOCK_RESULT with code 1, or a DOCK_RESPONSE with code -6 or -7.
            // For example, a DOCK_RESPONSE with 1 is not a success and is ignored below, while a
            // DOCK_RESPONSE with 0 reports false.
            boolean success = (("jp.co.welrirel.android.emopar.DOCK_RESULT".equals(action)
                    && (resCode == 1))
                    || ("jp.co.welrirel.android.emopar.DOCK_RESPONSE".equals(action)
                    && ((resCode == -6)
                    || (resCode == -7))));
            Bundle faces = null;
            if (success) {
                // Only a DOCK_RESULT with code 1 can carry face data here; a -6 or -7 response
                // reports success with a null Bundle.
                if (resCode == 1) {
                    byte[] bytes = intent.getByteArrayExtra("FaceParcelable");
                    // When the extra is absent, success is still reported, with null data.
                    if (bytes != null) {
                        DockIF.FaceParcelable fp = (DockIF.FaceParcelable) DockIF.FaceParcelableUtil.fromBytes(
                                bytes, DockIF.FaceParcelable.CREATOR);
                        DebugLog.logDebug("ValvaVioController",
                                "Parcelable" +
                                        " width:" + fp.getLeft() +
                                        ", height:" + fp.getTop() +
                                        ", value:" + fp.getRoll());
                        faces = new Bundle();
                        // Callers read the keys width, height and smilingProbability, which hold
                        // the face's left, top and roll values respectively.
                        faces.putFloat("width", fp.getLeft());
                        faces.putFloat("height", fp.getTop());
                        faces.putFloat("smilingProbability", fp.getRoll());
                    }
                }
                callback.onResult(true, faces);
            } else {
                if ("jp.co.welrirel.android.emopar.DOCK_RESPONSE".equals(action)
                        && resCode == 1) {
                    // startScenario中の呼び出し
                    // 拒否はresultで処理するので何もしない
                } else {
                    // Every other pair of action and code, including an unknown action, reports
                    // failure with no data.
                    callback.onResult(false, null);
                }
            }
        }
    }


}
