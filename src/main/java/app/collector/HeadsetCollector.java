/*
 * Exposes two Boolean headset flags derived from integer values in LorroDorManager; loadVariable
 * stores them under bare names, ignoring options, so they must be read without arguments.
 */
package app.collector;

import android.content.Context;

import app.device2.LorroDorManager;

/**
 * Publishes headset state read from LorroDorManager as Boolean variables.
 */
class HeadsetCollector extends AbstractDataCollector {
    private final Context context;

    HeadsetCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Boolean, "IsHeadsetPluged");
        addVariable(ValueType.Boolean, "IsHeadsetBT");
    }

    /**
     * Bluetoothイヤホンが接続されたときにtrueとなります
     * @return Bluetoothイヤホンが接続されているときはtrue、されていないときはfalse
     */
    public static boolean isHeadsetBluetoothConnected(Context context) {
        // ヘッドセット種別 1: Bluetooth
        return isHeadsetPlugged(context)
                && (LorroDorManager.getInstance(context).getInt("KeyHeadsetType", 0) == 1);
    }

    /**
     * ヘッドセットが接続されたときにtrueとなります
     * @return ヘッドセットが接続されているときはtrue、されていないときはfalse
     */
    public static boolean isHeadsetPlugged(Context context) {
        // A missing key defaults to 0, which reads as not plugged; the Bluetooth check returns
        // false whenever this one does.
        int plugState = LorroDorManager.getInstance(context).getInt("KeyHeadsetPlugState", 0);
        // 接続状態 1: 接続中
        return plugState == 1;
    }

    @Override
    void loadVariable(String key, String... option) {
        // Any other name stores nothing, so its getter throws UnknownVariableException.
        if (key.equals("IsHeadsetPluged")) {
            putBoolean("IsHeadsetPluged", isHeadsetPlugged(context));
        } else if (key.equals("IsHeadsetBT")) {
            putBoolean("IsHeadsetBT", isHeadsetBluetoothConnected(context));
        }
    }
}
