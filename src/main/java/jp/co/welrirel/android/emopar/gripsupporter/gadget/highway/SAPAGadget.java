/*
 * Shows a highway service-area landmark stored in AppPreferences under one key. The gadget
 * registers as a listener for that key in onActivate and removes itself in onDeactivate. Both
 * onResume and each change notification run onDataChanged. That method reads the LandmarkParcel,
 * stores its distance data, subtitle and a VIEW intent, then redraws through showLandmark.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.highway;

import app.landmark.LandmarkParcel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

import settings.DataChangeListener;

/**
 * インフォポジのサービスエリアにおけるガジェット
 *
 */
public class SAPAGadget   extends SupporterGadget implements DataChangeListener{
	/**
	 * Holds the landmark from the last parcel; null until onDataChanged first finds a parcel.
	 */
	private LandmarkDistanceData landmarkDistance = null;
	private String subtitle2 = "";
	private Intent intent;

	public SAPAGadget(Context context) {
		super(context);
	}

	@Override
	public String getGadgetName() {
		return "SAPA";
	}
	

	
	@Override
	public void onResume() {
		onDataChanged("SAPADataKey");
	}

	@Override
	public void onActivate() {
		super.onActivate();
		AppPreferences sharedPreferences = AppPreferences.getInstance();
		// Registered after super.onActivate; onDeactivate removes it before super.onDeactivate,
		// the mirror order.
		sharedPreferences.addListener("SAPADataKey", this); 
	}

	@Override
	public void onDeactivate() {
		AppPreferences sharedPreferences = AppPreferences.getInstance();
		sharedPreferences.removeListener(this);
		super.onDeactivate();
	}

	@Override
	public Intent getIntent() {
		return intent;
	}
	
	private Intent buildIntent(LandmarkParcel landmarkParcel){ 
		// The URL is text3 followed directly by text2, joined with no separator.
		String url = landmarkParcel.getText3()+ landmarkParcel.getText2();  
		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse(url));

		return intent;
	}

	
	private void showLandmark() {
		// Reached only from onDataChanged, after landmarkDistance has been assigned.
		LandmarkData landmarkData = landmarkDistance.getLandmarkData();  
		if (landmarkData == null) {
			return;
		}
		
		RemoteViews views = RemoteViewsProvider.createImageOnly(getContext(),
				null,
				formatTitle(landmarkData.getName()),
				"",
				subtitle2);

	    updateViews(views);
	}
	
	/**
	 * Adds a line break before the first 【 and before every （. For example, "A【B】（C）（D）" becomes
	 * "A\n【B】\n（C）\n（D）".
	 */
	private String formatTitle(String name){
		String format = 	name.replaceFirst("【", "\n【"); 
		return format.replace("（", "\n（");
	}

	@Override
	protected String getText() {
		return "infoposi";
	}

	@Override
	public void onDataChanged(String key) {
		
		LandmarkParcel landmarkParcel = ((LandmarkParcel) AppPreferences.getInstance().getObject("SAPADataKey"));
		// A missing parcel leaves the previous landmark, subtitle and intent untouched and skips
		// redrawing.
		if(landmarkParcel == null){
			return;
		}
		
		landmarkDistance = landmarkParcel.getLandmark(); 
		subtitle2 = landmarkParcel.getText1(); 
		// Rebuilt on every change so that getIntent follows the landmark currently shown.
		this.intent = buildIntent(landmarkParcel);
		showLandmark();
	}

}
