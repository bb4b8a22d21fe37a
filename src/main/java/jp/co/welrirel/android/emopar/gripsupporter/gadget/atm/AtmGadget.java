/*
 * Shows a spot read from AppPreferences under "AtmDataKey": its place name, its formatted distance
 * and a compass frame drawn by CompassRenderer, plus a map intent from the current location to the
 * spot. onResume and each data change reload the spot data, update the compass with distance and
 * direction, and redraw with the flag true. Frames delivered through the renderer's callback
 * redraw with the flag false. The renderer starts in onActivate, stops in onDeactivate, and is
 * recycled on pause.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.atm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import settings.AppPreferences;
import settings.DataChangeListener;

import app.map.CompassRenderer;

public class AtmGadget extends SupporterGadget implements DataChangeListener {
    private CompassRenderer mapController;
    private LandmarkDistanceData distanceData;
    private Intent intent;

    public AtmGadget(Context context) {
        super(context);
        mapController = new CompassRenderer(context);
    }

    /**
     * 現在地から対象スポットへのルート検索用のIntentを作成します。
     * @param curLocatiion 現在地 {@link Location}
     * @param targetData 対象スポット情報 {@link LandmarkData}
     * @return ルート検索用Intent {@link Intent}
     */
    private Intent buildMapIntent(Location curLocatiion, LandmarkData targetData) {
        if(targetData == null)
            return null;
        Location location = targetData.getLocation();
        if(location == null)
            return null;
        // Locale.US keeps the decimal separator a dot whatever the device locale. Coordinates use
        // six decimals, so the geo URI carries the current position and a query for the spot
        // position labelled with its name.
        String uri = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)", curLocatiion.getLatitude(), curLocatiion.getLongitude(), location.getLatitude(), location.getLongitude(), targetData.getName());
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }
    
    /**
     * The bitmap argument is not used; the view reads the current frame from the renderer instead.
     */
    private void onMapReady(Bitmap mapImage) {
        showAtm(false);
    }

    private void showAtm(boolean isAvailable) {
        // Nothing is drawn until onDataChanged has stored distance data.
        if (distanceData == null) {
            return;
        }
        // ジャンルIDで表示する施設名を切り替える
        String placeName = "2347".equals(distanceData.getGenreId()) ? getContext().getString(R.string.back_grip_gadget_ameni) : getContext().getString(R.string.gadget_genre_atm);
        String container = FormatUtils.formatDistance(getContext(), distanceData.getDistance());
        updateViews(RemoteViewsProvider.createCenteredViews(getContext(), null,
                getContext().getString(R.string.gadget_title_atm_convenience_store),
                mapController.getFrame(), placeName, null, container, isAvailable));
    }

    @Override
    public void onResume() {
        onDataChanged("AtmDataKey");
    }

    @Override
    public void onPause() {
        mapController.recycle();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // データ変更時のコールバック先を登録
        AppPreferences.getInstance().registerListener("AtmDataKey", this);
        mapController.start(getContext(), this::onMapReady);
    }

    @Override
    public void onDeactivate() {
        // データ変更時のコールバック先を登録解除
        AppPreferences.getInstance().unregisterListener(this);
        // The listener is removed before the renderer stops, and the base deactivation runs last,
        // reversing the order used in onActivate.
        mapController.stop();
        super.onDeactivate();
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public void onDataChanged(String keys) {
        // データ読み込み
        CommonSpotData spotData = (CommonSpotData) AppPreferences.getInstance().getObject("AtmDataKey");
        // Missing spot data leaves the previous distance, intent and views as they were.
        if (spotData == null) return;

        distanceData = spotData.getCommonSpotData();
        if(distanceData != null) mapController.update(distanceData.getDistance(), distanceData.getDirection());

        // アクション準備(URL)
        intent = buildMapIntent(spotData.getLocation(), distanceData);
        showAtm(true);
    }

    @Override
    public String getGadgetName() {
        return "ATM";
    }
}
