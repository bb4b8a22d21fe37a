/*
 * Builds RemoteViews from a packaged layout chosen by input: each create method picks a layout
 * resource id through one of the select or get helpers, then fills text views and, when bitmaps
 * are given, image views by fixed view ids. Several methods count the main text length plus one
 * for an image and switch layouts at thresholds of 6, 7 or 13 characters. When an image is shown,
 * the main text gets a full-width space prepended by prefixIfBitmap. convertViews later inflates
 * an existing RemoteViews, strips that space with skipFirstChar and rebuilds the view with center
 * set to false. The class holds no fields, so one instance can serve any caller.
 */
package app.format;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

/**
 * リモートビュー生成処理をまとめたクラスです。
 */
class RemoteViewsBuilder {

    // =====================================================================================================
    // ユーティリティ
    // =====================================================================================================

    private String toStringOrNull(CharSequence text) {
        // Turns a TextView's CharSequence into a String for the create methods; toString drops any
        // styling spans, and null stays null rather than becoming the text "null".
        return text == null ? null : text.toString();
    }

    // prefixIfBitmap で先頭に付けた全角スペースを取り除く
    private String skipFirstChar(Bitmap bitmap, String text) {
        return (bitmap == null || text == null) ? text : text.substring(1);
    }

    private Bitmap toBitmap(Drawable drawable) {
        // Pulls the bitmap out of an ImageView drawable so it can be passed back into a create
        // method; a null drawable means no image was set and yields null, which makes the rebuilt
        // view skip both the image and the text prefix.
        return (drawable == null) ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    // =====================================================================================================
    // レイアウト選択メソッド群
    // =====================================================================================================

    protected int selectDualLayout(boolean alternate, boolean center) {
        // Chooses among four layout ids: alternate picks the pair and center picks within it.
        // convertViews recognizes the two ids returned for center true and recovers alternate from
        // which of the two it saw.
        if (alternate) {
            return center ? 2131558624 : 2131558625;
        }
        return center ? 2131558620 : 2131558621;
    }

    /**
     * Each single-flag selector returns its first id when center is true; the center-true ids of
     * the short, medium and long selectors are the ones convertViews matches so it can rebuild
     * with center false.
     */
    protected int selectShortLayout(boolean center) {
        return center ? 2131558628 : 2131558629;
    }

    protected int selectMediumLayout(boolean center) {
        return center ? 2131558632 : 2131558633;
    }

    /**
     * Used only by createDoubleImageViewsB, which does not look at text length at all.
     */
    protected int selectLongLayout(boolean center) {
        return center ? 2131558636 : 2131558637;
    }

    /**
     * Fixed layout with no center variant, used by createFiveLineViews.
     */
    protected int getSimpleLayout() {
        return 2131558639;
    }

    /**
     * The added character is why callers count an image as one extra character when choosing a
     * layout, and why skipFirstChar removes exactly one character; a null text with an image
     * becomes the lone space.
     */
    protected String prefixIfBitmap(Bitmap bitmap, String text) {
        return (bitmap == null) ? text : "　" + (text == null ? "" : text);
    }

    /**
     * Fills the shared five-text set of title, subtitle, main text, desc and extra. The title view
     * is made visible only for a non-empty title, and otherwise keeps the layout's own visibility;
     * the other texts are set even when null.
     */
    public RemoteViews createBasicViews(Context context,
                                        String title,
                                        String subtitle,
                                        Bitmap middleImage,
                                        String text,
                                        String desc,
                                        String extra,
                                        boolean centerMode) {
        // The length that picks the layout counts the image as one character, matching the space
        // prefixIfBitmap adds; e.g. "abcdef" alone counts 6 and gets the compact layout, but with
        // an image it counts 7 and gets the wide layout.
        int textLength = 0;
        if (text != null) {
            textLength = text.length();
        }
        if (middleImage != null) {
            textLength = textLength + 1;
        }
        // Only two outcomes here: a count of 6 or less picks selectCompactLayout and anything
        // longer picks selectWideLayout, both honoring centerMode.
        android.widget.RemoteViews remoteViews = (textLength <= 6)
                ? new RemoteViews(context.getPackageName(), selectCompactLayout(centerMode))
                : new RemoteViews(context.getPackageName(), selectWideLayout(centerMode));

        if (title != null && !title.equals("")) {
            remoteViews.setViewVisibility(2131363034, View.VISIBLE);
            remoteViews.setTextViewText(2131363034, title);
        }
        remoteViews.setTextViewText(2131363037, subtitle);
        remoteViews.setTextViewText(2131363047, prefixIfBitmap(middleImage, text));
        remoteViews.setTextViewText(2131363051, desc);
        remoteViews.setTextViewText(2131363052, extra);
        // The image view is filled and shown only when a bitmap is given; without one, it keeps
        // whatever visibility the layout defines.
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Three rows, each holding a left and a right text; the layout is chosen by the theme property
     * rather than by a center flag.
     */
    RemoteViews createThreeColumnViews(Context context,
                                       CharSequence left1,
                                       CharSequence right1,
                                       CharSequence left2,
                                       CharSequence right2,
                                       CharSequence left3,
                                       CharSequence right3) {
        // The property value is compared exactly against one theme name in selectThemeLayout; a
        // null or any other value selects the default layout.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                selectThemeLayout(SystemPropertyReader.getString("shfont.setting.current")));
        // Each row depends on its left text alone: if that text is null or empty, the whole row
        // container is hidden and the right text is ignored even if set. Otherwise both texts are
        // written, and the right one may be null.
        if (left1 == null || left1.length() <= 0) {
            remoteViews.setViewVisibility(2131362033, View.GONE);
        } else {
            remoteViews.setTextViewText(2131362000, left1);
            remoteViews.setTextViewText(2131362020, right1);
        }
        if (left2 == null || left2.length() <= 0) {
            remoteViews.setViewVisibility(2131362044, View.GONE);
        } else {
            remoteViews.setTextViewText(2131362011, left2);
            remoteViews.setTextViewText(2131362021, right2);
        }
        if (left3 == null || left3.length() <= 0) {
            remoteViews.setViewVisibility(2131362046, View.GONE);
        } else {
            remoteViews.setTextViewText(2131362013, left3);
            remoteViews.setTextViewText(2131362022, right3);
        }
        return remoteViews;
    }

    /**
     * Entries are matched to views by name: entry i (0-based) goes to the id named
     * chapter_button_(i+1) in the app's own package. An empty list leaves the layout untouched.
     */
    RemoteViews createChapterButtonsViews(Context context, List entries) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getChapterLayout());
        int index = 0;
        // Each element is cast to String, so the list must hold only strings or nulls.
        while (index < entries.size()) {
            String entryName = "chapter_button_" + (index + 1);
            Resources resources = context.getResources();
            int viewId = resources.getIdentifier(entryName, "id", context.getPackageName());
            // getIdentifier returns 0 when no such id exists, so entries beyond the buttons the
            // layout declares are skipped silently.
            if (viewId > 0) {
                String text = (String) entries.get(index);
                // A null or empty label hides its button instead of showing blank text.
                if (text == null || text.length() <= 0) {
                    remoteViews.setViewVisibility(viewId, View.GONE);
                } else {
                    remoteViews.setTextViewText(viewId, text);
                }
            }
            index++;
        }
        return remoteViews;
    }

    /**
     * Same fields and filling as createBasicViews, but with a third layout for longer text.
     */
    public RemoteViews createAdaptiveViews(Context context,
                                           String title,
                                           String subtitle,
                                           Bitmap middleImage,
                                           String text,
                                           String desc,
                                           String extra,
                                           boolean centerMode) {
        int textLength = 0;
        if (text != null) {
            textLength = text.length();
        }
        if (middleImage != null) {
            textLength = textLength + 1;
        }
        // The same counted length falls into three bands: 6 or less uses the compact layout,
        // exactly 7 the wide layout, and 8 or more the themed bitmap layout. For example, a
        // 7-character text with an image counts 8 and takes the themed branch, where the theme
        // matters only when centerMode is false.
        android.widget.RemoteViews remoteViews = textLength <= 6
                ? new RemoteViews(context.getPackageName(), selectCompactLayout(centerMode))
                : (textLength <= 7
                        ? new RemoteViews(context.getPackageName(), selectWideLayout(centerMode))
                        : new RemoteViews(context.getPackageName(),
                                selectThemedBitmapLayout(centerMode,
                                        SystemPropertyReader.getString("shfont.setting.current"))));

        if (title != null && !title.equals("")) {
            remoteViews.setViewVisibility(2131363034, View.VISIBLE);
            remoteViews.setTextViewText(2131363034, title);
        }
        remoteViews.setTextViewText(2131363037, subtitle);
        remoteViews.setTextViewText(2131363047, prefixIfBitmap(middleImage, text));
        remoteViews.setTextViewText(2131363051, desc);
        remoteViews.setTextViewText(2131363052, extra);
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Short titles are handed on whole; longer ones use a themed detail layout that carries only
     * the title, the value and the optional image.
     */
    public RemoteViews createTitleViews(Context context,
                                        Bitmap middleImage,
                                        String title,
                                        String value,
                                        boolean centerMode) {
        // Counted like the other layout choices: a 13-character title with no image stays at 13
        // and is delegated, while the same title with an image counts 14 and uses the detail
        // layout.
        int titleLength = 0;
        if (title != null) {
            titleLength = title.length();
        }
        if (middleImage != null) {
            titleLength = titleLength + 1;
        }
        if (titleLength <= 13) {
            // The value goes into the desc slot and extra is null, so the delegated layout's third
            // text is set to null.
            return createBitmapTextViews(context, middleImage, title, value, null, centerMode);
        }
        android.widget.RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                selectThemedDetailLayout(centerMode,
                        SystemPropertyReader.getString("shfont.setting.current")));
        remoteViews.setTextViewText(2131363033, prefixIfBitmap(middleImage, title));
        remoteViews.setTextViewText(2131363047, value);
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Writes eleven texts to fixed ids in a layout chosen only by centerMode, with no length check
     * and no hiding of empty texts.
     */
    public RemoteViews createDetailedViews(Context context,
                                           Bitmap icon,
                                           String name,
                                           String ruby,
                                           String rubyRight,
                                           String englishName,
                                           String englishNameRight,
                                           String school,
                                           String schoolRight,
                                           String read,
                                           String readRight,
                                           String write,
                                           String writeRight,
                                           boolean centerMode) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), selectFullLayout(centerMode));
        remoteViews.setTextViewText(2131363035, name);
        remoteViews.setTextViewText(2131363036, ruby);
        remoteViews.setTextViewText(2131363038, rubyRight);
        remoteViews.setTextViewText(2131363039, englishName);
        remoteViews.setTextViewText(2131363041, englishNameRight);
        remoteViews.setTextViewText(2131363042, school);
        remoteViews.setTextViewText(2131363043, schoolRight);
        remoteViews.setTextViewText(2131363044, read);
        remoteViews.setTextViewText(2131363045, readRight);
        remoteViews.setTextViewText(2131363046, write);
        remoteViews.setTextViewText(2131363047, writeRight);
        return remoteViews;
    }

    /**
     * Also the short-title target of createTitleViews. The layout follows centerMode and, when not
     * centered, the theme property; the main text takes the image prefix, while desc and extra are
     * written as given.
     */
    public RemoteViews createBitmapTextViews(Context context,
                                             Bitmap middleImage,
                                             String text,
                                             String desc,
                                             String extra,
                                             boolean centerMode) {
        android.widget.RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                selectThemedImageLayout(centerMode,
                        SystemPropertyReader.getString("shfont.setting.current")));
        remoteViews.setTextViewText(2131363033, prefixIfBitmap(middleImage, text));
        remoteViews.setTextViewText(2131363048, desc);
        remoteViews.setTextViewText(2131363049, extra);
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Title, subtitle, value and main text in a themed layout. Only the main text gets the image
     * prefix, and the title view is shown only for a non-empty title, as in createBasicViews.
     */
    public RemoteViews createFourFieldViews(Context context,
                                            Bitmap middleImage,
                                            String title,
                                            String subtitle,
                                            String value,
                                            String text,
                                            boolean centerMode) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                selectThemedTitleLayout(centerMode,
                        SystemPropertyReader.getString("shfont.setting.current")));
        if (title != null && !title.equals("")) {
            remoteViews.setViewVisibility(2131363034, View.VISIBLE);
            remoteViews.setTextViewText(2131363034, title);
        }
        remoteViews.setTextViewText(2131363037, subtitle);
        remoteViews.setTextViewText(2131363040, value);
        remoteViews.setTextViewText(2131363047, prefixIfBitmap(middleImage, text));
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Minimal layout with one text and an optional image; alternate and centerMode together choose
     * among the four ids of selectDualLayout.
     */
    public RemoteViews createImageOnlyViews(Context context,
                                            Bitmap middleImage,
                                            String text,
                                            boolean alternate,
                                            boolean centerMode) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), selectDualLayout(alternate, centerMode));
        remoteViews.setTextViewText(2131363033, prefixIfBitmap(middleImage, text));
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * The five-text set plus two optional images, each shown only when non-null.
     */
    public RemoteViews createDoubleImageViewsA(Context context,
                                               String title,
                                               String subtitle,
                                               Bitmap middleImage,
                                               String text,
                                               String desc,
                                               Bitmap rightImage,
                                               String extra,
                                               boolean centerMode) {
        int textLength = 0;
        if (text != null) {
            textLength = text.length();
        }
        if (middleImage != null) {
            textLength = textLength + 1;
        }
        // Note the order: a count of 6 or less takes selectMediumLayout and longer text takes
        // selectShortLayout; e.g. "abcde" with both images counts 6 and gets the medium layout,
        // because the right image does not add to the count.
        android.widget.RemoteViews remoteViews = textLength <= 6
                ? new RemoteViews(context.getPackageName(), selectMediumLayout(centerMode))
                : new RemoteViews(context.getPackageName(), selectShortLayout(centerMode));

        if (title != null && !title.equals("")) {
            remoteViews.setViewVisibility(2131363034, View.VISIBLE);
            remoteViews.setTextViewText(2131363034, title);
        }
        remoteViews.setTextViewText(2131363037, subtitle);
        remoteViews.setTextViewText(2131363047, prefixIfBitmap(middleImage, text));
        remoteViews.setTextViewText(2131363051, desc);
        remoteViews.setTextViewText(2131363052, extra);
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        if (rightImage != null) {
            remoteViews.setBitmap(2131362538, "setImageBitmap", rightImage);
            remoteViews.setViewVisibility(2131362538, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Same fields and filling as createDoubleImageViewsA, but the layout comes from
     * selectLongLayout whatever the text length.
     */
    public RemoteViews createDoubleImageViewsB(Context context,
                                               String title,
                                               String subtitle,
                                               Bitmap middleImage,
                                               String text,
                                               String desc,
                                               Bitmap rightImage,
                                               String extra,
                                               boolean centerMode) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), selectLongLayout(centerMode));
        if (title != null && !title.equals("")) {
            remoteViews.setViewVisibility(2131363034, View.VISIBLE);
            remoteViews.setTextViewText(2131363034, title);
        }
        remoteViews.setTextViewText(2131363037, subtitle);
        remoteViews.setTextViewText(2131363047, prefixIfBitmap(middleImage, text));
        remoteViews.setTextViewText(2131363051, desc);
        remoteViews.setTextViewText(2131363052, extra);
        if (middleImage != null) {
            remoteViews.setBitmap(2131362537, "setImageBitmap", middleImage);
            remoteViews.setViewVisibility(2131362537, View.VISIBLE);
        }
        if (rightImage != null) {
            remoteViews.setBitmap(2131362538, "setImageBitmap", rightImage);
            remoteViews.setViewVisibility(2131362538, View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Five independent lines: each null or empty argument hides its own view, so only the given
     * lines are shown. Nothing is counted or prefixed for an image.
     */
    public RemoteViews createFiveLineViews(Context context,
                                           String headline,
                                           String line1,
                                           String line2,
                                           String line3,
                                           String line4) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getSimpleLayout());
        if (headline == null || headline.length() <= 0) {
            remoteViews.setViewVisibility(2131363033, View.GONE);
        } else {
            remoteViews.setTextViewText(2131363033, headline);
        }
        if (line1 == null || line1.length() <= 0) {
            remoteViews.setViewVisibility(2131363047, View.GONE);
        } else {
            remoteViews.setTextViewText(2131363047, line1);
        }
        if (line2 == null || line2.length() <= 0) {
            remoteViews.setViewVisibility(2131363050, View.GONE);
        } else {
            remoteViews.setTextViewText(2131363050, line2);
        }
        if (line3 == null || line3.length() <= 0) {
            remoteViews.setViewVisibility(2131363053, View.GONE);
        } else {
            remoteViews.setTextViewText(2131363053, line3);
        }
        if (line4 == null || line4.length() <= 0) {
            remoteViews.setViewVisibility(2131363054, View.GONE);
        } else {
            remoteViews.setTextViewText(2131363054, line4);
        }
        return remoteViews;
    }

    // =====================================================================================================
    // 入力ビューからの再構築
    // =====================================================================================================

    // 中央寄せレイアウトのビューを展開し、同じ内容で中央寄せなしのレイアウトに作り直す
    public RemoteViews convertViews(Context context, RemoteViews sourceViews) {
        // A null input gives null without inflating anything.
        if (sourceViews == null) {
            return null;
        }
        // Dispatch is by the layout id the source was built with. Each matched id is one that a
        // selector here returns for center true, and each case rebuilds through the matching
        // create method with centerMode false. Any other id, such as the center ids of
        // selectThemedDetailLayout and selectFullLayout, falls to default and the input is
        // returned unchanged.
        int layoutId = sourceViews.getLayoutId();
        switch (layoutId) {
            case 2131558592:
                // apply inflates a real View tree from the RemoteViews in this process, with no
                // parent, so the texts and drawable can be read back; each view id read below has
                // to exist in that layout.
                View siteRoot = sourceViews.apply(context, null);
                ImageView siteImage = (ImageView) siteRoot.findViewById(2131362537);
                Bitmap siteBmp = toBitmap(siteImage.getDrawable());
                // The stripped text has the same length it had when built, so createAdaptiveViews
                // again reaches its themed branch, now with center false, which lets the theme
                // choose the layout. Stripping first keeps the space from being added twice.
                return createAdaptiveViews(context,
                        toStringOrNull(((TextView) siteRoot.findViewById(2131363034)).getText()),
                        toStringOrNull(((TextView) siteRoot.findViewById(2131363037)).getText()),
                        siteBmp,
                        skipFirstChar(siteBmp, toStringOrNull(((TextView) siteRoot.findViewById(2131363047)).getText())),
                        toStringOrNull(((TextView) siteRoot.findViewById(2131363051)).getText()),
                        toStringOrNull(((TextView) siteRoot.findViewById(2131363052)).getText()),
                        false);

            case 2131558636:
                View longRoot = sourceViews.apply(context, null);
                Bitmap longBmp = toBitmap(((ImageView) longRoot.findViewById(2131362537)).getDrawable());
                Bitmap longRightBmp = toBitmap(((ImageView) longRoot.findViewById(2131362538)).getDrawable());
                // Both images are recovered, the right one from its own image view, and passed in
                // the positions createDoubleImageViewsB expects.
                return createDoubleImageViewsB(context,
                        toStringOrNull(((TextView) longRoot.findViewById(2131363034)).getText()),
                        toStringOrNull(((TextView) longRoot.findViewById(2131363037)).getText()),
                        longBmp,
                        skipFirstChar(longBmp, toStringOrNull(((TextView) longRoot.findViewById(2131363047)).getText())),
                        toStringOrNull(((TextView) longRoot.findViewById(2131363051)).getText()),
                        longRightBmp,
                        toStringOrNull(((TextView) longRoot.findViewById(2131363052)).getText()),
                        false);

            // The centered wide and compact ids both go back through createBasicViews, which picks
            // wide or compact again from the recovered text length.
            case 2131558602:
            case 2131558606:
                View mainRoot = sourceViews.apply(context, null);
                Bitmap mainBmp = toBitmap(((ImageView) mainRoot.findViewById(2131362537)).getDrawable());
                return createBasicViews(context,
                        toStringOrNull(((TextView) mainRoot.findViewById(2131363034)).getText()),
                        toStringOrNull(((TextView) mainRoot.findViewById(2131363037)).getText()),
                        mainBmp,
                        skipFirstChar(mainBmp, toStringOrNull(((TextView) mainRoot.findViewById(2131363047)).getText())),
                        toStringOrNull(((TextView) mainRoot.findViewById(2131363051)).getText()),
                        toStringOrNull(((TextView) mainRoot.findViewById(2131363052)).getText()),
                        false);

            case 2131558610:
                View wordRoot = sourceViews.apply(context, null);
                Bitmap wordBmp = toBitmap(((ImageView) wordRoot.findViewById(2131362537)).getDrawable());
                // Here the main text comes from a different view id than in the five-text layouts,
                // matching where createBitmapTextViews wrote it.
                return createBitmapTextViews(context,
                        wordBmp,
                        skipFirstChar(wordBmp, toStringOrNull(((TextView) wordRoot.findViewById(2131363033)).getText())),
                        toStringOrNull(((TextView) wordRoot.findViewById(2131363048)).getText()),
                        toStringOrNull(((TextView) wordRoot.findViewById(2131363049)).getText()),
                        false);

            case 2131558615:
                View titledRoot = sourceViews.apply(context, null);
                // Arguments follow createFourFieldViews: title, subtitle, value, then the main
                // text with its prefix removed.
                Bitmap titledBmp = toBitmap(((ImageView) titledRoot.findViewById(2131362537)).getDrawable());
                return createFourFieldViews(context,
                        titledBmp,
                        toStringOrNull(((TextView) titledRoot.findViewById(2131363034)).getText()),
                        toStringOrNull(((TextView) titledRoot.findViewById(2131363037)).getText()),
                        toStringOrNull(((TextView) titledRoot.findViewById(2131363040)).getText()),
                        skipFirstChar(titledBmp, toStringOrNull(((TextView) titledRoot.findViewById(2131363047)).getText())),
                        false);

            case 2131558620:
            case 2131558624:
                // alternate is true only for the id that selectDualLayout returns with alternate
                // set, so the rebuilt view stays in the same pair.
                boolean alternate = layoutId != 2131558620;
                View imageRoot = sourceViews.apply(context, null);
                Bitmap imageBmp = toBitmap(((ImageView) imageRoot.findViewById(2131362537)).getDrawable());
                return createImageOnlyViews(context,
                        imageBmp,
                        skipFirstChar(imageBmp, toStringOrNull(((TextView) imageRoot.findViewById(2131363033)).getText())),
                        alternate,
                        false);

            case 2131558632:
            // The medium and short centered ids both go back through createDoubleImageViewsA,
            // whose length test chooses between them again.
            case 2131558628:
                View infoRoot = sourceViews.apply(context, null);
                Bitmap infoBmp = toBitmap(((ImageView) infoRoot.findViewById(2131362537)).getDrawable());
                Bitmap infoRightBmp = toBitmap(((ImageView) infoRoot.findViewById(2131362538)).getDrawable());
                return createDoubleImageViewsA(context,
                        toStringOrNull(((TextView) infoRoot.findViewById(2131363034)).getText()),
                        toStringOrNull(((TextView) infoRoot.findViewById(2131363037)).getText()),
                        infoBmp,
                        skipFirstChar(infoBmp, toStringOrNull(((TextView) infoRoot.findViewById(2131363047)).getText())),
                        toStringOrNull(((TextView) infoRoot.findViewById(2131363051)).getText()),
                        infoRightBmp,
                        toStringOrNull(((TextView) infoRoot.findViewById(2131363052)).getText()),
                        false);

            default:
                return sourceViews;
        }
    }

    // =====================================================================================================
    // レイアウト選択: 残り
    // =====================================================================================================

    protected int selectWideLayout(boolean center) {
        // Chosen when the counted length is over 6 in createBasicViews, and only for exactly 7 in
        // createAdaptiveViews.
        return center ? 2131558602 : 2131558603;
    }

    protected int selectThemeLayout(String theme) {
        // Exact, case-sensitive match on one theme name; calling equals on the literal also makes
        // a null property select the default id.
        return "MNTP-Tazugane".equals(theme) ? 2131558587 : 2131558586;
    }

    /**
     * Fixed layout used only by createChapterButtonsViews, whose button ids are looked up by name.
     */
    protected int getChapterLayout() {
        return 2131558589;
    }

    /**
     * The themed selectors all share one shape: with center true they return a single id whatever
     * the theme, and only the non-centered case looks at the theme.
     */
    protected int selectThemedBitmapLayout(boolean center, String theme) {
        if (center) return 2131558592;
        return "MNTP-Tazugane".equals(theme) ? 2131558594 : 2131558593;
    }

    protected int selectThemedDetailLayout(boolean center, String theme) {
        if (center) return 2131558595;
        return "MNTP-Tazugane".equals(theme) ? 2131558597 : 2131558596;
    }

    /**
     * Used by createDetailedViews; its center id is not one that convertViews rebuilds.
     */
    protected int selectFullLayout(boolean center) {
        return center ? 2131558598 : 2131558599;
    }

    /**
     * Picked for counted lengths of 6 or less by both createBasicViews and createAdaptiveViews.
     */
    protected int selectCompactLayout(boolean center) {
        return center ? 2131558606 : 2131558607;
    }

    protected int selectThemedImageLayout(boolean center, String theme) {
        if (center) return 2131558610;
        return "MNTP-Tazugane".equals(theme) ? 2131558612 : 2131558611;
    }

    protected int selectThemedTitleLayout(boolean center, String theme) {
        if (center) return 2131558615;
        return "MNTP-Tazugane".equals(theme) ? 2131558617 : 2131558616;
    }
}
