package jp.co.welrirel.android.emopar.upload;

import java.util.Map;

import jp.co.welrirel.android.emopar.homewidget.EmoparHomeSimpleLeftWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeSimpleRightWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeSimpleWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeVerticalLeftWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeVerticalRightWidget;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeWidget;

import app.tuples.PairFactory;

import app.collections.MapUtils;

/**
 * Central registry mapping each home-screen widget class to its string type code.
 *
 * <p>The registry is populated once at class-load time with {@link MapUtils#mapOf}.
 */
public abstract class WidgetTypeRegistry {

    /**
     * Static map associating each widget subclass with its type code.
     *
     * <pre>
     *  Widget class                         Type code
     *  ─────────────────────────────────────────────
     *  EmoparHomeWidget                     Type1_5x1
     *  EmoparHomeSimpleWidget               Type2_3x2
     *  EmoparHomeSimpleLeftWidget           Type3_3x2-l
     *  EmoparHomeSimpleRightWidget          Type4_3x2-r
     *  EmoparHomeVerticalLeftWidget         Type5_2x3-l
     *  EmoparHomeVerticalRightWidget        Type6_2x3-r
     * </pre>
     */
    private static final Map widgetTypes = MapUtils.mapOf(
            PairFactory.pair(EmoparHomeWidget.class, "Type1_5x1"),
            PairFactory.pair(EmoparHomeSimpleWidget.class, "Type2_3x2"),
            PairFactory.pair(EmoparHomeSimpleLeftWidget.class, "Type3_3x2-l"),
            PairFactory.pair(EmoparHomeSimpleRightWidget.class, "Type4_3x2-r"),
            PairFactory.pair(EmoparHomeVerticalLeftWidget.class, "Type5_2x3-l"),
            PairFactory.pair(EmoparHomeVerticalRightWidget.class, "Type6_2x3-r")
    );

    /** @return map of widget class → type code string */
    public static final Map getWidgetTypes() {
        // Every call returns the same map instance. Its keys are widget Class objects and its
        // values the type code strings listed above.
        return widgetTypes;
    }
}
