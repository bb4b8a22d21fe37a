/*
 * Runs a five-page startup tutorial in a ViewPager and, on top of it, moves two circles, three
 * particle images and a fade image through one arrangement per page, in step with the pager's
 * scrolling. initLayout needs screenSize and density to be set by onCreate first. It derives each
 * view's box on every page from dimension resources and stores a straight PathMeasure segment and
 * a size ratio between consecutive pages. onPageScrolled samples the segment between the two
 * visible pages at the scroll offset and chains the ratios into an absolute scale, while the
 * background colour is blended between per-page colours. onResume plays a one-time opening
 * animation, then reveals the pager and starts page 0's tutorial; pages 1 to 4 start once each
 * when the pager settles on them, and stepListener reacts to each finished step.
 */
package jp.co.welrirel.android.emopar.startup;

import app.device.AppThemeKt;
import app.device.MaterialDialogs;
import app.setup.SparseFragmentAdapter;
import app.setup.WizardPageTransformer;
import app.util.DebugLog;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import jp.co.welrirel.android.emopar.R;

/**
 * Listens to its own ViewPager. onPageSelected records the page and sets the button labels,
 * onPageScrollStateChanged starts a page's tutorial once the pager goes idle on it, and
 * onPageScrolled repositions every overlay view on each scroll frame.
 */
public class StartupTutorialActivity extends AppCompatActivity
    implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate from the activity layout and kept invisible until the delayed runnable
     * of the opening animation in onResume shows it.
     */
    private ViewPager viewPager;
    /**
     * Written only by onPageSelected and read by onPageScrollStateChanged, which needs the
     * selected page at the moment the scroll state changes rather than the page being scrolled
     * from.
     */
    private int currentPage = 0; // A separate "current page" variable

    // ARGB evaluator = used to fade between background colors
    private ArgbEvaluator backgroundEvaluator = new ArgbEvaluator();
    /**
     * backgroundEvaluator tints the pager on every scroll frame. colorEvaluator blends circleMid's
     * fill, and only on the two transitions from page 2 to 3 and from page 3 to 4.
     */
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * Indexed by position and position + 1 in onPageScrolled, so it needs one more entry than the
     * highest pager position that can report a scroll.
     */
    private Integer[] backgroundColors; // The actual colors that the background will fade between

    // Images
    private ImageView imageA;
    /**
     * imageA, imageB and imageC are created in initLayout rather than inflated. They keep their
     * first-page layout size and are resized afterwards only through scaleX and scaleY.
     */
    private ImageView imageB;
    private ImageView imageC;
    /**
     * Starts at alpha 0 and is visible only while scrolling among pages 2, 3 and 4. Any scroll on
     * page 0 or 1 parks it back at (fadeX, fadeY) at alpha 0.
     */
    private ImageView fadeImage;
    
    // Circles
    private View circleLeft;
    private View circleMid;
    /**
     * The casts in initLayout require both circle backgrounds to be GradientDrawable instances.
     * onPageScrolled mutates circleMidBg's colour and, on page 0, its corner radius.
     */
    private GradientDrawable circleLeftBg;
    private GradientDrawable circleMidBg;

    // Step booleans
    private boolean animationsStarted = false;
    /**
     * One flag per page from 1 to 4, so onPageScrollStateChanged calls showTutorialPage for a page
     * only the first time the pager settles on it; page 0 is started by onResume instead.
     */
    private boolean page1Started = false;
    private boolean page2Started = false;
    private boolean page3Started = false;
    private boolean page4Started = false;
    
    /**
     * Both start invisible. The opening sequence reveals them, and onPageSelected changes their
     * text and visibility per page.
     */
    private Button nextButton;
    private Button backButton;
    
    /**
     * Display density, read in onCreate before initLayout runs. It turns dp amounts such as the
     * 360 dp slide, the 50 dp rise and the arc sizes into pixels.
     */
    private float density;
    private Context appContext;
    /**
     * Filled by getSize in onCreate. initLayout centres views on half its x, and each page
     * fragment receives it through createPageFragments.
     */
    private Point screenSize = new Point();
    
    // PathMeterers
    private PathMeasure circleLeftPath1 = new PathMeasure();
    /**
     * Each numbered PathMeasure here and below holds one straight segment built in initLayout.
     * Segment k is sampled while onPageScrolled reports position k - 1, so segment 1 spans pages 0
     * to 1 and segment 4 spans pages 3 to 4.
     */
    private PathMeasure circleLeftPath2 = new PathMeasure();
    private PathMeasure circleLeftPath3 = new PathMeasure();
    private PathMeasure circleLeftPath4 = new PathMeasure();

    private PathMeasure circleMidPath1 = new PathMeasure();
    private PathMeasure circleMidPath2 = new PathMeasure();
    private PathMeasure circleMidPath3 = new PathMeasure();
    private PathMeasure circleMidPath4 = new PathMeasure();

    private PathMeasure imageAPath1 = new PathMeasure();
    private PathMeasure imageAPath2 = new PathMeasure();
    private PathMeasure imageAPath3 = new PathMeasure();
    private PathMeasure imageAPath4 = new PathMeasure();

    private PathMeasure imageBPath1 = new PathMeasure();
    private PathMeasure imageBPath2 = new PathMeasure();
    private PathMeasure imageBPath3 = new PathMeasure();
    private PathMeasure imageBPath4 = new PathMeasure();

    private PathMeasure imageCPath1 = new PathMeasure();
    private PathMeasure imageCPath2 = new PathMeasure();
    private PathMeasure imageCPath3 = new PathMeasure();
    private PathMeasure imageCPath4 = new PathMeasure();

    /**
     * fadePath1 is sampled on the transition from page 2 to 3, and fadePath2 on the transition
     * from page 3 to 4.
     */
    private PathMeasure fadePath1 = new PathMeasure();
    private PathMeasure fadePath2 = new PathMeasure();
    
    // CircleLeft stuff
    float leftCircleInset;
    float middleCircleInset;
    float rightCircleInset;
    float topCircleInset;
    float bottomCircleInset;
    /**
     * Each ratio is taken against the previous page's size rather than the first page's. The
     * absolute scale on page k is therefore the product of ratios 1 to k, which every branch of
     * onPageScrolled rebuilds.
     */
    private float circleLeftScaleX;
    private float circleLeftScaleY;

    private float circleLeftScaleX2;
    private float circleLeftScaleY2;

    private float circleLeftScaleX3;
    private float circleLeftScaleY3;

    private float circleLeftScaleX4;
    private float circleLeftScaleY4;

    // CircleMid stuff
    private float circleMidScaleX;
    private float circleMidScaleY;

    private float circleMidScaleX2;
    private float circleMidScaleY2;

    private float circleMidScaleX3;
    private float circleMidScaleY3;

    private float circleMidScaleX4;
    private float circleMidScaleY4;
    
    // ImageA stuff
    int imageASize;
    /**
     * Chained like the circle ratios: imageAScale is the page-1 size over the page-0 size,
     * imageAScale2 is page 2 over page 1, and imageAScale3 is page 4 over page 2.
     */
    private float imageAScale;
    private float imageAScale2;
    private float imageAScale3;

    // ImageB stuff
    int imageBSize;

    // ImageC stuff
    int imageCSize;

    // Float arrays of current positions, used for animating
    float[] circleLeftPos = new float[2];
    /**
     * Output buffers for getPosTan, reused across scroll frames so that onPageScrolled allocates
     * no arrays.
     */
    float[] circleMidPos = new float[2];
    float[] imageAPos = new float[2];
    float[] imageBPos = new float[2];
    float[] imageCPos = new float[2];
    float[] fadePos = new float[2];

    // Sizes of things that need to be scaled
    int imageASizeStep1;
    int imageASizeStep2;
    int imageASizeStep3;

    int imageBSizeStep1;
    int imageBSizeStep2;
    int imageBSizeStep3;

    int imageCSizeStep1;
    int imageCSizeStep2;
    int imageCSizeStep3;

    // Start positions of things that need to be panned
    float[] imageAStart;
    /**
     * Rest positions of the particles as placed by initLayout; the opening arcs are built so that
     * they finish on these points.
     */
    float[] imageBStart;
    float[] imageCStart;

    // Positions on all different steps
    float[] imageAStep1;
    /**
     * Target x and y of each particle per step, already corrected for scaling about the view
     * centre, as done in initLayout.
     */
    float[] imageAStep2;
    float[] imageAStep3;

    float[] imageBStep1;
    float[] imageBStep2;
    float[] imageBStep3;

    float[] imageCStep1;
    float[] imageCStep2;
    float[] imageCStep3;

    // Arc paths of the particles for the opening animation
    private PathMeasure arcPathA = new PathMeasure();
    /**
     * Sampled by PathAnimation only during the one-time opening sequence in onResume.
     */
    private PathMeasure arcPathB = new PathMeasure();
    private PathMeasure arcPathC = new PathMeasure();

    /**
     * Rest position of fadeImage. onPageScrolled restores it on pages 0 and 1, fadePath1 ends
     * there and fadePath2 starts there.
     */
    float fadeX;
    float fadeY;

    /**
     * チュートリアルページの各ステップが終了したとき呼び出される。
     */
    private StartupTutorialFragment.TutorialActionListener stepListener =
            new StartupTutorialFragment.TutorialActionListener() {
                // Called by a page fragment when its step ends. Page 0 slides all five overlays
                // 360 dp to the left and fades the back button out, and fillAfter holds them there
                // until onResume clears the animations. Page 1 shows the dialog that finishes this
                // activity once dismissed. Page 2 starts the restore screen. Any other page number
                // does nothing.
                @Override
                public void onStepFinished(int nowPage) {
                    switch(nowPage) {
                        case 0:
                            // A single instance is shared by all five views so that they move in
                            // lockstep; at density 3, for example, each view moves 1080 px left
                            // over 600 ms.
                            Animation animation = new TranslateAnimation(0.0f , (-1f)*360f*density,
                                    0.0f , 0.0f);
                            animation.setDuration(600);
                            animation.setFillAfter(true);
                            circleLeft.startAnimation(animation);
                            circleMid.startAnimation(animation);
                            imageA.startAnimation(animation);
                            imageB.startAnimation(animation);
                            imageC.startAnimation(animation);
                            // Only the back button fades; the next button is left as it is.
                            Animation animation2 = new AlphaAnimation(1f, 0f);
                            animation2.setDuration(600);
                            animation2.setFillAfter(true);
                            backButton.startAnimation(animation2);
                            break;
                        case 1:
                            // ダイアログで自分がオフになる旨を伝える
                            DebugLog.debugLog("StartupTutorialActivity", "off emopa");
                            showEmopaOffDialog();
                            break;
                        case 2:
                            // 復元画面へ遷移する
                            final Intent intent = new Intent(getApplication(),
                                    StartupRestoreActivity.class);
                            // This activity is not finished here, so coming back from the restore
                            // screen runs onResume, which clears the slide-out animations.
                            startActivity(intent);
                            break;
                    }
                }
            };

    /**
     * Builds every overlay's geometry from dimension resources and must run after screenSize and
     * density are set. For each circle it computes five boxes, one per page, places the view in
     * the first, and stores a segment plus a size ratio between consecutive boxes. It also creates
     * the fade image and the three particle images, adds them to intro_content, and builds the
     * particles' opening arcs.
     */
    private void initLayout() {
        // CIRCLELEFT PATHMEASURING
        circleLeft = findViewById(R.id.circle_left);
        circleLeftBg = (GradientDrawable) circleLeft.getBackground();
        final float circleLeftWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos1_circle1_img_width);
        final float circleLeftHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos1_circle1_img_height);

        leftCircleInset = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos1_circle1_img_inset);

        // Halves the screen width with integer division and centres the circle on it: a 1080 px
        // screen and a 300 px circle give x = 540 - 150 = 390.
        final float circleLeftX = screenSize.x / 2 - circleLeftWidth / 2;
        final float circleLeftY = getResources().getDimensionPixelSize(
                R.dimen.tutorial_pos1_circle1_img_y);

        circleLeft.setX(circleLeftX);
        circleLeft.setY(circleLeftY);
        // Raises circleLeft above the layout's existing children; the views added later in this
        // method are appended after it and so are drawn above it.
        circleLeft.bringToFront();

        final float mid2posWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos2_circle1_img_width);
        final float mid2posHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos2_circle1_img_height);
        final float mid2posX = screenSize.x / 2 +
                getResources().getDimensionPixelSize(R.dimen.circle_left_to_mid1_deltaX);
        final float mid2posY = getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_circle1_img_y);

        middleCircleInset = getResources().getDimensionPixelSize(R.dimen.left_to_cen_inset);

        // Views keep their first-page layout size and are only scaled, and scaling acts about the
        // view's centre by default. The x and y must therefore be offset by half the size
        // difference so that the scaled box lands on the target. For example, a 300 px circle
        // aimed at a 200 px box at x 500 is placed at x 450; its box spans 450 to 750, and scaled
        // by 2/3 about 600 it covers 500 to 700.
        final float mid2posX2 = mid2posX - ((circleLeftWidth - mid2posWidth) / 2);
        final float mid2posY2 = mid2posY - ((circleLeftHeight - mid2posHeight) / 2);

        Path mid2Path = new Path();
        mid2Path.moveTo(circleLeftX, circleLeftY);
        mid2Path.lineTo(mid2posX2, mid2posY2);
        // With forceClosed false the measured length is just this segment, so getPosTan at length
        // times offset moves linearly from start to target.
        circleLeftPath1.setPath(mid2Path, false);
        // As this path is being measured, the width and height are going to get scaled
        // Get the scale factor from start to finish, and apply that to the width and height.
        circleLeftScaleX = mid2posWidth / circleLeftWidth;
        // With heights 300 and 200 this gives about 0.667, the factor applied at the end of the
        // page 0 to 1 transition.
        circleLeftScaleY = mid2posHeight / circleLeftHeight;


        final float mid3posWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_width);
        final float mid3posHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_height);
        final float mid3posX = screenSize.x / 2 - mid3posWidth / 2;
        final float mid3posY = getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_y);

        rightCircleInset = getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_inset);

        final float mid3posX2 = mid3posX - ((circleLeftWidth - mid3posWidth) / 2);
        final float mid3posY2 = mid3posY - ((circleLeftHeight - mid3posHeight) / 2);

        Path mid3Path = new Path();
        mid3Path.moveTo(mid2posX2, mid2posY2);
        mid3Path.lineTo(mid3posX2, mid3posY2);
        circleLeftPath2.setPath(mid3Path, false);
        // Taken against the page-1 size, not the page-0 size. With widths 300, 200 and 150 this is
        // 0.75, and onPageScrolled multiplies it by circleLeftScaleX to reach the absolute 0.5.
        circleLeftScaleX2 = mid3posWidth / mid2posWidth;
        circleLeftScaleY2 = mid3posHeight / mid2posHeight;



        final float mid4posWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_width);
        final float mid4posHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_height);
        final float mid4posX = screenSize.x / 2 - mid4posWidth / 2;
        final float mid4posY = getResources().getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_y);

        topCircleInset = getResources().getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_inset);

        // The pivot correction is always taken against the page-0 width and height, because that
        // is the view's real size on every page.
        final float mid4posX2 = mid4posX -
            ((circleLeftWidth - mid4posWidth) / 2);
        final float mid4posY2 = mid4posY -
            ((circleLeftHeight - mid4posHeight) / 2);


        Path mid4Path = new Path();
        mid4Path.moveTo(mid3posX2, mid3posY2);
        mid4Path.lineTo(mid4posX2, mid4posY2);
        circleLeftPath3.setPath(mid4Path, false);
        circleLeftScaleX3 = mid4posWidth / mid3posWidth;
        circleLeftScaleY3 = mid4posHeight / mid3posHeight;

        final float mid5posWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos5_circle1_img_width);
        final float mid5posHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos5_circle1_img_height);
        // Places the last box left of centre, with its right edge circle_left_to_mid3_deltaX
        // pixels left of the screen's middle.
        final float mid5posX = (screenSize.x / 2) -
            getResources().getDimensionPixelSize(R.dimen.circle_left_to_mid3_deltaX) -
            mid5posWidth;
        final float mid5posY = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_circle1_img_y);

        bottomCircleInset = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_circle1_img_inset);

        // The last target is computed inline because nothing else uses it except the end of this
        // segment.
        Path mid5Path = new Path();
        mid5Path.moveTo(mid4posX2, mid4posY2);
        mid5Path.lineTo(mid5posX - ((circleLeftWidth - mid5posWidth) / 2),
                mid5posY - ((circleLeftHeight - mid5posHeight) / 2));
        circleLeftPath4.setPath(mid5Path, false);
        circleLeftScaleX4 = mid5posWidth / mid4posWidth;
        circleLeftScaleY4 = mid5posHeight / mid4posHeight;

        // End circleLeft pathmeasuring

        // Start circleMid pathmeasuring
        circleMid = findViewById(R.id.circle_mid);
        // This drawable is recoloured on every scroll frame, so every colour and radius change
        // shows up on circleMid's background.
        circleMidBg = (GradientDrawable) circleMid.getBackground();
        final float circleMidWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos1_circle2_img_width);
        final float circleMidHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos1_circle2_img_height);

        // circleMid is centred horizontally inside circleLeft's page-0 box and offset vertically
        // from that box's top by a dimension.
        final float circleMidX = circleLeftX + ((circleLeftWidth - circleMidWidth) / 2);
        final float circleMidY = circleLeftY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_circle2_img_y);

        circleMid.setX(circleMidX);
        circleMid.setY(circleMidY);
        circleMid.bringToFront();

        final float mid2mposWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos2_circle2_img_width);
        final float mid2mposHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos2_circle2_img_height);
        // Uses circleLeft's uncorrected box (mid2posX, not mid2posX2), so the inner circle is
        // centred on where circleLeft visibly ends up. It then gets its own pivot correction
        // against circleMidWidth.
        final float mid2mposX = mid2posX + ((mid2posWidth - mid2mposWidth) / 2);
        final float mid2mposY = mid2posY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_circle2_img_y);

        final float mid2mposX2 = mid2mposX - ((circleMidWidth - mid2mposWidth) / 2);
        final float mid2mposY2 = mid2mposY - ((circleMidHeight - mid2mposHeight) / 2);
        Path mid2mPath = new Path();
        mid2mPath.moveTo(circleMidX, circleMidY);
        mid2mPath.lineTo(mid2mposX2, mid2mposY2);
        circleMidPath1.setPath(mid2mPath, false);
        circleMidScaleX = mid2mposWidth / circleMidWidth;
        circleMidScaleY = mid2mposHeight / circleMidHeight;



        final float mid3mposWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos3_circle2_img_width);
        final float mid3mposHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos3_circle2_img_height);
        final float mid3mposX = mid3posX + ((mid3posWidth - mid3mposWidth) / 2);
        final float mid3mposY = mid3posY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_circle2_img_y);

        final float mid3mposX2 = mid3mposX - ((circleMidWidth - mid3mposWidth) / 2);
        final float mid3mposY2 = mid3mposY - ((circleMidHeight - mid3mposHeight) / 2);
        Path mid3mPath = new Path();
        mid3mPath.moveTo(mid2mposX2, mid2mposY2);
        mid3mPath.lineTo(mid3mposX2, mid3mposY2);
        circleMidPath2.setPath(mid3mPath, false);
        circleMidScaleX2 = mid3mposWidth / mid2mposWidth;
        circleMidScaleY2 = mid3mposHeight / mid2mposHeight;

        final float mid4mposWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos4_circle2_img_width);
        final float mid4mposHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos4_circle2_img_height);
        final float mid4mposX = mid4posX + ((mid4posWidth - mid4mposWidth) / 2);
        final float mid4mposY = mid4posY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos4_circle2_img_y);

        final float mid4mposX2 = mid4mposX - ((circleMidWidth - mid4mposWidth) / 2);
        final float mid4mposY2 = mid4mposY - ((circleMidHeight - mid4mposHeight) / 2);
        Path mid4mPath = new Path();
        mid4mPath.moveTo(mid3mposX2, mid3mposY2);
        mid4mPath.lineTo(mid4mposX2, mid4mposY2);
        circleMidPath3.setPath(mid4mPath, false);
        circleMidScaleX3 = mid4mposWidth / mid3mposWidth;
        circleMidScaleY3 = mid4mposHeight / mid3mposHeight;

        final float mid5mposWidth = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos5_circle2_img_width);
        final float mid5mposHeight = getResources().
            getDimensionPixelSize(R.dimen.tutorial_pos5_circle2_img_height);
        final float mid5mposX = mid5posX + ((mid5posWidth - mid5mposWidth) / 2);
        final float mid5mposY = mid5posY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_circle2_img_y);

        Path mid5mPath = new Path();
        mid5mPath.moveTo(mid4mposX2, mid4mposY2);
        mid5mPath.lineTo(mid5mposX - ((circleMidWidth - mid5mposWidth) / 2),
                mid5mposY - ((circleMidHeight - mid5mposHeight) / 2));
        circleMidPath4.setPath(mid5mPath, false);
        circleMidScaleX4 = mid5mposWidth / mid4mposWidth;
        circleMidScaleY4 = mid5mposHeight / mid4mposHeight;
        // End circleMid pathmeasuring

        // Pathmeasuring for the fading icon
        fadeImage = new ImageView(this);
        // The fade particle is created at alpha 0 and sized from the faded image dimensions;
        // onPageScrolled alone drives its alpha and position afterwards.
        fadeImage.setImageResource(R.drawable.emopa_particle_016);
        fadeImage.setAlpha(0f);
        ViewGroup.LayoutParams fadeParams =
            new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_faded_img_width),
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_faded_img_height));
        fadeImage.setLayoutParams(fadeParams);

        // Centred horizontally and offset vertically from circleLeft's page-3 y dimension.
        fadeX = screenSize.x / 2 - getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_faded_img_width) / 2;
        fadeY = mid4posY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_faded_img_y);
        fadeImage.setX(fadeX);
        fadeImage.setY(fadeY);

        ((RelativeLayout) findViewById(R.id.intro_content)).addView(fadeImage);

        // Starts displaced by the difference between the page-2 and page-3 circle y dimensions and
        // ends at the rest point. It therefore glides over the same vertical distance that the
        // particles' drop segments cover on the page 2 to 3 transition.
        Path fadePath1Temp = new Path();
        fadePath1Temp.moveTo(fadeX,
            fadeY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_y) -
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_y));
        fadePath1Temp.lineTo(fadeX, fadeY);
        fadePath1.setPath(fadePath1Temp, false);

        // Centres the fade image on circleLeft's last box: the screen middle minus the delta is
        // that box's right edge, minus half its width gives its centre, and minus half the fade
        // width gives the fade view's left edge.
        float fadeEndX = (screenSize.x / 2) -
            getResources().getDimensionPixelSize(R.dimen.circle_left_to_mid3_deltaX) -
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_circle1_img_width) / 2 -
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_faded_img_width) / 2;
        // The vertical end is circleMid's last box top (circle y plus inner-circle offset) plus
        // the same faded offset used for fadeY.
        float fadeEndY = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_circle1_img_y) +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_circle2_img_y) +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_faded_img_y);
        Path fadePath2Temp = new Path();
        fadePath2Temp.moveTo(fadeX, fadeY);
        fadePath2Temp.lineTo(fadeEndX, fadeEndY);
        fadePath2.setPath(fadePath2Temp, false);

        // Emopart image A pathmeasuring
        imageA = new ImageView(this);
        // Given a square imageASize layout, positioned relative to circleMid's page-0 box, and
        // appended to intro_content so it draws above the circles.
        imageA.setImageResource(R.drawable.emopa_particle_002);
        imageASize = getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance2_img_size);
        ViewGroup.LayoutParams imageAParams =
             new ViewGroup.LayoutParams(imageASize, imageASize);
        imageA.setLayoutParams(imageAParams);

        final float imageAX = circleMidX +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance2_img_x);
        final float imageAY = circleMidY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance2_img_y);

        imageA.setX(imageAX);
        imageA.setY(imageAY);

        imageAStart = new float[] {imageAX, imageAY};

        ((RelativeLayout) findViewById(R.id.intro_content)).addView(imageA);

        // Create the arc for the image to follow
        RectF arcRect = new RectF(imageAX - 48 * density, imageAY - 9 * density, imageAX, imageAY + 9 * density);
        // The oval is 48 dp wide and 18 dp tall, lying left of the rest point with its right
        // middle exactly at (imageAX, imageAY); at density 2 that is 96 by 36 px. Starting at 0
        // degrees, the right middle, and sweeping -359 degrees runs counter-clockwise almost all
        // the way round.
        Path arcPath = new Path();
        arcPath.moveTo(imageAX, imageAY);
        arcPath.arcTo(arcRect, 0, -359, true);
        // forceClosed true measures the short closing piece back to the start as well, so at full
        // length the particle stops exactly on its rest point instead of one degree short.
        arcPathA.setPath(arcPath, true);

        imageASizeStep1 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance2_img_size);

        // Step positions are corrected by half the size difference
        final float imageAStep1X = mid2mposX + getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance2_img_x)
                - (imageASize - imageASizeStep1) / 2;
        // The size correction uses integer division: a change from 60 px to 45 px subtracts 7 px,
        // not 7.5. Because the particles are square, the same amount is used for x and y.
        final float imageAStep1Y = mid2mposY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance2_img_y)
                - (imageASize - imageASizeStep1) / 2;

        Path imageAPath1Temp = new Path();
        imageAPath1Temp.moveTo(imageAX, imageAY);
        imageAPath1Temp.lineTo(imageAStep1X, imageAStep1Y);
        imageAPath1.setPath(imageAPath1Temp, false);
        // The cast comes before the division; int divided by int would give 0 for any shrink, such
        // as 45 / 60.
        imageAScale = (float)imageASizeStep1 / imageASize;
        imageAStep1 = new float[] {imageAStep1X, imageAStep1Y};

        imageASizeStep2 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance2_img_size);

        final float imageAStep2X = mid3mposX + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance2_img_x)
                - (imageASize - imageASizeStep2) / 2;
        final float imageAStep2Y = mid3mposY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance2_img_y)
                - (imageASize - imageASizeStep2) / 2;

        Path imageAPath2Temp = new Path();
        imageAPath2Temp.moveTo(imageAStep1X, imageAStep1Y);
        imageAPath2Temp.lineTo(imageAStep2X, imageAStep2Y);
        imageAPath2.setPath(imageAPath2Temp, false);
        imageAScale2 = (float)imageASizeStep2 / imageASizeStep1;
        imageAStep2 = new float[] {imageAStep2X, imageAStep2Y};

        // Drops the particle straight down by the difference between the page-3 and page-2 circle
        // y dimensions, the same vertical distance fadePath1 covers.
        final float imageADropY = imageAStep2Y -
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_y) +
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_y);

        Path imageAPath3Temp = new Path();
        imageAPath3Temp.moveTo(imageAStep2X, imageAStep2Y);
        imageAPath3Temp.lineTo(imageAStep2X, imageADropY);
        imageAPath3.setPath(imageAPath3Temp, false);
        imageAStep2 = new float[] {imageAStep2X, imageAStep2Y};

        imageASizeStep3 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance2_img_size);

        final float imageAStep3X = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance2_img_x) + mid5mposX
                - (imageASize - imageASizeStep3) / 2;
        final float imageAStep3Y = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance2_img_y) + mid5mposY
                - (imageASize - imageASizeStep3) / 2;

        // The last segment starts at the dropped point rather than at the page-2 target, because
        // the page 2 to 3 transition leaves the particle there.
        Path imageAPath4Temp = new Path();
        imageAPath4Temp.moveTo(imageAStep2X, imageADropY);
        imageAPath4Temp.lineTo(imageAStep3X, imageAStep3Y);
        imageAPath4.setPath(imageAPath4Temp, false);
        // Compares the page-4 size with the page-2 size, since the drop to page 3 does not rescale
        // the particle.
        imageAScale3 = (float)imageASizeStep3 / imageASizeStep2;
        imageAStep3 = new float[] {imageAStep3X, imageAStep3Y};

        // Emopart image B pathmeasuring
        imageB = new ImageView(this);
        imageB.setImageResource(R.drawable.emopa_particle_005);
        imageBSize = getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance5_img_size);
        ViewGroup.LayoutParams imageBParams =
            new ViewGroup.LayoutParams(imageBSize, imageBSize);
        imageB.setLayoutParams(imageBParams);

        final float imageBX = circleMidX +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance5_img_x);
        final float imageBY = circleMidY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance5_img_y);

        imageB.setX(imageBX);
        imageB.setY(imageBY);

        imageBStart = new float[] {imageBX, imageBY};

        ((RelativeLayout) findViewById(R.id.intro_content)).addView(imageB);

        // Create the arc for the image to follow
        RectF arcRectB = new RectF(imageBX, imageBY - 7 * density, imageBX + 40 * density, imageBY + 7 * density);
        // The oval is 40 dp by 14 dp, right of the rest point. The arc starts at 90 degrees, the
        // bottom middle, and sweeps -270 degrees counter-clockwise through the right, top and
        // left, ending at 180 degrees, the left middle, which is (imageBX, imageBY).
        Path arcPathB2 = new Path();
        arcPathB2.moveTo(imageBX + 40 * density, imageBY);
        arcPathB2.arcTo(arcRectB, 90, -270, true);
        // No closing is needed here because the arc already ends on the rest point.
        arcPathB.setPath(arcPathB2, false);

        // imageB's scale ratios are never stored; onPageScrolled recomputes them inline from these
        // sizes.
        imageBSizeStep1 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance5_img_size);

        final float imageBStep1X = mid2mposX + getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance5_img_x)
                - (imageBSize - imageBSizeStep1) / 2;
        final float imageBStep1Y = mid2mposY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance5_img_y)
                - (imageBSize - imageBSizeStep1) / 2;

        Path imageBPath1Temp = new Path();
        imageBPath1Temp.moveTo(imageBX, imageBY);
        imageBPath1Temp.lineTo(imageBStep1X, imageBStep1Y);
        imageBPath1.setPath(imageBPath1Temp, false);
        imageBStep1 = new float[] {imageBStep1X, imageBStep1Y};

        imageBSizeStep2 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance5_img_size);

        final float imageBStep2X = mid3mposX + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance5_img_x)
                - (imageBSize - imageBSizeStep2) / 2;
        final float imageBStep2Y = mid3mposY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance5_img_y)
                - (imageBSize - imageBSizeStep2) / 2;

        Path imageBPath2Temp = new Path();
        imageBPath2Temp.moveTo(imageBStep1X, imageBStep1Y);
        imageBPath2Temp.lineTo(imageBStep2X, imageBStep2Y);
        imageBPath2.setPath(imageBPath2Temp, false);
        imageBStep2 = new float[] {imageBStep2X, imageBStep2Y};

        final float imageBDropY = imageBStep2Y -
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_y) +
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_y);

        Path imageBPath3Temp = new Path();
        imageBPath3Temp.moveTo(imageBStep2X, imageBStep2Y);
        imageBPath3Temp.lineTo(imageBStep2X, imageBDropY);
        imageBPath3.setPath(imageBPath3Temp, false);
        imageBStep2 = new float[] {imageBStep2X, imageBStep2Y};

        imageBSizeStep3 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance5_img_size);

        final float imageBStep3X = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance5_img_x) + mid5mposX
                - (imageBSize - imageBSizeStep3) / 2;
        final float imageBStep3Y = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance5_img_y) + mid5mposY
                - (imageBSize - imageBSizeStep3) / 2;

        Path imageBPath4Temp = new Path();
        imageBPath4Temp.moveTo(imageBStep2X, imageBDropY);
        imageBPath4Temp.lineTo(imageBStep3X, imageBStep3Y);
        imageBPath4.setPath(imageBPath4Temp, false);
        imageBStep3 = new float[] {imageBStep3X, imageBStep3Y};

        // Emopart image C pathmeasuring
        imageC = new ImageView(this);
        imageC.setImageResource(R.drawable.emopa_particle_006);
        imageCSize = getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance6_img_size);
        ViewGroup.LayoutParams imageCParams =
            new ViewGroup.LayoutParams(imageCSize, imageCSize);
        imageC.setLayoutParams(imageCParams);

        final float imageCX = circleMidX +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance6_img_x);
        final float imageCY = circleMidY +
            getResources().getDimensionPixelSize(R.dimen.tutorial_pos1_substance6_img_y);

        imageC.setX(imageCX);
        imageC.setY(imageCY);

        imageCStart = new float[] {imageCX, imageCY};

        ((RelativeLayout) findViewById(R.id.intro_content)).addView(imageC);

        // Create the arc for the image to follow
        RectF arcRectC = new RectF(imageCX - 29 * density, imageCY - 7 * density, imageCX, imageCY + 7 * density);
        // A 29 dp by 14 dp oval left of the rest point. The arc starts at 150 degrees on its lower
        // left and sweeps 210 degrees clockwise to 360, the right middle, which is (imageCX,
        // imageCY).
        Path arcPathC2 = new Path();
        arcPathC2.moveTo(imageCX, imageCY);
        arcPathC2.arcTo(arcRectC, 150, 210, true);
        arcPathC.setPath(arcPathC2, false);

        imageCSizeStep1 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance6_img_size);

        final float imageCStep1X = mid2mposX + getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance6_img_x)
                - (imageCSize - imageCSizeStep1) / 2;
        final float imageCStep1Y = mid2mposY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos2_substance6_img_y)
                - (imageCSize - imageCSizeStep1) / 2;

        Path imageCPath1Temp = new Path();
        imageCPath1Temp.moveTo(imageCX, imageCY);
        imageCPath1Temp.lineTo(imageCStep1X, imageCStep1Y);
        imageCPath1.setPath(imageCPath1Temp, false);
        imageCStep1 = new float[] {imageCStep1X, imageCStep1Y};

        imageCSizeStep2 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance6_img_size);

        final float imageCStep2X = mid3mposX + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance6_img_x)
                - (imageCSize - imageCSizeStep2) / 2;
        final float imageCStep2Y = mid3mposY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_substance6_img_y)
                - (imageCSize - imageCSizeStep2) / 2;

        Path imageCPath2Temp = new Path();
        imageCPath2Temp.moveTo(imageCStep1X, imageCStep1Y);
        imageCPath2Temp.lineTo(imageCStep2X, imageCStep2Y);
        imageCPath2.setPath(imageCPath2Temp, false);
        imageCStep2 = new float[] {imageCStep2X, imageCStep2Y};

        // Same drop distance as imageA and imageB, so all three particles fall together.
        final float imageCDropY = imageCStep2Y -
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos3_circle1_img_y) +
                getResources().getDimensionPixelSize(R.dimen.tutorial_pos4_circle1_img_y);

        Path imageCPath3Temp = new Path();
        imageCPath3Temp.moveTo(imageCStep2X, imageCStep2Y);
        imageCPath3Temp.lineTo(imageCStep2X, imageCDropY);
        imageCPath3.setPath(imageCPath3Temp, false);
        imageCStep2 = new float[] {imageCStep2X, imageCStep2Y};


        imageCSizeStep3 = getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance6_img_size);

        final float imageCStep3X = mid5mposX + getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance6_img_x)
                - (imageCSize - imageCSizeStep3) / 2;
        final float imageCStep3Y = mid5mposY + getResources().getDimensionPixelSize(R.dimen.tutorial_pos5_substance6_img_y)
                - (imageCSize - imageCSizeStep3) / 2;

        Path imageCPath4Temp = new Path();
        imageCPath4Temp.moveTo(imageCStep2X, imageCDropY);
        imageCPath4Temp.lineTo(imageCStep3X, imageCStep3Y);
        imageCPath4.setPath(imageCPath4Temp, false);
        imageCStep3 = new float[] {imageCStep3X, imageCStep3Y};
    }

    /**
     * The order here matters. screenSize and density must be read before createPageFragments and
     * initLayout use them, and initLayout must run before onResume animates the views it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_tutorial);
        this.appContext = getApplicationContext();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        density = getResources().getDisplayMetrics().density;

        // A full-screen window plus LAYOUT_FULLSCREEN lets the content be laid out from the very
        // top of the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        final int newUiOption = decorView.getSystemUiVisibility()
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(newUiOption);

        // The pager gets five fragments from createPageFragments and uses WizardPageTransformer
        // for page transitions. It stays invisible until the opening sequence reveals it.
        viewPager = (ViewPager) findViewById(R.id.startTutorialViewPager);
        viewPager.setAdapter(new SparseFragmentAdapter(getSupportFragmentManager(),
                createPageFragments()));
        viewPager.addOnPageChangeListener(this);

        viewPager.setPageTransformer(false, new WizardPageTransformer());
        viewPager.setVisibility(View.INVISIBLE);

        // The different colors for the background. There should be one extra
        // (above number of pages)
        backgroundColors = new Integer[] {
            ContextCompat.getColor(this, R.color.tutorial_background1),
            ContextCompat.getColor(this, R.color.tutorial_background2),
            ContextCompat.getColor(this, R.color.tutorial_background3),
            ContextCompat.getColor(this, R.color.tutorial_background4),
            ContextCompat.getColor(this, R.color.tutorial_background5),
            ContextCompat.getColor(this, R.color.tutorial_background1)
        };

        // Runs after backgroundColors is set and before the buttons are looked up; it also adds
        // the particle and fade views to intro_content.
        initLayout();

        nextButton = (Button)findViewById(R.id.startUpNextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onNextClicked(v); }
        });
        // The buttons stay hidden until the delayed showNavButtons in the opening sequence.
        nextButton.setVisibility(View.INVISIBLE);

        backButton = (Button)findViewById(R.id.startUpBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackClicked(v); }
        });
        backButton.setVisibility(View.INVISIBLE);

        AppThemeKt.applyBottomInsetPadding(findViewById(R.id.startup_button));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Clears any fillAfter animation left by the page-0 step, so the overlays return to their
     * stored positions whenever the activity comes back, for example from the restore screen.
     * After that, only on the first resume while page 0 is shown, it plays the opening sequence.
     */
    @Override
    protected void onResume() {
        super.onResume();
        circleLeft.clearAnimation();
        circleMid.clearAnimation();
        imageA.clearAnimation();
        imageB.clearAnimation();
        imageC.clearAnimation();
        backButton.clearAnimation();
        
        // First display of the first page: play the opening animations.
        if (!animationsStarted && viewPager.getCurrentItem() == 0) {
            fadeImage.setAlpha(0);
            // imageA arcs from 0 to 2000 ms, imageB from 330 to 2000 ms and imageC from 660 to
            // 2000 ms, so all three arrive together; PathAnimation also grows each from scale 0 to
            // 1.
            Animation particleAnim = new PathAnimation(imageA, arcPathA);
            particleAnim.setDuration((long)2000);
            particleAnim.setInterpolator(new DecelerateInterpolator());
            imageA.startAnimation(particleAnim);

            Animation particleAnimB = new PathAnimation(imageB, arcPathB);
            particleAnimB.setDuration(1670);
            particleAnimB.setStartOffset(330);
            particleAnimB.setInterpolator(new DecelerateInterpolator());
            imageB.setAnimation(particleAnimB);

            Animation particleAnimC = new PathAnimation(imageC, arcPathC);
            particleAnimC.setDuration(1340);
            particleAnimC.setStartOffset(660);
            particleAnimC.setInterpolator(new DecelerateInterpolator());
            imageC.setAnimation(particleAnimC);

            // Both circles rise 50 dp into place from 1740 ms to 2840 ms. circleLeft's set pushes
            // its 1100 ms duration to both children, so it also fades in over that span.
            // circleMid's set has no duration of its own, so its 1 ms alpha child makes it appear
            // almost at once at 1740 ms.
            float offset = density * 50;
            TranslateAnimation transAnim = new
                    TranslateAnimation(0.0f, 0.0f, offset, 0.0f);
            AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
            AnimationSet layoutAnimation = new AnimationSet(true);
            layoutAnimation.addAnimation(transAnim);
            layoutAnimation.addAnimation(alphaAnim);
            layoutAnimation.setInterpolator(new DecelerateInterpolator());
            layoutAnimation.setDuration(1100);
            layoutAnimation.setStartOffset(1740);
            circleLeft.setAnimation(layoutAnimation);

            TranslateAnimation transAnim2 = new
                    TranslateAnimation(0.0f, 0.0f, offset, 0.0f);
            transAnim2.setDuration(1100);
            AlphaAnimation alphaAnim2 = new AlphaAnimation(0f, 1f);
            alphaAnim2.setDuration(1);
            AnimationSet layoutAnimation2 = new AnimationSet(true);
            layoutAnimation2.addAnimation(transAnim2);
            layoutAnimation2.addAnimation(alphaAnim2);
            layoutAnimation2.setStartOffset(1740);
            layoutAnimation2.setInterpolator(new DecelerateInterpolator());
            circleMid.setAnimation(layoutAnimation2);

            // The page-0 fragment is fetched now so the delayed runnable can start its tutorial.
            final StartupTutorialFragment firstPage = (StartupTutorialFragment) ((SparseFragmentAdapter) viewPager.getAdapter()).getItem(0);
            // At 2580 ms the pager appears and page 0's tutorial starts; 1000 ms later, at 3580
            // ms, both navigation buttons become visible.
            new Handler().postDelayed(new Runnable() {
                private void showNavButtons() {
                    nextButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void run() {
                    viewPager.setVisibility(View.VISIBLE);
                    firstPage.showTutorialPage(0, true);
                    new Handler().postDelayed(
                            () -> showNavButtons(), 1000);
                }
            }, 2580);

            // Set right away rather than when the sequence ends, so a resume while it is still
            // running does not start it a second time.
            animationsStarted = true;
        } 
    }
    
    /**
     * Moves a view along a measured path by writing its x and y directly on each frame, ignoring
     * the Transformation, and scales it from 0 to 1 with the interpolated time. The view keeps the
     * last values written, so after a complete run it rests at the path's end at full size.
     */
    private class PathAnimation extends Animation {
        private  View view;
        private PathMeasure path;
        private float[] position = new float[2];
        
        public PathAnimation(View view, PathMeasure path) {
            this.view = view;
            this.path = path;
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Distance along the path is proportional to the interpolated time: on a 200 px path,
            // time 0.5 gives the point 100 px along.
            path.getPosTan(path.getLength() * interpolatedTime, position, null);
            view.setX(position[0]);
            view.setY(position[1]);
            view.setScaleX(interpolatedTime);
            view.setScaleY(interpolatedTime);
        }
    };

    /**
     * 次へのクリック処理。
     * @param v
     */
    private void onNextClicked(View v) {
        // Moves one page forward. The button is hidden on page 4, and ViewPager clamps an index
        // past the last page.
        int nowPage = viewPager.getCurrentItem();
        viewPager.setCurrentItem(nowPage + 1);
    }

    /**
     * 戻るクリック時処理。
     * @param v
     */
    private void onBackClicked(View v) {
        // On page 0 the back button leaves the tutorial. It stores true under
        // pref_key_notshow_noinit_text, sends the local WIDGET_LOCAL_UPDATE broadcast, and
        // finishes. On any other page it moves one page back.
        int nowPage = viewPager.getCurrentItem();
        if ( nowPage == 0 ) {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putBoolean("pref_key_notshow_noinit_text", true).apply();
            final Intent localIntent = new Intent("jp.co.welrirel.android.emopar.homewidget.WIDGET_LOCAL_UPDATE");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(localIntent);
            finish();
        } else {
            viewPager.setCurrentItem(nowPage - 1);
        }
    }

    /**
     * The dialog argument is not used; every dismissal of the dialog from showEmopaOffDialog ends
     * the activity.
     */
    private void finishOnDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * 各ページのFragmentを生成する。
     * @return
     */
    private SparseArray createPageFragments() {

        // Five fragments keyed 0 to 4. Each receives screenSize and stepListener, so its finished
        // steps call back into this activity.
        SparseArray pageFragments = new SparseArray();
        Fragment tturialFragment = null;

        //ページ 0
        tturialFragment = StartupTutorialFragment.newInstance(0, this.screenSize, this.stepListener);
        boolean fromWidget = getIntent().getBooleanExtra("EXTRA_FROM_WIDGET", false);
        // Adds to the fragment's existing arguments Bundle, so page 0 gets the widget values
        // together with its other arguments.
        Bundle args = tturialFragment.getArguments();
        args.putBoolean("EXTRA_FROM_WIDGET", fromWidget);
        // EXTRA_FROM_WIDGET defaults to false when absent. The provider string is copied only when
        // it is true, so otherwise page 0 sees no EXTRA_WIDGET_PROVIDER key.
        if (fromWidget) {
            args.putString("EXTRA_WIDGET_PROVIDER",
                    getIntent().getStringExtra("EXTRA_WIDGET_PROVIDER"));
        }
        pageFragments.put(0, tturialFragment);

        //ページ 1
        tturialFragment = StartupTutorialFragment.newInstance(1, this.screenSize, this.stepListener);
        pageFragments.put(1, tturialFragment);

        //ページ 2
        tturialFragment = StartupTutorialFragment.newInstance(2, this.screenSize, this.stepListener);
        pageFragments.put(2, tturialFragment);

        //ページ 3
        tturialFragment = StartupTutorialFragment.newInstance(3, this.screenSize, this.stepListener);
        pageFragments.put(3, tturialFragment);

        //ページ 4
        tturialFragment = StartupTutorialFragment.newInstance(4, this.screenSize, this.stepListener);
        pageFragments.put(4, tturialFragment);

        return pageFragments;
    }

    /**
     * オフにする旨のダイアログ表示。
     */
    private void showEmopaOffDialog() {
        // Shows a titled dialog whose OK button has no listener of its own. The dismiss listener
        // finishes the activity however the dialog closes.
        MaterialDialogs.createDialogBuilderWithTitle(this, getString(R.string.emopa_inhibition))
                .setMessage(getString(R.string.emopa_inhibition_detail))
                .setPositiveButton("OK", null)
                .setOnDismissListener((dialog) -> StartupTutorialActivity.this.finishOnDismiss(dialog))
                .create()
                .show();
    }

    /**
     * アクティビティIDと、結果コードを受け取る。
     *
     * @param requestCode
     * @param resultCode
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1001 are passed on, and only to the page-0 fragment; any
        // other result goes no further than super.
        super.onActivityResult(requestCode, resultCode, data);
        // 先頭ページのFragmentに結果を渡す
        if (requestCode == 1001) {
            ((StartupTutorialFragment)((SparseFragmentAdapter)viewPager.getAdapter()).getItem(0)).
                    onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Called when the scroll state of the pager changes. Once the pager has settled
     * on a page, that page's tutorial is started (only the first time).
     *
     * @param state The scroll state
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 is ViewPager.SCROLL_STATE_IDLE, so a branch fires only once the pager settles.
        // Page 0 does nothing because onResume starts its tutorial. Pages 1 to 4 call
        // showTutorialPage once each, guarded by their flags, and later visits leave the page as
        // it is.
        DebugLog.debugLog("StartupTutorialActivity", "state:" + state + ",nowPosition:" + currentPage);
        if (currentPage == 0 && state == 0) {

        } else if (currentPage == 1 && state == 0) {
            if (!page1Started) {
                StartupTutorialFragment fragment =
                        (StartupTutorialFragment) ((SparseFragmentAdapter) viewPager.getAdapter()).getItem(1);
                fragment.showTutorialPage(1, true);
                page1Started = true;
            }
        } else if (currentPage == 2 && state == 0) {
            if (!page2Started) {
                StartupTutorialFragment fragment =
                        (StartupTutorialFragment) ((SparseFragmentAdapter) viewPager.getAdapter()).getItem(2);
                fragment.showTutorialPage(2, true);
                page2Started = true;
            }
        } else if (currentPage == 3 && state == 0) {
            if (!page3Started) {
                StartupTutorialFragment fragment =
                        (StartupTutorialFragment) ((SparseFragmentAdapter) viewPager.getAdapter()).getItem(3);
                fragment.showTutorialPage(3, true);
                page3Started = true;
            }
        } else if (currentPage == 4 && state == 0) {
            if (!page4Started) {
                StartupTutorialFragment fragment =
                        (StartupTutorialFragment) ((SparseFragmentAdapter) viewPager.getAdapter()).getItem(4);
                fragment.showTutorialPage(4, true);
                page4Started = true;
            }
        }
    }
    
    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position Position index of the first page currently being displayed.
     */
    @Override
    public void onPageScrolled (int position,
                                float positionOffset,
                                int positionOffsetPixels) {
        // position is the left page of the visible pair, and positionOffset is the fraction from 0
        // to 1 toward position + 1. Offset 0.5 at position 1 gives a colour halfway between
        // tutorial_background2 and tutorial_background3. On page 4 the extra sixth colour keeps
        // position + 1 in range. Each branch samples segment position + 1 of every overlay at
        // length times offset and interpolates scale between the chained ratios; position 4 has no
        // branch.
        viewPager.setBackgroundColor((Integer)backgroundEvaluator.evaluate(positionOffset,
                backgroundColors[position], backgroundColors[position + 1]));
        if (position == 0) {
            // Keeps the fade image hidden and parked at its rest point, so it is in place when the
            // pager reaches page 2.
            fadeImage.setAlpha(0f);
            fadeImage.setX(fadeX);
            fadeImage.setY(fadeY);

            // ImageA movement
            imageA.setAlpha(1f);
            imageAPath1.getPosTan(imageAPath1.getLength() * positionOffset, imageAPos, null);
            imageA.setX(imageAPos[0]);
            imageA.setY(imageAPos[1]);
            // Linear from scale 1 at offset 0 to imageAScale at offset 1: with imageAScale 0.75,
            // offset 0.4 gives 1 - 0.25 × 0.4 = 0.9.
            imageA.setScaleX(1 - (1 - imageAScale) * positionOffset);
            imageA.setScaleY(1 - (1 - imageAScale) * positionOffset);
            
            // ImageB movement
            imageB.setAlpha(1f);
            imageBPath1.getPosTan(imageBPath1.getLength() * positionOffset, imageBPos, null);
            imageB.setX(imageBPos[0]);
            imageB.setY(imageBPos[1]);
            // imageB and imageC compute the same ratio inline with a float cast instead of using a
            // stored field; the curve matches imageA's.
            imageB.setScaleX(1 - (1 - (float)imageBSizeStep1 / imageBSize) * positionOffset);
            imageB.setScaleY(1 - (1 - (float)imageBSizeStep1 / imageBSize) * positionOffset);
            
            // ImageC movement.
            imageC.setAlpha(1f);
            imageCPath1.getPosTan(imageCPath1.getLength() * positionOffset, imageCPos, null);
            imageC.setX(imageCPos[0]);
            imageC.setY(imageCPos[1]);
            imageC.setScaleX(1 - (1 - (float)imageCSizeStep1 / imageCSize) * positionOffset);
            imageC.setScaleY(1 - (1 - (float)imageCSizeStep1 / imageCSize) * positionOffset);

            circleLeftPath1.getPosTan(circleLeftPath1.getLength() * positionOffset, circleLeftPos, null);
            circleLeft.setX(circleLeftPos[0]);
            circleLeft.setY(circleLeftPos[1]);
            
            // Scale each way from 1 to the value
            circleLeft.setScaleX(1 - ((1 - circleLeftScaleX) * positionOffset));
            // With circleLeftScaleY 0.667, offset 0.5 gives 1 - 0.333 × 0.5 ≈ 0.833.
            circleLeft.setScaleY(1 - ((1 - circleLeftScaleY) * positionOffset));

            circleMidPath1.getPosTan(circleMidPath1.getLength() * positionOffset, circleMidPos, null);
            circleMid.setX(circleMidPos[0]);
            circleMid.setY(circleMidPos[1]);
            
            // Scale each way from 1 to the value
            circleMid.setScaleX(1 - ((1 - circleMidScaleX) * positionOffset));
            circleMid.setScaleY(1 - ((1 - circleMidScaleY) * positionOffset));

            // The fill is forced back to white, undoing any tint left by the page 2 to 3
            // transition.
            circleMidBg.setColor(appContext.getResources().getColor(R.color.text_color_white));
            // The corner radius grows from 1 dp to 2 dp across the transition, for example from 3
            // px to 6 px at density 3.
            circleMidBg.setCornerRadius(1f * density + (density * 1f * positionOffset));

        } else if (position == 1) {
            // Same parking of the fade image as on page 0, so scrolling back from page 2 hides it
            // again.
            fadeImage.setAlpha(0f);
            fadeImage.setX(fadeX);
            fadeImage.setY(fadeY);

            // ImageA movement.
            imageA.setAlpha(1f);
            imageAPath2.getPosTan(imageAPath2.getLength() * positionOffset, imageAPos, null);
            imageA.setX(imageAPos[0]);
            imageA.setY(imageAPos[1]);
            // Starts from the page-1 absolute scale and blends in the next ratio: with imageAScale
            // 0.75 and imageAScale2 0.8, offset 0.5 gives 0.75 × 0.9 = 0.675, reaching 0.6 at
            // offset 1.
            imageA.setScaleX(imageAScale * (1 - (1 - imageAScale2) * positionOffset));
            imageA.setScaleY(imageAScale * (1 - (1 - imageAScale2) * positionOffset));
                
            // ImageB movement.
            imageB.setAlpha(1f);
            imageBPath2.getPosTan(imageBPath2.getLength() * positionOffset, imageBPos, null);
            imageB.setX(imageBPos[0]);
            imageB.setY(imageBPos[1]);
            imageB.setScaleX((float)imageBSizeStep1 / imageBSize * (1 - (1 - (float)imageBSizeStep2 / imageBSizeStep1) * positionOffset));
            imageB.setScaleY((float)imageBSizeStep1 / imageBSize * (1 - (1 - (float)imageBSizeStep2 / imageBSizeStep1) * positionOffset));
            
            // ImageC movement.
            imageC.setAlpha(1f);
            imageCPath2.getPosTan(imageCPath2.getLength() * positionOffset, imageCPos, null);
            imageC.setX(imageCPos[0]);
            imageC.setY(imageCPos[1]);
            imageC.setScaleX((float)imageCSizeStep1 / imageCSize * (1 - (1 - (float)imageCSizeStep2 / imageCSizeStep1) * positionOffset));
            imageC.setScaleY((float)imageCSizeStep1 / imageCSize * (1 - (1 - (float)imageCSizeStep2 / imageCSizeStep1) * positionOffset));

            circleLeftPath2.getPosTan(circleLeftPath2.getLength() * positionOffset, circleLeftPos, null);
            circleLeft.setX(circleLeftPos[0]);
            circleLeft.setY(circleLeftPos[1]);
            
            // Scale each way from the previous step's value to the next
            circleLeft.setScaleX(circleLeftScaleX * (1 - ((1 - circleLeftScaleX2) * positionOffset)));
            // With circleLeftScaleX 0.667 and circleLeftScaleX2 0.75, offset 0.5 gives 0.667 ×
            // 0.875 ≈ 0.583.
            circleLeft.setScaleY(circleLeftScaleY * (1 - ((1 - circleLeftScaleY2) * positionOffset)));

            circleMidPath2.getPosTan(circleMidPath2.getLength() * positionOffset, circleMidPos, null);
            circleMid.setX(circleMidPos[0]);
            circleMid.setY(circleMidPos[1]);
            
            // Scale each way from the previous step's value to the next
            circleMid.setScaleX(circleMidScaleX * (1 - (1 - circleMidScaleX2) * positionOffset));
            // Writes the same product as the X line with its factors reordered.
            circleMid.setScaleY(circleMidScaleY * (1 - positionOffset * (1 - circleMidScaleY2)));

            // Forced to white so that a partial tint is cleared if the user scrolls back from the
            // page 2 to 3 transition.
            circleMidBg.setColor(appContext.getResources().getColor(R.color.text_color_white));

            
        } else if (position == 2) {
            // Start the fade image  animation
            fadeImage.setAlpha(positionOffset);
            // The fade image fades in while sliding along fadePath1 to its rest point.
            fadePath1.getPosTan(fadePath1.getLength() * positionOffset, fadePos, null);
            fadeImage.setX(fadePos[0]);
            fadeImage.setY(fadePos[1]);

            // ImageA movement.
            imageA.setAlpha(1f - positionOffset);
            // The particles fade out while dropping along segment 3. Their scale is not written
            // here, so they keep whatever the position-1 branch last set.
            imageAPath3.getPosTan(imageAPath3.getLength() * positionOffset, imageAPos, null);
            imageA.setX(imageAPos[0]);
            imageA.setY(imageAPos[1]);
            
            
            // ImageB movement.
            imageB.setAlpha(1f - positionOffset);
            imageBPath3.getPosTan(imageBPath3.getLength() * positionOffset, imageBPos, null);
            imageB.setX(imageBPos[0]);
            imageB.setY(imageBPos[1]);

            imageC.setAlpha(1f - positionOffset);
            imageCPath3.getPosTan(imageCPath3.getLength() * positionOffset, imageCPos, null);
            imageC.setX(imageCPos[0]);
            imageC.setY(imageCPos[1]);

            // The circles carry on with the product of the first two ratios times the interpolated
            // third ratio.
            circleLeftPath3.getPosTan(circleLeftPath3.getLength() * positionOffset, circleLeftPos, null);
            circleLeft.setX(circleLeftPos[0]);
            circleLeft.setY(circleLeftPos[1]);
            
            // Scale each way from the previous step's value to the next
            circleLeft.setScaleX(circleLeftScaleX * circleLeftScaleX2 *
                    (1 - ((1 - circleLeftScaleX3) * positionOffset)));
            circleLeft.setScaleY(circleLeftScaleY * circleLeftScaleY2 *
                    (1 - ((1 - circleLeftScaleY3) * positionOffset)));

            circleMidPath3.getPosTan(circleMidPath3.getLength() * positionOffset, circleMidPos, null);
            circleMid.setX(circleMidPos[0]);
            circleMid.setY(circleMidPos[1]);
            
            // Scale each way from the previous step's value to the next
            circleMid.setScaleX(circleMidScaleX * circleMidScaleX2 *
                    (1 - ((1 - circleMidScaleX3) * positionOffset)));
            circleMid.setScaleY(circleMidScaleY * circleMidScaleY2 *
                    (1 - ((1 - circleMidScaleY3) * positionOffset)));

            // circleMid's fill blends from text_color_white to background_color_new. The cast to
            // int works because ArgbEvaluator returns an Integer as an Object.
            int fadeColour = (int) colorEvaluator.evaluate(positionOffset,
                    appContext.getResources().getColor(R.color.text_color_white),
                    appContext.getResources().getColor(R.color.background_color_new));
            circleMidBg.setColor(fadeColour);

        } else if (position == 3) {
            // Reverses page 2's fade: the fade image fades out along fadePath2 toward the last
            // circle boxes while the particles fade back in along segment 4.
            fadeImage.setAlpha(1f - positionOffset);
            fadePath2.getPosTan(fadePath2.getLength() * positionOffset, fadePos, null);
            fadeImage.setX(fadePos[0]);
            fadeImage.setY(fadePos[1]);

            // ImageA movement.
            imageA.setAlpha(positionOffset);
            imageAPath4.getPosTan(imageAPath4.getLength() * positionOffset, imageAPos, null);
            imageA.setX(imageAPos[0]);
            imageA.setY(imageAPos[1]);
            // The chain starts from the page-2 absolute scale, imageAScale × imageAScale2, because
            // the drop segment left the scale unchanged.
            imageA.setScaleX(imageAScale * imageAScale2 * (1 - (1 - imageAScale3) * positionOffset));
            imageA.setScaleY(imageAScale * imageAScale2 * (1 - (1 - imageAScale3) * positionOffset));
            
            // ImageB movement.
            imageB.setAlpha(positionOffset);
            imageBPath4.getPosTan(imageBPath4.getLength() * positionOffset, imageBPos, null);
            imageB.setX(imageBPos[0]);
            imageB.setY(imageBPos[1]);
            
            // imageB starts from its page-2 size over its page-0 size and blends toward the page-4
            // ratio, mirroring imageA's chain with inline ratios.
            imageB.setScaleX((float)imageBSizeStep2 / imageBSize * (1 - (1 - (float)imageBSizeStep3 / imageBSizeStep2) * positionOffset));
            imageB.setScaleY((float)imageBSizeStep2 / imageBSize * (1 - (1 - (float)imageBSizeStep3 / imageBSizeStep2) * positionOffset));
            
            // ImageC movement.
            imageC.setAlpha(positionOffset);
            imageCPath4.getPosTan(imageCPath4.getLength() * positionOffset, imageCPos, null);
            imageC.setX(imageCPos[0]);
            imageC.setY(imageCPos[1]);
            imageC.setScaleX((float)imageCSizeStep2 / imageCSize * (1 - (1 - (float)imageCSizeStep3 / imageCSizeStep2) * positionOffset));
            imageC.setScaleY((float)imageCSizeStep2 / imageCSize * (1 - (1 - (float)imageCSizeStep3 / imageCSizeStep2) * positionOffset));

            // Move circles
            circleLeftPath4.getPosTan(circleLeftPath4.getLength() * positionOffset, circleLeftPos, null);
            circleLeft.setX(circleLeftPos[0]);
            circleLeft.setY(circleLeftPos[1]);
            
            // Scale each way from the previous step's value to the next
            circleLeft.setScaleX(circleLeftScaleX * circleLeftScaleX2 * circleLeftScaleX3 * (1 - ((1 - circleLeftScaleX4) * positionOffset)));
            circleLeft.setScaleY(circleLeftScaleY * circleLeftScaleY2 * circleLeftScaleY3 * (1 - ((1 - circleLeftScaleY4) * positionOffset)));
            
            circleMidPath4.getPosTan(circleMidPath4.getLength() * positionOffset, circleMidPos, null);
            circleMid.setX(circleMidPos[0]);
            circleMid.setY(circleMidPos[1]);
            
            // Scale each way from the previous step's value to the next
            circleMid.setScaleX(circleMidScaleX * circleMidScaleX2 * circleMidScaleX3 * (1 - ((1 - circleMidScaleX4) * positionOffset)));
            circleMid.setScaleY(circleMidScaleY * circleMidScaleY2 * circleMidScaleY3 * (1 - ((1 - circleMidScaleY4) * positionOffset)));

            // Blends the fill back from background_color_new to white, the reverse of the previous
            // transition.
            int fadeColour = (int) colorEvaluator.evaluate(positionOffset,
                    appContext.getResources().getColor(R.color.background_color_new),
                    appContext.getResources().getColor(R.color.text_color_white));
            circleMidBg.setColor(fadeColour);

        }
    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected (int position) {
        // Runs when a page becomes selected, possibly before the scroll settles. Page 4 hides the
        // next button, and every other page shows it labelled str_next. The back button is shown
        // on every page and reads back_to_home_view on page 0, where onBackClicked leaves the
        // tutorial.
        DebugLog.debugLog("StartupTutorialActivity", "position:" + position);
        // Stored before onPageScrollStateChanged reports idle, which reads it to pick the page
        // whose tutorial to start.
        currentPage = position;

        if ( position == 4 ) {
            nextButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setText(R.string.str_next);
            nextButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);

            if ( position == 0 ) {
                backButton.setText(R.string.back_to_home_view);
            } else {
                backButton.setText(R.string.back);
            }
        }
    }
}
