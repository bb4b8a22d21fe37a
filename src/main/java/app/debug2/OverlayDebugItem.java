/*
 * A debug menu entry that toggles the DebugGadgetEnable preference on each tap and shows the new
 * state as ON or OFF after the title.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import settings.AppPreferences;

/**
 * デバッグガジェット表示の切り替え: DebugPlannerが見ているDebugGadgetEnableを反転する
 */
public class OverlayDebugItem extends DebugItem {

    public OverlayDebugItem(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "デバッグガジェット表示";
    }

    @Override
    public String getKey() {
        return "DebugGadget";
    }

    @Override
    public void showDialog() {
        AppPreferences pref = AppPreferences.getInstance();
        // An unset preference counts as false, so the first tap turns the gadget on.
        boolean enable = !pref.getBoolean("DebugGadgetEnable", false);
        pref.putBoolean("DebugGadgetEnable", enable);
        Toast.makeText(getContext(), getTitle() + (enable ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
    }
}
