/*
 * Supplies this gadget's two intents from stored preferences. One is a view intent built from a
 * saved URI string. The other is a bare click intent that exists only while a stored yes/no flag
 * is set.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.cocorohome;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import settings.AppPreferences;

public class CocoroHomeGadget extends SupporterGadget {

  public CocoroHomeGadget(Context context) {
    super(context);
  }

  @Override
  public Intent getIntent() {
    String uriStr = AppPreferences.getInstance().getString("cocorohomeInfoIntent");
    // An empty or missing URI string yields no intent, so callers get null rather than an intent
    // with a blank URI.
    if(!TextUtils.isEmpty(uriStr)){
      Uri uri = Uri.parse(uriStr);
      if(uri != null) {
        DebugLog.debugLog(CocoroHomeGadget.class.getSimpleName(), uriStr);
        return new Intent(Intent.ACTION_VIEW, uri);
      }
    }
    return null;
  }

  @Override
  public String getGadgetName() {
    return "CocoroHome";
  }

  @Override
  public Intent getClickIntent() {
    if (AppPreferences.getInstance().getBoolean("cocorohomeYesNo")){
      return new Intent();
    }
    return null;
  }
}
