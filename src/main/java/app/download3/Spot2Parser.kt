/*
 * Parses a decrypted JSON object keyed by numeric spot id into Spot2Data records, then replaces
 * all stored spots for one prefecture with them. Each record includes a 768-element vector kept as
 * a comma-joined string. A JSON error in a single entry drops only that entry. Other exceptions,
 * or a malformed root, abort the parse before anything in the database changes.
 */
package app.download3

import android.content.Context
import app.db.SpotRepository
import app.device2.Logger2
import jp.co.welrirel.android.environment.db.contact.Spot2Data
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale

abstract class Spot2Parser
{
    companion object
    {
        // Unlike JSONObject.optString, this gives null for any non-string value, such as numbers,
        // JSON null or nested objects, instead of converting it.
        private fun optString(obj: JSONObject, key: String): String?
        {
            return if (!obj.has(key))
            {
                null
            }
            else {
                val objObj = obj[key]
                if (objObj is String)
                {
                    objObj
                } else
                {
                    null
                }
            }
        }

        fun parseAndStore(context: Context, prefCode: String, isr: InputStreamReader)
        {
            Logger2.debug("Spot2InsertUtil", "Start parse")

            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val spotList: MutableList<Spot2Data> = ArrayList()
            // The whole text is held in memory. A malformed root throws JSONException out of this
            // method.
            val rootObj = JSONObject(isr.readText())
            val keys = rootObj.keys()
            while (keys.hasNext())
            {
                val id = keys.next()
                // This lookup is outside the try, so an id whose value is not an object aborts the
                // whole parse.
                val obj = rootObj.getJSONObject(id)
                try
                {
                    // A non-numeric id throws NumberFormatException, which the JSONException
                    // handlers do not catch.
                    val idInt = id.toInt()

                    val spotName = optString(obj, "spot_name")
                    val spotPronounce = optString(obj, "spot_pronounce")
                    // lat and lng are required. getString accepts numbers, a missing key skips the
                    // entry, and non-numeric text throws NumberFormatException out of the method.
                    val lat = obj.getString("lat").toDouble()
                    val lng = obj.getString("lng").toDouble()
                    val url = optString(obj, "url")
                    val ogSiteName = optString(obj, "og_site_name")
                    val city = optString(obj, "CITYCODE")
                    val access = optString(obj, "access")
                    val address = optString(obj, "address")
                    val genre = optString(obj, "genre")
                    val description = optString(obj, "description")

                    val strDate = optString(obj, "updated_dt")
                    var timeStamp: Long = 0
                    // Only the first 19 characters ("yyyy-MM-dd HH:mm:ss") are parsed, so trailing
                    // fractions or zones are ignored. A missing or shorter value leaves 0.
                    if (strDate != null && strDate.length >= 19)
                    {
                        val unixTime = format.parse(strDate.substring(0, 19))
                        if (unixTime != null)
                        {
                            timeStamp = unixTime.time
                        }
                    }

                    try
                    {
                        val schema = optString(obj, "schema")
                        val kind = optString(obj, "kind")
                        val vec: MutableList<Double> = ArrayList()
                        // Keys "0" through "767" must all hold numbers or numeric strings. One
                        // missing key drops the whole entry, giving a 768-value string like
                        // "0.1,0.2,...".
                        for (v in 0..767)
                        {
                            vec.add(obj.getDouble(v.toString()))
                        }
                        val vector = vec.joinToString(",")

                        val spotData = Spot2Data(idInt, spotName, spotPronounce, lat, lng, url, ogSiteName, city, access, address, genre, description, timeStamp, schema, kind, vector)
                        spotList.add(spotData)
                    }
                    catch (e: JSONException)
                    {
                        e.printStackTrace()
                    }
                }
                catch (e: JSONException)
                {
                    e.printStackTrace()
                }
            }
            isr.close()

            // The delete runs even when no entries survived, so a file with no usable entries
            // clears the prefecture.
            SpotRepository.deleteByPref(context, prefCode)
            if (spotList.isNotEmpty())
            {
                SpotRepository.insertSpots(context, spotList.toTypedArray())
            }
        }
    }
}
