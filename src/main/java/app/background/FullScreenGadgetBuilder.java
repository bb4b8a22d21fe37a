/*
 * Rebuilds a RemoteViews layout as a live View for a full-screen display, adjusting sizes,
 * gravity, margins and text colors according to which layout resource the RemoteViews uses.
 * buildView is the entry point: it first loads dimensions and strings into the static fields
 * marginTop, flickDownText, CONTINS_STR and SKIP_WORDS, and the helper methods read those fields
 * later, so buildView must run before any helper. Most layout groups are adjusted in place, while
 * the chapter-list and title groups are replaced by new views filled with texts copied from the
 * inflated one. The height-dependent group also gets click handlers that report the tapped panel's
 * index through a local broadcast.
 */
package app.background;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.R;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * フルスクリーンガジェット
 */
public abstract class FullScreenGadgetBuilder {

    // フリックダウン指示テキスト
    private static String flickDownText = "open_to_flick_down";

    /**
     * Single-element list holding one resource string; in updateTextView a text exactly equal to
     * it is never recolored. It is filled only while still null, so it keeps the first value
     * loaded for the lifetime of the class.
     */
    private static List CONTINS_STR = null;
    /**
     * Single-element list holding a resource string with its format placeholders removed; any text
     * that contains it is never recolored. The regex removes each four-character run of '%', any
     * char, '$', any char (for example "%1$s"), so the fixed words that remain can be found with
     * contains().
     */
    private static List SKIP_WORDS = null;

    /**
     * Top margin in pixels that updateLayoutParams applies to every adjusted container; reloaded
     * from a dimension on each buildView call. A value of 0 leaves margins alone.
     */
    private static int marginTop = 0;

    /**
     * Broadcasts the tapped panel's index as "ExtraClickedPos" to receivers in this process only,
     * then removes the tapped view's listener, so each panel reports one tap per build.
     */
    private static void panelListener(Context context, int pos, View view) {
        Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_CLICK_BUTTON").putExtra("ExtraClickedPos", pos);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        view.setOnClickListener(null);
    }

    /**
     * Inflates a clone of the given RemoteViews, so the caller's instance is not consumed by
     * apply, and then applies per-layout adjustments. For the chapter-list and title layouts the
     * returned View is a different, newly built view; for an unknown layout id the error is logged
     * and the inflated view is returned unchanged.
     */
    public static View buildView(Context context, RemoteViews views) {

        Resources res = context.getResources();
        if (CONTINS_STR == null) {
            CONTINS_STR = Collections.singletonList(context.getString(R.string.DAB_xtn_mer_ink_cont_out));
        }

        if (SKIP_WORDS == null) {
            SKIP_WORDS = Collections.singletonList(context.getString(R.string.DAB_xtn_mol_top_txt_noupdate).replaceAll("%.\\$.", ""));
        }
        // リソースから値を取得
        float VALUE_24_TEXT_SIZE = res.getDimension(R.dimen.fullscreen_cont_event_value_24_text_size);
        float VALUE_20_TEXT_SIZE = res.getDimension(R.dimen.fullscreen_cont_event_value_20_text_size);
        float VALUE_16_TEXT_SIZE = res.getDimension(R.dimen.fullscreen_cont_event_value_16_text_size);
        float VALUE_12_TEXT_SIZE = res.getDimension(R.dimen.fullscreen_cont_event_value_12_text_size);
        float VALUE_10_TEXT_SIZE = res.getDimension(R.dimen.fullscreen_cont_event_value_10_text_size);
        // getDimension returns pixels for the current density; the int cast truncates, so for
        // example 120.75px becomes 120.
        int VALUE_IMAGE_WIDTH = (int) res.getDimension(R.dimen.fullscreen_cont_event_image_width);
        int VALUE_IMAGE_HEIGHT = (int) res.getDimension(R.dimen.fullscreen_cont_event_image_height);

        // Both assignments update static state that updateLayoutParams and updateTextView read, so
        // they must come before the switch.
        marginTop = (int) res.getDimension(R.dimen.fullscreen_cont_event_layout_margin_top);
        flickDownText = res.getString(R.string.DAB_xtn_mol_top_txt_flick_down);

        // レイアウトを構築する
        View view = views.clone().apply(context, null);
        // Each case group lists sibling layouts (_1, _2 ...) that share the same view ids and
        // receive identical adjustments; a missing id inside a helper is logged and skipped, not
        // thrown.
        int layoutId = views.getLayoutId();
        switch (layoutId) {
            case R.layout.fullscreen_layout_1_1:
            case R.layout.fullscreen_layout_1_2:
            case R.layout.fullscreen_layout_1_3:
            case R.layout.fullscreen_layout_1_4:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x1");

                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line1, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line2, view);
                updateTextSize(R.id.textView1_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_2, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_3, VALUE_12_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_2, VALUE_20_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_13_1:
            case R.layout.fullscreen_layout_13_2:
            case R.layout.fullscreen_layout_13_3:
            case R.layout.fullscreen_layout_13_4:
                // This group gets no text resizing; panel heights depend on screen height, and
                // click handlers are attached.
                updateViewForHeight(context, view);
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:fullscreen");
                break;
            case R.layout.fullscreen_layout_2_1:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x11_full");
                // The inflated view is replaced by a scrolling button list built from its texts.
                view = buildChapterList(context, view);
                break;
            case R.layout.fullscreen_layout_3_1:
            case R.layout.fullscreen_layout_3_2:
            case R.layout.fullscreen_layout_3_3:
            case R.layout.fullscreen_layout_3_4:
            case R.layout.fullscreen_layout_3_5:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x12");

                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line1, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line2, view);
                updateTextSize(R.id.textView1_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_2, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_3, VALUE_16_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_2, VALUE_20_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_4_1:
            case R.layout.fullscreen_layout_4_2:
            case R.layout.fullscreen_layout_4_3:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x13");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                // Passing 0 rather than null resets all four paddings to 0, because setPadding
                // also receives 0 for left, right and bottom.
                updateRelativeLayout(R.id.layout_workspace_inner, 0, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line1, view);
                // textView1 is capped at 3 lines and stays eligible for the white, translucent
                // recoloring.
                updateTextViewWithColor(R.id.textView1, VALUE_16_TEXT_SIZE, 3, view);
                updateTextSize(R.id.textView1_3, VALUE_24_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_5_1:
            case R.layout.fullscreen_layout_5_2:
                // The inflated view is replaced by a freshly inflated title layout that takes over
                // its texts.
                view = buildTitleLayout(context, view);
                break;
            case R.layout.fullscreen_layout_2_5:
            case R.layout.fullscreen_layout_2_6:
            case R.layout.fullscreen_layout_2_7:
            case R.layout.fullscreen_layout_2_8:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x2");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line1, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line2, view);
                updateTextSize(R.id.textView1_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_2, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_3, VALUE_10_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_2, VALUE_20_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_6_1:
            case R.layout.fullscreen_layout_6_2:
            case R.layout.fullscreen_layout_6_3:
            case R.layout.fullscreen_layout_6_4:
            case R.layout.fullscreen_layout_6_5:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x3");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateRelativeLayout(R.id.layout_workspace_inner, 0, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line1, view);
                // Same container handling as the 4_x group, but textView1 may use up to 6 lines at
                // the smaller size.
                updateTextViewWithColor(R.id.textView1, VALUE_12_TEXT_SIZE, 6, view);
                updateTextSize(R.id.event_value_1, VALUE_24_TEXT_SIZE, view);
                updateTextSize(R.id.event_value_2, VALUE_24_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_7_1:
            case R.layout.fullscreen_layout_7_2:
            case R.layout.fullscreen_layout_7_3:
            case R.layout.fullscreen_layout_7_4:
            case R.layout.fullscreen_layout_7_5:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x4");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line1, view);
                updateTextSize(R.id.textView1_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_2, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_4, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_3, VALUE_12_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_8_1:
            case R.layout.fullscreen_layout_8_2:
            case R.layout.fullscreen_layout_8_3:
            case R.layout.fullscreen_layout_8_4:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x5_1");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateRelativeLayoutNoPadding(R.id.layout_workspace_inner, view);
                updateTextSize(R.id.textView1, VALUE_12_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_9_1:
            case R.layout.fullscreen_layout_9_2:
            case R.layout.fullscreen_layout_9_3:
            case R.layout.fullscreen_layout_9_4:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x5_2");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateTextSize(R.id.textView1, VALUE_16_TEXT_SIZE, view);
                break;
            case R.layout.fullscreen_layout_10_1:
            case R.layout.fullscreen_layout_10_2:
            case R.layout.fullscreen_layout_10_3:
            case R.layout.fullscreen_layout_10_4:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x6");

                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line1, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line2, view);
                updateTextSize(R.id.textView1_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_2, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_3, VALUE_12_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_1, VALUE_20_TEXT_SIZE, view);
                // Passing false keeps the original color of textView2_2; the size, gravity and
                // flick-down text substitution still apply.
                updateTextView(R.id.textView2_2, VALUE_20_TEXT_SIZE, -1, false, view);
                // The image gets fixed pixel dimensions taken from the dimension resources.
                updateImageView(R.id.fullscreen_layout_image, VALUE_IMAGE_WIDTH, VALUE_IMAGE_HEIGHT, view);
                break;
            case R.layout.fullscreen_layout_11_1:
            case R.layout.fullscreen_layout_11_2:
            case R.layout.fullscreen_layout_11_3:
            case R.layout.fullscreen_layout_11_4:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x7");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line1, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line2, view);
                updateTextSize(R.id.textView1_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_2, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_3, VALUE_10_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_1, VALUE_20_TEXT_SIZE, view);
                updateTextView(R.id.textView2_2, VALUE_20_TEXT_SIZE, -1, false, view);
                updateImageView(R.id.fullscreen_layout_image, VALUE_IMAGE_WIDTH, VALUE_IMAGE_HEIGHT, view);
                break;
            case R.layout.fullscreen_layout_12_1:
            case R.layout.fullscreen_layout_12_2:
                DebugLog.debugLog("FullScreenGadgetBuilder", "layout:x8");
                updateLinearLayout(R.id.fullscreen_layout_1_outer, view);
                updateLinearLayout(R.id.layout_workspace_inner, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line1, view);
                updateRelativeLayoutNoPadding(R.id.fullscreen_layout_column_line2, view);
                updateLinearLayout(R.id.fullscreen_layout_column_line3, view);
                updateTextSize(R.id.textView1_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_2, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView1_3, VALUE_12_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_1, VALUE_20_TEXT_SIZE, view);
                updateTextSize(R.id.textView2_2, VALUE_20_TEXT_SIZE, view);
                break;
            default:
                // No break is needed as the last branch; the view stays exactly as inflated.
                DebugLog.logError("FullScreenGadgetBuilder", "unknown layout ID=" + layoutId);
        }

        return view;
    }

    /**
     * Builds a vertical, scrollable column of buttons from up to 20 text views named
     * chapter_button_1 to chapter_button_20 in the inflated view. Each id is looked up by name at
     * runtime; getIdentifier returns 0 for an unknown name, so missing numbers are skipped. Texts
     * that are empty or equal the literal "null" produce no button, and the list keeps the
     * original order.
     */
    private static View buildChapterList(Context context, View view) {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 20; i++) {
            int id = context.getResources().getIdentifier("chapter_button_" + (i + 1), "id", context.getPackageName());
            if (id > 0) {
                TextView textView = view.findViewById(id);
                if (textView != null && !TextUtils.isEmpty(textView.getText()) && !TextUtils.equals(textView.getText(), "null")) {
                    // Because a root is passed, View.inflate attaches the row to linearLayout and
                    // returns linearLayout itself, so the lookup below searches every row. It
                    // still finds the new row's button only because each earlier button's id was
                    // already replaced by setId.
                    View item = View.inflate(context, R.layout.fullscreen_layout_2_2_item, linearLayout);
                    Button button = item.findViewById(R.id.panel2_list_item_button);
                    if (button != null) {
                        // Giving the button the chapter's id ties each click to its chapter and
                        // keeps later lookups of panel2_list_item_button from matching this row.
                        button.setId(id);
                        button.setText(textView.getText());
                    }
                }
            }
        }
        // The LinearLayout is the ScrollView's only direct child, which ScrollView requires.
        scrollView.addView(linearLayout);

        return scrollView;
    }

    /**
     * Inflates a fresh fullscreen_layout_4 and copies up to five pairs of texts from the inflated
     * view into it: textView1_N_1 (station) and textView1_N_2 (title), for N from 1 to 5. A pair
     * is copied only when both texts are non-empty; otherwise the new layout keeps its own
     * defaults for that pair. Ids missing from the inflated view yield null texts and are skipped.
     */
    private static View buildTitleLayout(Context context, View view) {
        View vg = LayoutInflater.from(context).inflate(R.layout.fullscreen_layout_4, null);
        for (int i = 0; i < 5; i++) {

            int id1 = context.getResources().getIdentifier("textView1_" + (i + 1) + "_1", "id", context.getPackageName());
            int id2 = context.getResources().getIdentifier("textView1_" + (i + 1) + "_2", "id", context.getPackageName());
            if (id2 > 0 && id1 > 0) {
                TextView textTitle = view.findViewById(id2);
                TextView textStation = view.findViewById(id1);
                CharSequence title = textTitle != null ? textTitle.getText() : null;
                CharSequence station = textStation != null ? textStation.getText() : null;

                if (!TextUtils.isEmpty(station) && !TextUtils.isEmpty(title)) {
                    DebugLog.debugLog("FullScreenGadgetBuilder", "[DEBUG]title:" + title + " station:" + station);
                    // The target lookups are not null-checked, so fullscreen_layout_4 must contain
                    // every id pair that passes the checks above.
                    TextView tt = vg.findViewById(id2);
                    tt.setText(title);
                    TextView tts = vg.findViewById(id1);
                    tts.setText(station);
                }
            }
        }
        // textView1_3 is copied without an emptiness check, so both layouts must contain it.
        TextView tt = vg.findViewById(R.id.textView1_3);
        TextView old_tt = view.findViewById(R.id.textView1_3);
        tt.setText(old_tt.getText());
        return vg;
    }


    /**
     * Replaces the image's layout params with new, centered LinearLayout params of the given pixel
     * size; any margins or weight set on the old params are dropped. A null view or a missing id
     * is only logged.
     */
    private static void updateImageView(int id, int width, int height, View view) {
        if (view != null) {
            ImageView imageView = (ImageView) view.findViewById(id);
            if (imageView == null) {
                DebugLog.logError("FullScreenGadgetBuilder", "updateImageView() unknown ID=" + id);
                return;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(layoutParams);
        } else {
            DebugLog.logError("FullScreenGadgetBuilder", "updateImageView() sView is null");
        }
    }

    /**
     * w and h take ViewGroup.LayoutParams values.
     */
    private static void updateLayoutParams(ViewGroup parent, int w, int h) {
        // The existing params object is changed and set again, so the view takes the new width and
        // height.
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        if (lp == null) {
            DebugLog.logError("FullScreenGadgetBuilder", "updateLayoutParams() layoutParams is null");
            return;
        }
        lp.width = w;
        lp.height = h;
        parent.setLayoutParams(lp);
        // Only the top margin changes; the cast requires margin-capable params, which LinearLayout
        // and RelativeLayout children have. ms is the same object already set, so the margin is
        // stored in it directly.
        if (marginTop > 0) {
            ViewGroup.MarginLayoutParams ms = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            ms.setMargins(ms.leftMargin, marginTop, ms.rightMargin, ms.bottomMargin);
        }
    }

    /**
     * The container fills the parent's width, wraps its height and aligns its children to start.
     * The cast throws a ClassCastException if the id names a view that is not a LinearLayout.
     */
    private static void updateLinearLayout(int id, View view) {
        LinearLayout linearLayout = (LinearLayout) view.findViewById(id);
        if (linearLayout == null) {
            DebugLog.logError("FullScreenGadgetBuilder", "updateLinearLayout() unknown ID=" + id);
            return;
        }
        updateLayoutParams(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setGravity(Gravity.START);
    }

    /**
     * A null padding value tells updateRelativeLayout to leave the existing padding untouched.
     */
    private static void updateRelativeLayoutNoPadding(int id, View view) {
        updateRelativeLayout(id, null, view);
    }

    /**
     * Same sizing and gravity as updateLinearLayout; paddingTop, when given, replaces all four
     * paddings, with left, right and bottom set to 0.
     */
    private static void updateRelativeLayout(int id, Integer paddingTop, View view) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(id);
        if (relativeLayout == null) {
            DebugLog.logError("FullScreenGadgetBuilder", "updateRelativeLayout() unknown ID=" + id);
            return;
        }
        updateLayoutParams(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setGravity(Gravity.START);
        if (paddingTop != null) {
            relativeLayout.setPadding(0, paddingTop, 0, 0);
        }
    }

    /**
     * Recoloring is allowed; the line limit applies only when lines is positive.
     */
    private static void updateTextViewWithColor(int id, float sizeInPixels, int lines, View view) {
        updateTextView(id, sizeInPixels, lines, true, view);
    }

    /**
     * Sets the pixel text size and bottom-start gravity, and sets a line limit when lines is
     * positive (otherwise the existing limit stays). A text equal to flickDownText is replaced
     * with a chat label. When isNeedTransparent is true, the text turns white at 70% alpha only if
     * its default color is 0xFF0198FF, it does not equal the CONTINS_STR entry and it contains no
     * SKIP_WORDS entry. Example: "abc" in that color becomes translucent white, but stays as it is
     * when the flag is false.
     */
    private static void updateTextView(int id, float sizeInPixels, int lines, boolean isNeedTransparent, View view) {
        if (view != null) {
            TextView textView = (TextView) view.findViewById(id);
            if (textView == null) {
                DebugLog.logError("FullScreenGadgetBuilder", "updateTextSize() unknown ID=" + id);
                return;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPixels);
            textView.setGravity(Gravity.BOTTOM | Gravity.START);
            if (lines > 0) {
                textView.setMaxLines(lines);
            }

            // text holds the value before any substitution, while the skip and exclusion checks
            // below read the current text after a possible replacement.
            String text = textView.getText().toString();
            boolean exit = false;
            ColorStateList colors = textView.getTextColors();
            DebugLog.logError("FullScreenGadgetBuilder", "text=" + text + ", color=" + colors.getDefaultColor());
            // flickDownText holds the resource string only after buildView has run; before that it
            // holds the literal default.
            if (flickDownText.equals(text)) {
                textView.setText(R.string.DAB_xtn_emp_lab_chat);
            }
            // SKIP_WORDS is set only by buildView, so calling this method first would throw a
            // NullPointerException here.
            for (String skip : (List<String>) SKIP_WORDS) {
                if (textView.getText().toString().contains(skip)) {
                    exit = true;
                    break;
                }
            }
            // getDefaultColor returns a full ARGB int, so the color matches only when it is fully
            // opaque with exactly these RGB components.
            if (isNeedTransparent && colors.getDefaultColor() == 0xFF0198FF && !CONTINS_STR.contains(textView.getText().toString()) && !exit) {
                textView.setTextColor(Color.WHITE);
                textView.setAlpha(0.7f);
            }
            return;
        } else {
            DebugLog.logError("FullScreenGadgetBuilder", "updateTextSize() sView is null");
        }
    }

    /**
     * Size-only shortcut: no line limit, with recoloring allowed.
     */
    private static void updateTextSize(int id, float sizeInPixels, View view) {
        updateTextViewWithColor(id, sizeInPixels, -1, view);
    }

    /**
     * Turns screen height into dp (heightPixels divided by density, truncated). Example: 1920px at
     * density 3.0 gives 640, which is at most 640, so each panel found becomes 171dp tall (513px)
     * and its "news_title" text is limited to 2 lines. Every panel found gets a click listener
     * reporting its index (0 to 2) in the order of ids.
     */
    private static void updateViewForHeight(final Context context, View view) {
        int[] ids = new int[]{R.id.layout_workspace_inner, R.id.fullscreen_layout_column_line1, R.id.fullscreen_layout_column_line2};
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        float scaleDensity = m.scaledDensity;
        float density = m.density;
        int x = (int) (m.heightPixels / density);
        DebugLog.debugLog("FullScreenGadgetBuilder", "updateViewForLayoutX10 heightDensityIndex:" + x);
        // The bound of 3 matches the length of ids.
        for (int c = 0; c < 3; c++) {
            final View v = view.findViewById(ids[c]);
            if (v != null) {
                //画面が640dp以下なら2行表示
                if (x <= 640) {
                    // This branch needs params on the panel and a TextView tagged "news_title"
                    // inside it, because neither the params nor the tag lookup is null-checked.
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.height = (int) (171 * m.density);
                    v.setLayoutParams(layoutParams);
                    ((TextView) v.findViewWithTag("news_title")).setMaxLines(2);
                }
                // A final copy of c lets the lambda capture each panel's own index.
                final int position = c;
                v.setOnClickListener(clicked -> panelListener(context, position, clicked));
            }
        }
    }

}
