/*
 * A speech agent whose priority follows the boolean preference "DebugGadgetEnable": HIGH when
 * true, INVISIBLE when false. onResume subscribes to changes of that key and applies its current
 * value. onReset unsubscribes before the superclass reset runs.
 */
package jp.co.welrirel.android.emopar.debug.gadget;

import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;

import settings.AppPreferences;
import settings.DataChangeListener;

public class DebugPlanner extends AbstractSpeechAgent implements DataChangeListener {
  public void applyVisibility(boolean visible){
    if(visible){
      setPriority(SpeechPriority.HIGH);
    } else {
      setPriority(SpeechPriority.INVISIBLE);
    }
  }
  /**
   * エージェントの名前を取得します。
   * @return
   *   エージェントの名前を返す。
   *   エージェントを識別するための文字列。
   */
  @Override
  public String getAgentName() {
    return "Debug";
  }

  @Override
  public void onResume(){
    super.onResume();
    // The current value is applied here; later changes to the preference call applyVisibility.
    AppPreferences.getInstance().registerListener("DebugGadgetEnable", this);
    applyVisibility(AppPreferences.getInstance().getBoolean("DebugGadgetEnable"));
  }

  @Override
  public void onReset(){
    // Unsubscribing here stops onDataChanged from changing the priority after the reset until the
    // next onResume registers again.
    AppPreferences.getInstance().unregisterListener(this);
    super.onReset();
  }

  @Override
  public void onDataChanged(String key) {
    // Changes to any other key are ignored.
    if(key.equals("DebugGadgetEnable")) {
      applyVisibility(AppPreferences.getInstance().getBoolean("DebugGadgetEnable"));
    }
  }
}
