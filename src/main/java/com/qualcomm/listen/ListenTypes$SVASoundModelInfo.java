package com.qualcomm.listen;

import app.keywords.KeywordCounts;
import app.keywords.UserKeywordRecord;

/**
 * Adds keyword counts and keyword records to the base info; all fields are public and unchecked.
 */
public abstract class ListenTypes$SVASoundModelInfo extends ListenTypes$SoundModelInfo {
    public KeywordCounts d;
    public UserKeywordRecord[] e;
}
