/*
 * Shows a restore step of the startup flow, plays a one-time animation of dots travelling along
 * curved paths between two phone images, and after a successful result binds to EmoparService and
 * waits for it before opening StartupLastActivity. onCreate positions every view and precomputes
 * the six PathMeasure objects that onResume's animation chain reads. onActivityResult binds the
 * service; the connection callback either finishes right away or registers this activity as a
 * ValueListener, whose onValueChanged shows a wait dialog or starts waitForBootThenGo polling. All
 * exits go through finishToLast, and onDestroy cancels pending polling, drops the listener and
 * unbinds.
 */
package jp.co.welrirel.android.emopar.startup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.settings.PreferenceStore;

import indicator.ScrollIndicatorHelper;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.service.EmoparStateManager;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import brivatec.ValueListener;

import settings.AppPreferences;

import valvorio.ValvoRioManager;

import app.util.DebugLog;

public class StartupRestoreActivity extends AppCompatActivity implements ValueListener {
    /**
     * Application context, set in onCreate and used for intents and the LineView instances.
     */
    private Context context;

    private final String TAG = "StartupRestoreActivity";

    /**
     * Display density, set in onCreate; multiplies every dp constant below into pixels, so with
     * density 2.0 a 34 dp radius becomes 68 px.
     */
    private float density;

    private RelativeLayout relativeLayoutRight;
    private ImageView dotRightTop;
    private ImageView dotRightMiddle;
    private ImageView dotRightBottom;
    private RelativeLayout relativeLayoutLeft;
    private ImageView dotLeftTop;
    private ImageView dotLeftMiddle;
    private ImageView dotLeftBottom;
    private View lineLeft;
    private View lineMiddle;
    private View lineRight;

    /**
     * Horizontal pixel span of the animated left line, set in onCreate and reused as the base of
     * the scale ratio in onResume.
     */
    private int lineLengthRight;
    /**
     * Left x of the animated lines, so the line of length lineLengthRight is centred on the
     * screen; also the pivot of the line's scale animation.
     */
    private int centerX;
    private int stop;

    /**
     * Set once the animation chain has been started, so later onResume calls jump straight to its
     * final layout instead of replaying it.
     */
    private boolean animationStarted = false;
    /**
     * Each PathMeasure is filled in onCreate and read by a PathAnimation in onResume, so onCreate
     * must run first.
     */
    private PathMeasure pathRightTop = new PathMeasure();
    private PathMeasure pathRightMiddle = new PathMeasure();
    private PathMeasure pathRightBottom = new PathMeasure();
    private PathMeasure pathLeftTop = new PathMeasure();
    private PathMeasure pathLeftMiddle = new PathMeasure();
    private PathMeasure pathLeftBottom = new PathMeasure();

    /**
     * Screen size in pixels, filled in onCreate and used to centre the phone images and lines.
     */
    private Point screenSize = new Point();

    /**
     * Binder from EmoparService; null until onServiceConnected, which is why finishBoot and
     * onDestroy check it before removing the listener.
     */
    private EmoparService.ServiceBinder service;

    private FragmentManager mFragmentManager;
    /**
     * Created lazily by waitForBootThenGo on the main looper; onDestroy clears its pending
     * callbacks so polling stops with the activity.
     */
    private Handler handler;

    // ValueListener
    @Override
    public void onValueChanged(int newState) {
        // 0 shows the wait dialog, 1 and 3 start polling ValvoRioManager, and any other state is
        // ignored.
        switch (newState) {
            case 0:
                showWaitDialog();
                break;
            // State 1 and state 3 take the same path.
            case 1:
                // fall through
            case 3:
                waitForBootThenGo();
                break;
        }
    }

    /**
     * Decides on connect whether the service needs waiting for: state ON or a service that is not
     * booting finishes at once, otherwise this activity listens for state changes with the wait
     * dialog shown.
     */
    private ServiceConnection connect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder bd) {
            // The cast succeeds only when the returned binder is an EmoparService.ServiceBinder
            // instance.
            StartupRestoreActivity.this.service =
                    (EmoparService.ServiceBinder) bd;
            if (StartupRestoreActivity.this.service.getState()
                    == EmoparStateManager.EmoparState.ON) {
                finishBoot();
            } else {
                // The listener is added before isBooting is checked, so a state change that
                // happens after the check still reaches onValueChanged.
                StartupRestoreActivity.this.service.addListener(StartupRestoreActivity.this);
                if(StartupRestoreActivity.this.service.isBooting()) {
                    showWaitDialog();
                } else {
                    finishBoot();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // A lost connection also moves on to StartupLastActivity; unbinding is wrapped because
            // unbindService throws IllegalArgumentException when this connection is no longer
            // bound.
            StartupRestoreActivity.this.service.removeListener(StartupRestoreActivity.this);
            finishToLast();
            try{
                unbindService(connect);
            } catch(IllegalArgumentException e) {}
        }
    };

    /**
     * Common exit: removes any wait dialog, starts StartupLastActivity, reports RESULT_OK to the
     * caller and finishes this activity.
     */
    private void finishToLast() {
        WaitDialogFragment f =
                (WaitDialogFragment) mFragmentManager.findFragmentByTag(WaitDialogFragment.TAG);
        if (f != null) {
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the
            // activity state has been saved, since this can run from service callbacks or delayed
            // handler posts.
            f.dismissAllowingStateLoss();
        }
        Intent lastIntent = new Intent(context, StartupLastActivity.class);
        startActivity(lastIntent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Leaves the screen and then detaches from the service; it can be reached more than once
     * (connection callback, polling, onDestroy), so a repeated unbind's IllegalArgumentException
     * is swallowed.
     */
    private void finishBoot() {
        finishToLast();
        if (service != null) {
            service.removeListener(StartupRestoreActivity.this);
        }
        try {
            unbindService(connect);
        } catch (IllegalArgumentException e) {
            // noop
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending post, including a queued waitForBootThenGo retry
            // that would otherwise call finishBoot on a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        if (service != null) {
            service.removeListener(StartupRestoreActivity.this);
        }
        try {
            unbindService(connect);
        } catch (IllegalArgumentException e) {
            // noop
        }
    }

    private void showWaitDialog() {
        // State 0 can be reported repeatedly, so a dialog already registered under the tag is
        // reused rather than stacked.
        if (mFragmentManager.findFragmentByTag(WaitDialogFragment.TAG) != null) {
            // ignore multiple showing ProgressDialog
            return;
        }
        WaitDialogFragment f = WaitDialogFragment.newInstance(
                getString(R.string.SFT_WAIT_MSG_DEFAULT));
        // Not cancelable, so the back key cannot dismiss the dialog while the service is still
        // busy.
        f.setCancelable(false);
        f.show(mFragmentManager, WaitDialogFragment.TAG);
    }

    /**
     * Retries every 2 seconds until ValvoRioManager is ready, then moves on.
     */
    private void waitForBootThenGo() {
        // Clears any earlier scheduled retry first so repeated state 1 or 3 notifications keep a
        // single polling loop instead of starting parallel ones.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // When isHvmlRegistryEmpty is false at 0 s and 2 s but true at 4 s, finishBoot runs on the
        // third check.
        if(ValvoRioManager.getInstance().isHvmlRegistryEmpty()) {
            DebugLog.debugLog(TAG,"goLast");
            finishBoot();
        } else {
            if (handler == null) {
                // The main looper keeps each retry, and the finishBoot it may trigger, on the UI
                // thread.
                handler = new Handler(Looper.getMainLooper());
            }
            DebugLog.debugLog(TAG,"Wait another 2sec");
            handler.postDelayed(() -> waitForBootThenGo(), 2000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.debugLog(TAG, "onActivityResult(requestCode:"
                + requestCode + ", resultCode:" + resultCode + ")");
        // Only request code 50 is handled; any other code just falls through after logging.
        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                // make sure service starts and connect to service
                Intent serviceIntent = new Intent(context, EmoparService.class);
                // BIND_AUTO_CREATE creates the service if it is not running; the result then
                // arrives in connect.onServiceConnected.
                bindService(serviceIntent, connect, Context.BIND_AUTO_CREATE);
            } else {
                // A non-OK result does not bind the service; it only clears the pending-restore
                // flag in PreferenceStore.
                new PreferenceStore(this).setPendingRestore(false);
            }
        }
    }

    /**
     * Wait dialog hosted in a DialogFragment so FragmentManager can find it by TAG for the
     * duplicate check and for dismissal.
     */
    public static class WaitDialogFragment extends DialogFragment {
        public static final String TAG = "bootWaitDialogTag";
        /**
         * The message travels in the fragment arguments, which the framework restores when it
         * recreates the fragment, rather than in a field.
         */
        public static WaitDialogFragment newInstance(String message) {
            WaitDialogFragment frag = new WaitDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(message);
            // In the NFP edition, slot 0 of the dialog window's scroll indicator is given empty
            // text and disabled before the dialog is returned.
            if (EditionUtility.isNfpEdition(getActivity())) {
                ScrollIndicatorHelper sih = ScrollIndicatorHelper.of(pd.getWindow());
                sih.setText(0, "");
                sih.setEnabled(0, false);
                sih.apply();
            }
            return pd;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup_restore);

        // ORs the layout-fullscreen flag into the existing flags so flags already set on the decor
        // view are kept.
        getWindow().getDecorView().setSystemUiVisibility(
                 getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        context = getApplicationContext();
        mFragmentManager = getSupportFragmentManager();

        // Width is used below to centre the phone images and the lines horizontally.
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        density = context.getResources().getDisplayMetrics().density;

        // Set Margin for TitleBar
        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.sft_titlebar_for_layout);
        RelativeLayout.MarginLayoutParams lp =
                (RelativeLayout.MarginLayoutParams) titlebar.getLayoutParams();
        // Only the top margin is set, from a dimension resource; left, right and bottom margins
        // become 0.
        lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.title_bar_margin_top), 0, 0);
        titlebar.setLayoutParams(lp);

        //calc pos of center for GUI
        float pos1 = screenSize.x/2 - getResources().getDimensionPixelSize(R.dimen.restore_select_restore_button_width)/2
                - getResources().getDimensionPixelSize(R.dimen.restore_progress_main_circle_lr_size);
        float pos2 = screenSize.x/2
                + getResources().getDimensionPixelSize(R.dimen.restore_select_restore_button_width)/2;

        // Both gaps are the circle size minus its drawable size; half of each is added below so
        // each gray line is inset from its phone image's left edge.
        float placeGapL = getResources().getDimensionPixelSize(R.dimen.restore_progress_main_circle_lr_size) -
                getResources().getDimensionPixelSize(R.dimen.restore_progress_main_circle_lr_drawable_size);
        float placeGapR = getResources().getDimensionPixelSize(R.dimen.restore_progress_main_circle_lr_size) -
                getResources().getDimensionPixelSize(R.dimen.restore_progress_main_circle_lr_drawable_size);

        // Vertical start of the gray lines and base for the dot y positions: just below the phone
        // image (its top plus its height).
        float offset = getResources().getDimensionPixelSize(R.dimen.restore_progress_phone_image_top)
                + getResources().getDimensionPixelSize(R.dimen.restore_progress_phone_image_height);
        float sendLeftPos = pos1 + placeGapL / 2;
        float sendRightPos = pos2 + placeGapR / 2;

        // place the phone images and the gray lines
        View phoneImageLeft = findViewById(R.id.restore_phone_image_left);
        phoneImageLeft.setX(pos1);
        View grayLineLeft = findViewById(R.id.restore_gray_line_left);
        grayLineLeft.setX(sendLeftPos);
        grayLineLeft.setY(offset);

        View phoneImageRight = findViewById(R.id.restore_phone_image_right);
        phoneImageRight.setX(pos2);
        View grayLineRight = findViewById(R.id.restore_gray_line_right);
        grayLineRight.setX(sendRightPos);
        grayLineRight.setY(offset);

        // prev button
        Button prevButton = (Button) findViewById(R.id.sft_prev_button);
        prevButton.getBackground().setColorFilter(getColor(R.color.sft_prev_next_filter), PorterDuff.Mode.SRC_OVER);
        View.OnClickListener prevCl = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                finish();
            }
        };
        prevButton.setOnClickListener(prevCl);

        // next button
        Button nextButton = (Button) findViewById(R.id.sft_next_button);
        View.OnClickListener nextCl = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Sets the IGNORE_PERMISSION_NOTIF preference to true before moving to the restore
                // selection screen.
                AppPreferences.getInstance().putBoolean("IGNORE_PERMISSION_NOTIF", true);
                Intent intent = new Intent();
                intent.setClass(StartupRestoreActivity.this, RestoreSelectActivity.class);
                startActivity(intent);
            }
        };
        nextButton.setOnClickListener(nextCl);

        // calc position of animation
        int icon_sizeInt = getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_top_size);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(icon_sizeInt,icon_sizeInt);

        // Starting y of the top dots, shared by the left and right sides.
        float iTY = 0;
        iTY = offset + getResources().getDimensionPixelSize(R.dimen.restore_progress_phone_img_lr_top);
        // r is the width and r1 the half-height, both in dp, of the oval the top dot orbits.
        float r = 34;
        float r1 = 6;

        dotLeftTop = new ImageView(this);
        dotLeftTop.setImageResource(R.drawable.restore_line_sphere_left_ring);
        dotLeftTop.setLayoutParams(lp1);
        float iTTX = sendLeftPos + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_top_x);
        dotLeftTop.setX(iTTX);
        dotLeftTop.setY(iTY);
        // relativeLayoutLeft and relativeLayoutRight both resolve to the same scroll_container
        // view, so all dots and lines share one parent.
        relativeLayoutLeft = (RelativeLayout) findViewById(R.id.scroll_container);
        relativeLayoutLeft.addView(dotLeftTop);

        float iTTExX = iTTX - r*density;
        float iTTTTY = iTY - r1*density;
        float iTTExY = iTY + r1*density;
        //Path Define
        RectF oval1 = new RectF(iTTExX,iTTTTY,iTTX, iTTExY);
        Path pathL1 = new Path();
        pathL1.moveTo(iTTX, iTY);
        // A negative sweep runs counterclockwise on screen; -359 goes almost a full loop, ending
        // one degree short of the start, and forceMoveTo starts the arc as a new contour.
        pathL1.arcTo(oval1, 0, -360 + 1, true);

        // forceClosed true makes the measured length include a closing segment back to the start.
        pathLeftTop.setPath(pathL1, true);

        dotRightTop = new ImageView(this);
        dotRightTop.setImageResource(R.drawable.restore_line_sphere_left_ring);
        dotRightTop.setLayoutParams(lp1);
        float iRTX = sendRightPos + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_top_x);
        dotRightTop.setX(iRTX);
        dotRightTop.setY(iTY);
        // Right-side dots stay invisible until the left line's scale animation ends in onResume.
        dotRightTop.setVisibility(View.INVISIBLE);
        relativeLayoutRight = (RelativeLayout) findViewById(R.id.scroll_container);
        relativeLayoutRight.addView(dotRightTop);

        iTTExX = iRTX - r*density;
        RectF oval3 = new RectF(iTTExX,iTTTTY,iRTX, iTTExY);
        Path pathR1 = new Path();
        pathR1.moveTo(iRTX, iTY);
        pathR1.arcTo(oval3, 0, -360 + 1, true);

        pathRightTop.setPath(pathR1, true);

        int icon_sizeInt2 = getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_middle_size);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(icon_sizeInt2,icon_sizeInt2);

        float r2 = 0;
        float r3 = 0;
        // r2 is the middle oval's width and r3 its half-height, in dp.
        r2 = 28;
        r3 = 5;

//Leftside
        float lMY = 0;
        lMY = offset + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_middle_y);
        // Horizontal offset in dp of the point that moveTo sets before the middle arc.
        float r5 = 40;

        dotLeftMiddle = new ImageView(this);
        dotLeftMiddle.setImageResource(R.drawable.restore_line_circle);
        dotLeftMiddle.setLayoutParams(lp2);
        float lMMX = sendLeftPos + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_middle_x);
        dotLeftMiddle.setX(lMMX);
        dotLeftMiddle.setY(lMY);
        relativeLayoutLeft.addView(dotLeftMiddle);

        // Oval of 28 dp by 10 dp starting at the dot's x and centred on lMY.
        RectF oval4 = new RectF(lMMX, lMY - r3*density, lMMX + r2*density, lMY + r3*density );
        Path pathL2 = new Path();
        pathL2.moveTo(lMMX + r5*density, lMY);
        // Starts at 90 degrees (the bottom of the oval) and sweeps 270 degrees counterclockwise,
        // through the right and top, ending at the left edge.
        pathL2.arcTo(oval4, 90, -270, true);

        // forceClosed false, so the middle paths end at the arc's last point with no return
        // segment.
        pathLeftMiddle.setPath(pathL2, false);

//RightSide
        dotRightMiddle = new ImageView(this);
        dotRightMiddle.setImageResource(R.drawable.restore_line_circle);
        dotRightMiddle.setLayoutParams(lp2);
        float rMMX = sendRightPos + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_middle_x);
        dotRightMiddle.setX(rMMX);
        dotRightMiddle.setY(lMY);
        dotRightMiddle.setVisibility(View.INVISIBLE);
        relativeLayoutRight.addView(dotRightMiddle);

        RectF oval5 = new RectF(rMMX, lMY - r3*density, rMMX+ r2*density, lMY + r3*density );
        Path pathR2 = new Path();
        pathR2.moveTo(rMMX + r5*density, lMY);
        pathR2.arcTo(oval5, 90, -270, true);

        pathRightMiddle.setPath(pathR2, false);

        int icon_sizeInt3 = getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_bottom_size);
        ViewGroup.LayoutParams lp3 = new ViewGroup.LayoutParams(icon_sizeInt3,icon_sizeInt3);

        // r9 is the bottom oval's width, r10 its extent above and r11 its extent below lBY, all in
        // dp.
        float r9 = 20;
        float r10 = 5;
        float r11 = 10;

//Leftside
        float lBY = 0;
        lBY = offset + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_bottom_y);

        dotLeftBottom = new ImageView(this);
        dotLeftBottom.setImageResource(R.drawable.restore_line_sphere);
        dotLeftBottom.setLayoutParams(lp3);
        float lBBX = sendLeftPos + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_bottom_x);
        dotLeftBottom.setX(lBBX);
        dotLeftBottom.setY(lBY);
        relativeLayoutLeft.addView(dotLeftBottom);

        // The oval sits left of the dot, spanning lBBX - 20 dp to lBBX and from 5 dp above to 10
        // dp below lBY.
        RectF oval2 = new RectF(lBBX - r9*density, lBY - r10*density, lBBX, lBY + r11*density);
        Path pathL3 = new Path();
        pathL3.moveTo(lBBX, lBY);
        // A positive sweep runs clockwise: from 150 degrees (lower left) round through the top,
        // 210 degrees, ending at 360 on the oval's right edge.
        pathL3.arcTo(oval2, 150, 210, true);

        pathLeftBottom.setPath(pathL3, false);

//Rightside
        dotRightBottom = new ImageView(this);
        dotRightBottom.setImageResource(R.drawable.restore_line_sphere);
        dotRightBottom.setLayoutParams(lp3);
        float rBBX = sendRightPos + getResources().getDimensionPixelSize(R.dimen.restore_progress_line_img_lr_bottom_x);
        dotRightBottom.setX(rBBX);
        dotRightBottom.setY(lBY);
        dotRightBottom.setVisibility(View.INVISIBLE);
        relativeLayoutRight.addView(dotRightBottom);

        RectF oval6 = new RectF(rBBX - r9*density, lBY - r10*density, rBBX, lBY + r11*density);
        Path pathR3 = new Path();
        pathR3.moveTo(rBBX, lBY);
        pathR3.arcTo(oval6, 150, 210, true);

        pathRightBottom.setPath(pathR3, false);

        //set line view
        lineLengthRight = getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_length)
                -getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_circle_line_length);
        centerX = screenSize.x/2 - lineLengthRight/2;
        stop = centerX + lineLengthRight;
        int endline = centerX + lineLengthRight
                -(getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_length)
                        -getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_length_rightside));
        // LineView takes (startx, endx, starty, endy), so the area position is the start y and the
        // circle position is the end y.
        lineLeft = new LineView(context,centerX,stop,
                getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_area_pos) ,
                getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_circle_line_pos_y));
        lineLeft.setVisibility(View.INVISIBLE);

        // The middle and right lines share the span from endline to stop and differ only in their
        // start y.
        lineMiddle = new LineView(context, endline, stop,
                getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_middle_area_pos) ,
                getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_circle_line_pos_y));
        lineMiddle.setVisibility(View.INVISIBLE);

        lineRight = new LineView(context, endline, stop,
                getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_rightside_area_pos) ,
                getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_circle_line_pos_y));

        relativeLayoutLeft.addView(lineLeft);
        relativeLayoutLeft.addView(lineMiddle);
        relativeLayoutLeft.addView(lineRight);
        // All three lines are hidden here and shown by the first dot's animation end, or directly
        // when onResume finds the animation already started.
        lineRight.setVisibility(View.INVISIBLE);
    }

    /**
     * Full-size view that draws a single line in its own coordinates, so the x and y passed in are
     * positions within the shared container.
     */
    private class LineView extends View {
        private float sx,ex,sy,ey;
        public LineView(Context context,float startx,float endx, float starty,float endy){
            super(context);
            sx = startx;
            ex= endx;
            sy = starty;
            ey = endy;
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // 透明で塗りつぶす
            canvas.drawColor(Color.argb(0, 0, 0, 0));
            // 線の幅とブラシの設定
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Stroke is 4 dp, so 8 px at density 2.0; the round cap extends each end by half the
            // stroke width.
            paint.setStrokeWidth( 4 * density );
            paint.setColor(getColor(R.color.sft_line_view));

            canvas.drawLine(sx,sy,ex,ey,paint);
        }
    }
    @Override
    protected void onResume(){
        super.onResume();

        // Every animation is cleared first, so a resume never leaves an earlier animation running
        // alongside the new state.
        dotLeftTop.clearAnimation();
        dotRightTop.clearAnimation();
        dotLeftMiddle.clearAnimation();
        dotRightMiddle.clearAnimation();
        dotLeftBottom.clearAnimation();
        dotRightBottom.clearAnimation();
        lineLeft.clearAnimation();
        lineMiddle.clearAnimation();
        lineRight.clearAnimation();

        // First resume plays the chain; later resumes show its end state: left dots hidden, lines
        // and right dots visible.
        if(animationStarted == false){
            //Path Move
            Animation anim = new PathAnimation(dotLeftTop, pathLeftTop);
            // Left timing: top runs 0 to 2000 ms, middle 330 plus 1670 and bottom 660 plus 1340,
            // so all three left dots reach their path ends at 2000 ms.
            anim.setDuration(2000);
            anim.setInterpolator(new DecelerateInterpolator());

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Each finished left dot slides 40 dp right while fading out over 330 ms;
                    // fillAfter keeps it transparent afterwards.
                    float resultX = 40.0F *density;
                    float resultY = 0.0F;

                    TranslateAnimation move = new TranslateAnimation(0.f, resultX, 0.f, resultY);
                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);

                    // Passing true makes the move and the fade share one interpolator.
                    AnimationSet anim = new AnimationSet(true);
                    anim.addAnimation(move);
                    anim.addAnimation(fade);
                    anim.setDuration(330);
                    anim.setFillAfter(true);
                    dotLeftTop.startAnimation(anim);

                    lineLeft.setVisibility(View.VISIBLE);
                    lineMiddle.setVisibility(View.VISIBLE);
                    lineRight.setVisibility(View.VISIBLE);

                    AlphaAnimation line1 = new AlphaAnimation(0.f, 1.0f);
                    line1.setDuration(360);

                    //Start Rightside
                    ScaleAnimation scaleAnimL = new ScaleAnimation(
                            (float)(getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_length)
                            -getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_length_rightside))
                            /(float)(getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_length)
                            -getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_circle_line_length)), 1.0f,
                            1.0f, 1.0f,
                            centerX,getResources().getDimensionPixelSize(R.dimen.restore_progress_lr_line_area_pos));
                    // After 660 ms the scale ends and its listener reveals the right-side dots and
                    // starts their path animations.
                    scaleAnimL.setDuration(660);

                    scaleAnimL.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            dotRightTop.setVisibility(View.VISIBLE);
                            dotRightMiddle.setVisibility(View.VISIBLE);
                            dotRightBottom.setVisibility(View.VISIBLE);

                            Animation  anim3 = new PathAnimation(dotRightTop, pathRightTop);
                            // Right timing mirrors the left: offsets 340, 670 and 1000 with
                            // durations 2000, 1670 and 1340 put all three at their path ends 2340
                            // ms after the scale ends.
                            anim3.setDuration(2000);
                            anim3.setStartOffset(340);
                            anim3.setInterpolator(new DecelerateInterpolator());
                            dotRightTop.setAnimation(anim3);

                            Animation  anim4 = new PathAnimation(dotRightMiddle, pathRightMiddle);
                            anim4.setDuration(1670);
                            anim4.setStartOffset(670);
                            anim4.setInterpolator(new DecelerateInterpolator());
                            dotRightMiddle.setAnimation(anim4);

                            Animation  anim5 = new PathAnimation(dotRightBottom, pathRightBottom);
                            anim5.setDuration(1340);
                            anim5.setStartOffset(1000);
                            anim5.setInterpolator(new DecelerateInterpolator());
                            dotRightBottom.setAnimation(anim5);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // The middle and right lines slide in from 22 dp to the left of their place
                    // over 660 ms.
                    float resultAX = -22.0F * density;
                    float resultAY = 0.0F;

                    TranslateAnimation move2 = new TranslateAnimation(resultAX, 0.0F, 0.f, resultAY);
                    move2.setDuration(660);

                    // The left line scales and fades in; the other two share one set that slides
                    // and fades in.
                    AnimationSet anim2Right = new AnimationSet(true);
                    anim2Right.addAnimation(scaleAnimL);
                    anim2Right.addAnimation(line1);
                    lineLeft.startAnimation(anim2Right);

                    AnimationSet anim2Left = new AnimationSet(true);
                    anim2Left.addAnimation(move2);
                    anim2Left.addAnimation(line1);
                    lineMiddle.startAnimation(anim2Left);
                    lineRight.startAnimation(anim2Left);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            dotLeftTop.startAnimation(anim);

            Animation  anim2 = new PathAnimation(dotLeftMiddle, pathLeftMiddle);
            anim2.setDuration(1670);
            anim2.setStartOffset(330);
            anim2.setInterpolator(new DecelerateInterpolator());

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    float resultX = 40.0F * density;
                    float resultY = 0.0F;

                    TranslateAnimation move = new TranslateAnimation(0.0F, resultX, 0.f, resultY);
                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);

                    AnimationSet anim = new AnimationSet(true);
                    anim.addAnimation(move);
                    anim.addAnimation(fade);
                    anim.setDuration(330);
                    anim.setFillAfter(true);
                    dotLeftMiddle.startAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The middle and bottom dots' animations are attached with setAnimation, while the top
            // dot's is started with startAnimation.
            dotLeftMiddle.setAnimation(anim2);

            Animation  anim3 = new PathAnimation(dotLeftBottom, pathLeftBottom);
            anim3.setDuration(1340);
            anim3.setStartOffset(660);
            anim3.setInterpolator(new DecelerateInterpolator());

            anim3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    float resultX = 40.0F * density;
                    float resultY = 0.0F;

                    TranslateAnimation move = new TranslateAnimation(0.0F, resultX, 0.f, resultY);
                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);

                    AnimationSet anim = new AnimationSet(true);
                    anim.addAnimation(move);
                    anim.addAnimation(fade);
                    anim.setDuration(330);
                    anim.setFillAfter(true);
                    dotLeftBottom.startAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            dotLeftBottom.setAnimation(anim3);

            // Marked right after scheduling, so a resume that occurs mid-chain goes to the else
            // branch and shows the final layout.
            animationStarted = true;
        } else {
            //animation finished
            dotLeftTop.setVisibility(View.INVISIBLE);
            dotLeftMiddle.setVisibility(View.INVISIBLE);
            dotLeftBottom.setVisibility(View.INVISIBLE);

            lineLeft.setVisibility(View.VISIBLE);
            lineMiddle.setVisibility(View.VISIBLE);
            lineRight.setVisibility(View.VISIBLE);

            dotRightTop.setVisibility(View.VISIBLE);
            dotRightMiddle.setVisibility(View.VISIBLE);
            dotRightBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves its target along a PathMeasure by setting the view's x and y directly, so the view
     * stays at the last computed point when the animation ends.
     */
    private class PathAnimation extends Animation {
        private View target;
        private PathMeasure path;
        private float position[] = new float[2];

        public PathAnimation(View target,PathMeasure path){
            this.target = target;
            this.path = path;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Distance along the path is proportional to the interpolated time: a 200 px path at
            // time 0.5 puts the view 100 px in, at half scale.
            float length = path.getLength() * interpolatedTime;
            // The tangent is not needed, so null is passed and only position is filled.
            path.getPosTan(length, position, null);
            target.setX(position[0]);
            target.setY(position[1]);
            // Scale tracks time too, so the view grows from 0 to full size as it travels.
            target.setScaleX(interpolatedTime);
            target.setScaleY(interpolatedTime);
        }
    }
}
