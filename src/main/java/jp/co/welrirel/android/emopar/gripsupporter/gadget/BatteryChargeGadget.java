/*
 * Builds the battery gadget's views from values in AppPreferences each time onResume runs. When
 * PreferenceStore says Emopar is available, tapping opens EmoparSettingActivity tagged with this
 * gadget's name. Otherwise getIntent returns null.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.content.Intent;

import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.environment.db.contact.BatteryChargeData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class BatteryChargeGadget extends SupporterGadget {
    private int batteryPower;
    private String chargeStateText;
    private Intent settingsIntent;

    public BatteryChargeGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        if (new PreferenceStore(getContext()).isEmoparAvailable()) {
            this.settingsIntent = new Intent(getContext(), EmoparSettingActivity.class);
            this.settingsIntent.putExtra("from", getGadgetName());
            // NEW_TASK is needed to start from a non-activity context. CLEAR_TOP brings an
            // existing instance of the settings activity forward by closing the activities above
            // it.
            this.settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            this.settingsIntent = null;
        }
        AppPreferences preferences = AppPreferences.getInstance();
        this.batteryPower = preferences.getInt("BatteryPowerKey");
        // -1 means the level is unknown and is shown as "--". For example, 85 gives "<label> 85%"
        // and -1 gives "<label> --%".
        String sBatteryPower = this.batteryPower == -1 ? "--" : Integer.toString(this.batteryPower);
        BatteryChargeData.ChargeState chargeState = (BatteryChargeData.ChargeState) preferences.getObject("ChargeStateKey");
        if (chargeState != null) {
            // START and STOP each map to their own string. Any other state gives empty text.
            switch (chargeState) {
                case START:
                    this.chargeStateText = getContext().getString(2131886200);
                    break;
                case STOP:
                    this.chargeStateText = getContext().getString(2131886201);
                    break;
                default:
                    this.chargeStateText = "";
                    break;
            }
        } else {
            // A missing stored state gets the same text as START.
            this.chargeStateText = getContext().getString(2131886200);
        }
        String subtitle = getContext().getString(2131886173) + " " + sBatteryPower + "%";
        // The charge text and subtitle go into the built views and are also passed on to setViews.
        setViews(RemoteViewsProvider.createDefaultViews(getContext(), "", this.chargeStateText, null, subtitle, "", ""), this.chargeStateText, subtitle);
    }

    @Override
    public Intent getIntent() {
        return this.settingsIntent;
    }

    @Override
    public String getGadgetName() {
        return "BatteryCharge";
    }
}
