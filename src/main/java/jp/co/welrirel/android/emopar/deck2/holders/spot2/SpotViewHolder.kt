/*
 * Binds a spot card made of famous spots in the left column, distance cards in the right column,
 * and an embedded Google map that centers on and marks whichever spot is tapped. bind animates the
 * header, then bindSpotList inflates rows on a worker thread and posts each one to the UI thread,
 * where a bindGeneration check drops rows from an earlier bind. onAttached loads the last stored
 * location and finds the map fragment off the main thread, then requests the map; onMapReady
 * configures it and centers the camera. googleMap, marker and location are shared by these paths
 * and by the map-app button.
 */
package jp.co.welrirel.android.emopar.deck2.holders.spot2

import app.db.LocationDb

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import logging.ActionLogger

import java.net.URLEncoder
import java.util.Locale

import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader

import app.list.BaseHolder
import app.list.ListItem


import kotlin.concurrent.thread

/**
 * スポット情報のバインディングを行う。
 *
 * @property inflater
 * @param rootView
 */
class SpotViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.deck2_spot2), OnMapReadyCallback {
    /**
     * Null until onMapReady runs. updateCamera and placeMarker return early while it is null, so
     * spot taps before then do nothing to the map.
     */
    private var googleMap: GoogleMap? = null
    /**
     * The one marker currently on the map. openMapApp prefers it over location when building its
     * geo URI.
     */
    private var marker: Marker? = null
    private var mapFragment: DeckMapFragment? = null
    /**
     * Assigned on the onAttached worker thread and read later by onMapReady and openMapApp.
     */
    private var location: Location? = null
    /**
     * Each bindSpotList call increments this value, and every UI post compares it with its own
     * captured value. For example, after a rebind to generation 3, rows still pending from
     * generation 2 return without being added.
     */
    private var bindGeneration = 0

    /**
     * Called from the map fragment's touch listener. It asks the RecyclerView and its ancestors
     * not to intercept, so drags on the map pan the map instead of scrolling the list.
     */
    private fun disallowIntercept(rv: RecyclerView) {
        // MapViewでタッチされたらRecyclerViewのscrollを抑制する
        rv.requestDisallowInterceptTouchEvent(true)
    }

    /**
     * Picks the geo target in this order: the placed marker, then the cached last location, then
     * fixed coordinates. The label records which branch was taken and is passed to launchIntent
     * along with the event name SpotOpenMap.
     */
    private fun openMapApp(view: View) {
        val marker = this.marker
        val lastKnookLocation = this.location

        var label = ""
        var uri = ""

        if (marker != null) {
            label = marker.title ?: ""
            // For a marker at 35.1, 139.2 titled "A B", this gives
            // geo:0,0?q=35.100000,139.200000(A+B). Locale.US keeps a dot as the decimal separator
            // whatever the device locale is.
            uri = String.format(
                Locale.US,
                "geo:0,0?q=%.6f,%.6f(%s)",
                marker.position.latitude,
                marker.position.longitude,
                URLEncoder.encode(marker.title, "UTF-8")
            )
        } else if (lastKnookLocation != null) {
            // Get from cached location
            label = "currentLoc"
            uri = String.format(
                Locale.US,
                "geo:%.6f,%.6f",
                lastKnookLocation.latitude,
                lastKnookLocation.longitude,
            )
        } else {
            // Default location
            label = "defaultLoc"
            uri = String.format(
                Locale.US,
                "geo:%.6f,%.6f",
                35.675894,
                139.744866,
            )
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            // Starts the map activity in a new task and clears any existing task for it first.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        launchIntent(intent, "SpotOpenMap", label)
    }

    /**
     * Builds on the current camera position, so bearing and tilt carry over and only zoom and
     * target change. animate chooses between a gradual animateCamera and an immediate moveCamera.
     */
    private fun updateCamera(latitude: Double, longitude: Double, zoom: Int, animate: Boolean) {
        val gmap = googleMap ?: return
        val cameraBuilder = CameraPosition.Builder(gmap.cameraPosition)
        cameraBuilder.zoom(zoom.toFloat())
        cameraBuilder.target(LatLng(latitude, longitude))
        val cameraPos = cameraBuilder.build()
        val update = CameraUpdateFactory.newCameraPosition(cameraPos)
        if (animate) {
            gmap.animateCamera(update)
        } else {
            gmap.moveCamera(update)
        }
    }

    /**
     * Keeps at most one marker by removing the previous one first. The title is used as both the
     * title and the snippet.
     */
    private fun placeMarker(latitude: Double, longitude: Double, title: String) {
        if (googleMap == null) {
            return
        }
        marker?.remove()
        marker = null
        val latLng = LatLng(latitude, longitude)
        val icon = BitmapDescriptorFactory.fromResource(R.drawable.deck_marker_default)
        val markerOptions = MarkerOptions().apply {
            position(latLng)
            snippet(title)
            icon(icon)
            title(title)
        }
        marker = googleMap?.addMarker(markerOptions)
    }

    /**
     * Called through runOnUiThread before any row of the same bind is posted. Posts run in order,
     * so the columns are cleared before the new rows are added.
     */
    private fun updateLayouts(layoutLeft: LinearLayout, layoutRight: LinearLayout) {
        clearContainer(layoutLeft)
        clearContainer(layoutRight)
    }

    /**
     * Centers the map on the spot at zoom 15 with animation and marks it. It then logs
     * SpotTapFamous with medium "brivatec" or "bubble", depending on isBrivaTec.
     */
    private fun onFamousClick(spotData: Spot2Holder.SpotItem, activity: Activity, view: View) {
        // Center map to spot
        updateCamera(spotData.latitude, spotData.longitude, 15, true)
        placeMarker(spotData.latitude, spotData.longitude, spotData.mainText)

        val medium = if (isBrivaTec) "brivatec" else "bubble"
        ActionLogger.logMixpanel(
            activity.applicationContext,
            "SpotTapFamous",
            System.currentTimeMillis(),
            spotData.mainText,
            medium,
            null
        )
    }

    /**
     * When the spot has no intent, the detail button does nothing.
     */
    private fun onFamousDetailClick(spotData: Spot2Holder.SpotItem, view: View) {
        spotData.intent?.let {
            launchIntent(it, "SpotDetailFamous", spotData.mainText)
        }
    }

    /**
     * Adds the row invisible and lets animateView reveal it. The delay argument grows by 30 for
     * each position (30, 60, 90 …), and the last flag is true only when pos equals lastPos.
     */
    private fun showFamousItem(view: View, layout: LinearLayout, pos: Int, lastPos: Int) {
        view.visibility = View.INVISIBLE
        layout.addView(view)
        animateView(view, (pos + 1) * 30L, true, pos == lastPos)
    }

    /**
     * Distance cards act like famous spots: they center the map, place a marker and log
     * SpotTapNear. Any other card launches its precomputed intent instead, and does nothing when
     * that intent is null.
     */
    private fun onNearClick(spotData: Spot2Holder.SpotCard, activity: Activity, intent: Intent?, view: View) {
        if (spotData is Spot2Holder.DistanceSpotCard) {
            updateCamera(
                spotData.getLocation().latitude,
                spotData.getLocation().longitude,
                15,
                true
            )
            placeMarker(
                spotData.getLocation().latitude,
                spotData.getLocation().longitude,
                spotData.mainText
            )

            val medium = if (isBrivaTec) "brivatec" else "bubble"
            ActionLogger.logMixpanel(
                activity.applicationContext,
                "SpotTapNear",
                System.currentTimeMillis(),
                spotData.mainText,
                medium,
                null
            )
        } else {
            intent?.let {
                launchIntent(it, "SpotDetailNear", spotData.mainText)
            }
        }
    }

    /**
     * Same staggered reveal as showFamousItem, used for the right column with nearLastIndex.
     */
    private fun showNearItem(view: View, layout: LinearLayout, pos: Int, lastPos: Int) {
        view.visibility = View.INVISIBLE
        layout.addView(view)
        animateView(view, (pos + 1) * 30L, true, pos == lastPos)
    }

    /**
     * Inflation and listener setup run on a worker thread, and each finished row is posted to the
     * UI thread. Famous spots go to the left column and cards to the right column.
     */
    private fun bindSpotList(spotList: List<Spot2Holder.SpotItem>, cardList: List<Spot2Holder.SpotCard>) {
        val generation = ++bindGeneration
        thread {
            val famousViewGroup =
                itemView.findViewById<LinearLayout>(R.id.spot_card_left)
            val nearViewGroup =
                itemView.findViewById<LinearLayout>(R.id.spot_card_right)

            val activity = itemView.context as Activity

            // Fit the layouts
            activity.runOnUiThread {
                if (generation == bindGeneration) updateLayouts(famousViewGroup, nearViewGroup)
            }

            // List View Setup
            // 有名スポットのカードで最後とみなす要素のindex
            val famousLastIndex = if (cardList.isEmpty()) {
                // With no cards, the famous row flagged as last is index 1 when there are two or
                // more spots, otherwise index 0. When cards exist the value is -1, so no famous
                // row gets the flag. Separately, nearLastIndex is 1 for two or more cards, so with
                // 5 cards only index 1 is flagged.
                if (spotList.size > 1) 1 else 0
            } else {
                -1
            }
            // 距離表示のカードで最後とみなす要素のindex
            val nearLastIndex = if (cardList.size >= 2) 1 else 0

            for ((pos, item) in spotList.withIndex()) {
                // スポットをビューに登録
                val newView = inflater.inflate(R.layout.deck2_spot2_card, nearViewGroup, false)

                val mainTextView =
                    newView.findViewById<TextView>(R.id.spot_main_text)
                mainTextView.text = item.mainText

                val subTextView =
                    newView.findViewById<TextView>(R.id.spot_sub_text)
                subTextView.text = item.subText

                val descriptionView =
                    newView.findViewById<TextView>(R.id.spot_description)
                descriptionView.text = item.description

                // When this system font property matches, the line multipliers tighten to 0.8 and
                // 0.75 while the existing extra spacing is kept.
                if ("MNTP-Tazugane" == SystemPropertyReader.getString("shfont.setting.current")) {
                    mainTextView.setLineSpacing(
                        mainTextView.lineSpacingExtra,
                        0.8f
                    )
                    descriptionView.setLineSpacing(
                        descriptionView.lineSpacingExtra,
                        0.75f
                    )
                }
                val vendor =
                    newView.findViewById<TextView>(R.id.vendor_view)
                vendor.text = item.vendor
                val fontFamily = SystemPropertyReader.getString("persist.sys.jp.co.sharp.dfont")
                // For this font, extra spacing becomes 20 dp and 15 dp with a multiplier of 0.0.
                // It runs after the block above, so it takes effect if both match.
                if ("NotoSansCJK".equals(fontFamily)) {
                    newView.findViewById<TextView>(R.id.spot_main_text).setLineSpacing(
                            dpToPx(20).toFloat(),
                            0.0f
                        )
                    newView.findViewById<TextView>(R.id.spot_description).setLineSpacing(
                        dpToPx(15).toFloat(),
                        0.0f
                    )
                }

                // Tapping the row recenters the map, while the detail button separately launches
                // the spot's intent.
                newView.setOnClickListener { v ->
                    onFamousClick(item, activity, v)
                }

                val detailButton =
                    newView.findViewById<TextView>(R.id.detail_button)
                detailButton.setOnClickListener { v ->
                    onFamousDetailClick(item, v)
                }

                activity.runOnUiThread {
                    if (generation != bindGeneration) return@runOnUiThread
                    showFamousItem(newView, famousViewGroup, pos, famousLastIndex)
                }
            }

            for ((pos, item) in cardList.withIndex()) {
                val newView = inflater.inflate(
                    R.layout.deck2_spot2_distance_card, nearViewGroup, false
                )
                val iconRes = item.iconRes
                val icon = newView.findViewById<ImageView>(R.id.spot_info_icon)
                icon.setImageResource(iconRes)

                val mainTextView =
                    newView.findViewById<TextView>(R.id.location_text)
                mainTextView.text = item.mainText

                val subTextView =
                    newView.findViewById<TextView>(R.id.distance_text)
                // A null subText hides the distance label rather than leaving it blank.
                if (item.subText == null) {
                    subTextView.visibility = View.GONE
                } else {
                    subTextView.text = item.subText
                }

                // Get Intent for onClick
                val intent = item.getIntent(itemView.context)

                // The intent is built once on the worker thread and captured, so every tap reuses
                // the same instance.
                newView.setOnClickListener { v ->
                    onNearClick(item, activity, intent, v)
                }

                activity.runOnUiThread {
                    if (generation != bindGeneration) return@runOnUiThread
                    showNearItem(newView, nearViewGroup, pos, nearLastIndex)
                }
            }
        }
    }

    /**
     * Shows the header icon and title through showDecorations, then animates the card box with the
     * same delay of 30 that the first row uses.
     */
    private fun bindCard() {
        val headerIcon =
            itemView.findViewById<ImageView>(R.id.deck2_spot_item_icon)
        val headerText =
            itemView.findViewById<TextView>(R.id.deck2_spot_name)
        showDecorations(listOf(headerIcon, headerText))

        val cardBox = itemView.findViewById<CardView>(R.id.spot_card_box)
        animateView(cardBox, 30L, true, false)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        googleMap?.apply {
            mapType = GoogleMap.MAP_TYPE_NORMAL // Default to normal type
            isIndoorEnabled = false
            try {
                // Enabling the my-location layer throws SecurityException when location permission
                // is missing. The exception is swallowed, and the map works without the layer.
                isMyLocationEnabled = true
            } catch (e: SecurityException) {
                // Ignored
            }

            // Disable gestures related to tilt and rotation
            uiSettings.isTiltGesturesEnabled = false
            uiSettings.isRotateGesturesEnabled = false

            // Disable zoom buttons
            uiSettings.isZoomControlsEnabled = false
        }

        // The location was loaded in onAttached before getMapAsync was posted. When it is
        // null, fixed coordinates are used.
        val latitude: Double
        val longitude: Double
        // The camera starts at zoom 15 with no animation, centered on the stored location or on
        // fixed coordinates when none was found.
        if (location != null) {
            latitude = location!!.latitude
            longitude = location!!.longitude
        } else {
            // Default location
            latitude = 35.675894
            longitude = 139.744866
        }
        updateCamera(latitude, longitude, 15, false)

        // Parent view must not intercept when touching the GoogleMap
        val parent = itemView.context as Activity
        // The RecyclerView is looked up by id on the activity, so the holder must live inside an
        // activity that contains deck_recycler_view.
        val recyclerView = parent.findViewById<RecyclerView>(R.id.deck_recycler_view)
        mapFragment?.setTouchListener { disallowIntercept(recyclerView) }
    }

    /**
     * After mapFragment is set, later attaches return here. The fragment is found by tag and cast,
     * so a DeckMapFragment must already be added under that tag. location is assigned before
     * getMapAsync is posted, so onMapReady sees it.
     */
    override fun onAttached() {
        if (mapFragment != null) {
            return
        }

        thread {
            location = LocationDb.getLastLocation(itemView.context)
            val activity = itemView.context as AppCompatActivity
            mapFragment = activity.supportFragmentManager.findFragmentByTag(
                "spotMapFragment"
            ) as DeckMapFragment

            activity.runOnUiThread {
                mapFragment?.getMapAsync(this)
            }
        }
    }

    /**
     * Items that are not a Spot2Holder go to reportUnsupported. Otherwise this animates the
     * header, starts the async row binding and wires the map button; map setup is left to
     * onAttached.
     */
    override fun bind(data: ListItem) {
        if (data !is Spot2Holder) {
            return reportUnsupported(data, Spot2Holder::class.java.simpleName)
        }

        bindCard()
        bindSpotList(data.spots, data.cards)

        itemView.findViewById<Button>(R.id.show_map_button).setOnClickListener {
            openMapApp(it)
        }
    }
}
