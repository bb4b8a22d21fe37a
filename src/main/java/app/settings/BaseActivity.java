package app.settings;

import android.app.Activity;

/**
 * Activity基底クラス
 */
public abstract class BaseActivity extends Activity {
}
