/*
 * Shows the nearest convenience store from a stored spot dataset as a compass frame with a heading
 * and a distance, and keeps a map intent pointing at that store. Activation registers for changes
 * to the dataset key and starts the compass renderer. Each data change, and each resume, reloads
 * the dataset, updates the compass with distance and direction, rebuilds the map intent and
 * redraws in compact form. When the renderer delivers a frame, the same spot is redrawn in full
 * form. Deactivation unregisters and stops the renderer, and pausing recycles it.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.conveni;

import app.citycode.LandmarkExplorer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Locale;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import app.map.CompassRenderer;

import settings.AppPreferences;
import settings.DataChangeListener;

public class ConvenienceStoreGadget extends SupporterGadget implements DataChangeListener {

  private Intent mapIntent;
  private LandmarkDistanceData landmark;
  private CompassRenderer spotHelper;
  /**
   * Maps the sub-genre names of some store chains to the same name split over two lines, so long
   * headings wrap at a word boundary. Names without an entry are shown unchanged.
   */
  private HashMap nameReplacements; // HashMap<String, String>

  public ConvenienceStoreGadget(Context context) {
    super(context);

    spotHelper = new CompassRenderer(context);

    nameReplacements = new HashMap();
    nameReplacements.put("セブンイレブン", "セブン\nイレブン");
    nameReplacements.put("ファミリーマート", "ファミリー\nマート");
    nameReplacements.put("デイリーヤマザキ", "デイリー\nヤマザキ");
    nameReplacements.put("セイコーマート", "セイコー\nマート");
  }

  private Intent createMapIntent(Location currentLocation, LandmarkData spot) {
    if (spot == null) {
      return null;
    }

    Location spotLocation = spot.getLocation();
    if (spotLocation == null) {
      return null;
    }

    // Locale.US keeps the decimal separator a dot. For example, current 35.5,139.5 and a spot at
    // 35.501,139.502 give "geo:35.500000,139.500000?q=35.501000,139.502000(name)".
    String urlStr =
        String.format(
          Locale.US,
          "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
          currentLocation.getLatitude(), currentLocation.getLongitude(),
          spotLocation.getLatitude(), spotLocation.getLongitude(),
          spot.getName());

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
    // Opens the map in a new task and clears any existing task for it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    return intent;
  }

  /**
   * The delivered bitmap is not used directly; showSpotInfo reads the current frame from the
   * renderer and redraws in non-compact form.
   */
  private void onBitmapLoaded(Bitmap frame) {
    showSpotInfo(false);
  }

  private void showSpotInfo(boolean compactMode) {
    // Nothing is drawn until a spot has been loaded.
    if (landmark == null) {
      return;
    }
    String distance = FormatUtils.formatDistance(getContext(), landmark.getDistance());
    String subGenreName =
        LandmarkExplorer.findSubGenreName(getContext(), landmark.getSubGenreId());

    // 見出し文字列
    String headingStr;
    if (nameReplacements.containsKey(subGenreName)) {
      headingStr = (String) nameReplacements.get(subGenreName);
    }
    else {
      headingStr = subGenreName;
    }

    // サブ文字列
    String subHeadingStr = distance;

    RemoteViews views = RemoteViewsProvider.createImageOnlyCentered(getContext(),
        spotHelper.getFrame(),
        headingStr,
        getContext().getString(R.string.label_conveni),
        " " + subHeadingStr,
        compactMode);

    updateViews(views);
  }

  @Override
  public void onResume() {
    // Resuming runs the same path as a data change, so the display reflects the stored dataset
    // even if no change arrived while paused.
    onDataChanged("ConvenienceStoreDataKey");
  }

  @Override
  public void onPause() {
    spotHelper.recycle();
  }

  @Override
  public void onActivate() {
    super.onActivate();

    // データ更新を監視する
    AppPreferences.getInstance().registerListener("ConvenienceStoreDataKey", this);
    spotHelper.start(getContext(), bitmap -> onBitmapLoaded(bitmap));
  }

  @Override
  public void onDeactivate() {
    AppPreferences.getInstance().unregisterListener(this);
    spotHelper.stop();

    super.onDeactivate();
  }

  @Override
  public Intent getIntent() {
    return mapIntent;
  }

  @Override
  public void onDataChanged(String key) {
    CommonSpotData dataset =
        (CommonSpotData) AppPreferences.getInstance().getObject("ConvenienceStoreDataKey");
    // A missing dataset leaves the previous spot, map intent and views untouched.
    if (dataset == null) {
      return;
    }

    // スポットの取得
    landmark = dataset.getCommonSpotData();
    if(landmark != null) {
      // Conveni スポットのコンパス描画更新
      spotHelper.update(landmark.getDistance(), landmark.getDirection());
    }
    
    // 地図表示用のインテントを作成する
    mapIntent = createMapIntent(dataset.getLocation(), landmark);
    // 描画情報を更新する
    showSpotInfo(true);
  }

  @Override
  public String getGadgetName() {
    return "ConvenienceStore";
  }
}
