package jp.co.welrirel.android.environment.db

import dataif.DataInterface
import app.device2.LorroDorManager
import app.environment.listener.ToggleListener
import android.content.Context
import android.os.Bundle
import java.util.ArrayList

/**
 * 鉄道運行状況取得.
 */
class SyviVexDataIf : DataInterface() {

    /**
     * 鉄道運行状況要求.
     * @param context コンテキスト
     * @param key 未使用
     * @param railList 運行状態要求鉄道リスト
     * @param listener コールバック
     */
    fun sendSyviVexData(context: Context, key: String, railList: ArrayList<String>, listener: ToggleListener): Unit? {
        // Returns null without sending when no LorroDorManager instance is available. key is
        // never read.
        return LorroDorManager.getInstance(context)?.run {
            sendEvent(
                "SyviVex", "SyviVexDataIf", Bundle().apply {
                    putStringArrayList("KeyRailList", railList)
                    // The listener is stored as a one-element array under KeyCallback.
                    putSerializable("KeyCallback", arrayOf(listener))
                }
            )
        }
    }

    companion object
}
