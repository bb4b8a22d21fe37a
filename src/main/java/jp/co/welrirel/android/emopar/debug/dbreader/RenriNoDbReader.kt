/*
 * Shows stay visits from RenriNoDao between epoch zero and now, in the reverse of the order the
 * DAO returns. Tapping an entry opens that stay's coordinates through MapLauncher. readItems
 * caches the list in stayVisits, so openItem finds the same entry by index and must run after
 * readItems.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import android.location.Location
import app.db.RenriNoDao
import app.device.MapLauncher
import jp.co.welrirel.android.environment.db.contact.RenriNoData
import java.text.SimpleDateFormat
import java.util.Locale

class RenriNoDbReader : DbReader {
    /**
     * The list starts empty, so calling openItem before readItems throws
     * IndexOutOfBoundsException.
     */
    private var stayVisits: MutableList<RenriNoData> = mutableListOf()

    override fun readItems(pContext: Context?): MutableList<String> {
        stayVisits = RenriNoDao.getStayVisits(pContext, 0, System.currentTimeMillis()) as MutableList<RenriNoData>
        stayVisits.reverse()
        // Coordinates are printed with three decimals in a width of 8. For example, 35.68123
        // becomes "  35.681".
        return SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).let { sdf ->
            stayVisits.map {
                "${sdf.format(it.startTime)}" +
                        " 〜 " +
                        "${sdf.format(it.endTime)}" +
                        "\n" +
                        String.format("(%8.3f, %8.3f)", it.latitude, it.longitude)
            }.toMutableList()
        }
    }

    override fun openItem(pContext: Context?, index: Int) {
        val location = Location("Stay").apply {
            latitude = stayVisits[index].latitude
            longitude = stayVisits[index].longitude
        }
        MapLauncher.showLocation(
            pContext,
            location.latitude,
            location.longitude
        )
    }

    override fun getTitle(): String {
        return "滞在履歴"
    }
}
