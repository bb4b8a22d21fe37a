package app.db;

import android.content.Context;

import app.device2.Logger2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.HotVectorData;

/**
 * Keeps a store of 200-element embeddings. Each new embedding either starts a new hot vector or is
 * folded into every stored vector it resembles, and those vectors are combined into one.
 */
public abstract class HotVectorManager {

    /**
     * Save embedding vector for a given GUID, triggering async merge
     *
     * @param context Application context
     * @param guid    Unique identifier for the vector
     * @param vector  Vector data to store (only 200-element vectors are used)
     */
    public static void saveEmbedding(Context context, String guid, List vector) {
        try {
            HashMap map = new HashMap();
            // Vectors of any other length are dropped, but the merge thread still starts with an
            // empty map. The 30-day cleanup therefore runs on every call.
            if (vector.size() == 200) {
                map.put(guid, vector);
            }
            startMergeThread(context, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Launch background thread to merge embeddings
     *
     * @param context  Application context
     * @param embedMap Source embeddings to merge
     */
    public static void startMergeThread(Context context, HashMap embedMap) {
        try {
            // Each call starts its own thread. Merges run one at a time.
            new Thread(() -> {
                // Execute merge operation on dedicated thread
                synchronized (HotVectorManager.class) {
                    mergeNewEmbeddings(context, embedMap);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accumulate target vector with scaled source vector
     *
     * @param target Vector to modify in place
     * @param source Vector to add (scaled by count)
     * @param count  Scaling factor for source vector
     */
    private static void addScaledVector(List target, List source, int count) {
        int minSize = Math.min(target.size(), source.size());
        for (int i = 0; i < minSize; i++) {
            // Elements are cast to float, so the lists must hold Float values. Example: target
            // 0.1, source 0.2 and count 3 give 0.7.
            float val1 = (float) target.get(i);
            val1 += count * (float) source.get(i);
            target.set(i, val1);
        }
    }

    /**
     * Calculate dot product between two vectors
     *
     * @param vec1 First vector
     * @param vec2 Second vector
     * @return Scalar product of the two vectors
     */
    private static float dotProduct(List vec1, List vec2) {
        float result = 0.0f;
        // Extra elements of the longer vector are ignored. The sum reads as cosine similarity
        // against the 0.85 threshold only when both vectors have unit length.
        int minSize = Math.min(vec1.size(), vec2.size());
        for (int i = 0; i < minSize; i++) {
            result += (float) vec1.get(i) * (float) vec2.get(i);
        }
        return result;
    }

    /**
     * Convert stored vectors to map for lookup
     *
     * @param context Application context
     * @return HashMap mapping vector IDs to vector data
     */
    public static HashMap getEmbeddingMap(Context context) {
        HashMap result = new HashMap();
        try {
            List hotVectors = HotVectorDao.getHotVectors(context);
            for (HotVectorData vectorData : (List<HotVectorData>) hotVectors) {
                // Keys are the hot-vector id as a string. Vectors whose length is not 200 are left
                // out.
                if (vectorData.vector.size() == 200) {
                    result.put(String.valueOf(vectorData.id), vectorData.vector);
                }
            }
            Logger2.debug("HotVectorManager", "getEmbeddingMap hvSize=" + result.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Remove stale hot vectors, then merge new embeddings with the remaining ones
     * using a dot-product similarity threshold
     *
     * @param context  Application context
     * @param embedMap HashMap containing new embeddings to integrate
     */
    private static void mergeNewEmbeddings(Context context, HashMap embedMap) {
        // Clean up old embeddings older than 30 days
        long cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
        // Stale rows are deleted before the read, so they cannot absorb a new embedding.
        HotVectorDao.deleteHotVectorsBefore(context, cutoffTime);

        List existingVectors = HotVectorDao.getHotVectors(context);
        Logger2.debug("HotVectorManager", "addNewsMap before_create hvSize=" + existingVectors.size());

        mergeEmbeddings(context, existingVectors, embedMap);
    }

    /**
     * Perform L2 normalization on a vector
     *
     * @param vector The vector to normalize
     */
    private static void normalizeVector(List vector) {
        float sumSquares = 0.0f;
        for (int i = 0; i < vector.size(); i++) {
            float val = (float) vector.get(i);
            sumSquares += (val * val);
        }
        // An all-zero vector gives a norm of 0, and the division then yields NaN elements.
        float norm = (float) Math.sqrt(sumSquares);
        for (int i = 0; i < vector.size(); i++) {
            vector.set(i, (float) vector.get(i) / norm);
        }
    }

    /**
     * Merge source embeddings into existing vectors based on similarity threshold
     *
     * @param context      Application context for database operations
     * @param existingList Current vectors in database
     * @param sourceMap    HashMap containing new embeddings to process
     */
    private static void mergeEmbeddings(Context context, List existingList, HashMap sourceMap) {
        // New ids continue from the largest stored id. Ids freed by deletions are not reused.
        int maxId = 0;
        for (HotVectorData item : (List<HotVectorData>) existingList) {
            if (item.id > maxId) {
                maxId = item.id;
            }
        }
        Logger2.debug("HotVectorManager", "max id=" + maxId);

        final float THRESHOLD = 0.85f;
        for (Object entryObj : sourceMap.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            String guid = (String) entry.getKey();
            List embedding = (List) entry.getValue();

            List matchingVectors = new ArrayList();
            // existingList is not refreshed inside the loop. Vectors inserted for earlier entries
            // are not candidates, while matches deleted for earlier entries still are.
            for (HotVectorData existingVector : (List<HotVectorData>) existingList) {
                float similarity = dotProduct(embedding, existingVector.vector);
                if (similarity > THRESHOLD) {
                    matchingVectors.add(existingVector);
                }
            }

            if (matchingVectors.size() == 0) {
                // Create new vector entry
                int newId = maxId + 1;
                maxId = newId;
                HotVectorData newObj = new HotVectorData();
                newObj.id = newId;
                newObj.vector = embedding;
                newObj.count = 1;
                newObj.modifyDate = new Date(System.currentTimeMillis());
                newObj.guidList = new ArrayList();
                newObj.guidList.add(guid);
                HotVectorDao.insertHotVector(context, newObj);
                Logger2.debug("HotVectorManager", "add new hvId=" + newId + " new guid=" + guid);
            } else {
                // Merge into existing vector
                HotVectorData targetVector = (HotVectorData) matchingVectors.get(0);
                // The merged vector is the caller's embedding list, modified in place. It becomes
                // embedding + sum(count * match), so matches with counts 2 and 3 give a totalCount
                // of 6.
                List mergedVector = embedding;
                int totalCount = 1;
                List combinedGuids = new ArrayList();
                Date mergeDate = new Date(System.currentTimeMillis());

                for (HotVectorData match : (List<HotVectorData>) matchingVectors) {
                    addScaledVector(mergedVector, match.vector, match.count);
                    totalCount += match.count;
                    combinedGuids.addAll(match.guidList);
                    Logger2.debug("HotVectorManager", "modify hvId=" + match.id + " guid=" + match.guidList);
                }

                // Normalize the combined vector
                normalizeVector(mergedVector);
                combinedGuids.add(guid);

                targetVector.vector = mergedVector;
                targetVector.count = totalCount;
                targetVector.modifyDate = mergeDate;
                targetVector.guidList = combinedGuids;

                // Update target and clean up others
                matchingVectors.remove(targetVector);

                // The first match keeps its id and receives the combined data. The other matches
                // are deleted, and their guids carry over into the target's list.
                HotVectorDao.updateHotVector(context, targetVector);
                for (HotVectorData match : (List<HotVectorData>) matchingVectors) {
                    HotVectorDao.deleteHotVector(context, match);
                    Logger2.debug("HotVectorManager", "combine hvId=" + match.id + " to hvId=" + targetVector.id);
                }
                Logger2.debug("HotVectorManager", "modify new hvId=" + targetVector.id + " new guid=" + guid);
            }
        }
    }
}
