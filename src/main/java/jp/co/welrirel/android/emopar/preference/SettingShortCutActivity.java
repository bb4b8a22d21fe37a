/*
 * Produces a launcher shortcut that opens EmoparSettingActivity and returns it as this activity's
 * result, then finishes without showing any UI. The result intent comes from
 * ShortcutManager.createShortcutResultIntent and also carries the older icon, name and target
 * extras under the INSTALL_SHORTCUT action.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.android.emopar.R;

public class SettingShortCutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShortcutManager manager = getApplicationContext().getSystemService(ShortcutManager.class);

        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .setClass(this, EmoparSettingActivity.class);
        // The class's simple name serves as the shortcut ID, so every shortcut created here shares
        // that ID.
        ShortcutInfo info = new ShortcutInfo.Builder(getApplicationContext(), SettingShortCutActivity.class.getSimpleName())
                .setShortLabel(getString(R.string.shortcut_title))
                .setIntent(intent)
                .setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_launcher))
                .build();
        Intent result = manager.createShortcutResultIntent(info);
        
        ShortcutIconResource icon   = ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.shortcut);
        // The legacy extras repeat the title and target intent, but use the shortcut drawable as
        // the icon rather than the launcher mipmap.
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_title));
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        result.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    
        setResult(RESULT_OK,result);
        finish();
    }
}
