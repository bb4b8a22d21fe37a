/*
 * Debug action whose dialog does nothing but show a toast built from its own title plus a fixed
 * suffix; no state is written.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

public class EncounterAction extends DebugItem {
    public EncounterAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "自宅推定完了";
    }

    @Override
    public String getKey() {
        return "Encounter";
    }

    @Override
    public void showDialog() {
        // テスト通知
        Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
    }
}
