/*
 * Scores every loaded news item for user interest and stores, per item, an int score, the word
 * that contributed most and a category number. updateInterests gathers word entries, word,
 * proper-noun and hot-word embeddings, news records and their embeddings, the home city, element
 * and search keywords and viewed keywords, and turns the home city and keywords into
 * ParcelableRecord entries. updatePoints matches each embedding set against the news embeddings by
 * dot product, inverts the results into maps keyed by news id, then runs computeInterestPoints and
 * boostByTitle for each item before writing through NewsQueries. Category numbers map to names
 * through a fixed list offset by 2.
 */
package app.db;

import android.content.Context;

import app.citycode.CityCodeExplorer;
import app.device2.Logger2;
import app.interests.ParcelableRecord;
import app.interests.WordDao;
import app.util.DebugLog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;
import jp.co.welrirel.android.environment.db.data.NewsKeyword;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import jp.co.welrirel.android.environment.db.data.ViewNewsKeyword;

/**
 * ニュースの興味度計算
 */

public abstract class NewsInterestsCalculator {

    /**
     * Names are indexed from 2: "home" is 2 and "search" is 8, so the order here defines the
     * stored numbers and inserting a name shifts every later one.
     */
    private final static List categories = Arrays.asList("home", "emomemo", "schedule", "homecountry", "season", "photo", "search");

    /**
     * Every interest word with index 0 and type 0 whose title occurs as a substring of the news
     * title adds 10,000,000 plus its level squared, e.g. level 30 adds 10,000,900. Each match
     * overwrites word and category, so the last match in list order wins; with no list, news or
     * title the original result comes back unchanged.
     */
    private static InterestResult boostByTitle(List<ParcelableRecord> interestWords, NewsRecord news, InterestResult origin) {
        if (interestWords == null || news == null) {
            return origin;
        }

        String title = news.getTitle();

        if (title == null) {
            return origin;
        }

        int finalPoint = origin.getScore();
        String finalWord = origin.getWord();
        int finalCategory = origin.getCategory();

        for (ParcelableRecord interestWord : interestWords) {
            if ((interestWord.getIndex() == 0) && interestWord.getType() == 0 && title.indexOf(interestWord.getTitle()) >= 0) {
                finalPoint += 10000000 + interestWord.getLevel() * interestWord.getLevel();
                finalWord = interestWord.getTitle();
                finalCategory = interestWord.getCount();
            }
        }

        return new InterestResult(finalPoint, finalWord, finalCategory);
    }

    /**
     * Builds the base score for one news item. Each closest-word and hot-word entry adds about
     * 10,000,000 plus 1000 times its similarity, each proper noun 1,000,000 plus the same, and
     * keyword matches smaller amounts. The reported word is the highest-scoring candidate, tracked
     * in maxIndexStep1; with no match the result is score 0, word null, category -1.
     */
    private static InterestResult computeInterestPoints(List<ParcelableRecord> wordEntries, List<ViewNewsKeyword> viewKeywords, HashMap<Integer, List<NewsKeyword>> newsKeywords, List<Map.Entry<String, Double>> closestWords, List<Map.Entry<String, Double>> closestPropers, List<Map.Entry<String, Double>> closestHotWords) {
        int finalPoint = 0;
        String finalWord = null;
        int finalCategory = -1;

        int step1 = 10000000;
        int maxIndexStep1 = 0;
        int step2 = 1000000;
        ArrayList<String> wordKeys = new ArrayList<String>();

        if(closestWords != null) {
            for (Map.Entry<String, Double> closestWord : closestWords) {
                double point = (double) closestWord.getValue()* 1000 + step1 ;
                if ( maxIndexStep1 < point ) {
                    maxIndexStep1 = (int)point;
                    finalWord = closestWord.getKey();
                    finalCategory = 0;
                }
                // The compound assignment narrows the double sum to int, dropping the fraction and
                // clamping at Integer.MAX_VALUE instead of wrapping; a word at 0.8 and a hot word
                // at 0.9 give about 20,001,700.
                finalPoint += point;
            }
        }

        if (closestPropers != null) {
            for (Map.Entry<String, Double> closestProper : closestPropers) {
                double point = (double) closestProper.getValue()* 1000 + step2 ;
                Logger2.debug("NewsInterestsCalculator", "properNoun point:" + point);
                // With a tenfold smaller base, a proper noun becomes the word only when no
                // closest-word entry was seen, and a later hot word can still replace it; ties
                // keep the earlier entry.
                if ( maxIndexStep1 < point ) {
                    finalWord = closestProper.getKey();
                    maxIndexStep1 = (int)point;
                    finalCategory = 0;
                }
                finalPoint += point;
            }
        }

        if (closestHotWords != null) {
            for (Map.Entry<String, Double> hotVector : closestHotWords) {
                double point = (double) hotVector.getValue() * 1000 + step1;
                DebugLog.debugLog( "NewsInterestsCalculator", "hot vector key=" + hotVector.getKey() + " point=" + point );
                if ( maxIndexStep1 < point ) {
                    finalWord = hotVector.getKey();
                    maxIndexStep1 = (int)point;
                    finalCategory = 0;
                }
                finalPoint += point;
            }
        }

        if ( newsKeywords != null ) {
            // viewKeywords must be non-null whenever newsKeywords is; its keywords are matched by
            // exact string against the type-1 news keywords.
            for ( ViewNewsKeyword viewKeyword : viewKeywords ) {
                wordKeys.add( viewKeyword.getKeyword() );
            }

            List< NewsKeyword > keywordsType1 = newsKeywords.get ( 1 );
            if ( keywordsType1 != null ) {
                for ( NewsKeyword keyword : keywordsType1 ) {
                    int index = wordKeys.indexOf( keyword.getWord() );
                    if ( index >= 0 ) {
                        // Each match adds weight times 50; the word is set only if none was
                        // chosen, with maxIndexStep1 500 and category 10000, so a later element
                        // record needs a level above 500 to replace it.
                        finalPoint += keyword.getWeight() * 50;

                        if (finalWord == null){
                            finalWord = keyword.getWord();
                            maxIndexStep1 = 500;
                            finalCategory = 10000;
                        }
                    }
                }
            }

            wordKeys.clear();

            // wordKeys now holds the element record titles in list order, so the index found below
            // addresses the same record; with duplicate titles only the first record is ever
            // considered.
            for ( ParcelableRecord record : wordEntries ) {
                wordKeys.add( record.getTitle() );
            }
            List< NewsKeyword > keywordsType0 = newsKeywords.get ( 0 );
            if ( keywordsType0 != null ) {
                for ( NewsKeyword keyword : keywordsType0 ) {
                    int index = wordKeys.indexOf( keyword.getWord() );
                    if ( index >= 0 ) {
                        ParcelableRecord record = wordEntries.get( index );
                        // The keyword counts only when its type equals that record's type, adding
                        // level times weight divided by 100.
                        if ( record.getType() == keyword.getType() ) {
                            finalPoint += record.getLevel() * keyword.getWeight() / 100;

                            // After any similarity match maxIndexStep1 is at least about
                            // 1,000,650, so element levels rarely displace a similarity word.
                            if ( finalWord == null || record.getLevel() > maxIndexStep1 ) {
                                finalWord       = record.getTitle();
                                maxIndexStep1 = record.getLevel();
                                finalCategory   = record.getCount();
                            }
                        }
                    }
                }
            }
        }

        return new InterestResult( finalPoint, finalWord, finalCategory );
    }

    /**
     * Dot product of every proper-noun vector with every news vector over the noun vector's
     * length; news at 0.65 or above are kept, sorted descending and cut to each noun's top 10. The
     * second pass inverts this into news id to (noun, score) pairs, in HashMap iteration order
     * with no cap on length. News vectors shorter than the noun vectors make get throw
     * IndexOutOfBoundsException.
     */
    private static HashMap< String, List< Map.Entry< String, Double > > > properNounMatches(
            HashMap<String, List<Float>> propers, HashMap<String, List<Float>> wordVectors) {
        HashMap< String, List< Map.Entry< String, Double > > > results = new HashMap<>();
        for (Entry< String, List< Float > > news : propers.entrySet()) {
            HashMap< String, Double > result = new HashMap<>();
            for (Entry< String, List< Float > > word : wordVectors.entrySet()) {
                double multiSum = 0f;
                for (int i = 0; i < news.getValue().size(); i++) {
                    multiSum += news.getValue().get(i) * word.getValue().get(i);
                }
                if (multiSum >= 0.65 ) {
                    result.put(word.getKey(), multiSum);
                }
            }
            List<Entry<String, Double>> resList = new ArrayList<>(result.entrySet());
            Collections.sort(resList, (a, b) -> compareByScoreDescProper(a, b));
            // subList keeps the 10 best, so one noun can contribute to at most 10 news items.
            if (resList.size() > 10) {
                resList = resList.subList(0, 10);
            }
            results.put(news.getKey(), resList);
        }
        // reverse
        HashMap< String, List< Map.Entry< String, Double > > > newResult = new HashMap<>();
        for (Entry< String, List< Entry< String, Double > > > result : results.entrySet()) {
            for (Entry< String, Double > entry : result.getValue()) {
                List< Entry< String, Double > > list = null;
                String key = entry.getKey();
                if (newResult.containsKey(key)) {
                    list = newResult.get(key);
                } else {
                    list = new ArrayList<>();
                    newResult.put(key, list);
                }
                list.add(new AbstractMap.SimpleEntry<String, Double>(result.getKey(), entry.getValue()));
            }
        }
        return newResult;
    }

    /**
     * Reversed arguments sort by descending similarity; compareByScoreDesc and
     * compareByScoreDescStrict do the same.
     */
    private static int compareByScoreDescProper(Map.Entry< String, Double > entry1,
                                         Map.Entry< String, Double > entry2) {
        return entry2.getValue().compareTo(entry1.getValue());
    }

    /**
     * Same procedure and 0.65 threshold as properNounMatches, applied to the word vectors from
     * loadEmbeddings.
     */
    private static HashMap< String, List< Map.Entry< String, Double > > > similarityMatches(HashMap<String, List<Float>> words, HashMap<String, List<Float>> newsVectors) {
        HashMap< String, List< Map.Entry< String, Double > > > results = new HashMap<>();
        for (Entry< String, List< Float > > news : words.entrySet()) {
            HashMap< String, Double > result = new HashMap<>();
            for (Entry< String, List< Float > > word : newsVectors.entrySet()) {
                double multiSum = 0f;
                for (int i = 0; i < news.getValue().size(); i++) {
                    multiSum += news.getValue().get(i) * word.getValue().get(i);
                }
                if (multiSum >= 0.65) {
                    result.put(word.getKey(), multiSum);
                }
            }
            List<Entry<String, Double>> resList = new ArrayList<>(result.entrySet());
            Collections.sort(resList, (a, b) -> compareByScoreDesc(a, b));
            if (resList.size() > 10) {
                resList = resList.subList(0, 10);
            }
            results.put(news.getKey(), resList);
        }
        // reverse
        HashMap< String, List< Map.Entry< String, Double > > > newResult = new HashMap<>();
        for (Entry< String, List< Entry< String, Double > > > result : results.entrySet()) {
            for (Entry< String, Double > entry : result.getValue()) {
                List< Entry< String, Double > > list = null;
                String key = entry.getKey();
                if (newResult.containsKey(key)) {
                    list = newResult.get(key);
                } else {
                    list = new ArrayList<>();
                    newResult.put(key, list);
                }
                list.add(new AbstractMap.SimpleEntry<String, Double>(result.getKey(), entry.getValue()));
            }
        }
        return newResult;
    }

    private static int compareByScoreDesc(Map.Entry< String, Double > entry1,
                                          Map.Entry< String, Double > entry2) {
        return entry2.getValue().compareTo(entry1.getValue());
    }

    private static HashMap< String, List< Map.Entry< String, Double > > > strictSimilarityMatches(
            HashMap< String, List< Float > > strictWords, HashMap< String, List< Float > > newsVectors ) {
        HashMap< String, List< Map.Entry< String, Double > > > results = new HashMap<>();
        for (Entry< String, List< Float > > news : strictWords.entrySet()) {
            HashMap< String, Double > result = new HashMap<>();
            for (Entry< String, List< Float > > word : newsVectors.entrySet()) {
                double multiSum = 0f;
                for (int i = 0; i < news.getValue().size(); i++) {
                    multiSum += news.getValue().get(i) * word.getValue().get(i);
                }
                // Hot vectors use the stricter 0.75 threshold, so fewer news items pass than for
                // ordinary words.
                if (multiSum >= 0.75) {
                    result.put(word.getKey(), multiSum);
                }
            }
            List<Entry<String, Double>> resList = new ArrayList<>(result.entrySet());
            Collections.sort(resList, (a, b) -> compareByScoreDescStrict(a, b));
            if (resList.size() > 10) {
                resList = resList.subList(0, 10);
            }
            results.put(news.getKey(), resList);
        }
        // reverse
        HashMap< String, List< Map.Entry< String, Double > > > newResult = new HashMap<>();
        for (Entry< String, List< Entry< String, Double > > > result : results.entrySet()) {
            for (Entry< String, Double > entry : result.getValue()) {
                List< Entry< String, Double > > list = null;
                String key = entry.getKey();
                if (newResult.containsKey(key)) {
                    list = newResult.get(key);
                } else {
                    list = new ArrayList<>();
                    newResult.put(key, list);
                }
                list.add(new AbstractMap.SimpleEntry<String, Double>(result.getKey(), entry.getValue()));
            }
        }

        return newResult;
    }

    private static int compareByScoreDescStrict(Map.Entry< String, Double > entry1,
                                                Map.Entry< String, Double > entry2) {
        return entry2.getValue().compareTo(entry1.getValue());
    }

    /**
     * 2 gives "home" and 8 gives "search"; numbers outside 2..8, such as 1 from an unknown name, 0
     * from similarity matches or 10000 from viewed keywords, return null because the list lookup
     * throws and is caught.
     */
    public static String categoryName(int category) {
        String result;
        try {
            result = (String)categories.get(category - 2);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return result;
    }

    public static int categoryIndex(String name) {
        // An unknown or null name gives indexOf -1, so the result is 1, which categoryName does
        // not map back.
        return categories.indexOf( name ) + 2;
    }

    /**
     * ニュースの興味度を計算する
     */
    public static void updateInterests(Context context) {
        // Every source is read before the null check on news, so a null news list still costs all
        // loads but writes nothing.
        long start = System.currentTimeMillis();

        List< ParcelableRecord > wordEntries = WordDao.loadWordEntries(context);
        HashMap< String, List< Float > > wordVectors = loadEmbeddings(context);
        HashMap< String, List< Float > > properNounVectors = loadProperNounEmbeddings(context);
        LandmarkData homeRecord = HomesDao.getHomeRecord( context );
        List<NewsRecord> news = NewsQueries.loadNews( context, true );
        HashMap<String, List<Float>> newsVectors = NewsQueries.getEmbeddings(context);
        List< MyElementKeyword > myElementKeywords = MyElementRepository.getKeywordsByType( context, 1 );
        List< MyElementKeyword > searchKeywords = MyElementRepository.queryKeywords( context, null, 2, true );
        List< ViewNewsKeyword > viewKeywords = NewsQueries.getViewKeywords( context );
        ArrayList< ParcelableRecord > myElementRecords = new ArrayList<>();
        HashMap<String, List<Float>> hotVectors = HotVectorManager.getEmbeddingMap(context);

        if (news == null) {
            return;
        }

        {
            // With a resolvable home city, the city, the city joined with its ward (only for a
            // non-empty ward name) and the prefecture are added under "home", carrying 75, 75 and
            // 20 in the slot that element keywords fill with their weight.
            if ( homeRecord != null ) {
                CityCodeData city = CityCodeExplorer.getInstance( context ).lookupCityOrNull( homeRecord.getLocation() );
                if ( city != null ) {
                    myElementRecords.add(new ParcelableRecord(null, city.getCityName(), city.getCityReadName(),
                        0, NewsInterestsCalculator.categoryIndex("home"), 75, 1, null, 0));
                    if ( city.getWardName() != null && !city.getWardName().isEmpty() ) {
                        myElementRecords.add(new ParcelableRecord(null, city.getCityName()+city.getWardName(), city.getCityReadName()+city.getWardReadName(),
                            0, NewsInterestsCalculator.categoryIndex("home"), 75, 1, null, 0));
                    }
                    myElementRecords.add(new ParcelableRecord(null, city.getPrefName(), city.getPrefReadName(),
                        1, NewsInterestsCalculator.categoryIndex("home"), 20, 1, null, 0));
                }
            }
            // Element and search keywords follow, each mapped through categoryIndex, so a category
            // name outside the list becomes 1.
            if (myElementKeywords != null) {
                for (MyElementKeyword myElementKeyword : myElementKeywords) {
                    myElementRecords.add(
                        new ParcelableRecord(
                            null, myElementKeyword.getWord(), myElementKeyword.getWord(), 0,
                            NewsInterestsCalculator.categoryIndex(myElementKeyword.getCategory()),
                            myElementKeyword.getWeight(), 1, null,0));
                }
            }
            if (searchKeywords != null) {
                for (MyElementKeyword searchKeyword : searchKeywords) {
                    myElementRecords.add(
                        new ParcelableRecord(
                            null, searchKeyword.getWord(), searchKeyword.getWord(), 1,
                            NewsInterestsCalculator.categoryIndex(searchKeyword.getCategory()),
                            searchKeyword.getWeight(), 1, null,0));
                }
            }
        }

        // myElementRecords fills the wordEntries parameter of computeInterestPoints, while the
        // WordDao entries reach only boostByTitle.
        updatePoints( context, wordEntries, wordVectors, properNounVectors, myElementRecords, viewKeywords, news, newsVectors, hotVectors );

        Logger2.debug( "NewsInterestsCalculator", "updateInterests: " + ( System.currentTimeMillis() - start ) );
    }

    /**
     * Parses each comma-separated string into floats and keeps only entries of exactly 200 values;
     * one unparsable value drops the whole entry with a debug log. This fixes the loop length in
     * similarityMatches at 200.
     */
    public static HashMap<String, List<Float>> loadEmbeddings(Context context) {
        HashMap<String, List<Float>> embeddings = new HashMap<>();
        HashMap<String, String> entryMap = WordDao.loadEmbeddingMap(context);
        for (Map.Entry< String, String > e : entryMap.entrySet()) {
            List< Float > embed = new ArrayList<>( 200);
            try {
                String arr[] = e.getValue().split(",");
                for (String embedStr : arr) {
                    float embedStr2Float = Float.parseFloat(embedStr);
                    embed.add(embedStr2Float);
                }
                if (embed.size() == 200) {
                    embeddings.put(e.getKey(), embed);
                }
            } catch (NumberFormatException ex) {
                Logger2.debug("NewsInterestsCalculator", "invalid embedding:" + ex.getMessage());
            }
        }
        return embeddings;
    }

    /**
     * Same parsing and 200-value rule, applied to proper-noun embeddings for properNounMatches.
     */
    public static HashMap<String, List<Float>> loadProperNounEmbeddings(Context context) {
        HashMap<String, List<Float>> embeddings = new HashMap<>();
        HashMap<String, String> entryMap = WordDao.loadProperNounMap(context);
        for (Map.Entry< String, String > e : entryMap.entrySet()) {
            List< Float > embed = new ArrayList<>( 200);
            try {
                String arr[] = e.getValue().split(",");
                for (String embedStr : arr) {
                    float embedStr2Float = Float.parseFloat(embedStr);
                    embed.add(embedStr2Float);
                }
                if (embed.size() == 200) {
                    embeddings.put(e.getKey(), embed);
                }
            } catch (NumberFormatException ex) {
                Logger2.debug("NewsInterestsCalculator", "invalid proper noun:" + ex.getMessage());
            }
        }
        return embeddings;
    }

    /**
     * The three similarity maps are built once before the loop, then each record looks up its
     * lists by id, so news ids must equal the keys of the news embeddings. A record without
     * keywords gets null from newsKeywords and skips the keyword part.
     */
    private static void updatePoints(Context context,
                                     List< ParcelableRecord > words, HashMap< String, List< Float > > wordEmbeddings,
                                     HashMap< String, List< Float > > properNounVectors,
                                     List< ParcelableRecord > myElementRecords, List< ViewNewsKeyword > viewKeywords, List< NewsRecord > news,
                                     HashMap<String, List<Float>> newsEmbeddings, HashMap<String, List<Float>> hotVectors ) {
        if (news == null) {
            return;
        }

        HashMap< String, HashMap< Integer, List< NewsKeyword > > > newsKeywords = NewsQueries.getKeywordsByNews( context );

        long start = System.currentTimeMillis();

        HashMap<String, List<Map.Entry<String, Double>>> closestWordsMap = similarityMatches(wordEmbeddings, newsEmbeddings);
        HashMap<String, List<Map.Entry<String, Double>>> closestProperNounsMap = properNounMatches(properNounVectors, newsEmbeddings);
        HashMap<String, List<Map.Entry<String, Double>>> closestHotsMap = strictSimilarityMatches(hotVectors, newsEmbeddings);
        for ( NewsRecord record : news ) {
            {
                Logger2.debug("NewsInterestsCalculator", "[DEBUG] start calculate " + record.getId() + " "+ record.getShortTitle() );
                InterestResult interestResult = computeInterestPoints(
                        myElementRecords, viewKeywords, newsKeywords.get( record.getId() ),
                        closestWordsMap.get(record.getId()), closestProperNounsMap.get(record.getId()), closestHotsMap.get(record.getId()) );
                // The title bonus runs after the base score so its 10,000,000 stacks on top and
                // its matched word overrides the one computeInterestPoints chose.
                interestResult = boostByTitle( words, record, interestResult );
                NewsQueries.setUserInterestWithTopic(
                        context, record.getId(), interestResult.getScore(), interestResult.getWord(), interestResult.getCategory() );
            }
        }
        Logger2.debug("NewsInterestsCalculator", "updatePoint: " + (System.currentTimeMillis() - start));
    }

    /**
     * Score, contributing word and category number, passed from computeInterestPoints to
     * boostByTitle and then to storage; it has no setters.
     */
    private static class InterestResult {

        private int score;
        private String word;
        private int category;

        private InterestResult(int score, String word, int category) {
            this.score = score;
            this.word = word;
            this.category = category;
        }

        private int getCategory() { return category; }

        private int getScore() {
            return score;
        }

        private String getWord() {
            return word;
        }
    }
}
