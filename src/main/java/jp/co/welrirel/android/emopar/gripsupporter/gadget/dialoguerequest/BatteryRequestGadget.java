/*
 * Shows the battery level as a percentage under the status label each time the gadget resumes,
 * passing the same title and text to setViews.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest;

import app.db.BatteryMonitor;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

/**
 * 電池残量を表示するガジェット.
 */
public class BatteryRequestGadget extends SupporterGadget {
  public BatteryRequestGadget(Context context) {
    super(context);
  }

  @Override
  public void onResume() {
    int level = BatteryMonitor.getBatteryLevel(getContext());
    // A negative level is shown as dashes, so 85 becomes "85%" and -1 becomes "--%".
    String levelStr = level >= 0 ? Integer.toString(level) : "--";
    levelStr = levelStr + "%";

    String titleStr = getContext().getString(R.string.label_status);

    // Only the title and level slots are filled; the other text arguments are blank or null.
    RemoteViews rv = RemoteViewsProvider.createDefaultViews(getContext(),
        "",
        titleStr,
        null,
        levelStr,
        "",
        "");

    setViews(rv, titleStr, levelStr);
  }

  @Override
  public String getGadgetName() {
    return "BatteryRequest";
  }
}
