/*
 * Decides whether the user's interest words need resending and, if so, sends the whole current
 * list to a feed service. hasInterests combines three signals: syncWords diffs the live words
 * against the bases stored by WordDao and deletes stale bases, getRecentWords returns what
 * WordDao.loadStaleWords gives for a 30-day cutoff, and getPendingWords finds entries with no
 * embedding. updateInterests runs that check, then sendInterests joins, URL-encodes and stores the
 * words and starts the feed service. Because syncWords deletes rows, even the check changes stored
 * state.
 */
package app.interests2;

import app.advertising.AdvertisingId;
import app.device2.BuildCheck;
import app.device2.Logger2;
import app.feed.FeedContentIntent;
import app.interests.ParcelableRecord;
import app.interests.WordDao;

import android.content.Context;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.cdl.content.feed.FeedServiceManager;
import jp.co.welrirel.android.environment.db.contact.InterestsColumns;

public abstract class InterestsManager {
    // Private
    private static List getPendingWords(Context context) {
        List list = new ArrayList();
        List pendingWordDataList = WordDao.loadWordEntries(context);
        HashMap wordEmbeddingMap = WordDao.loadEmbeddingMap(context);

        // Only entries with type 0 and index 0 whose name is absent from the embedding map are
        // kept; the map is loaded once before the loop.
        for (ParcelableRecord wordData : (List<ParcelableRecord>) pendingWordDataList) {
            if (wordData.getType() == 0 && wordData.getIndex() == 0 && !wordEmbeddingMap.containsKey(wordData.getName())) {
                list.add(wordData.getName());
            }
        }
        return list;
    }

    private static List getRecentWords(Context context) {
        return WordDao.loadStaleWords(context, System.currentTimeMillis() - 2592000000L); // 30 * 86400000
    }

    private static List syncWords(Context context) {
        ArrayList result = new ArrayList();
        List currentWordList = loadInterestWords(context);
        List storedWordList = WordDao.loadDistinctBases(context);

        // With no live words every stored base is deleted and an empty list returned; with nothing
        // stored the live list itself is returned; otherwise the result is the symmetric
        // difference. Example: live [a, b], stored [b, c] gives [a, c] and deletes base c.
        if (currentWordList.size() == 0) {
            for (String w : (List<String>) storedWordList) {
                WordDao.deleteByBase(context, w);
            }
        } else if (storedWordList.size() == 0) {
            return currentWordList;
        } else {
            // indexOf scans the other list for each word, and a live word listed twice but not
            // stored is added twice.
            for (String w : (List<String>) currentWordList) {
                if (storedWordList.indexOf(w) < 0) {
                    result.add(w);
                }
            }
            for (String w : (List<String>) storedWordList) {
                if (currentWordList.indexOf(w) < 0) {
                    WordDao.deleteByBase(context, w);
                    result.add(w);
                }
            }
        }
        return result;
    }

    private static List loadInterestWords(Context context) {
        ArrayList list = new ArrayList();
        // When BuildCheck.isDisabled() is true the words come from the provider's INTERESTS_WORD
        // column, dropping null and empty values; otherwise from the four default slots of
        // app.db.InterestsManager, a different class with the same simple name, dropping empty
        // values. A null cursor leaves the list empty.
        if (BuildCheck.isDisabled()) {
            String[] selection = new String[]{"INTERESTS_WORD"};
            Cursor interestsCursor = context.getContentResolver().query(InterestsColumns.CONTENT_URI, selection, null, null, null);

            if (interestsCursor != null) {
                if (interestsCursor.moveToFirst()) {
                    do {
                        String temp = interestsCursor.getString(0);
                        if (temp != null && temp.length() != 0) {
                            list.add(temp);
                        }
                    } while (interestsCursor.moveToNext());
                }
                interestsCursor.close();
            }
        } else {
            for (int i = 0; i < 4; i++) {
                String temp = app.db.InterestsManager.getDefaultInterest(context, i);
                if (!temp.isEmpty()) {
                    list.add(temp);
                }
            }
        }
        return list;
    }

    private static boolean sendInterests(Context context, List list) {
        String word = null;
        for (int i = 0; i < list.size(); i++) {
            String w = (String) list.get(i);
            if (w != null && !w.isEmpty()) {
                // Commas inside a word become spaces so the comma stays the separator: ["a,b",
                // "c"] joins to "a b,c", which URL-encodes to "a+b%2Cc".
                w = w.replaceAll(",", " ");
                if (word == null) {
                    word = w;
                } else {
                    word = word + "," + w;
                }
            }
        }
        Logger2.debug("InterestsManager", "word : " + word);
        // With no usable word all stored word records are cleared and nothing is sent.
        if (word == null) {
            WordDao.clearAll(context);
            return false;
        }
        try {
            word = URLEncoder.encode(word, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.errorWithTrace("InterestsManager", e.getClass().getName(), e);
            return false;
        }
        // The encoded list becomes the word parameter of the interests.sharp feed, stored before
        // the service start is requested for that feed with the advertising ID.
        FeedServiceManager.getInstance().storeParam(context, "interests.sharp", null, "word", word);
        context.startService(new FeedContentIntent(context, "interests.sharp", null, AdvertisingId.getAdvertisingId(context)));
        return true;
    }

    // Public
    public static boolean hasInterests(Context context) {
        // True when any source yields a word; the lists are concatenated without removing
        // duplicates.
        List combinedList = new ArrayList();
        for (String w : (List<String>) syncWords(context)) {
            combinedList.add(w);
        }
        for (String w : (List<String>) getRecentWords(context)) {
            combinedList.add(w);
        }
        combinedList.addAll(getPendingWords(context));
        return combinedList.size() != 0;
    }

    public static boolean updateInterests(Context context) {
        if (hasInterests(context)) {
            // Sends the full current list from a fresh loadInterestWords call, not only the
            // changed words that hasInterests found.
            return sendInterests(context, loadInterestWords(context));
        }
        return false;
    }
}
