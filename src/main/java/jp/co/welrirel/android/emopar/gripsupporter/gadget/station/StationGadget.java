/*
 * Shows the nearest stored station with a compass frame and its formatted distance, and chooses an
 * intent that opens either a fixed web page or a map route. onActivate subscribes to station data
 * changes and starts CompassRenderer, whose frames call back into onMapBitmap, and onDeactivate
 * undoes both. Each data change keeps the first landmark and the current location, feeds the
 * distance and direction to the renderer, then rebuilds the views, which also sets mapIntent.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.station;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Locale;

import station.StationData;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.LandmarkStationData;

import app.map.CompassRenderer;
import app.format.FormatUtils;
import app.format.RemoteViewsProvider;
import settings.AppPreferences;
import settings.DataChangeListener;

public class StationGadget extends SupporterGadget implements DataChangeListener {

	private CompassRenderer landmarkHelper;
	private LandmarkDistanceData landmarkDistance;
	private Intent mapIntent;
	private Location location;
	/**
	 * 駅ガジェットのコンストラクタ.
	 *
	 * @param context コンテキスト
	 */
	public StationGadget(final Context context) {
		super(context);
		this.landmarkHelper = new CompassRenderer(context);
	}

	/**
	 * Ekitan Webの経路案内Intentを構築する.
	 *
	 * @param stationName 駅名
	 * @return インテント
	 */
	private Intent buildWebIntent(String stationName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://sp.ekitan.com/"));

		return intent;
	}

	/**
	 * 目的地へのマップ経路案内Intentを構築する.
	 *
	 * @param location 現在地
	 * @param target 対象のランドマーク
	 * @return インテント
	 */
	private Intent buildGeoIntent(Location location, LandmarkData target) {
		Location loc = target.getLocation();
		// Locale.US keeps a dot as the decimal separator, so the geo URI parses under any default
		// locale. The landmark's name in parentheses labels the query point.
		String urlText = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
								location.getLatitude(),
								location.getLongitude(),
								loc.getLatitude(),
								loc.getLongitude(),
								target.getName());

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	/**
	 * 画像が準備できた.
	 * @param bitmap ビットマップ
	 */
	private void onMapBitmap(Bitmap bitmap) {
		// The bitmap argument is not used, because the views read it again from landmarkHelper.
		// false marks this as a redraw, not new data. Nothing is drawn before a station is stored.
		if (landmarkDistance == null) {
			return;
		}
		updateLandmarkViews(false);
	}

	/**
	 * Viewを更新する.
	 *
	 * @param isNew 新フラグ
	 */
	private void updateLandmarkViews(boolean isNew) {
		LandmarkStationData station = (LandmarkStationData) landmarkDistance.getLandmarkData();
		String stationName = station.getName();
		// A trailing 駅 is dropped, so 中央駅 is shown as 中央.
		if (stationName.endsWith("駅")) {
			stationName = stationName.substring(0, stationName.length() - 1);
		}
		float distance = landmarkDistance.getDistance();
		String title = getContext().getString(2131887032);

		String stationDistance = FormatUtils.formatDistance(getContext(), landmarkDistance
				.getDistance());

		// Below 250 the intent opens the fixed web page. From 250 up it opens a map route from the
		// stored location to the station.
		if (distance < 250) {
			mapIntent = buildWebIntent(stationName);
		} else {
			mapIntent = buildGeoIntent(location, landmarkDistance);
		}
		// getFrame supplies the renderer's current compass image, so each redraw shows the latest
		// frame.
		RemoteViews views = RemoteViewsProvider.createCenteredViews(getContext(), "",
				title,
				landmarkHelper.getFrame(),
				stationName,
				"",
				stationDistance,
				isNew);

		updateViews(views);
	}

	@Override
	public void onResume() {
		// Resume reloads the stored station through the same path as a change notification, and
		// onDataChanged ignores the key argument.
		onDataChanged("StationDataKey");
	}

	@Override
	public void onActivate() {
		super.onActivate();
		AppPreferences.getInstance().addListener("StationDataKey", this);
		landmarkHelper.start(this.getContext(), (bitmap) -> this.onMapBitmap(bitmap));
	}

	@Override
	public void onDeactivate() {
		// Teardown runs in reverse of onActivate: the listener and renderer are stopped first,
		// then the superclass.
		AppPreferences.getInstance().removeListener(this);
		landmarkHelper.stop();
		super.onDeactivate();
	}

	@Override
	public Intent getIntent() {
		return this.mapIntent;
	}

	@Override
	public void onDataChanged(String key) {
		StationData data = (StationData) AppPreferences.getInstance().getObject("StationDataKey");
		// With no landmarks, the previous station, location and intent remain. Only the first
		// landmark in the list is ever shown.
		if (data.getLandmarks().size() < 1) {
			return;
		}
		location = data.getLocation();
		landmarkDistance = (LandmarkDistanceData) data.getLandmarks().get(0);
		landmarkHelper.update(landmarkDistance.getDistance(), landmarkDistance.getDirection());
		updateLandmarkViews(true);
	}

	@Override
	public String getGadgetName() {
		return "Station";
	}
}
