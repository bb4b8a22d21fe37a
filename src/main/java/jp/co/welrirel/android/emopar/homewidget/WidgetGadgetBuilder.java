/*
 * Turns an inflated widget View into RemoteViews. buildRemoteViews first rewrites some bottom
 * labels of the source View according to the widget kind (replaceLabels). It then picks a target
 * layout from the family of the source layout ID and from the alignment that datakind implies.
 * Next it copies the text, normal colour, visibility and bitmaps of a fixed set of view IDs per
 * family via resetTextView and resetImageView. Last, remakeViewsForLand may wrap the result in a
 * landscape/portrait pair with different padding. A null source View or an unknown layout gives
 * null.
 */
package jp.co.welrirel.android.emopar.homewidget;

import app.util.DebugLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import jp.co.welrirel.android.emopar.R;

/**
 * Has only static members, and the abstract modifier stops direct instantiation.
 */
abstract class WidgetGadgetBuilder {

  /**
   * views is the source View inflated from the layout given by layout. widgetkind chooses label
   * edits, datakind chooses alignment and landscape padding, and isHomeApp chooses preview
   * colours.
   */
  static RemoteViews buildRemoteViews(final Context ctx, final View views, final String widgetkind, final String datakind, final boolean isHomeApp, final int layout) {
    int layoutId;
    if (views == null) {
      DebugLog.debugLog(TAG, "Views is null");
      return null;
    }

    // Must run before the copy, because resetTextView reads text back from this same View. The
    // edits change the caller's View, and they stay after this returns.
    replaceLabels(ctx, views, widgetkind);

    // The alignment picks between the LEFT, RIGHT and default target layout in every family below.
    final WidgetViewsMaker.WidgetAlignment align = WidgetViewsMaker.alignmentOf(datakind);

    RemoteViews remoteViews = null;

    // Each case groups a base source layout with its numbered variants, and all of them share one
    // target mapping. For example, widget_x1_001 with RIGHT builds widget_w2_a1. A new source
    // layout needs its own case here, or it falls to the null-returning default.
    switch(layout) {
      case R.layout.widget_x1:
      case R.layout.widget_x1_000:
      case R.layout.widget_x1_001:
      case R.layout.widget_x1_002:
        DebugLog.debugLog(TAG, "layout:x1");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w2_a0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w2_a1;
            break;
          default:
            layoutId = R.layout.widget_w2_a0_000;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);

        // Each ID copied must exist in the source View; a missing one is logged and skipped while
        // the rest still copy.
        resetTextView(ctx, R.id.widget_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text3, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text2, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x12:
      case R.layout.widget_x12_010:
      case R.layout.widget_x12_011:
      case R.layout.widget_x12_012:
      case R.layout.widget_x12_000:
        DebugLog.debugLog(TAG, "layout:x12");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w2_b0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w2_b1;
            break;
          default:
            layoutId = R.layout.widget_w2_b0_010;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);

        resetTextView(ctx, R.id.widget_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text3, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text2, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x13:
      case R.layout.widget_x13_020:
      case R.layout.widget_x13_021:
        DebugLog.debugLog(TAG, "layout:x13");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w3_c0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w3_c1;
            break;
          default:
            layoutId = R.layout.widget_w3_c0_020;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        // This family copies widget_base_base_text1 and the caption instead of the text1/text3 and
        // bottom text set used by x1.
        resetTextView(ctx, R.id.widget_base_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x14:
      case R.layout.widget_x14_030:
        DebugLog.debugLog(TAG, "layout:x14");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w3_d0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w3_d1;
            break;
          default:
            layoutId = R.layout.widget_w3_d0_030;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        // The x14 family copies the two wide texts and the caption, and no image.
        resetTextView(ctx, R.id.widget_base_wide_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_wide_text2, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        break;

      case R.layout.widget_x2:
      case R.layout.widget_x2_040:
      case R.layout.widget_x2_041:
      case R.layout.widget_x2_042:
        DebugLog.debugLog(TAG, "layout:x2");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w2_e0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w2_e1;
            break;
          default:
            layoutId = R.layout.widget_w2_e0_040;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);

        resetTextView(ctx, R.id.widget_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text3, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text2, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x3:
      case R.layout.widget_x3_050:
      case R.layout.widget_x3_051:
      case R.layout.widget_x3_052:
      case R.layout.widget_x3_053:
        DebugLog.debugLog(TAG, "layout:x3");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w3_f0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w3_f1;
            break;
          default:
            layoutId = R.layout.widget_w3_f0_050;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        // The bottom labels copied here are the ones replaceLabels may have cleared or reworded.
        resetTextView(ctx, R.id.widget_base_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_label1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_label2, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x4:
      case R.layout.widget_x4_060:
      case R.layout.widget_x4_061:
      case R.layout.widget_x4_062:
      case R.layout.widget_x4_063:
        DebugLog.debugLog(TAG, "layout:x4");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w2_g0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w2_g1;
            break;
          default:
            layoutId = R.layout.widget_w2_g0_060;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);

        resetTextView(ctx, R.id.widget_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text3, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text5, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x5_1:
      case R.layout.widget_x5_1_100:
      case R.layout.widget_x5_1_101:
      case R.layout.widget_x5_1_102:
        DebugLog.debugLog(TAG, "layout:x5_1");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w1_h0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w1_h1;
            break;
          default:
            layoutId = R.layout.widget_w1_h0_100;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        resetTextView(ctx, R.id.widget_base_base_text1, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x5_2:
      case R.layout.widget_x5_2_200:
      case R.layout.widget_x5_2_201:
      case R.layout.widget_x5_2_202:
        DebugLog.debugLog(TAG, "layout:x5_2");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w1_i0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w1_i1;
            break;
          default:
            layoutId = R.layout.widget_w1_i0_200;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        resetTextView(ctx, R.id.widget_base_base_text1, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        // Only the x5_2 family sets its frame background. The drawable follows the same
        // preview/normal choice as the text colours.
        if (isHomeApp) {
          remoteViews.setInt(R.id.widget_i0_frame, "setBackgroundResource",
                  R.drawable.widget_w1_base_preview);
        } else {
          remoteViews.setInt(R.id.widget_i0_frame, "setBackgroundResource",
                  R.drawable.widget_w1_base);
        }
        break;

      case R.layout.widget_x6:
      case R.layout.widget_x6_070:
      case R.layout.widget_x6_071:
      case R.layout.widget_x6_072:
        DebugLog.debugLog(TAG, "layout:x6");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w2_j0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w2_j1;
            break;
          default:
            layoutId = R.layout.widget_w2_j0_070;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        resetTextView(ctx, R.id.widget_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text3, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text2, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        break;

      case R.layout.widget_x7:
      case R.layout.widget_x7_080:
      case R.layout.widget_x7_081:
      case R.layout.widget_x7_082:
        DebugLog.debugLog(TAG, "layout:x7");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w2_k0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w2_k1;
            break;
          default:
            layoutId = R.layout.widget_w2_k0_080;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        resetTextView(ctx, R.id.widget_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text3, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text2, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        // The x7 and x8 families also copy icon1 as a bitmap.
        resetImageView(R.id.widget_base_base_icon1, views, remoteViews);
        break;

      case R.layout.widget_x8:
      case R.layout.widget_x8_090:
        DebugLog.debugLog(TAG, "layout:x8");
        switch (align) {
          case LEFT:
            layoutId = R.layout.widget_w1_l0;
            break;
          case RIGHT:
            layoutId = R.layout.widget_w1_l1;
            break;
          default:
            layoutId = R.layout.widget_w1_l0_090;
            break;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), layoutId);
        resetTextView(ctx, R.id.widget_base_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_text3, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_caption1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text1, views, remoteViews, isHomeApp);
        resetTextView(ctx, R.id.widget_base_bottom_text2, views, remoteViews, isHomeApp);
        resetImageView(R.id.widget_base_base_image, views, remoteViews);
        resetImageView(R.id.widget_base_base_icon1, views, remoteViews);
        break;

      // Returns null before any padding step, so callers get null for any layout ID not listed
      // above.
      default:
        DebugLog.logError(TAG, "unknown layout ID=" + layout);
        return null;
    }

    return remakeViewsForLand(views, remoteViews, datakind);
  }

  /**
   * Applies only to home or vertical datakinds, and only when the source View contains
   * widget_base_base_layout. In that case it clones the built views, sets padding on the clone,
   * and returns the pair built with the RemoteViews(landscape, portrait) constructor. Home kinds
   * get padding 0,0,0,0 and vertical kinds get 0,1,0,1 (left, top, right, bottom). All other cases
   * return the input unchanged. The home check runs first, so a kind that matches both gets home
   * padding.
   */
  private static RemoteViews remakeViewsForLand(final View sView, final RemoteViews remoteViews,
    final String datakind) {

    RemoteViews remakedViews = remoteViews;

    if (sView != null) {

      if (WidgetViewsMaker.isHomeWidget(datakind)) {
        ViewGroup prevLayout = sView.findViewById(R.id.widget_base_base_layout);
        if (prevLayout != null) {
          // The padding is set on a clone so only the landscape copy changes, while the unmodified
          // views serve as the portrait one.
          RemoteViews padding = remakedViews.clone();
          padding.setViewPadding(R.id.widget_base_base_layout, 0, 0, 0, 0);
          remakedViews = new RemoteViews(padding, remakedViews);
        }
      } else if (WidgetViewsMaker.isVerticalWidget(datakind)) {
        ViewGroup prevLayout = sView.findViewById(R.id.widget_base_base_layout);
        if (prevLayout != null) {
          RemoteViews padding = remakedViews.clone();
          padding.setViewPadding(R.id.widget_base_base_layout, 0, 1, 0, 1);
          remakedViews = new RemoteViews(padding, remakedViews);
        }
      }
    } else {
      DebugLog.logError(TAG, "remakeViewsForLand() sView is null");
    }

    return remakedViews;
  }

  /**
   * Copies an image only if its source view is visible; a hidden one leaves the target layout's
   * own visibility and image in place. The source drawable is expected to be a BitmapDrawable,
   * because the bitmap is taken straight from it.
   */
  private static void resetImageView(final int id, final View sView, final RemoteViews remoteViews) {

    if (sView != null) {
      ImageView sImageView = sView.findViewById(id);
      if (sImageView == null) {
        DebugLog.logError(TAG, "resetImageView() unknown ID=" + id);
        return;
      }

      if (sImageView.getVisibility() == View.VISIBLE) {
        remoteViews.setViewVisibility(id, View.VISIBLE);

        Bitmap bitmap = ((BitmapDrawable) sImageView.getDrawable()).getBitmap();

        // recycle チェック
        if (bitmap.isRecycled()) {
          // A recycled bitmap can no longer be drawn, so it is not handed to the RemoteViews. The
          // view was already made visible above, though.
          DebugLog.logError(TAG, "bitmap is recycled");
          return;
        }

        // The bitmap object itself is stored in the RemoteViews action rather than a resource
        // reference.
        remoteViews.setImageViewBitmap(id, bitmap);
      }
    } else {
      DebugLog.logError(TAG, "resetImageView() sView is null");
    }
  }

  /**
   * Text is always copied, even when empty. Visibility is raised to VISIBLE only for non-empty
   * text; otherwise the target layout's own visibility is kept. Colour is set only when the source
   * uses the normal colour.
   */
  private static void resetTextView(final Context ctx, final int id, final View sView,
                                   final RemoteViews remoteViews, final boolean isHomeApp) {

    if (sView != null) {
      TextView sTextView = sView.findViewById(id);
      if (sTextView == null) {
        DebugLog.logError(TAG, "resetTextViewText() unknown ID=" + id);
        return;
      }

      CharSequence seq = sTextView.getText();
      remoteViews.setTextViewText(id, seq);
      // A source text in any other colour is not copied, so that view shows the target layout's
      // colour, not the source one.
      if (sTextView.getCurrentTextColor() == ctx.getColor(R.color.widget_text_normal_color)) {
        if (isHomeApp) {
          remoteViews.setTextColor(id, ctx.getColor(R.color.widget_text_normal_color_base_preview));
        } else {
          remoteViews.setTextColor(id, ctx.getColor(R.color.widget_text_normal_color));
        }
      }
      if (!TextUtils.isEmpty(seq)) {
        remoteViews.setViewVisibility(id, View.VISIBLE);
      }
    } else {
      DebugLog.logError(TAG, "resetTextViewText() sView is null");
    }
  }

  /**
   * Edits text in the source View by widget kind so that the later copy picks up the edited
   * strings. An empty kind does nothing. Each field may be null because not every layout has all
   * four views.
   */
  private static void replaceLabels(final Context ctx, final View views, final String label) {
                                    
    if (TextUtils.isEmpty(label)) {
      return;
    }

    TextView text3 = views.findViewById(R.id.widget_base_bottom_label1);
    TextView text4 = views.findViewById(R.id.widget_base_bottom_label2);
    TextView text5 = views.findViewById(R.id.widget_base_bottom_text1);
    TextView text6 = views.findViewById(R.id.widget_base_bottom_text2);

    // The String switch matches with equals, so kinds are case sensitive and unlisted kinds do
    // nothing.
    switch (label) {
      case "Cafe":
      case "ConvenienceStore":
        if (text3 != null) {
          text3.setText("");
        }
        break;
      /* 消費カロリー */
      case "UsedCalories": 
        if (text5 != null) {
          text5.setText("");
        }
        break;
      /* 歩数week */
      case "PedometerWeek": {
        if (text6 != null) {
          text6.setText("");
        }
        break;
      }
      case "ReConsentPlanner":
      case "EmoMemoTrigger":
      case "Recommend":
      case "SyvoLin":
      case "Encounter":
      case "RailResetEncourage":
        // The text is reworded only when label2 holds exactly the "please tap" string; any other
        // text is left alone.
        if (text4 != null && TextUtils.equals(text4.getText(), ctx.getString(R.string.home_widget_recommend_please_tap))) {
          text4.setText(ctx.getString(R.string.home_widget_recommend_and_tap));
        }
        break;
      case "PermissionRequestPlanner":
        if (text3 != null && TextUtils.equals(text3.getText(), ctx.getString(R.string.home_widget_permisson_info))) {
          text3.setText(ctx.getString(R.string.home_widget_permisson_and_tap));
        }
        break;
      // When bottom text1 holds exactly the default hours (or days) string, that text is cleared
      // and the matching head string is put in front of bottom text2. For example, a text2 of "12"
      // becomes head + "12".
      case "NetworkUsage":
        if (text5 != null && text6 != null) {
          if (TextUtils.equals(text5.getText(), ctx.getString(R.string.home_widget_default_hours))) {
            text5.setText("");
            String num = text6.getText().toString();
            text6.setText(ctx.getString(R.string.home_widget_default_hours_head)+ /*行頭へ移動*/num);
          } else if(TextUtils.equals(text5.getText(), ctx.getString(R.string.home_widget_default_days))) {
            text5.setText("");
            String num = text6.getText().toString();
            text6.setText(ctx.getString(R.string.home_widget_default_days_head)+/*行頭へ移動*/num);
          }
        }
        break;
        case "CinemaRanking":
          if (text3 != null && text4 != null) {
            // Setting the text to its own toString() keeps the characters but drops any span
            // styling; label2 is then emptied.
            text3.setText(text3.getText().toString());
            text4.setText("");
          }
      default: {
        break;
      }
    }
  }

  /**
   * Tag used for all DebugLog output in this class.
   */
  private final static String TAG = "WidgetGadgetBuilder";

}
