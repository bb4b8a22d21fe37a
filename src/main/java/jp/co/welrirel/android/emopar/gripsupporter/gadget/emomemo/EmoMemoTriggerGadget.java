/*
 * Static trigger gadget that shows a fixed image with string-resource texts. On tap it sends an
 * intent carrying the memo GET_TAP action. Its views come from getViews itself and are built anew
 * on every call, rather than being stored through setViews or updateViews.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

public class EmoMemoTriggerGadget extends SupporterGadget {

    public EmoMemoTriggerGadget(Context context) {
        super(context);
    }

    @Override
    public Intent getIntent() {
        // A bare action with no component or extras, so whatever handles this action receives it.
        return new Intent("jp.co.welrirel.android.emopar.emomemo.action.GET_TAP");
    }

    @Override
    public String getGadgetName() {
        return "EmoMemoTrigger";
    }

    @Override
    public RemoteViews getViews() {
        return RemoteViewsProvider.createImageOnly(getContext(), null
                    , getContext().getString(R.string.remoteviews_emomemo_trigger_title)
                    , null
                    , getContext().getString(R.string.remoteviews_empty_description_line1));
    }
}
