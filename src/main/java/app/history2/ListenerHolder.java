/*
 * Base for holders of a listener list, with the recording notification left to subclasses.
 */
package app.history2;

import android.content.Context;

import java.util.ArrayList;

import jp.co.welrirel.android.emopar.deck.emolog.BubbleData;

public abstract class ListenerHolder {
    ArrayList listeners;

    public ListenerHolder() {
        listeners = new ArrayList();
    }

    public void addListener(BubbleData bubbleData) {
        // Duplicates are detected with equals and skipped.
        if (!listeners.contains(bubbleData)) {
            listeners.add(bubbleData);
        }
    }

    public abstract void notifyRecorded(Context context, int value, long time);

    public ArrayList getListeners() {
        // The live list is returned, so changes made by the caller affect the holder.
        return listeners;
    }
}
