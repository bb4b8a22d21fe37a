/*
 * Reuses SyviVexGadget's display unchanged; only the reported name "SyviVexRequest" tells the
 * request case apart.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest;

import android.content.Context;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.syvivex.SyviVexGadget;

/**
 * 鉄道運行情報をリクエストされたときに表示するガジェット.
 */
public class SyviVexRequestGadget extends SyviVexGadget {
  public SyviVexRequestGadget(Context context) {
    super(context);
  }

  @Override
  public String getGadgetName() {
    return "SyviVexRequest";
  }
}
