package jp.co.welrirel.android.emopar.brain.planner.carelist;

import app.db.CareListRepository;

import app.util.DateUtils;
import app.util.DebugLog;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.environment.db.contact.CareList;
import jp.co.welrirel.android.environment.db.data.CareListSuggestItem;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

class CareListDoneTodoManager {
    private Context context;
    private ContentObserver observer;
    private HandlerThread handlerThread;

    CareListDoneTodoManager(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty list when the asset cannot be read; retSuggest is only that empty result.
     */
    private List buildNearWordSuggestions(List todos) {
        List nearSuggests = new ArrayList();
        List doneItems = new ArrayList();
        HashMap nearWords = new HashMap();
        ArrayList retSuggest = new ArrayList();

        try {
            AssetManager assetManager = context.getAssets();
            InputStream df = assetManager.open("near_word.csv");
            BufferedReader br = new BufferedReader(new InputStreamReader(df));

            // each line: group key, followed by the words belonging to it
            String line;
            while ((line = br.readLine()) != null) {
                String[] s = line.split(",");
                ArrayList words = new ArrayList();
                // A line without commas, e.g. an empty line, gives a group with no words, which
                // can never match a title.
                words.addAll(Arrays.asList(s).subList(1, s.length));
                nearWords.put(s[0], words);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return retSuggest;
        }

        int count = 0;
        Iterator todoIterator = todos.iterator();

        while (todoIterator.hasNext()) {
            CareListTodoItem doneTodo = (CareListTodoItem) todoIterator.next();
            String title = doneTodo.getTitle();
            ++count;
            if (doneTodo.getStatus() == 1) {
                doneItems.add(title);
                continue;
            }

            // first group that has a word contained in the title
            Map.Entry<String, ArrayList> entry = null;
            // HashMap order is unspecified, so a title holding words from several groups is
            // assigned to whichever group iteration reaches first.
            Iterator entryIterator = nearWords.entrySet().iterator();
            while (entry == null && entryIterator.hasNext()) {
                Map.Entry<String, ArrayList> candidate = (Map.Entry<String, ArrayList>) entryIterator.next();
                Iterator wordIterator = candidate.getValue().iterator();

                while (wordIterator.hasNext()) {
                    String word = (String) wordIterator.next();
                    if (title.contains(word)) {
                        entry = candidate;
                        break;
                    }
                }
            }

            if (entry == null || doneItems.contains(entry.getKey())) {
                continue;
            }

            long pastTimestamp = doneTodo.getFinishTimestamp();
            long futureTimestamp = doneTodo.getFinishTimestamp();
            int matchCount = 1;

            for (int i = count; i < todos.size(); ++i) {
                CareListTodoItem cmpTodo = (CareListTodoItem) todos.get(i);
                Iterator wordIterator = entry.getValue().iterator();

                while (wordIterator.hasNext()) {
                    String word = (String) wordIterator.next();
                    if (!cmpTodo.getTitle().contains(word)) {
                        continue;
                    }
                    if (cmpTodo.getStatus() == 1) {
                        doneItems.add(entry.getKey());
                        matchCount = 0;
                        break;
                    }

                    long finishTimestamp = cmpTodo.getFinishTimestamp();
                    if (pastTimestamp > finishTimestamp) {
                        pastTimestamp = finishTimestamp;
                    }

                    if (futureTimestamp < finishTimestamp) {
                        futureTimestamp = finishTimestamp;
                    }
                    ++matchCount;
                    break;
                }
                if (matchCount == 0) {
                    break;
                }
            }

            if (matchCount >= 2) {
                doneItems.add(entry.getKey());
                --matchCount;
                // average interval between occurrences
                long interval = (futureTimestamp - pastTimestamp) / matchCount;
                String periodText = CareListUtil.getRelativeDayLabel(context, interval) + context.getString(2131886449);
                Calendar today = Calendar.getInstance();
                long today_timestamp = today.getTimeInMillis();
                today.setTimeInMillis(futureTimestamp + interval);
                DateUtils.clearTimeOfDay(today);
                // The window runs from 7 days before the midnight of the next expected finish to
                // 14 days after it: in the example above, from day 15 to day 36.
                today.add(Calendar.DAY_OF_MONTH, -7);
                long startTimestamp = today.getTimeInMillis();
                today.add(Calendar.DAY_OF_MONTH, 21);
                long endTimestamp = today.getTimeInMillis();
                // A window that already ended before now yields no suggestion, though the group
                // stays marked as handled.
                if (endTimestamp < today_timestamp) {
                    continue;
                }

                CareListSuggestItem item = new CareListSuggestItem(-1L, entry.getKey(), periodText, startTimestamp, endTimestamp, "nearWordPeriodicTodo", 1);
                nearSuggests.add(item);
            }
        }
        return nearSuggests;
    }

    private List buildPeriodicSuggestions(List todos) {
        List periodicSuggests = new ArrayList();
        List doneItems = new ArrayList();
        int count = 0;
        Iterator todoIterator = todos.iterator();

        while (todoIterator.hasNext()) {
            CareListTodoItem doneTodo = (CareListTodoItem) todoIterator.next();
            String title = doneTodo.getTitle();
            ++count;
            if (doneTodo.getStatus() == 1) {
                doneItems.add(title);
                continue;
            }
            if (doneItems.contains(title)) {
                continue;
            }

            // Min and max are tracked rather than first and last, so the order of finish
            // timestamps in the list does not matter.
            long pastTimestamp = doneTodo.getFinishTimestamp();
            long futureTimestamp = doneTodo.getFinishTimestamp();
            int matchCount = 1;

            // later todos with the same title; one with status 1 cancels the suggestion
            for (int i = count; i < todos.size(); ++i) {
                CareListTodoItem cmpTodo = (CareListTodoItem) todos.get(i);
                if (title.equals(cmpTodo.getTitle())) {
                    if (cmpTodo.getStatus() == 1) {
                        doneItems.add(title);
                        matchCount = 0;
                        break;
                    }

                    long finishTimestamp = cmpTodo.getFinishTimestamp();
                    if (pastTimestamp > finishTimestamp) {
                        pastTimestamp = finishTimestamp;
                    }

                    if (futureTimestamp < finishTimestamp) {
                        futureTimestamp = finishTimestamp;
                    }
                    ++matchCount;
                }
            }

            // A title seen only once gives matchCount 1 and no suggestion; from two on the gap
            // average and window follow the same arithmetic as the near-word builder, e.g.
            // finishes 10 days apart give a 10-day interval and a window around day +20 from the
            // first.
            if (matchCount >= 2) {
                doneItems.add(title);
                --matchCount;
                long interval = (futureTimestamp - pastTimestamp) / matchCount;
                String periodText = CareListUtil.getRelativeDayLabel(context, interval) + context.getString(2131886449);
                Calendar today = Calendar.getInstance();
                long timestamp = today.getTimeInMillis();
                today.setTimeInMillis(futureTimestamp + interval);
                DateUtils.clearTimeOfDay(today);
                today.add(Calendar.DAY_OF_MONTH, -7);
                long startTimestamp = today.getTimeInMillis();
                today.add(Calendar.DAY_OF_MONTH, 21);
                long endTimestamp = today.getTimeInMillis();
                if (endTimestamp < timestamp || title == null) {
                    continue;
                }

                CareListSuggestItem item = new CareListSuggestItem(-1L, title, periodText, startTimestamp, endTimestamp, "periodicTodo", 1);
                periodicSuggests.add(item);
            }
        }
        return periodicSuggests;
    }

    private List buildPastSuggestions(long today_timestamp) {
        List pastSuggests = new ArrayList();
        List today_todos = CareListRepository.findTodoItems(context, null, null, 1, null);
        List todayTitles = new ArrayList();
        Iterator todayIterator = today_todos.iterator();

        while (todayIterator.hasNext()) {
            CareListTodoItem todaysDoneTodo = (CareListTodoItem) todayIterator.next();
            String title = todaysDoneTodo.getTitle();
            todayTitles.add(title);
        }

        Calendar periodToday = Calendar.getInstance();
        periodToday.setTimeInMillis(today_timestamp);
        DateUtils.clearTimeOfDay(periodToday);
        // Trace: midnight of the given day plus 1 day is tomorrow, plus 3 more is the suggestion
        // end 4 days out, minus 33 gives 29 days before the given day.
        periodToday.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrow_timestamp = periodToday.getTimeInMillis();
        periodToday.add(Calendar.DAY_OF_MONTH, 3);
        long suggestEnd = periodToday.getTimeInMillis();
        // one-day window 29 days before the given day
        periodToday.add(Calendar.DAY_OF_MONTH, -33);
        long pastRangeStart = periodToday.getTimeInMillis();
        periodToday.add(Calendar.DAY_OF_MONTH, 1);
        long pastRangeEnd = periodToday.getTimeInMillis();
        List pastTodos = CareListRepository.findTodoItems(context, null, null, 2, null);
        Iterator pastIterator = pastTodos.iterator();

        while (pastIterator.hasNext()) {
            CareListTodoItem doneTodo = (CareListTodoItem) pastIterator.next();
            if (todayTitles.contains(doneTodo.getTitle()) || "from_suggest-season".equals(doneTodo.getType())) {
                continue;
            }

            long pastTimestamp = doneTodo.getFinishTimestamp();
            if (pastRangeStart <= pastTimestamp && pastTimestamp < pastRangeEnd) {
                String suggestText = context.getString(2131886137);
                // Each past suggestion is shown from tomorrow's midnight until the end of the
                // fourth day out.
                CareListSuggestItem item = new CareListSuggestItem(-1L, doneTodo.getTitle(), suggestText, tomorrow_timestamp, suggestEnd, "pastTodo", 1);
                pastSuggests.add(item);
            }
        }
        return pastSuggests;
    }

    private void updateNearWordSuggestions(List todos) {
        List nearWordSuggests = buildNearWordSuggestions(todos);
        List periodicTdRegList = CareListRepository.getSuggestItems(context, "nearWordPeriodicTodo");
        // Stored near-word suggestions that do not equal any freshly built one are deleted; equal
        // ones are left in place.
        CareListUtil.removeUnmatched(context, periodicTdRegList, nearWordSuggests);
    }

    private void updatePeriodicSuggestions(List todos) {
        List periodicSuggests = buildPeriodicSuggestions(todos);
        List periodicTdRegList = CareListRepository.getSuggestItems(context, "periodicTodo");
        CareListUtil.removeUnmatched(context, periodicTdRegList, periodicSuggests);
    }

    void updatePastSuggestions(long today_timestamp) {
        List pastSuggests = buildPastSuggestions(today_timestamp);
        List pastTdRegList = CareListRepository.getSuggestItems(context, "pastTodo");
        // Past suggestions are reconciled more gently: only stored items whose title reappears
        // with different contents are deleted.
        CareListUtil.reconcileSuggestions(context, pastTdRegList, pastSuggests);
    }

    public void start() {
        DebugLog.debugLog("CareListDoneTodoManage", "start");
        List todos = CareListRepository.findTodoItems(context, null, null, null, null);
        updatePeriodicSuggestions(todos);
        updateNearWordSuggestions(todos);
        handlerThread = new HandlerThread("CareListDoneTodo");
        handlerThread.start();
        // The observer is created on each start, after stop has released the previous one.
        if (observer == null) {
            // onChange runs on the HandlerThread's looper, so rebuilds after a data change happen
            // off the caller's thread.
            observer = new ContentObserver(new Handler(handlerThread.getLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    List todos = CareListRepository.findTodoItems(context, null, null, null, null);
                    updatePeriodicSuggestions(todos);
                    updateNearWordSuggestions(todos);
                }
            };
        }

        context.getContentResolver().registerContentObserver(CareList.URI_CARELIST_TODO, true, observer);
    }

    /**
     * Must follow start(), because handlerThread is only set there.
     */
    public void stop() {
        DebugLog.debugLog("CareListDoneTodoManage", "stop");
        context.getContentResolver().unregisterContentObserver(observer);
        // Clearing the field makes the next start build a fresh observer bound to the new
        // HandlerThread.
        observer = null;
        handlerThread.quit();
    }

}
