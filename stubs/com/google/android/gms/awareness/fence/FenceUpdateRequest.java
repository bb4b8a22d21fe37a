/*
 * This stub keeps the fences, intents and removed keys in public mutable collections that
 * FenceClient reads; the library's request exposes none of them.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (see com.google.android.gms.awareness.Awareness): fences to add and keys to remove.
 */
public class FenceUpdateRequest {
    public final Map<String, AwarenessFence> added = new HashMap<>();
    public final Map<String, PendingIntent> intents = new HashMap<>();
    public final List<String> removed = new ArrayList<>();

    public static class Builder {
        private final FenceUpdateRequest request = new FenceUpdateRequest();

        public Builder addFence(String key, AwarenessFence fence, PendingIntent intent) {
            request.added.put(key, fence);
            request.intents.put(key, intent);
            return this;
        }

        public Builder removeFence(String key) {
            request.removed.add(key);
            return this;
        }

        public FenceUpdateRequest build() {
            return request;
        }
    }
}
