/*
 * Builds a debug menu that injects fake location and activity events into the app by sending
 * broadcasts. showMenu lists three entries, and a tap goes through handleSelection. That method
 * either sends a geofence transition or stop-timer broadcast and confirms with a toast, or it
 * opens the transport dialog. The transport dialog shows the stored vehicle type and broadcasts
 * the chosen fence key when OK is pressed. The menu, toasts and the two direct broadcasts use the
 * constructor's Context, while the transport dialog uses the context it is passed.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import jp.co.welrirel.android.emopar.R
import app.db.VehicleTypeStore
import jp.co.welrirel.android.environment.db.data.VehicleData
import java.io.Serializable

class GeofenceDebugHelper(private val context: Context) {

    /**
     * Maps a list position from showMenu to an action. Positions 0 and 1 fall through to the
     * shared toast. Position 2 returns early because its dialog shows its own toast only after OK.
     * Any other position does nothing.
     */
    private fun handleSelection(which: Int) {
        when (which) {
            0 -> sendGeofenceBroadcast()
            1 -> sendStopTimerBroadcast()
            2 -> {
                showTransportDialog(context)
                return
            }
            else -> return
        }
        Toast.makeText(context, "設定しました", Toast.LENGTH_SHORT).show()
    }

    private fun createRadioButton(id: Int, text: String): RadioButton {
        return RadioButton(context).apply {
            this.id = id
            this.text = text
        }
    }

    private fun sendGeofenceBroadcast() {
        // The extra keys are Google Play services location intent names, so a receiver that reads
        // geofencing events can parse this intent. The transition extra is fixed at 2.
        val intent = Intent("jp.co.welrirel.android.emopar.action_geofence_move").apply {
            putExtra("com.google.android.location.intent.extra.transition", 2)
            // Dummy geofence entry in safe-parcel form
            val parcel: Parcel = Parcel.obtain()
            // beginObjectHeader returns a position whose length slot finishObjectHeader fills in,
            // so all nine field writes must sit between these two calls.
            val header = SafeParcelWriter.beginObjectHeader(parcel)
            SafeParcelWriter.writeString(parcel, 1, "a", false)
            SafeParcelWriter.writeLong(parcel, 2, 1L)
            SafeParcelWriter.writeShort(parcel, 3, 2.toShort())
            SafeParcelWriter.writeDouble(parcel, 4, 3.0)
            SafeParcelWriter.writeDouble(parcel, 5, 4.0)
            SafeParcelWriter.writeFloat(parcel, 6, 5.0f)
            SafeParcelWriter.writeInt(parcel, 7, 6)
            SafeParcelWriter.writeInt(parcel, 8, 7)
            SafeParcelWriter.writeInt(parcel, 9, 8)
            SafeParcelWriter.finishObjectHeader(parcel, header)
            // marshall copies the bytes out before recycle hands the Parcel back to the pool, so
            // these two lines must stay in this order.
            val bytes = parcel.marshall()
            parcel.recycle()
            // The single byte array is wrapped in an ArrayList and passed as Serializable, so the
            // receiver sees a geofence list with exactly one entry.
            putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes) as Serializable)
        }

        context.sendBroadcast(intent)
    }

    private fun sendStopTimerBroadcast() {
        val intent = Intent("ACTION_AWARENESSFENCE_STOP_TIMER")
        context.sendBroadcast(intent)
    }

    fun showMenu() {
        val items = arrayOf(
            "指定歩数割り込み(STEP)",
            "静止割り込み(STOPTIME)",
            "乗り物割り込み(STATUS)"
        )
        val adapter = ArrayAdapter<String?>(context, android.R.layout.simple_list_item_activated_1, items)
        val view = ListView(context).apply {
            this.adapter = adapter
        }
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton("キャンセル", null)
            .create()

        // The listener is set after create(), and tapping a row does not dismiss the dialog, so
        // several events can be sent before the cancel button closes it.
        view.onItemClickListener = AdapterView.OnItemClickListener { _, _, which, _ ->
            handleSelection(which)
        }
        dialog.show()
    }

    private fun showTransportDialog(context: Context) {
        // A null stored type is shown as unknown; otherwise the enum value's text is embedded in
        // the label.
        val type: VehicleData.VehicleType? = VehicleTypeStore.getVehicleType(context)
        val vehicle = TextView(context).apply {
            text = if (type == null) "種別: 現在は乗り物不明" else "種別: 現在は$type"
            textSize = 18f
        }

        // The button ids double as the keys read in the OK handler: 1, 2, 4 and 0 map to the four
        // fence keys, and check(1) preselects WALK.
        val rg = RadioGroup(context).apply {
            addView(createRadioButton(1, "WALK"))
            addView(createRadioButton(2, "RIDE"))
            addView(createRadioButton(4, "TRAIN"))
            addView(createRadioButton(0, "STOP"))
            check(1)
        }

        val layout = LinearLayout(context).apply {
            this.orientation = LinearLayout.VERTICAL
            addView(vehicle)
            addView(rg)
            setPadding(20, 20, 0, 20)
        }

        AlertDialog.Builder(context)
            .setTitle(R.string.debug_geofence_transport_text)
            .setView(layout)
            .setPositiveButton("OK") { _, _ ->
                val transport = when (rg.getCheckedRadioButtonId()) {
                    1 -> "DURING_ON_FOOT"
                    2 -> "START_VEHICLE"
                    4 -> "DURING_VEHICLE"
                    0 -> "DURING_STILL"
                    else -> ""
                }

                // The state extra is fixed at 2, and only the key varies with the checked button.
                // An id that matches no branch sends an empty key.
                val intent = Intent("ACTION_AWARENESSFENCE_TRIGGER").apply {
                    putExtra("context_fence_current_state", 2)
                    putExtra("context_fence_key", transport)
                }
                context.sendBroadcast(intent)
                Toast.makeText(context, "設定しました", Toast.LENGTH_SHORT).show()
            }
            .create()
            .show()
    }
}
