/*
 * Debug tool that stores or removes dummy gourmet rows through the content resolver.
 * showMenuDialog offers store and delete. Store asks for a count from one to ten, kept in
 * selectedCount, and then calls fillGourmetData. That method resolves the last known location to a
 * city, deletes rows for nearby prefectures, and calls insertGourmet count times for each name in
 * three prefecture string arrays. Finally it records an update status for the current prefecture.
 * Delete removes every row whose access column starts with the prefix that the dummy rows use.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.location.Location
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import jp.co.welrirel.android.emopar.R
import app.citycode.CityCodeExplorer
import app.db.GourmetDataAccess
import app.db.LocationDb
import jp.co.welrirel.android.environment.db.contact.Gourmet
import jp.co.welrirel.android.environment.db.data.CityCodeData
import java.util.concurrent.TimeUnit

class GourmetDataHelper {
    /**
     * The chosen label is parsed back with toInt, so every entry must stay a plain number.
     */
    private val choices: Array<String> = arrayOf("1","2","3","4","5","6","7","8","9","10")
    /**
     * Starts at 1 so the count picker first preselects index 0. It keeps the last choice for as
     * long as this helper instance lives.
     */
    private var selectedCount: Int = 1

    fun clearGourmetData(context: Context) {
        // The LIKE pattern matches the "access$j" values written by fillGourmetData, and it also
        // removes any other row whose access value begins with "access".
        context.getContentResolver().delete(
            Gourmet.URI_GOURMET,
            "access like ?",
            arrayOf("access%"))
    }

    fun getPrefectureNames(context: Context): List<String> {
        val resources: Resources = context.resources
        val pref1: Array<String> = resources.getStringArray(R.array.citycode_default_position)
        val pref2: Array<String> = resources.getStringArray(R.array.citycode_default_position_kanto1)
        val pref3: Array<String> = resources.getStringArray(R.array.citycode_default_position_kanto2)

        // The order of the arrays matters, because each name's position sets the ten-thousands
        // block of every dummy _index that fillGourmetData generates for it.
        return (pref1 + pref2 + pref3).toList()
    }

    fun insertGourmet(context: Context, index: Int, name: String, read_name: String,
                      latitude: Double, longitude: Double,
                      url: String, provider: String,
                      cityCode: String, access: String,
                      address: String, genre: String,
                      desc: String, price: String,
                      ratingRareage: Double, comentCount: Int,
                      updateTime: Long, updatedAt: Long,
                      schema: String, kind: String) {
        val values: ContentValues = ContentValues()
        // Each key is passed straight through as a column name of the gourmet table behind
        // Gourmet.URI_GOURMET.
        values.put("_index", index)
        values.put("name", name)
        values.put("read_name", read_name)
        values.put("latitude", latitude)
        values.put("longitude", longitude)
        values.put("url", url)
        values.put("provider", provider)
        values.put("city_code", cityCode)
        values.put("access", access)
        values.put("address", address)
        values.put("genre", genre)
        values.put("desc", desc)
        values.put("price", price)
        values.put("rank_rate", ratingRareage)
        values.put("review_num", comentCount)
        values.put("review_date", updateTime)
        values.put("updated_at", updatedAt)
        values.put("schema", schema)
        values.put("kind", kind)
        context.getContentResolver().insert(Gourmet.URI_GOURMET, values)
    }

    fun fillGourmetData(context: Context, data_count: Int) {
        // Each failed stage shows its own toast and writes nothing: first a missing stored
        // location, then no city found for that location.
        val location: Location? = LocationDb.getLastLocation(context)
        if (location != null) {
            val now: Long = System.currentTimeMillis()
            val latitude: Double = location.latitude
            val longitude: Double = location.longitude
            val cityCodeData: CityCodeData? = CityCodeExplorer.getInstance(context).lookupCityOrNull(location)

            if (cityCodeData != null) {
                var updatedAt: Long = now
                val cityCode: String? = cityCodeData.cityCode
                val prefCode: String? = cityCodeData.prefCode
                // Every prefecture code this lookup returns, using the 50000.0 radius, is cleared
                // before any insert; a null list skips the deletion.
                val prefCodes: List<String>? = CityCodeExplorer.getInstance(context).findPrefCodesNearby(location, 50000.0)

                // Remove the gourmet data of the nearby prefectures first
                for (prefCode: String? in prefCodes ?: emptyList()) {
                    // The !! throws if the returned list holds a null entry.
                    GourmetDataAccess.deleteGourmets(context, prefCode!!)
                }

                // Example with data_count 2: prefecture i=0 gets _index 10001 and 10002, and i=1
                // gets 20001 and 20002. Coordinates step by 0.0001 per j, and rating and review
                // count are j*10. Every row carries the current location's coordinates and codes;
                // only the name, reading and genre come from the prefecture list.
                for ((i, pref: String) in getPrefectureNames(context).withIndex()) {
                    for (j: Int in 1..data_count) {
                        // insertGourmet
                        insertGourmet(context,
                            (i + 1) * 10000 + j,
                            pref + j,
                            "read" + pref,
                            latitude+j*0.0001,
                            longitude+j*0.0001,
                            "url$j",
                            "Retty",
                            prefCode+cityCode,
                            "access$j",
                            "address$j",
                            pref,
                            "desc$j",
                            "ランチ～1000円ディナー～1000円",
                            j.toDouble()*10,
                            j*10,
                            updatedAt,
                            updatedAt,
                            "retty.gourmet",
                            "")
                        // Starting at now, updatedAt rises by one per row, so no two inserted rows
                        // share a timestamp.
                        updatedAt++
                    }
                }

                // 保存
                GourmetDataAccess.saveUpdateStatus(context, "Gourmet", prefCode!!, now, now + TimeUnit.DAYS.toMillis(1))
                Toast.makeText(context, "格納しました", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "cityCodeの取得に失敗しました", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "現在地が取得できません", Toast.LENGTH_SHORT).show()
        }
    }

    fun showMenuDialog(activity: Activity) {
        // The application context serves the adapter, list view and data work, while both dialogs
        // are built on the activity.
        val context: Context = activity.applicationContext
        val adapter: ArrayAdapter<String?> = ArrayAdapter<String?>(context,
            android.R.layout.simple_list_item_activated_1,
            arrayOf("ダミーデータ格納", "ダミーデータ削除"))

        val listView: ListView = ListView(context)
        listView.adapter = adapter

        val dialog: AlertDialog = AlertDialog.Builder(activity)
            .setTitle("グルメスポット試験")
            .setView(listView)
            .setPositiveButton("キャンセル", null)
            .create()

        // The outer menu is not dismissed by a tap. For position 0, a choice in the picker only
        // updates selectedCount, and rows are written only when OK is pressed.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, pos: Int, id: Long ->
            when (pos) {
                // selectedCount keeps its last value between openings, and the list
                // preselects that value again.
                0 -> AlertDialog.Builder(activity)
                        .setTitle("ダミーデータ個数")
                        .setSingleChoiceItems(choices, selectedCount - 1, DialogInterface.OnClickListener { _: DialogInterface?, selectNo: Int ->
                            selectedCount = choices[selectNo].toInt()
                        })
                        .setPositiveButton("OK", DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> if (selectedCount!=0) fillGourmetData(context, selectedCount) })
                        .show()
                // Deletion runs at once without confirmation, and the toast appears whatever
                // number of rows was removed.
                1 -> {
                    clearGourmetData(context)
                    Toast.makeText(context, "削除しました", Toast.LENGTH_SHORT).show()
                }
                else -> {}
            }
        }

        dialog.show()
    }
}
