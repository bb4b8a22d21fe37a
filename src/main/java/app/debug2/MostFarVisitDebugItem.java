/*
 * Seeds three month-distance preference values, then shows a dialog telling the tester to set the
 * usage start date at least 14 days back.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import settings.AppPreferences;

public class MostFarVisitDebugItem extends DebugItem {
    public MostFarVisitDebugItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "今月のお出かけ総移動距離";
    }

    @Override
    public String getKey() {
        return "MostFarVisitMonth";
    }

    @Override
    public void showDialog() {
        AppPreferences apps = AppPreferences.getInstance();
        // The flag and both distances are written before the dialog is built, so they are stored
        // whether or not the dialog is read. OK only closes the dialog.
        apps.putBoolean("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_ISMAX", true);
        apps.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_DIFF", 65327.45);
        apps.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_TOTAL_MONTH", 478850.361);

        TextView textView = new TextView(getContext());
        String alertMessage = "※エモパー使用開始日設定で使用開始日を<font color=#ff0000>14日以上前</font>に設定して下さい";
        // Html.fromHtml turns the font tag into styled text, so the "14日以上前" part shows in red.
        textView.setText(Html.fromHtml(alertMessage));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(textView);
        linearLayout.setPadding(20, 20, 20, 20);

        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setView(linearLayout)
                .setPositiveButton("OK",null)
                .create();

        alertDialog.show();
    }
}
