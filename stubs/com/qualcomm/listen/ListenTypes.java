package com.qualcomm.listen;

import app.keywords.KeywordCounts;
import app.keywords.UserKeywordRecord;

/**
 * Stand-in for the outside voice-trigger SDK's ListenTypes, which no registry serves: only the
 * sound-model holders that the app reads and parcels.
 */
public class ListenTypes {

    /**
     * Base holder of three public ints that start at zero and are never validated.
     */
    public abstract static class SoundModelInfo {
        public int a;
        public int b;
        public int c;
    }

    /**
     * Adds keyword counts and keyword records to the base info; all fields are public and unchecked.
     */
    public abstract static class SVASoundModelInfo extends SoundModelInfo {
        public KeywordCounts d;
        public UserKeywordRecord[] e;
    }
}
