/*
 * Shows the nearest cafe as a compass with a distance and a label, and opens a map when tapped.
 * The nearest-cafe record is read from AppPreferences under "KeyNearestCafe": onDataChanged
 * reloads it, rebuilds the map Intent and stores the landmark distance, and updateDisplay turns
 * that state into RemoteViews. onActivate subscribes to that key and starts the compass, whose
 * frame callbacks redraw the card; onDeactivate stops the compass and unsubscribes, so the two
 * calls must be paired. onResume forces a reload and a highlighted redraw, while onPause recycles
 * the compass.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.cafe;

import app.citycode.LandmarkExplorer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import settings.AppPreferences;
import settings.DataChangeListener;

import app.map.CompassRenderer;

public class CafeGadget extends SupporterGadget implements DataChangeListener {

	private CompassRenderer compass;

	/**	地図起動Intent */
	private Intent mapIntent;
	private LandmarkDistanceData landmarkDistance;

	/**
	 * Maps full sub-genre names as returned by LandmarkExplorer to shorter labels with a line
	 * break so they fit the card; a name not in the map is shown unchanged.
	 */
	private Map displayNames = new HashMap();

	public CafeGadget(Context context) {
		super(context);
		compass = new CompassRenderer(context);
		displayNames.put("ドトールコーヒーショップ", "ドトール\nコーヒー");
		displayNames.put("カフェ・ド・クリエ", "カフェ・ド・\nクリエ");
		displayNames.put("スターバックスコーヒー", "スター\nバックス");
		displayNames.put("タリーズコーヒー", "タリーズ\nコーヒー");
		displayNames.put("サンマルクカフェ", "サンマルク\nカフェ");
	}

	/**
	 * 地図表示用Intentを生成する。
	 * @param myLocation 現在地
	 * @param landmarkData 目的地のランドマーク情報
	 * @return 地図表示用Intent。ランドマーク情報または位置がない場合はnull
	 */
	private Intent buildMapIntent(Location myLocation, LandmarkData landmarkData) {
		if(landmarkData == null) {
			return null;
		}
		Location distLocation = landmarkData.getLocation();
		if(distLocation == null) {
			return null;
		}
		// 出発地に現在地を設定し、目的地をランドマーク情報付き(ピン表示)にして表示する。
		String uriStr = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
			myLocation.getLatitude(),
			myLocation.getLongitude(),
			distLocation.getLatitude(),
			distLocation.getLongitude(),
			landmarkData.getName());
		// 遷移先のActivityを設定する。
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uriStr));
		// 新しいタスクとして起動し、既存のタスクはクリアする
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	/**
	 * The bitmap argument is unused; the new compass frame is read through compass.getFrame()
	 * inside updateDisplay.
	 */
	private void onMapLoaded(Bitmap map) {
		updateDisplay(false);
	}

	private void updateDisplay(boolean highlight) {
		String distanceString = "";
		String cafeTitle = "";
		// With no landmark yet, the compass is reset to zero distance and direction, the distance
		// shows a placeholder and the label stays empty.
		if(landmarkDistance != null) {
			distanceString = FormatUtils.formatDistance(getContext(), landmarkDistance.getDistance());
			cafeTitle = LandmarkExplorer.findSubGenreName(getContext(), landmarkDistance.getSubGenreId());
			compass.update(landmarkDistance.getDistance(), landmarkDistance.getDirection());
		} else {
			compass.update(0, 0d);
			distanceString = "- m";
		}
		if (displayNames.containsKey(cafeTitle)) {
			cafeTitle = (String)displayNames.get(cafeTitle);
		}
		RemoteViews views = RemoteViewsProvider.createImageOnlyCentered(getContext(), compass.getFrame(), cafeTitle,
				getContext().getString(2131887031), " " + distanceString, highlight);
		updateViews(views);
	}

	@Override
	public void onResume() {
		// Passing null works because onDataChanged ignores its key and always reads
		// "KeyNearestCafe"; if nothing is stored, the previous landmark and Intent are kept.
		onDataChanged(null);
		// Only this redraw is highlighted; the redraws from new data and from compass frames pass
		// false.
		updateDisplay(true);
	}

	@Override
	public void onPause() {
		compass.recycle();
	}

	@Override
	public void onActivate() {
		super.onActivate();
		AppPreferences.getInstance().registerListener(
				"KeyNearestCafe", this);
		// Each frame the compass loads triggers a redraw with the latest distance and direction.
		compass.start(getContext(), (bitmap) -> onMapLoaded(bitmap));
	}

	@Override
	public void onDeactivate() {
		compass.stop();
		AppPreferences.getInstance().unregisterListener(this);
		super.onDeactivate();
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#getIntent()
	 */
	@Override
	public Intent getIntent() {
		// Null until onDataChanged has found a stored record whose landmark has a location.
		return mapIntent;
	}

	/*
	 * @see settings.DataChangeListener#onDataChanged(java.lang.String)
	 */
	@Override
	public void onDataChanged(String dataKey) {
		CommonSpotData data = (CommonSpotData) AppPreferences.getInstance()
				.getData("KeyNearestCafe");
		// A missing record leaves the previous Intent and distance in place.
		if (data == null)
			return;
		// The same landmark object is used both as the pinned destination and as the distance and
		// direction source on the next line.
		mapIntent = buildMapIntent(data.getLocation(), data.getCommonSpotData()); // 改めて地図用Intentを作り直し
		landmarkDistance = data.getCommonSpotData();
		updateDisplay(false); // 方位・距離表示を更新
	}

	@Override
	public String getGadgetName() {
		return "Cafe";
	}
}
