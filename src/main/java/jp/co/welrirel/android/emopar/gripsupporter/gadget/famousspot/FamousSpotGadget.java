/*
 * Shows a landmark as a gadget and keeps it current by listening for changes to the famous-spot
 * entry in the shared preferences store. The listener is registered in onActivate and removed in
 * onDeactivate. onResume calls onDataChanged directly, so the view is built even before any change
 * arrives. onDataChanged reads the stored spot data, keeps its landmark and builds a view-action
 * intent from the base URL. It then calls updateView, which fills an adaptive view with a fixed
 * header, the landmark name and the provider.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.famousspot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;
import settings.DataChangeListener;

public class FamousSpotGadget extends SupporterGadget implements DataChangeListener {

    private Intent mIntent;
    private LandmarkDistanceData mLandmark;

    public FamousSpotGadget(Context context) {
        super(context);
    }

    private void updateView() {
        if (mLandmark == null) {
            return;
        }
        final RemoteViews views = RemoteViewsProvider.createAdaptive(
                                getContext(),
                                null,	
                                getContext().getString(R.string.gadget_landmark_head),  //ヘッダー項目
                                null,
                                mLandmark.getName(),  //　ランドマーク名
                                null,       
                                mLandmark.getProvider());//会社名

        setViews(views, null, null);
    }

    @Override
    public void onResume() {
        // The key passed here is ignored, because onDataChanged always reads the famous-spot
        // entry.
        onDataChanged("FamousSpotDataKey");
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onActivate() {
        super.onActivate();
        AppPreferences.getInstance().addListener("FamousSpotDataKey", this);
    }

    @Override
    public void onDeactivate() {
        // The listener is removed before super.onDeactivate, mirroring its registration after
        // super.onActivate.
        AppPreferences.getInstance().removeListener(this);
        super.onDeactivate();
    }

    @Override
    protected String getText() {
        return "infoposi";
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public void onDataChanged(String key) {
        final CommonSpotData commonSpotData = (CommonSpotData) AppPreferences.getInstance()
                .getData("FamousSpotDataKey");
        if (commonSpotData == null) {
            return;
        }
        mLandmark = commonSpotData.getCommonSpotData();
        // By this point the earlier landmark is already replaced with null, so later updateView
        // calls do nothing. The intent keeps its old value.
        if (mLandmark == null) {
            return;
        }

        mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(commonSpotData.getBaseUrl()));
        updateView();
    }

    @Override
    public String getGadgetName() {
        return "FamousSpot";
    }

}
