/*
 * Turns every visit event in the preloaded bucket for baseTime into its own VisitPlaceBubbleData
 * and registers it as a listener. A null or empty bucket adds nothing.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.facility.CloudVisitEvent;

import app.history2.VisitLogPreLoader;

import app.history2.ListenerHolder;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

public class VisitPlaceBubbleList extends ListenerHolder {
    @Override
    public void notifyRecorded(@NonNull Context ctx, int levelResId, long baseTime) {

        List result = VisitLogPreLoader.getInstance().getBucket(baseTime);
        if (result == null || result.size() == 0) {
            return;
        }

        VisitPlaceBubbleData runtime = null;
        for (Object entry : result) {
            runtime = new VisitPlaceBubbleData();
            // Each entry is cast to CloudVisitEvent, so the bucket must hold only that type.
            runtime.bindPlace(ctx, (CloudVisitEvent)entry);

            addListener(runtime);
        }
    }
}
