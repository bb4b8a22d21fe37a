/*
 * Reads the debug keyword and category files with a pull parser, walking every event to the
 * document's end and collecting each matching start tag; any read or parse failure gives null,
 * never a partial list.
 */
package xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * デバッグ用の嗜好定義ファイルを読み込む.
 * keyword.xml は &lt;keyword&gt;言葉&lt;/keyword&gt; の並び、
 * category.xml は &lt;category name="名前" weight="重み"/&gt; の並び。
 * ファイルが読めない場合は null を返す。
 */
public class InterestsXmlParser {

    public static List<String> parseKeywords(String path) {
        List<String> keywords = new ArrayList<String>();
        try (InputStream in = new FileInputStream(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "keyword".equals(parser.getName())) {
                    // nextText reads the element's text up to its end tag, and trim drops
                    // surrounding whitespace, so "<keyword> sea </keyword>" gives "sea".
                    keywords.add(parser.nextText().trim());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Null rather than an empty list separates a missing or broken file from one with no
            // keywords.
            return null;
        }
        return keywords;
    }

    public static List<CategoryItem> parseCategories(String path) {
        List<CategoryItem> items = new ArrayList<CategoryItem>();
        try (InputStream in = new FileInputStream(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "category".equals(parser.getName())) {
                    // A missing name or weight attribute gives null for that field; the element's
                    // text is not read.
                    items.add(new CategoryItem(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "weight")));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            return null;
        }
        return items;
    }
}
