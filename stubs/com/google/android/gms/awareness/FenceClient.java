/*
 * This stub only stores the fences in static maps, whereas Play services fire each fence's
 * PendingIntent when its state changes.
 */
package com.google.android.gms.awareness;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (see Awareness): keeps the registered fences by key.
 */
public class FenceClient {
    private static final Map<String, AwarenessFence> FENCES = new HashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new HashMap<>();

    public Task<Void> updateFences(FenceUpdateRequest request) {
        synchronized (FENCES) {
            for (String key : request.removed) {
                FENCES.remove(key);
                INTENTS.remove(key);
            }
            for (Map.Entry<String, AwarenessFence> e : request.added.entrySet()) {
                FENCES.put(e.getKey(), e.getValue());
                INTENTS.put(e.getKey(), request.intents.get(e.getKey()));
            }
        }
        return Tasks.forResult(null);
    }
}
