/*
 * A process-wide singleton holding the last key, a RemoteViews copy and an Intent, which notifies
 * one listener on every setData. Instance methods lock the instance. releaseInstance drops the
 * static reference, so the next getInstance builds a fresh object with an empty key and no
 * listener.
 */
package jp.co.welrirel.android.emopar.homewidget;

import app.util.DebugLog;

import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetGadgetData {

  public interface DataListener {
    public void onDataChanged();
  }

  public static synchronized WidgetGadgetData getInstance() {

    if (sInstance == null) {
      sInstance = new WidgetGadgetData();
    }
    return sInstance;
  }

  public synchronized void reset() {
    mKey = "";
    mViews = null;
    mIntent = null;
  }

  public synchronized Intent getIntent() {
    return mIntent;
  }

  public synchronized String getKey() {
    return mKey;
  }

  public synchronized RemoteViews getViews() {
    return mViews;
  }

  public synchronized void releaseInstance() {
    sInstance = null;
  }

  public synchronized void setData(final String key, RemoteViews views, Intent intent) {

    DebugLog.debugLog(TAG, "setData:"+ key + ", hasViews=" + (views != null ? "true" : "false") +  ", hasIntent=" + (intent != null ? "true" : "false"));

    this.mKey = key;
    // A clone is stored so the caller's later changes to its RemoteViews do not reach the stored
    // copy.
    this.mViews = views != null ? views.clone() : null;
    this.mIntent = intent;
    // The listener runs on the caller's thread while this instance's lock is held.
    if (mListener != null) {
      mListener.onDataChanged();
    }
  }

  public synchronized void setListener(DataListener listener) {
    mListener = listener;
  }

  private static WidgetGadgetData sInstance;

  private String mKey = "";

  private RemoteViews mViews;

  private Intent mIntent;

  private DataListener mListener;

  private final static String TAG = "WidgetGadgetData";
}
