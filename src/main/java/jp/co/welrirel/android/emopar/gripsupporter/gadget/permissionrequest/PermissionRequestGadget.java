/*
 * Builds an image-only remote view with the permission info text and a setting button label, and
 * returns an intent aimed at DeckActivity2 in the app's own package. Both methods build fresh
 * objects on every call, with no state kept between them.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.permissionrequest;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

/**
 * パーミッションリクエストガジェット
 */
public class PermissionRequestGadget extends SupporterGadget {

    /**
     * コンストラクタ
     *
     * @param ctx コンテキスト
     */
    public PermissionRequestGadget(Context ctx) {
        super(ctx);
    }

    @Override
    public void onResume() {
        // The info string appears in the view and is also the second setViews argument; the third
        // argument is empty.
        String info = getContext().getString(R.string.lang_pnrq_info);
        String btnText = getContext().getString(R.string.lang_pnrq_set);
        RemoteViews views =
                RemoteViewsProvider.createImageOnly(getContext(), null, info, btnText, null);
        setViews(views, info, "");
    }

    @Override
    protected String getText() {
        return "emonega";
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        // CLEAR_TOP makes Android finish any activities above an existing DeckActivity2 in the
        // task instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses the running package name and class name, so the intent is explicit and resolves
        // only to that activity.
        intent.setClassName(getContext().getPackageName(), DeckActivity2.class.getName());
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "PermissionRequestPlanner";
    }

}
