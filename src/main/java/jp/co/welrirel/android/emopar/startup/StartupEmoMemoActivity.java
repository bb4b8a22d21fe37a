/*
 * Settings-launched screen that hosts FinishButtonFragment in its container. It tells the fragment
 * through the "KeyFromSetting" argument that it was opened from settings, and closes when the
 * action bar home button is pressed.
 */
package jp.co.welrirel.android.emopar.startup;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.device.AppThemeKt;

import jp.co.welrirel.android.emopar.R;

import onboarding.FinishButtonFragment;

/**
 * エモメモアプリ初期化表示
 *
 */
public class StartupEmoMemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクションバー初期化
        setContentView(R.layout.activity_startup_emomemo);
        Context context = this.getApplicationContext();
        AppThemeKt.applyActionBarIcon(context, getSupportActionBar());

        // メイン・画面遷移
        Fragment editModeFragment = new FinishButtonFragment();
        // Added only on a fresh start; after recreation the fragment manager restores the earlier
        // fragment, so the new instance built above is never attached.
        if (savedInstanceState == null) {
            FragmentTransaction tr = getFragmentManager().beginTransaction();
            tr.add(R.id.emomemo_fragment_container, editModeFragment);
            tr.commit();
        }

        // 設定から起動したことを伝える
        Bundle args = new Bundle();
        args.putBoolean("KeyFromSetting", true);
        // commit runs later on the main thread, so these arguments are already set when the
        // fragment is attached.
        editModeFragment.setArguments(args);
    }

    /**
     * @return 戻る動作の処理
     *         ActionBarに表示されているホームボタン(戻る)が押された場合
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
