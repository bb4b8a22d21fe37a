/*
 * Debug action that fakes leaving or entering the office. After checkLaunchConditions passes, a
 * list dialog offers leave, enter or leave earlier than usual; the chosen index drives an in/out
 * event bundle, a delayed sendInOut that notifies the speech agent and, for the early case, posts
 * a habit event through ApplianceConnector, plus direct changes to the store. The store must be an
 * OfficeInoutPlanner or the casts fail.
 */
package app.debug2;

import app.appliance.ApplianceConnector;
import app.db.CocoroMembersDao;
import app.device.DeviceCapabilities;
import app.device2.LorroDorManager;
import app.model.SpeechPriority;
import app.util.DateUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.lang.reflect.Field;

import jp.co.welrirel.android.emopar.planner.office.OfficeInoutPlanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficeInoutAction extends DebugItem {

    /**
     * Once disableDelay clears it, sendInOut is never posted, so neither notifyExtra nor the
     * appliance event runs; the bundle and the planner changes still happen.
     */
    private boolean useDelay = true;
    private Context context;

    public OfficeInoutAction(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getTitle() {
        return "職場出入り";
    }

    @Override
    public String getKey() {
        return "OfficeInout";
    }

    @Override
    public void showDialog() {
        // On failed conditions the store is made invisible instead of opening the dialog.
        if (!checkLaunchConditions()) {
            getStore().setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        CharSequence[] choices = { "職場を出る", "職場に入る", "いつもより早く職場を出る" };
        new AlertDialog.Builder(getContext())
                .setItems(choices,
                        (dialog, which) -> onOfficeInoutChosen(dialog, which))
                .create()
                .show();
    }

    private void onOfficeInoutChosen(DialogInterface dialog, int which){
        Bundle extra = new Bundle();
        extra.putInt("KeyInOutType", 2);
        // Index 0 is leave, 1 is enter, 2 is leave early; only enter sets this flag true.
        extra.putBoolean("DebugKeyOfficeInout", which == 1);
        JSONArray eventArray = new JSONArray();

        // いつもより早退パターン
        if (which > 1) {
            JSONObject root = new JSONObject();
            JSONArray dataArray;
            JSONObject dataObj;
            JSONObject valueObj;
            String eventKey = "leave_office";
            String time = DateUtils.nowString();
            try {
                root.put("event_key", eventKey);
                dataArray = new JSONArray();
                dataObj = new JSONObject();

                dataObj.put("time", time);
                valueObj = new JSONObject();
                valueObj.put("category", "habit");
                valueObj.put("type", "faster_than_usual");
                valueObj.put("minute", "60");
                dataObj.put("value", valueObj);

                dataArray.put(dataObj);
                root.put("data", dataArray);
                eventArray.put(root);
            } catch (JSONException e) {
                //no-need
            }
        }

        // Both callbacks are empty, so the outcome of the request is not observed here.
        ApplianceConnector connector = new ApplianceConnector(context, new ApplianceConnector.RequestCallback() {
            @Override
            public void onRequestStarted(ApplianceConnector.ApiRequest apiRequest) {
                // no-need
            }

            @Override
            public void onRequestResult(ApplianceConnector.ApiRequest apiRequest, int i) {
                // no-need
            }
        });

        if (useDelay) {
            new Handler().postDelayed(() -> sendInOut(which, connector, eventArray), 5 * 1000);
        }

        LorroDorManager.getInstance(getContext()).sendEvent("HomeInOut", getClass().getSimpleName(), extra);

        // 通知
        String toastMsg = "画面OFFしてください\n";
        // The screen-off line is dropped on devices that do not require it; the toast then only
        // says it fires in 5 seconds.
        if(!DeviceCapabilities.isScreenOffRequired()) {
            toastMsg = "";
        }
        Toast.makeText(getContext(), toastMsg + (5) + "秒後に発動します", Toast.LENGTH_SHORT).show();

        ((OfficeInoutPlanner) getStore()).markRetriggerPending();

        // プランナーの private フィールド z をリフレクションで書き換える
        try {
            // Sets the planner's private boolean z to true only for enter; a missing or
            // inaccessible field is only logged.
            Field fieldZ = OfficeInoutPlanner.class.getDeclaredField("z");
            fieldZ.setAccessible(true);
            fieldZ.setBoolean(getStore(), which == 1);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // Keeps the device awake for the same 5,000 ms as the delayed send.
        acquireWakeLock(5 * 1000L);
    }

    public void disableDelay() {
        useDelay = false;
    }

    private void sendInOut(int i, ApplianceConnector applianceConnector, JSONArray eventArray) {
        // Index 1 maps to arrive_office; 0 and 2 both map to leave_office.
        String eventKey = i == 1 ? "arrive_office" : "leave_office";

        getStore().notifyExtra("Appliance", eventKey);

        // Only the early-leave choice sends eventArray, passing the link token read from
        // CocoroMembersDao.
        if(i > 1) {
            applianceConnector.sendEvents(CocoroMembersDao.getLinkToken(context), eventArray);
        }
    }

}
