/*
 * Debug item that shows a two-entry list, stores the chosen recommendation's name under
 * KeySyvoLinId, then shows a toast with the chosen label. The order of the items array and the
 * switch cases must stay aligned, because which is the index of the tapped entry.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import syvolin.EmoMemoRecommendation;
import syvolin.KikipaRecommendation;
import settings.AppPreferences;

/**
 * 機能おすすめのダイアログを開いて、おすすめする機能を選択する
 */
public class SyvoLinDialog extends DebugItem {
    public SyvoLinDialog(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "機能お勧め";
    }

    @Override
    public String getKey() {
        return "SyvoLin";
    }

    @Override
    public void showDialog() {
        CharSequence[] items = new CharSequence[]{"エモメモ", "キキパー"};
        new AlertDialog.Builder(getContext())
                .setTitle("機能選択")
                .setItems(items, (dialog, which) -> saveRecommendation(items, dialog, which))
                .create()
                .show();
    }

    private void saveRecommendation(CharSequence[] items, DialogInterface dialog, int which) {
        String id = null;
        String featureName = null;
        // setItems passes the index of the tapped entry, which can only be 0 or 1 here. Each case
        // takes the id from that recommendation's getName and the label from the same array slot.
        switch (which) {
            case 0:
                id = new EmoMemoRecommendation().getName();
                featureName = items[0].toString();
                break;
            case 1:
                id = new KikipaRecommendation().getName();
                featureName = items[1].toString();
                break;
        }

        // The id is written as a plain string, so a later choice overwrites the earlier one under
        // the same key.
        AppPreferences.getInstance().putString(
                "KeySyvoLinId",
                id
        );

        Toast.makeText(
                getContext(),
                featureName + "お勧めをセットしました",
                Toast.LENGTH_SHORT
        ).show();
    }
}
