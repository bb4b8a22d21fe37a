/*
 * Turns a gadget's RemoteViews into a styled, multi-line text snapshot for the bubble history, and
 * decides when two snapshots count as one entry. buildText applies the views to get a real View
 * tree and reads text back from fixed TextView ids. The layout id picks a line pattern, and each
 * line is appended with its own size and color spans. Helper methods cut text with "…" or wrap it
 * into two or three lines. isSameAs compares plain text, except that listed single-instance
 * classes match on class name alone.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest.SyviVexRequestGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage.ExternalDiskUsageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage.InternalDiskUsageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.home.HomeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.networkusage.NetworkUsageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsSpeakGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.parking.ParkingNavigationGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerWeekGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.syvivex.SyviVexGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.stayingtime.StayingTimeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.weather.WeatherGadget;

public class GadgetBubbleHistoryData {
    private final String gadgetClassName;
    /**
     * Holds a clone of the caller's intent, or stays null when none was given.
     */
    private Intent intent;
    private RemoteViews views;
    /**
     * Replaced by each buildText call. It stays empty when the views are null or the layout id is
     * unknown, which isEmpty then reports.
     */
    private SpannableStringBuilder text;
    /**
     * Creation time in epoch milliseconds, fixed in the constructor.
     */
    private final long timestamp;
    private final int priority;
    private final String gadgetName;
    /**
     * Classes whose records count as one entry whatever their text. It is filled by the static
     * block near the end of the class.
     */
    private static final List singleInstanceGadgets;

    /**
     * コンストラクタ (RemoteViewのガジェット用)
     *
     * @param newGadgetClassName ガジェットのクラス名
     * @param newIntent クリック処理用のIntent
     * @param newPriority ガジェットの優先度
     * @param newViews ガジェットの RemoteViews
     */
    GadgetBubbleHistoryData(Context context, String newGadgetClassName, Intent newIntent, int newPriority, RemoteViews newViews, String newGadgetName) {
        gadgetClassName = newGadgetClassName;
        if (newIntent != null) {
            // Cloning means later changes the caller makes to its own intent do not alter the
            // stored record.
            intent = (Intent)newIntent.clone();
        }
        views = newViews;
        timestamp = System.currentTimeMillis();
        priority = newPriority;
        // buildText runs before gadgetName is assigned, but it never reads that field. The x2
        // branch declares a local with the same name, which shadows it.
        buildText(context, newViews);
        gadgetName = newGadgetName;
    }

    // 引数で指定されたIDのTextViewから文字列を取得する。
    // 該当するTextViewもしくは文字列がない場合は空文字列を返す。
    private String getTextById(View applyedView, int id){
        // Starting from "" means a missing view or null text gives an empty string, so the
        // concatenations below never contain "null".
        String string = "";
        TextView textView = (TextView)applyedView.findViewById(id);
        if (textView != null) {
            CharSequence text = textView.getText();
            if (text != null) {
                string = text.toString();
            }
        }
        return string;
    }

    // 引数で指定された文字列を半角スペース区切りで結合する。
    // ただし、結合後の文字列の長さが引数で指定された文字列長を超える場合は指定文字数(引数2-1)の文字列+"…"を返す。
    private String joinTexts(List<String> texts, int length) {
        StringBuilder builder = new StringBuilder();
        for(String str: texts){
            // The separator goes only between items, so an empty item still adds a space: ["",
            // "x"] gives " x".
            if(builder.length() != 0){
                builder.append(" ");
            }
            builder.append(str);
        }
        String str = builder.toString();
        // An over-long result keeps length-1 characters plus "…". For example, ["ab", "cde"] with
        // length 5 joins to "ab cde" (6 characters) and becomes "ab c…", exactly 5.
        return str.length() <= length ? str : str.substring(0, length - 1) + "…";
    }

    // 引数で指定されたSpanをテキストに設定する。
    private void applySpans(List<CharacterStyle> spans, int startSize, SpannableStringBuilder ssb){
        // Each span runs from startSize to the current end, so this must be called right after the
        // segment is appended and before anything else is added.
        for(CharacterStyle span: spans) {
            // 同じSpanは1か所にしか設定できないため、セグメントごとに同じ値のSpanを作る。
            if (span instanceof RelativeSizeSpan) {
                span = new RelativeSizeSpan(((RelativeSizeSpan) span).getSizeChange());
            } else if (span instanceof ForegroundColorSpan) {
                span = new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
            }
            // EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the next "\n" and line, from
            // taking on this segment's spans. Span types other than the two copied above are set
            // as they are.
            ssb.setSpan(span, startSize, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // 引数で指定された文字列を最大文字数で列を表示する。
    private String ellipsize(String text, int length){
        // 先頭の全角空文字を無視
        if(text.indexOf("　") == 0){
            // Only one leading full-width space is dropped.
            text = text.substring(1);
        }
        return text.length() <= length ? text : text.substring(0, length - 1) + "…";
    }

    // 引数で指定された文字列を指定された列幅で2行に折り返す。
    // 2行で表示しきれない場合は、3行目以降の表示を省略する。
    private String wrapTwoLines(String text, int length){
        if(text.startsWith("　")){
            // The startsWith check ensures the first occurrence that replaceFirst removes is the
            // leading one.
            text = text.replaceFirst("　", "");
        }
        // 指定された文字列内に\nが含まれていたら折り返し済みとして処理。
        if(text.contains("\n")){
            return text;
        }
        if(text.length() <= length){
            return text;
        }
        // For example, with length 8 and 20 characters, the first line takes 8. The remaining 12
        // exceed 8, so the second line keeps 7 plus "…".
        String firstLine = text.substring(0, length) + "\n";
        String rest = text.substring(length);
        if(rest.length() <= length){
            return firstLine + rest;
        }
        return firstLine + rest.substring(0, length - 1) + "…";
    }

    // 引数の文字列を指定された列幅で3行に折り返す。
    // 3行で表示しきれない場合は、4行目以降の表示を省略する。
    private String wrapThreeLines(String text, int length){
        // 引数で指定された文字列内に\nが含まれていたら折り返し済みとして処理。
        if(text.contains("\n")){
            return text;
        }
        if(text.length() <= length){
            return text;
        }
        // For example, with length 21 and 70 characters, lines of 21 and 21 leave 28, so the third
        // line keeps 20 plus "…". Unlike wrapTwoLines, a leading full-width space is kept here.
        String firstLine = text.substring(0, length) + "\n";
        String rest = text.substring(length);
        if(rest.length() <= length){
            return firstLine + rest;
        }
        String secondLine = rest.substring(0, length) + "\n";
        String thirdLine = rest.substring(length);
        if(thirdLine.length() <= length){
            return firstLine + secondLine + thirdLine;
        }
        return firstLine + secondLine + thirdLine.substring(0, length - 1) + "…";
    }

    // 引数で指定された文字列を半角を0.5文字とカウントして指定された列幅で折り返す。
    // 2行で表示しきれない場合は、3行目以降の表示を省略する。
    private String wrapByByteWidth(String text, int length){
        // A character that encodes to one byte in the default charset counts as one column, and
        // any other character counts as two. The loop stops when the columns reach length exactly,
        // or just before a two-column character that would pass it. count ends as the number of
        // characters on the first line.
        char[] texts = text.toCharArray();
        int lineLength = 0;
        int count = 0;
        for(int i = 0; i < texts.length; i++){
            String str = String.valueOf(texts[i]);
            if(str.getBytes().length < 2) {
                lineLength++;
            }
            else{
                lineLength += 2;
                // Only two-column characters can overshoot. One-column steps are caught by the
                // equality test below, because they add 1 at a time.
                if(lineLength > length){
                    break;
                }
            }
            count += 1;
            if(length == lineLength){
                break;
            }
        }
        // For example, with length 21 and 15 two-column characters, ten fit in 20 columns and the
        // eleventh would reach 22, so count is 10. An empty string returns here, since count and
        // the array length are both 0.
        if(count == texts.length){
            return text;
        }
        String firstLine = text.substring(0, count) + "\n";
        String rest = text.substring(count);
        // The second line is limited to count characters, not to a column width. With 30
        // two-column characters and length 21, the lines hold 10 characters and then 9 plus "…".
        if(rest.length() <= count){
            return firstLine + rest;
        }
        return firstLine + rest.substring(0, count - 1) + "…";
    }

    /**
     * Always replaces text with a new builder. For null views it logs an error and leaves the text
     * empty, so isEmpty is true and GadgetBubbleHistory discards the record.
     */
    public void buildText(Context context, RemoteViews views) {
        text = new SpannableStringBuilder();
        if (views == null) {
            DebugLog.logError("GadgetBubbleHistoryData", "Gadget data has no view.");
            return;
        }

        // The same TypedValue is overwritten by each getValue, so each float is copied into its
        // span before the next lookup.
        TypedValue tv = new TypedValue();
        context.getResources().getValue(2131165483, tv, true);
        RelativeSizeSpan res16 = new RelativeSizeSpan(tv.getFloat());
        context.getResources().getValue(2131165481, tv, true);
        RelativeSizeSpan res14 = new RelativeSizeSpan(tv.getFloat());
        context.getResources().getValue(2131165480, tv, true);
        RelativeSizeSpan res13 = new RelativeSizeSpan(tv.getFloat());
        context.getResources().getValue(2131165479, tv, true);
        RelativeSizeSpan res10 = new RelativeSizeSpan(tv.getFloat());
        context.getResources().getValue(2131165482, tv, true);
        RelativeSizeSpan res8 = new RelativeSizeSpan(tv.getFloat());
        ForegroundColorSpan colorSub = new ForegroundColorSpan(context.getResources().getColor(2131100340));
        ForegroundColorSpan colorMain = new ForegroundColorSpan(context.getResources().getColor(2131099760));
        // These pairs serve as size-and-color templates, and applySpans makes fresh copies of them
        // for every segment.
        List<CharacterStyle> sizeColor16Main = Arrays.asList(res16, colorMain);
        List<CharacterStyle> sizeColor14Main = Arrays.asList(res14, colorMain);
        List<CharacterStyle> sizeColor13Sub = Arrays.asList(res13, colorSub);
        List<CharacterStyle> sizeColor10Sub = Arrays.asList(res10, colorSub);
        List<CharacterStyle> sizeColor8Sub = Arrays.asList(res8, colorSub);

        // Applying the RemoteViews builds a real View tree so that TextView contents can be read
        // by id. This runs before the switch, so it also happens for unknown layouts.
        View applyedView = views.apply(context.getApplicationContext(), null);
        int layout = views.getLayoutId();
        // The layout id selects the line pattern for the snapshot. Each group below appends its
        // lines in a fixed order, each with its own spans.
        switch (layout) {
            //x1
            case 2131558585:
            case 2131558601:
            case 2131558602:
            case 2131558603:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x1");
                int startSize = text.length();
                // The first line joins two fields with a space and is capped at 20 characters, the
                // "…" included.
                String gadgetDate = joinTexts(Arrays.asList(getTextById(applyedView, 2131363034), getTextById(applyedView, 2131363037)), 20);
                text.append(gadgetDate);
                applySpans(sizeColor14Main, startSize, text);

                String gadgetMessage = ellipsize(getTextById(applyedView, 2131363047), 8);
                // This newline is added even when the message is empty, which leaves a blank
                // second line. The third line and its newline appear only when that text is
                // non-empty.
                text.append("\n");
                if (gadgetMessage.length() > 0) {
                    startSize = text.length();
                    text.append(gadgetMessage);
                    applySpans(sizeColor10Sub, startSize, text);
                }

                String gadgetTimeAndDay = joinTexts(Arrays.asList(getTextById(applyedView, 2131363051), getTextById(applyedView, 2131363052)), 20);
                if (gadgetTimeAndDay.length() > 0) {
                    text.append("\n");
                    startSize = text.length();
                    text.append(gadgetTimeAndDay);
                    applySpans(sizeColor14Main, startSize, text);
                }
                break;
            }
            //x12
            case 2131558590:
            case 2131558591:
            case 2131558592:
            case 2131558593:
            case 2131558594:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x12");
                int startSize = text.length();
                String gadgetDate = joinTexts(Arrays.asList(getTextById(applyedView, 2131363034), getTextById(applyedView, 2131363037)), 20);
                text.append(gadgetDate);
                applySpans(sizeColor14Main, startSize, text);
                text.append("\n");

                startSize = text.length();
                // The message is wrapped by column width 21 into at most two lines, so this
                // pattern can run to four lines in all.
                String gadgetMessage = wrapByByteWidth(getTextById(applyedView, 2131363047), 21);
                text.append(gadgetMessage);
                applySpans(sizeColor13Sub, startSize, text);

                String gadgetTimeAndDay = joinTexts(Arrays.asList(getTextById(applyedView, 2131363051), getTextById(applyedView, 2131363052)), 20);
                text.append("\n");
                startSize = text.length();
                text.append(gadgetTimeAndDay);
                applySpans(sizeColor14Main, startSize, text);
                break;
            }
            //x13
            case 2131558595:
            case 2131558596:
            case 2131558597:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x13");
                int startSize = text.length();
                // The first block wraps into up to three lines of 21 characters. The text after it
                // is wrapped by column width 20 into up to two lines.
                String gadgetMessage = wrapThreeLines(getTextById(applyedView, 2131363033), 21);
                text.append(gadgetMessage);
                applySpans(sizeColor10Sub, startSize, text);
                text.append("\n");
                String tips = wrapByByteWidth(getTextById(applyedView, 2131363047), 20);
                startSize = text.length();
                text.append(tips);
                applySpans(sizeColor14Main, startSize, text);
                break;
            }
            //x2
            case 2131558604:
            case 2131558605:
            case 2131558606:
            case 2131558607:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x2");
                int startSize = text.length();
                String gadgetName;
                // The pedometer week gadget uses two app strings on separate lines instead of text
                // read from the view.
                if (gadgetClassName.equals(PedometerWeekGadget.class.getName())) {
                    gadgetName = context.getString(2131886751) + "\n";
                    gadgetName += context.getString(2131886750);
                }
                else {
                    gadgetName = joinTexts(Arrays.asList(getTextById(applyedView, 2131363034), getTextById(applyedView, 2131363037)), 20);
                }
                text.append(gadgetName);
                // gadgetTitleLength measures only what was just appended. str is the whole text,
                // which at this point holds only the title, since startSize was 0.
                int gadgetTitleLength = text.length() - startSize;
                String str = text.toString();
                if (text.length() > 0) {
                    // A title with a line break, or of at most 8 characters, gets the size-14
                    // pair, and a longer single-line title gets the size-16 pair. An empty title
                    // gets neither spans nor a following newline.
                    if (str.contains("\n") || gadgetTitleLength <= 8) {
                        applySpans(sizeColor14Main, startSize, text);
                    } else {
                        applySpans(sizeColor16Main, startSize, text);
                    }
                    text.append("\n");
                }
                startSize = text.length();
                // The message is capped at 6 characters, the "…" included.
                String gadgetMessage = ellipsize(getTextById(applyedView, 2131363047), 6);
                text.append(gadgetMessage);
                // Messages under 5 characters get the pair built from res8, and those of 5 or 6
                // characters get the pair built from res10.
                if ((text.length() - startSize) < 5){
                    applySpans(sizeColor8Sub, startSize, text);
                }
                else{
                    applySpans(sizeColor10Sub, startSize, text);
                }
                text.append("\n");
                startSize = text.length();
                if(gadgetClassName.equals(SyviVexGadget.class.getName())
                        || gadgetClassName.equals(SyviVexRequestGadget.class.getName())){
                    String source = getTextById(applyedView, 2131363051) + getTextById(applyedView, 2131363052);
                    // The two fields are joined without a space. When "※" splits the result into
                    // exactly two parts, the marker starts a new line, so "A※B" becomes "A\n※B".
                    // Zero or several markers leave the text unchanged.
                    String[] splits = source.split("※");
                    if(splits.length == 2){
                        source = splits[0]+ "\n" + "※" + splits[1];
                    }
                    text.append(source);
                }
                else{
                    String gadgetTimeAndDay = joinTexts(Arrays.asList(getTextById(applyedView, 2131363051), getTextById(applyedView, 2131363052)), 20);
                    text.append(gadgetTimeAndDay);
                }
                applySpans(sizeColor14Main, startSize, text);
                break;
            }
            //x3
            case 2131558608:
            case 2131558609:
            case 2131558610:
            case 2131558611:
            case 2131558612:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x3");
                int startSize = text.length();
                // The first block wraps into at most two lines of 8 characters.
                String gadgetDate = wrapTwoLines(getTextById(applyedView, 2131363033), 8);

                text.append(gadgetDate);
                applySpans(sizeColor10Sub, startSize, text);
                text.append("\n");
                startSize = text.length();
                if(gadgetClassName.equals(NewsSpeakGadget.class.getName()) ||gadgetClassName.equals(NewsGadget.class.getName())) {

                    // For the two news classes the fields are appended back to back with no
                    // separator and no length cap. Other classes get a space-joined line cut to 20
                    // characters.
                    String Source = getTextById(applyedView, 2131363048) + getTextById(applyedView, 2131363049);

                    Source.split(" ",3);

                    text.append(Source);

                }
                else{
                    String gadgetMessage = joinTexts(Arrays.asList(getTextById(applyedView, 2131363048), getTextById(applyedView, 2131363049)), 20);
                    text.append(gadgetMessage);
                }
                applySpans(sizeColor14Main, startSize, text);
                break;
            }
            //x4
            case 2131558613:
            case 2131558614:
            case 2131558615:
            case 2131558616:
            case 2131558617:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x4");
                int startSize = text.length();
                // The first line joins three fields rather than two, still capped at 20
                // characters.
                String gadgetDate = joinTexts(Arrays.asList(getTextById(applyedView, 2131363034), getTextById(applyedView, 2131363037), getTextById(applyedView, 2131363040)), 20);
                text.append(gadgetDate);
                applySpans(sizeColor14Main, startSize, text);
                text.append("\n");
                startSize = text.length();
                // The message wraps into at most two lines of 8 characters, the second ending with
                // "…" when cut.
                String gadgetMessage = wrapTwoLines(getTextById(applyedView, 2131363047), 8);
                text.append(gadgetMessage);
                applySpans(sizeColor10Sub, startSize, text);
                break;
            }

            //x5_1
            case 2131558618:
            case 2131558619:
            case 2131558620:
            case 2131558621:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x5_1");
                int startSize = text.length();
                // Up to three lines of 8 characters, all styled with the size-10 pair.
                String gadgetMessage = wrapThreeLines(getTextById(applyedView, 2131363033), 8);
                text.append(gadgetMessage);
                applySpans(sizeColor10Sub, startSize, text);
                break;
            }

            //x5_2
            case 2131558622:
            case 2131558623:
            case 2131558624:
            case 2131558625:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x5_2");
                int startSize = text.length();
                // Produces the same output as the x5_1 group.
                String gadgetMessage = wrapThreeLines(getTextById(applyedView, 2131363033), 8);
                text.append(gadgetMessage);
                applySpans(sizeColor10Sub, startSize, text);
                break;
            }

            //x6
            case 2131558626:
            case 2131558627:
            case 2131558628:
            case 2131558629:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x6");
                int startSize = text.length();
                String gadgetDate = joinTexts(Arrays.asList(getTextById(applyedView, 2131363034), getTextById(applyedView, 2131363037)), 20);
                text.append(gadgetDate);
                applySpans(sizeColor14Main, startSize, text);
                text.append("\n");

                startSize = text.length();
                // The three-line pattern matches x7 and x8: a joined title, a message cut to 8
                // characters, then a joined time line.
                String gadgetMessage = ellipsize(getTextById(applyedView, 2131363047), 8);
                text.append(gadgetMessage);
                applySpans(sizeColor10Sub, startSize, text);
                text.append("\n");
                startSize = text.length();
                String gadgetTimeAndDay = joinTexts(Arrays.asList(getTextById(applyedView, 2131363051), getTextById(applyedView, 2131363052)), 20);
                text.append(gadgetTimeAndDay);
                applySpans(sizeColor14Main, startSize, text);
                break;
            }
            //x7
            case 2131558630:
            case 2131558631:
            case 2131558632:
            case 2131558633:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x7");
                int startSize = text.length();
                String gadgetDate = joinTexts(Arrays.asList(getTextById(applyedView, 2131363034), getTextById(applyedView, 2131363037)), 20);
                text.append(gadgetDate);
                applySpans(sizeColor14Main, startSize, text);
                text.append("\n");
                String gadgetMessage = getTextById(applyedView, 2131363047);
                startSize = text.length();
                // Like the x6 group, the message is cut to 8 characters after any leading
                // full-width space is removed.
                text.append(ellipsize(gadgetMessage, 8));
                applySpans(sizeColor10Sub, startSize, text);
                text.append("\n");
                startSize = text.length();
                String gadgetTimeAndDay = joinTexts(Arrays.asList(getTextById(applyedView, 2131363051), getTextById(applyedView, 2131363052)), 20);
                text.append(gadgetTimeAndDay);
                applySpans(sizeColor14Main, startSize, text);
                break;
            }
            //x8
            case 2131558636:
            case 2131558637:
            {
                DebugLog.debugLog("GadgetBubbleHistoryData", "layout:x8");
                int startSize = text.length();
                String gadgetDate = joinTexts(Arrays.asList(getTextById(applyedView, 2131363034), getTextById(applyedView, 2131363037)), 20);
                text.append(gadgetDate);
                applySpans(sizeColor14Main, startSize, text);
                text.append("\n");
                startSize = text.length();
                String gadgetMessage = getTextById(applyedView, 2131363047);
                text.append(ellipsize(gadgetMessage, 8));
                applySpans(sizeColor10Sub, startSize, text);
                text.append("\n");
                startSize = text.length();
                String gadgetTimeAndDay = joinTexts(Arrays.asList(getTextById(applyedView, 2131363051), getTextById(applyedView, 2131363052)), 20);
                text.append(gadgetTimeAndDay);
                applySpans(sizeColor14Main, startSize, text);
                // This group ends its text with a newline, which becomes part of the string that
                // isSameAs compares.
                text.append("\n");
                break;
            }
            default:
                // Nothing is appended for unknown ids, so the record counts as empty.
                DebugLog.logError("GadgetBubbleHistoryData", "unknown layout ID=" + layout);
                break;
        }
    }

    public boolean isSameAs(GadgetBubbleHistoryData data) {
        // A single-instance match needs both records to carry the same class name, and that name
        // must be in the list.
        for (Class cls : (List<Class>) singleInstanceGadgets) {
            if (gadgetClassName.equals(cls.getName()) && gadgetClassName.equals(data.getClassName())) {
                return true;
            }
        }
        // Otherwise spans are ignored and only the plain strings are compared, so equal text from
        // different classes also counts as the same entry.
        return text.toString().equals(data.text.toString());
    }

    /**
     * Returns the builder itself, so changes made by a caller change this record and later
     * isSameAs results.
     */
    public SpannableStringBuilder getText() {
        return text;
    }

    public String getClassName() {
        return gadgetClassName;
    }

    /**
     * Returns the clone made in the constructor, or null when no intent was given.
     */
    public Intent getIntent() {
        return intent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public RemoteViews getViews() {
        return views;
    }

    static {
        // The static block runs at class initialization, so the list is filled before any record
        // can call isSameAs.
        singleInstanceGadgets = Arrays.asList(new Class[]{WeatherGadget.class, StayingTimeGadget.class, HomeGadget.class, ParkingNavigationGadget.class, ExternalDiskUsageGadget.class, InternalDiskUsageGadget.class, NetworkUsageGadget.class});
    }

    public boolean isEmpty() {
        // After construction text is always a builder. It is empty for null views or an unknown
        // layout id, because buildText then appends nothing.
        return text == null || text.toString().isEmpty();
    }
}
