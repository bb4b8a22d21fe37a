/*
 * Abstract broadcast receiver base that also receives LoginHelper step callbacks, declaring no
 * members of its own.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.BroadcastReceiver;

import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;

public abstract class AbstractPreferenceReceiver extends BroadcastReceiver implements LoginHelper.StepListener {
}
