/*
 * Keeps one in-memory list of up to 50 gadget records, oldest first, with every method guarded by
 * the class lock. addToHistory first hands the gadget's data to WidgetGadgetData. It then skips
 * classes whose simple name appears in GadgetManager.allGadgetClasses and records with empty text.
 * An earlier matching record is replaced, so each gadget shows once, at its newest position.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.homewidget.WidgetGadgetData;

/**
 * ガジェットの表示履歴を保持する履歴クラス
 */
public class GadgetBubbleHistory {

    /** ガジェットの表示履歴数 */
    private static final int MAX_ENABLE_HISTORY_COUNT = 50;

    /** history of gadgets which were shown as a bubble ascending */
    private static ArrayList history = new ArrayList();

    public static synchronized void addToHistory(Context context, String className, Intent intent, int priority, RemoteViews views, String gadgetName) {

        WidgetGadgetData.getInstance().setData(gadgetName, views, intent);

        boolean isWidget = false;
        for (Class gadget : GadgetManager.allGadgetClasses) {
            // Only the part after the last dot is compared with simple names, so "a.b.Foo" matches
            // a class named Foo. A name with no dot is compared whole.
            String cls = className.substring(className.lastIndexOf(".") + 1, className.length());
            if (cls.equals(gadget.getSimpleName())) {
                isWidget = true;
                break;
            }
        }
        if (isWidget) {
            return;
        }

        GadgetBubbleHistoryData newData = new GadgetBubbleHistoryData(context, className, intent, priority, views, gadgetName);
        if (newData.isEmpty()) {
            return;
        }

        // Only the first matching record is removed. The loop has to stop right after the removal,
        // because iterating an ArrayList after changing it throws.
        for (GadgetBubbleHistoryData data : (ArrayList<GadgetBubbleHistoryData>) history) {
            if (data.isSameAs(newData)) {
                DebugLog.debugLog("ShownGadgetHistory", "found same gadget in history.");
                history.remove(data);
                break;
            }
        }

        // Appending puts the newest record last, so when a 51st record arrives, index 0 (the
        // oldest) is dropped.
        history.add(newData);
        if (history.size() > MAX_ENABLE_HISTORY_COUNT) {
            history.remove(0);
        }

    }

    /**
     * ガジェットの表示履歴をクリアする。
     */
    public static synchronized void clear( ) {
        history.clear();
    }

    /**
     * Returns the live list itself, not a copy, so holders see later additions, removals and
     * clears.
     */
    public static synchronized List getHistory() {
        return history;
    }
}
