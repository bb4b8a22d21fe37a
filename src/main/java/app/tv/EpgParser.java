/*
 * Downloads the EPG feed for one sid, parses its XML into ContentValues rows and replaces the
 * provider's program table with them. importEpgFeed drives the steps in order: build the URL,
 * fetch it, parseFeed, then saveEntries. parseFeed fills the static entries field and saveEntries
 * reads it, so the save must follow a successful parse, and concurrent imports share that one
 * field. The result is 0 on success, -4 on a missing stream, a parse failure or an SQL error, or
 * else the fetch's non-zero length passed through.
 */
package app.tv;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import api.CertHttpClient;
import api.Logger2;
import api.ProviderUris;
import api.StreamData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class EpgParser {

    /**
     * Parsed rows keyed by insertion index 0..n-1; each parse that gets a non-null stream replaces
     * it with a new array.
     */
    private static SparseArray entries;

    /**
     * フィードをDBに登録します。
     */
    public static long importEpgFeed(String agent, String userAgent, Context context) {

        String feedUrl = buildFeedUrl(context, agent);
        StreamData streamData = CertHttpClient.requestUrlWithAgent(context, feedUrl, userAgent, "EmoPar/");
        // Only a zero length continues to parsing; any other length is returned unchanged as the
        // import's result.
        if (streamData.getLength() != 0L) {
            return streamData.getLength();
        }

        InputStream inputStream = streamData.getStream();

        if (inputStream == null) {
            Logger2.debug("EpgParser", "inputStream is null");
            // -4 is the shared failure code, also used for parse and SQL failures.
            return -4L;
        }

        // フィードの解析
        if (!parseFeed(inputStream)) {
            return -4L;
        }

        return saveEntries(context);
    }

    private static String buildFeedUrl(Context context, String agent) {
        // With agent "A" the result is the base feed URL followed by "?sid=A"; the agent is
        // appended as given.
        StringBuilder feedUrlBuilder = new StringBuilder();
        feedUrlBuilder.append(FeedUrlProvider.getFeedUrl())
                .append("?sid=")
                .append(agent);

        return feedUrlBuilder.toString();
    }

    // 項目ごとにパースした結果をentriesに保存する
    private static boolean parseFeed(InputStream istream) {

        // key identifies a program as "id,branch,start,end": for id "P" and branch "2" it starts
        // as "P,2", and start_date and end_date texts S and E then make it "P,2,S,E".
        String key=null;
        // Holds the fields of the program currently being read; it stays null until the first
        // program tag, so elements before that are skipped.
        ContentValues c = null;

        XmlPullParser parser;

        // パーサと必要な変数を初期化
        parser = Xml.newPullParser();
        // Name of the element whose text is expected next; END_TAG resets it to empty so
        // whitespace between elements matches no branch.
        String tag = "";
        // Keys in the same order as the indices of entries, so indexOf(key) is also the entries
        // slot of an earlier program with that key.
        List tmpIds = new ArrayList();

        if (istream == null) {
            Logger2.debug("EpgParser", "paramParser : " + "istream is null");
            return false;
        }

        entries = new SparseArray();

        try {
            // パーサーにInputStreamをセット
            parser.setInput(istream,"UTF-8");
            // nextTag skips the prolog and whitespace to the root element; require throws
            // XmlPullParserException unless that element is response, and the catch below turns
            // this into false.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "response");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    // 要素の開始タグ取得
                    case XmlPullParser.START_TAG:
                        // Lower-casing makes the tag comparisons below case-insensitive.
                        tag = parser.getName().toLowerCase(Locale.JAPANESE);
                        if (tag.equals("area")) {
                            Logger2.debug("EpgParser", "area id : " + parser.getAttributeValue(null, "code"));
                        } else if (tag.equals("program")) {
                            c = new ContentValues();
                            String programId = parser.getAttributeValue(null, "id");
                            String branch = parser.getAttributeValue(null, "branch_id");
                            String ktCode = parser.getAttributeValue(null, "kt_code");
                            key = programId + "," + branch;

                            c.put("PROGRAM_ID", programId);
                            c.put("BRANCH_ID", branch);
                            c.put("KT_CODE", ktCode);

                        } else if (tag.equals("type")) {
                            if (c != null) {
                                String newProgram = parser.getAttributeValue(null, "new_program");
                                String finalEpisode = parser.getAttributeValue(null, "final_program");
                                String repeatProgram = parser.getAttributeValue(null, "repeat_program");
                                String recommend = parser.getAttributeValue(null, "recommend");

                                c.put("NEW_PROGRAM", newProgram);
                                c.put("FINAL_EPISODE", finalEpisode);
                                c.put("REPEAT_PROGRAM", repeatProgram);
                                c.put("RECOMMEND", recommend);
                            }
                        } else if (tag.equals("station")) {
                            Logger2.debug("EpgParser", "station code : " + parser.getAttributeValue(null, "code"));
                        } else if (tag.equals("category")) {
                            if (c != null) {
                                c.put("CATEGORY_CODE", parser.getAttributeValue(null, "code"));
                            }
                        }
                        break;

                    // 要素のテキスト取得
                    case XmlPullParser.TEXT:
                        String text = parser.getText();

                        // tag still names the innermost open element here, so its text lands in
                        // the matching column.
                        if (tag.equals("area")) {
                            Logger2.debug("EpgParser", "area name : " + text);
                        } else if (tag.equals("station")) {
                            if (c != null) {
                                c.put("TV_STATION_NAME", text);
                            }
                        } else if (tag.equals("start_date")) {
                            if (c != null) {
                                key += "," + text;
                                c.put("START_DATE", text);
                            }
                        } else if (tag.equals("end_date")) {
                            if (c != null) {
                                key += "," + text;
                                c.put("END_DATE", text);
                            }
                        } else if (tag.equals("title")) {
                            if (c != null) {
                                c.put("TITLE", text);
                            }
                        } else if (tag.equals("title_kana")) {
                            if (c != null) {
                                c.put("TITLE_KANA", text);
                            }
                        } else if (tag.equals("category")) {
                            if (c != null) {
                                c.put("CATEGORY", text);
                            }
                        } else if (tag.equals("rank")) {
                            if (c != null) {
                                c.put("INTEREST_POINT", text);

                            }
                        } else if (tag.equals("topic_word")) {
                            if (c != null) {
                                c.put("INTEREST_KEYWORD", text);

                            }
                        } else if (tag.equals("topic_word_kana")) {
                            if (c != null) {
                                c.put("INTEREST_KEYWORD_KANA", text);

                            }
                        } else if (tag.equals("topic_word_type")) {
                            if (c != null) {
                                c.put("INTEREST_KEYWORD_TYPE", text);

                            }
                        }
                        break;

                    // 要素の終了タグ取得
                    case XmlPullParser.END_TAG:
                        tag = parser.getName().toLowerCase(Locale.JAPANESE);
                        if (tag.equals("program")) {
                            // A pos of zero or more means the same id, branch, start and end
                            // appeared before.
                            int pos = tmpIds.indexOf(key);
                            Logger2.debug("EpgParser", c.get("START_DATE") + " " + c.get("TITLE"));
                            if (pos < 0) {
                                // A missing or empty TITLE_KANA falls back to TITLE; a repeated
                                // key replaces its earlier slot below without this fallback.
                                if (!c.containsKey("TITLE_KANA") || TextUtils.isEmpty(c.getAsString("TITLE_KANA"))) {
                                    c.put("TITLE_KANA", c.getAsString("TITLE"));
                                }
                                tmpIds.add(key);
                                // Using size() as the key keeps indices contiguous from 0, which
                                // saveEntries needs because it reads get(i) for each i below
                                // size().
                                entries.put(entries.size(), c);
                            } else {
                                entries.put(pos, c);
                            }
                        }

                        tag = "";
                        break;
                }
                eventType = parser.next();

            }

        }catch (XmlPullParserException e) {
            Logger2.logException("EpgParser", "paramParser : " + e.getClass().getName(), e);
            return false;
        }catch (IOException e){
            Logger2.logException("EpgParser", "paramParser : " + e.getClass().getName(), e);
            return false;
        }
        finally {
            try {
                // The stream is closed on success and on failure alike; an error on close is only
                // logged and does not change the result.
                istream.close();
            } catch (IOException e) {
                Logger2.logException("EpgParser", e.getClass().getName(), e);
            }
        }

        return true;
    }

    /**
     * Runs the save as one provider transaction, signalled through inserts on the transaction,
     * commit and rollback URIs, and returns 0 after the commit or -4 after the rollback.
     */
    private static long saveEntries(Context context) {

        ContentResolver resolver = context.getContentResolver();
        resolver.insert(ProviderUris.transactionUri, null);

        try {
            // A null selection deletes every row, so after a commit the table holds only this
            // feed's programs.
            resolver.delete(EpgContract.contentUri, null, null);

            Logger2.debug("EpgParser", "saveData size:" + entries.size());

            for (int i = 0; i < entries.size(); i++) {
                // Inserts in index order, which follows the order in which programs first appeared
                // in the feed.
                resolver.insert(EpgContract.contentUri, (ContentValues) entries.get(i));
            }
        } catch (final SQLException ex) {
            Logger2.logException("EpgParser", "saveData : " + ex.getClass().getName(), ex);
            if (Logger2.isEnabled()) {
                ex.printStackTrace();
            }
            // An SQLException from the delete or from any insert sends the rollback signal instead
            // of the commit.
            resolver.insert(ProviderUris.rollbackUri, null);
            return -4L;
        }

        // Reached only when the delete and every insert finished without an SQLException.
        resolver.insert(ProviderUris.commitUri, null);

        return 0L;
    }

}
