/*
 * Gadget whose subtitle, tap intent and image view all come from the shared CommentData.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class CommentGadget extends SupporterGadget {
    public CommentGadget(Context context) {
        super(context);
    }

    @Override
    protected String getFullScreenWallpaper() {
        String backgroundPath = AppPreferences.getInstance().getString("KeyGadgetAssetsBackground");
        // A null or empty stored path gives null. Otherwise the stored path is returned as it is.
        if (TextUtils.isEmpty(backgroundPath)) {
            return null;
        }
        return backgroundPath;
    }

    @Override
    public String getSubtitle() {
        CommentData data = CommentData.getInstance();
        String comment = data.getCommentText();
        if (data.isParenthesized()) {
            // Puts back ASCII parentheses, so a comment that was stored inside full-width brackets
            // returns with ASCII ones.
            return "(" + comment + ")";
        }
        return comment;
    }

    @Override
    public Intent getIntent() {
        return CommentData.getInstance().getIntent();
    }

    @Override
    public String getGadgetName() {
        return "Comment";
    }

    @Override
    public RemoteViews getViews() {
        CommentData data = CommentData.getInstance();
        // The image gets the stripped text and the parenthesized flag as separate arguments.
        return RemoteViewsProvider.createImage(getContext(), null, data.getCommentText(), data.isParenthesized());
    }
}
