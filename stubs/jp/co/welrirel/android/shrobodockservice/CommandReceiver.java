package jp.co.welrirel.android.shrobodockservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.dockif.DockIF;
import jp.co.welrirel.android.dockif.DockScenario;

/**
 * Stand-in for the robot dock's service (a device of the phone's maker, with its own app): the
 * receiver of the DOCK_COMMAND broadcasts that DockCommandBuilder addresses to it. There is no
 * motor and no camera here. It answers through the caller's RESPONSE and RESULT PendingIntents the
 * way ValvaVioController reads them: a move with a scenario of at least one step, or a search, is
 * accepted (RESPONSE, code 1) and then finished (RESULT, code 1) with no face found; a move
 * without a usable scenario is refused (RESPONSE, code -1). A stop ends nothing and answers
 * nothing.
 */
public class CommandReceiver extends BroadcastReceiver {
    public static final String ACTION = "jp.co.welrirel.android.shrobodockservice.DOCK_COMMAND";
    public static final int ACCEPTED = 1;
    public static final int FINISHED = 1;
    public static final int REFUSED = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        PendingIntent response = intent.getParcelableExtra("RESPONSE");
        PendingIntent result = intent.getParcelableExtra("RESULT");
        int command = intent.getIntExtra("COMMAND", 0);
        if (command == DockIF.CMD_MOVE) {
            DockScenario scenario = intent.getParcelableExtra("SCENARIO");
            if (scenario == null || scenario.getTotalSteps() == 0) {
                answer(context, response, REFUSED);
                return;
            }
            answer(context, response, ACCEPTED);
            answer(context, result, FINISHED);
        } else if (command == DockIF.CMD_SEARCH) {
            answer(context, response, ACCEPTED);
            answer(context, result, FINISHED);
        }
    }

    private static void answer(Context context, PendingIntent reply, int code) {
        if (reply == null) {
            return;
        }
        try {
            reply.send(context, code, null);
        } catch (PendingIntent.CanceledException e) {
            // The caller released its receiver; nobody waits for the answer.
        }
    }
}
