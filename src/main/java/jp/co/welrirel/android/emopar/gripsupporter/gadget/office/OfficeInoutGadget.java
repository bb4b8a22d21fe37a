/*
 * Mirrors the shared CommentData singleton. The view text, its parenthesized flag and the tap
 * intent are each read from it on every call. The gadget keeps no state of its own and shows
 * whatever the singleton holds at that moment.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.office;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.CommentData;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

public class OfficeInoutGadget extends SupporterGadget {



    public OfficeInoutGadget(Context context) {
        super(context);
    }

    @Override
    public String getGadgetName() {
        return "OfficeInout";
    }

    @Override
    protected String getText() {
        return "infoposi";
    }

    @Override
    public Intent getIntent() {
    	CommentData data = CommentData.getInstance();
        return data.getIntent();
    }

    @Override
    public RemoteViews getViews() {
    	CommentData data = CommentData.getInstance();

        String message = data.getCommentText();
        // No image is passed, and the parenthesized flag goes to createImage as it stands.
        return RemoteViewsProvider.createImage(getContext(), null,
        		message, data.isParenthesized());
    }
}
