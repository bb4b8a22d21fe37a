/*
 * Builds and animates the full-screen contents inside a given RelativeLayout: a centered contents
 * icon, a comment view built from RemoteViews carried in an Intent, an optional category icon
 * above the comment, and a clock. handleShowIntent is the entry point. It reads the Intent extras
 * and posts delayed work on the supplied Handler, so the icon and the comment appear in timed
 * steps rather than at once. Each step clears the container first, then adds its views at zero
 * alpha and starts a ScreenAnimator transition. The fields clockShown, currentIconKey and
 * skipNextIcon carry state between calls, and the callback is told after the icon or the comment
 * is shown.
 */
package app.background;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.R;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextClock;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class FullScreenContents {

    private static final String LOG_TAG = "FullScreenContents";

    private Context context;
    private RelativeLayout container;
    private ScreenAnimator animator;
    private Handler handler;
    /**
     * Built by showCommentAndIcon and read by showCategoryIcon for its ABOVE and ALIGN_START
     * rules, so a category icon can only be placed after a comment view exists.
     */
    private View commentView;
    /**
     * Pixel sizes from dimension resources, truncated to int by the cast; the comment and the
     * clock layouts share them.
     */
    private final int marginStart;
    private final int marginEnd;
    private final int marginBottom;
    private ContentsCallback callback;
    /**
     * True once a clock or a category icon is in the container; clearChildViews sets it back to
     * false.
     */
    private boolean clockShown;
    /**
     * Set from ExtraHideNextContentsIcon by one intent and consumed by the next call to
     * scheduleContentsIcon.
     */
    private boolean skipNextIcon = false;
    /**
     * The key of the contents icon on screen: the file path, or the resource id as text when the
     * preset was used. It is null after any clear.
     */
    private String currentIconKey = null;

    /**
     * When reached through handleShowIntent, both methods run from Handler-posted work, after the
     * views are added and their animations started.
     */
    public interface ContentsCallback {
        void onCommentShown();
        void onIconShown();
    }

    public FullScreenContents(final Context context, RelativeLayout container, Handler handler, ContentsCallback callback) {
        this.context = context;
        this.container = container;
        this.handler = handler;
        this.callback = callback;
        this.animator = ScreenAnimator.getInstance(context);
        this.clockShown = false;
        Resources res = context.getResources();
        this.marginStart = (int) (res.getDimension(R.dimen.fullscreen_comment_margin_start));
        this.marginEnd = (int) (res.getDimension(R.dimen.fullscreen_comment_margin_end));
        this.marginBottom = (int) (res.getDimension(R.dimen.fullscreen_comment_margin_bottom));
    }

    /**
     * Animations and image drawables are dropped before removal, so removed ImageViews no longer
     * hold their bitmaps. The clock is removed too, so clockShown and currentIconKey are reset.
     */
    private void clearChildViews() {
        DebugLog.debugLog(LOG_TAG, "clearChildView()");
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.clearAnimation();
            if (child instanceof ImageView) {
                DebugLog.debugLog(LOG_TAG, "clearChildView() release ImageView");
                ImageView imageView = (ImageView) child;
                imageView.setImageDrawable(null);
            }
        }
        container.removeAllViews();
        clockShown = false;
        currentIconKey = null;
    }

    /**
     * Replaces everything in the container with one centered icon, trying the downloaded file
     * first and then the preset resource. For example, a path whose file is missing, with resId
     * set, shows the preset and records String.valueOf(resId) as currentIconKey, so a later intent
     * with the same path is not seen as already showing.
     */
    private void executeShowContentsIcon(String iconDl, int resId) {
        DebugLog.debugLog(LOG_TAG, "executeShowContentsIcon()  DL=" + iconDl  + ", resId=" + resId );
        clearChildViews();
        currentIconKey = null;
        // With both sources absent, the container stays cleared and neither the clock nor the
        // callback runs.
        if (iconDl == null && resId == -1) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, // width
                RelativeLayout.LayoutParams.WRAP_CONTENT // height
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView imageView = new ImageView(context);
        boolean success = false;
        if (iconDl != null) {
            File iconFile = new File(iconDl);
            if (iconFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    currentIconKey = iconDl;
                    success = true;
                } else {
                    DebugLog.logError(LOG_TAG, iconFile.getAbsolutePath() + " can not decode");
                }
            } else {
                DebugLog.debugLog(LOG_TAG, "executeShowContentsIcon() file not found");
            }
        }
        // ファイルから表示できなかった場合はプリセットのリソースを使う
        if (!success) {
            if (resId != -1) {
                imageView.setImageResource(resId);
                currentIconKey = String.valueOf(resId);
            } else {
                DebugLog.debugLog(LOG_TAG, "executeShowContentsIcon() failed ");
                return;
            }
        }
        imageView.setAlpha(0f); // TEXT_SLIDE_IN アニメーションに備えてあらかじめ不透明度を0にしておく
        imageView.setLayoutParams(layoutParams);
        container.addView(imageView);
        Animator animators = animator.createTransition(imageView, ScreenAnimator.TransitionType.TEXT_SLIDE_IN);
        animators.start();
        DebugLog.debugLog(LOG_TAG, "executeShowContentsIcon() animator.start()");

        // clearChildViews reset clockShown, so a clock is added here with its own slide-in.
        showClock();
        callback.onIconShown();
    }

    /**
     * Posted to run 2900 ms after handleShowIntent when an icon was scheduled.
     */
    private void delayedSlideOutComment(Intent intent) {
        slideOutComment(intent);
    }

    /**
     * Posted to run 600 ms after handleShowIntent when no icon was scheduled.
     */
    private void delayedShowCommentAndIcon(Intent intent) {
        showCommentAndIcon(intent);
    }

    /**
     * Posted to run 300 ms after slideOutComment starts the slide-out animations.
     */
    private void showCommentAndIconAfterDelay(Intent intent) {
        showCommentAndIcon(intent);
    }

    /**
     * Posted to run 600 ms after scheduleContentsIcon, with the values captured at that time.
     */
    private void postShowContentsIcon(String iconDl, int resId) {
        executeShowContentsIcon(iconDl, resId);
    }

    /**
     * Adds the category icon only when ExtraShowCategoryIcon is true, using the same
     * file-then-preset fallback as the contents icon. It must run after commentView is built and
     * added, because its layout rules refer to commentView's id. It neither clears the container
     * nor starts an animation; showCommentAndIcon animates it along with the other children.
     */
    private void showCategoryIcon(Intent intent) {

        boolean showCategoryIcon = intent.getBooleanExtra("ExtraShowCategoryIcon", false);
        if(!showCategoryIcon) {
            DebugLog.debugLog(LOG_TAG, "showCategoryIcon() SHOW_CATEGORY_ICON is false");
            return;
        }

        String iconDl = intent.getStringExtra("ExtraIconDl");
        int resId = intent.getIntExtra("ExtraIconPreset", -1);
        DebugLog.debugLog(LOG_TAG, "showCategoryIcon() DL=" + iconDl  + ", resId=" + resId );
        if (iconDl == null && resId == -1) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, // width
                RelativeLayout.LayoutParams.WRAP_CONTENT // height
        );
        //　カテゴリアイコンはコメントの上に始端揃えで配置する
        layoutParams.addRule(RelativeLayout.ABOVE, commentView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_START, commentView.getId());
        layoutParams.setMargins(
                0,
                0,
                0,
                0);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        Resources res = context.getResources();
        //　アイコン表示サイズをコメントと合わせる
        float mContentShowWidth = res.getDimension(R.dimen.fullscreen_comment_width);
        float mContentLayoutWidth = res.getDimension(R.dimen.fullscreen_category_layout_width);

        // Example: a comment width of 300 px and a layout width of 400 px give a scale of 0.75 and
        // a difference of 100 px. A 400 px wide view scaled about its center moves its start edge
        // 50 px inward, which the -50 px X translation cancels.
        float aspect = mContentShowWidth/mContentLayoutWidth ;
        imageView.setScaleX(aspect);
        imageView.setScaleY(aspect);
        float translationWidth = mContentLayoutWidth - mContentShowWidth;
        // ScaleXが1外の場合にX方向の位置が狂うので補正
        imageView.setTranslationX(-translationWidth/2);
        // The icon also moves down by the full width difference, which is 100 px in the example
        // above.
        imageView.setTranslationY(translationWidth);

        imageView.setAlpha(0f); // TEXT_SLIDE_IN アニメーションに備えてあらかじめ不透明度を0にしておく

        // データなしの場合は表示しない
        boolean success = false;
        if (iconDl != null) {
            File iconFile = new File(iconDl);
            if (iconFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    container.addView(imageView);
                    success = true;
                    // Marks the clock as shown, so later showClock calls add no clock once a
                    // category icon is displayed.
                    clockShown = true;
                } else {
                    DebugLog.logError(LOG_TAG, iconFile.getAbsolutePath() + " can not decode");
                }
            } else {
                DebugLog.debugLog(LOG_TAG, "showCategoryIcon() file not found");
            }
        }
        // ファイルから表示できなかった場合はプリセットのリソースを使う
        if (!success) {
            if (resId != -1) {
                imageView.setImageResource(resId);
                container.addView(imageView);
                clockShown = true;
            } else {
                DebugLog.debugLog(LOG_TAG, "showCategoryIcon() failed");
                return;
            }
        }
    }

    /**
     * Shows the comment, the category icon and the clock together. ExtraFullScreenGadgetView is
     * used when present, and ExtraGadgetView otherwise. Without ExtraGadgetView nothing happens,
     * even if a full-screen view is supplied, and the container keeps what it held.
     */
    private void showCommentAndIcon(Intent intent) {
        String reason = intent.getStringExtra("ExtraShowReason");
        RemoteViews remoteViews = intent.getParcelableExtra("ExtraGadgetView");

        String speakType = intent.getStringExtra("ExtraSpeakType");
        String background = intent.getStringExtra("ExtraSetBackground");
        RemoteViews fullscreenRemoteViews = intent.getParcelableExtra("ExtraFullScreenGadgetView");
        DebugLog.debugLog(LOG_TAG, "showCommentAndIcon() reason=" + reason + ", speakType=" + speakType + ", background=" + background);
        if (remoteViews == null) {
            return;
        }
        // Clearing also removes any contents icon and resets currentIconKey, so a later intent
        // with that same icon shows it again.
        clearChildViews();
        Resources resources = context.getResources();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                // width
                RelativeLayout.LayoutParams.WRAP_CONTENT // height
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        // Default placement at the bottom start, with the shared margins and a comment-specific
        // top margin.
        layoutParams.setMargins(
                this.marginStart,
                (int) resources.getDimension(R.dimen.fullscreen_comment_margin_top),
                this.marginEnd,
                this.marginBottom);
        if (fullscreenRemoteViews != null) {
            this.commentView = FullScreenGadgetBuilder.buildView(this.context, fullscreenRemoteViews);

            // 特定のコメントレイアウトではコメント位置を調整する
            boolean isWideCommentLayout = (fullscreenRemoteViews.getLayoutId() == R.layout.remoteview_common_2_comment)
                                || (fullscreenRemoteViews.getLayoutId() == R.layout.remoteview_common_3_comment);
            // The two wide comment layouts replace the start, top and end margins, and keep the
            // bottom margin.
            if (isWideCommentLayout) {
                layoutParams.setMargins(
                        (int) (resources.getDimension(R.dimen.fullscreen_comment_margin_start_long)),
                        (int) (resources.getDimension(R.dimen.fullscreen_comment_margin_top_long)),
                        (int) (resources.getDimension(R.dimen.fullscreen_comment_margin_end_long)),
                        this.marginBottom);
            }

        } else {
            this.commentView = FullScreenGadgetBuilder.buildView(this.context, remoteViews);

            // 特定のタイトルレイアウトでは縦横比による位置調整を行う
            boolean isTitleLayout = (remoteViews.getLayoutId() == R.layout.remoteview_common_4_title)
                    || (remoteViews.getLayoutId() == R.layout.remoteview_common_5_title);
            if (isTitleLayout) {
                // Title layouts drop the bottom anchor and choose a vertical position from the
                // real screen shape.
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                Display display = context.getSystemService(WindowManager.class).getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                float aspect = (float) size.y / (float) size.x;
                // Example: a 1080x2340 screen gives 2.17 and is centered vertically, while a
                // 1200x1920 screen gives 1.6 and is aligned to the top.
                if (aspect >= 1.78) {
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                // 画面の高さ(dp)が小さい場合はロゴを非表示にする
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Example: 2340 px at density 2.75 is about 850 dp and keeps the logo, 1280 px at
                // density 2 is exactly 640 dp and keeps it too, and 700 dp hides it.
                int height = (int) (size.y / dm.density);
                boolean full = (height > 750) || (height == 640);
                if (!full) {
                    commentView.findViewById(R.id.remoteview_logo).setVisibility(View.GONE);
                }
            }

        }
        commentView.setLayoutParams(layoutParams);
        commentView.setAlpha(0f); // TEXT_SLIDE_IN アニメーションに備えてあらかじめ不透明度を0にしておく
        container.addView(commentView);

        // Runs before the animation loop, so the category icon gets the same transition as the
        // comment.
        showCategoryIcon(intent);

        // Animates every child, including the category icon just added. The clock is added
        // afterwards by showClock with its own slide-in.
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
                // The sad wallpaper background gets TEXT_EXPAND instead of TEXT_SLIDE_IN. A null
                // background takes the slide-in, because equals is called on the literal.
                Animator animatorSet = "fullscreen/fullscreen_wallpaper_sad.webp".equals(background)
                ?
                animator.createTransition(v, ScreenAnimator.TransitionType.TEXT_EXPAND)
                :
                animator.createTransition(v, ScreenAnimator.TransitionType.TEXT_SLIDE_IN);
            animatorSet.start();
            DebugLog.debugLog(LOG_TAG, "showCommentAndIcon() animatorSet.start()");
        }


        // No clock is added when a category icon has already set clockShown.
        showClock();
        callback.onCommentShown();
    }

    /**
     * Slides out every child now in the container, which from handleShowIntent means the contents
     * icon and its clock, then posts the comment 300 ms later. The views stay attached until
     * showCommentAndIcon clears them.
     */
    private void slideOutComment(Intent intent) {
        DebugLog.debugLog(LOG_TAG, "showCommentAndIconAfterEndAnimation() TEXT_SLIDE_OUT animatorSet.start()");
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            Animator animatorSet = animator.createTransition(v, ScreenAnimator.TransitionType.TEXT_SLIDE_OUT);
            animatorSet.start();
        }
        handler.postDelayed(
                () -> showCommentAndIconAfterDelay(intent),
                300
        );
    }

    /**
     * Returns true only when it has posted the contents icon to show 600 ms later, and
     * handleShowIntent picks its timeline from that result.
     */
    private boolean scheduleContentsIcon(Intent intent) {
        String iconDl = intent.getStringExtra("ExtraIconDl");
        int resId = intent.getIntExtra("ExtraIconPreset", -1);
        boolean hide = intent.getBooleanExtra("ExtraHideContentsIcon", false);
        DebugLog.debugLog(LOG_TAG, "showContentsIcon() DL=" + iconDl  + ", resId=" + resId + ", hide=" + hide);
        // A skip or a hide consumes the pending skip, and this intent's ExtraHideNextContentsIcon
        // is not read. For example, intent A carrying ExtraHideNextContentsIcon shows its icon,
        // intent B is then skipped whatever it carries, and intent C is handled normally.
        if (skipNextIcon || hide) {
            DebugLog.debugLog(LOG_TAG, "showContentsIcon() HideContentsIcon is true");
            skipNextIcon = false; // 非表示だった場合もスキップは1度だけ無効。
            return false;
        }

        skipNextIcon = intent.getBooleanExtra("ExtraHideNextContentsIcon", false);

        // 同じアイコンを表示中の場合は再度表示しない
        if (iconDl != null) {
            // A match is only possible while the icon is still the last content drawn, because
            // showing a comment clears currentIconKey.
            if (iconDl.equals(currentIconKey)) {
                DebugLog.debugLog(LOG_TAG, "showContentsIcon() already showing : " + iconDl);
                return false;
            }
        } else {
            if (String.valueOf(resId).equals(currentIconKey)) {
                DebugLog.debugLog(LOG_TAG, "showContentsIcon() already showing : " + resId);
                return false;
            }
        }

        if (iconDl == null && resId == -1) {
            return false;
        }

        // The lambda captures iconDl and resId, so the delayed call uses this intent's values.
        handler.postDelayed(
                () -> postShowContentsIcon(iconDl, resId),
                600);
        return true;
    }

    /**
     * Timeline from the call: with an icon, the icon and clock appear at 600 ms, everything slides
     * out at 2900 ms and the comment is built at about 3200 ms; without an icon, the comment
     * appears at 600 ms. Nothing here removes earlier posts, so a second call before they run
     * queues a second timeline.
     */
    public void handleShowIntent(Intent intent) {
        boolean hasIcon = scheduleContentsIcon(intent);
        if (hasIcon) {
            handler.postDelayed(
                    () -> delayedSlideOutComment(intent),
            2900
            );
        } else {
            handler.postDelayed(
                    () -> delayedShowCommentAndIcon(intent),
                    600
            );
        }
    }

    /**
     * Adds at most one clock. It returns while clockShown is true, and only the category icon path
     * and this method set that flag to true.
     */
    public void showClock() {
        DebugLog.debugLog(LOG_TAG, "showClock()");
        if (clockShown) {
            DebugLog.debugLog(LOG_TAG, "showClock() already shown");
            return;
        }
        Resources resources = context.getResources();
        RelativeLayout.LayoutParams clockParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        clockParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        clockParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        // The clock uses the comment's start, end and bottom margins with its own top margin.
        clockParams.setMargins(
                this.marginStart,
                (int) resources.getDimension(R.dimen.fullscreen_clock_margin_top),
                this.marginEnd,
                this.marginBottom);

        TextClock clock = new TextClock(context);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.fullscreen_clock_text_size));
        clock.setTextColor(Color.WHITE);
        if (EditionUtility.getVersion() >= 11) {
            // アプリ同梱の時計用フォント
            clock.setTypeface(ResourcesCompat.getFont(context, 2131296256));
        } else {
            clock.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        }
        clock.setFormat12Hour("h\uEE01mm");
        clock.setFormat24Hour("k\uEE01mm");

        clock.setLayoutParams(clockParams);
        clock.setAlpha(0f); // TEXT_SLIDE_IN アニメーションに備えてあらかじめ不透明度を0にしておく
        container.addView(clock);
        Animator clockAnimator = animator.createTransition(clock, ScreenAnimator.TransitionType.TEXT_SLIDE_IN);
        clockAnimator.start();
        DebugLog.debugLog(LOG_TAG, "showClock() animator.start()");

        clockShown = true;
    }
}
