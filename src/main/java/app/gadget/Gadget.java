/*
 * Declares a gadget's calls: start, pause and clear; filling RemoteViews from a card list at a
 * position; choosing a text animation type; a name; and an update request.
 */
package app.gadget;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder;

public interface Gadget {

    void start();

    void pause();

    void clear();

    void updateRemoteViews(RemoteViews remoteViews, PendingIntent pendingIntent, List cards, int position, boolean swipe_look);
    
    boolean setAnimationType(StringAnimationBuilder.StringAnimationType stringAnimationType);

    String getName();

    void requestUpdate();
}
