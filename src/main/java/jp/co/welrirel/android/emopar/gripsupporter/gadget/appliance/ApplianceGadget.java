/*
 * Shows appliance data stored in AppPreferences: a view intent built from the stored URL with the
 * appliance id attached, a recommended-menu view when the category is kitchen, and a background
 * image path. onResume runs the base resume first and then prepareActions. getClickIntent and
 * getBackgroundPath read the preferences at call time.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.appliance;

import app.db.ImageStore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.contact.ContentsImage;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class ApplianceGadget extends SupporterGadget {

    private Intent intent = null;
    /**
     * Reassigned from getInstance in prepareActions before the reads there.
     */
    AppPreferences dataStore = AppPreferences.getInstance();

    public ApplianceGadget(Context context) {
        super(context);
    }

    /**
     * When no URL is stored, the intent field keeps its earlier value, which is null before any
     * URL has been seen.
     */
    private void prepareActions() {
        // インテントの作成
        String intentUrl = (dataStore = AppPreferences.getInstance()).getString("key_intent_url");
        long id = dataStore.getLong("key_id");
        if (intentUrl != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
            // The id is sent as a string extra under "appliance_id".
            intent.putExtra("appliance_id", String.valueOf(id));
        }

        // キッチンの場合はメニューをセットする
        String category = dataStore.getString("key_category");
        // Views are only set for the kitchen category; other categories leave the display
        // unchanged here.
        if ("kitchen".equals(category)){
            String menuName = dataStore.getString("ApplianceMenu");
            RemoteViews view = RemoteViewsProvider.createTitled(getContext(),
                    null, null, "今日のおすすめメニュー", null, menuName);
            setViews(view, getContext().getString(R.string.gadget_group_name_cm), "suggest_menu");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareActions();
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public Intent getClickIntent() {
        String data = dataStore.getString("OperationWord");
        // Returns an empty Intent when "OperationWord" is stored, and null otherwise.
        return null != data ? new Intent() : null;
    }

    @Override
    public String getGadgetName() {
        return "Appliance";
    }

    @Override
    protected String getBackgroundPath() {
        // A non-empty path from the base class wins. Otherwise the stored image URL is mapped to a
        // file name in the appliance category and joined to the background directory. A null
        // result means no image.
        String externalPath = super.getBackgroundPath();
    	if (!TextUtils.isEmpty(externalPath)) {
    		return externalPath;
    	} else {
    		String url = dataStore.getString("key_image_url");

    		if (url != null) {
        		String fileName = ImageStore.getImageFileNameByCategory(getContext(), url, "appliance");
    			if (fileName != null) {
    				return ContentsImage.getBackgroundDirPath(getContext()) + fileName;
    			}
    		}
    		return null;
    	}
    }
}
