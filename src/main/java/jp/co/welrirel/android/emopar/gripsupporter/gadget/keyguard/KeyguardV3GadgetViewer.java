/*
 * Shows a keyguard gadget whose updates carry an extra two-button RemoteViews layout alongside the
 * middle views. On each update the click intent drives the left button and the show intent drives
 * the right one. A button whose intent is null gets no click handler, and it swaps in a fallback
 * icon and text colour instead. Registration passes only the gadget name and content id on to the
 * widget manager.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import app.keyguard.KeyguardGadgetFacade;

import java.util.HashMap;
import java.util.Map;

public class KeyguardV3GadgetViewer extends KeyguardGadgetViewer {
    /**
     * These ids go straight to RemoteViews calls, so each text, icon and button id must exist in
     * the layout VIEW_LAYOUT inflates.
     */
    private static final int VIEW_LAYOUT = 2131558648;
    private static final int TEXT_LEFT_ID = 2131363065;
    private static final int TEXT_RIGHT_ID = 2131363067;
    private static final int ICON_LEFT_ID = 2131362540;
    private static final int ICON_RIGHT_ID = 2131362541;
    private static final int BUTTON_LEFT_ID = 2131361803;
    private static final int BUTTON_RIGHT_ID = 2131361804;

    // icon shown for a button that has no click intent
    private static final Map<Integer, Integer> resourceMap = new HashMap<Integer, Integer>() {{
        // Both icon ids that bindButton receives are keys here. The lookup therefore never yields
        // null, which auto-unboxing into setImageViewResource would reject.
        put(ICON_RIGHT_ID, 2131231656);
        put(ICON_LEFT_ID, 2131231630);
    }};

    public KeyguardV3GadgetViewer(Context context, KeyguardGadgetFacade facade) {
        super(context, facade);
    }

    @Override
    public String getViewName() {
        return "KeyguardV3GadgetViewer";
    }

    @Override
    protected void updateGadget(String objectName, RemoteViews middleViews, PendingIntent clickIntent,
                                boolean flag, PendingIntent showIntent) {
        // clickIntent becomes the left button's action and showIntent the right one's. The
        // resulting views travel as the extra views next to middleViews.
        RemoteViews buttonViews = buildRemoteViews(clickIntent, showIntent);
        widgetManager.updateGadgetWithExtraViews(objectName, middleViews, clickIntent, flag, showIntent, buttonViews);
    }

    @Override
    protected void addGadgetView(String objectName, int contentId, RemoteViews clickViews,
                                 Intent clickIntent, boolean flag, boolean flag2, PendingIntent showIntent) {
        // Only the name and content id reach the widget manager. The views, intents and flags
        // given to this method are replaced by null and false.
        widgetManager.registerGadgetCompat(objectName, contentId, null, false, null);
    }

    // greys out a button without an intent, otherwise attaches the click intent
    private void bindButton(RemoteViews views, int textId, int iconId, int buttonId, PendingIntent intent) {
        if (intent == null) {
            views.setImageViewResource(iconId, resourceMap.get(iconId));
            views.setTextColor(textId, ContextCompat.getColor(context, 2131099848));
        } else {
            views.setOnClickPendingIntent(buttonId, intent);
        }
    }

    private RemoteViews buildRemoteViews(PendingIntent leftIntent, PendingIntent rightIntent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), VIEW_LAYOUT);
        bindButton(views, TEXT_LEFT_ID, ICON_LEFT_ID, BUTTON_LEFT_ID, leftIntent);
        bindButton(views, TEXT_RIGHT_ID, ICON_RIGHT_ID, BUTTON_RIGHT_ID, rightIntent);
        return views;
    }
}
