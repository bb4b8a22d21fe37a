/*
 * Fixed gadget that shows only the lock-screen "empty" message as text, with no image and no
 * intent. It uses the normal full-screen wallpaper and the grip supporter icon.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.notification;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

public class NotificationCallerGadget extends SupporterGadget {
	
	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_normal.webp";
	}

	@Override
	protected int getIconResId() {
		return R.drawable.gadget_icon_gripsupporter;
	}

    public NotificationCallerGadget(Context context) {
        super(context);
    }

	@Override
    public Intent getIntent() {
    	return null;
    }

    @Override
    public String getGadgetName() {
        return "NotificationCaller";
    }

    
    @Override
	public RemoteViews getViews() {
		// The message is read from resources on every getViews call. A null image and a false flag
		// are passed straight to createImage.
		String message = getContext().getResources().getString(
				R.string.lockscreen_empty_message_empty);

		return RemoteViewsProvider.createImage(getContext(), null, message, false);
	}
}
