/*
 * Shows a floating gadget on the lock screen through three surfaces: a static panel, a loop panel
 * that plays a chain of animations, and a shadow content that follows the loop panel. Public entry
 * points mostly post messages to a main-looper Handler, whose handleMessage calls synchronized
 * internal methods, so panel work runs on the main thread in posting order. A status field tracks
 * the lifecycle: CLEARED until startGadget, MAIN after a draw, ELEVATED after a tap, FADEOUT while
 * a string animation runs, and CLEARED again after clearInternal; most handlers check it first.
 * Touches feed a GestureDetector whose long press opens an info viewer, and a long click moves the
 * gadget and saves the new position in shared preferences.
 */
package app.gadget;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.R;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.device.LockScreenState;
import app.keyguard.KeyguardStateHelper;
import logging.ActionLogger;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetBubbleHistory;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetContents;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.FlipCover;
import jp.co.welrirel.android.systemwrapper.SettingsWrapper;
import settings.AppPreferences;

/**
 * Listens to its own panels for clicks, long clicks, touches and gestures, and to
 * MoveContentController for the end of a drag.
 */
public class VividGadgetView extends GadgetView
        implements Gadget, View.OnClickListener, View.OnLongClickListener, MoveContentController.MoveEndListener,
        View.OnTouchListener, GestureDetector.OnGestureListener {

    private static final String LOG_TAG = "VividGadgetViewInternal";

    /**
     * Message codes for the handler; arg1 and arg2 carry coordinates or flags. requestUpdate
     * purges codes 1 to 13 except MSG_ENABLE, so codes 15 to 19 stay queued.
     */
    private static final int MSG_START = 1;
    private static final int MSG_REDRAW = 2;
    private static final int MSG_CLEAR = 3;
    private static final int MSG_MAIN_CLICK = 4;
    private static final int MSG_POST_CLICK = 5;
    private static final int MSG_VANISH = 6;
    private static final int MSG_PAGE_CHANGED = 7;
    private static final int MSG_UPDATE_POSITION = 8;
    private static final int MSG_START_AFTER_ANIMATION = 9;
    private static final int MSG_RESTART = 10;
    private static final int MSG_ENABLE = 11;
    private static final int MSG_FADE_WIDE = 12;
    private static final int MSG_FADEOUT = 13;
    private static final int MSG_DETAIL = 15;
    private static final int MSG_TOUCH_DOWN = 16;
    private static final int MSG_SHOW_INFO_CHILD = 17;
    private static final int MSG_HIDE_INFO_CHILD = 18;
    private static final int MSG_SET_VISIBLE = 19;

    /**
     * Lifecycle values held in status. fadeoutInternal treats STATUS_KEYGUARD_USERACTIVE like
     * STATUS_CLEARED.
     */
    private static final int STATUS_STARTED = 0;
    private static final int STATUS_MAIN = 1;
    private static final int STATUS_ELEVATED = 2;
    private static final int STATUS_FADEOUT = 3;
    private static final int STATUS_CLEARED = 4;
    private static final int STATUS_KEYGUARD_USERACTIVE = 5;

    /**
     * Compared against both the status and the event argument of drawGadget.
     */
    private static final int EVENT_DRAW = 1;

    /**
     * Passed to tintViews on each draw, so a new theme applies from the next draw.
     */
    private DecorateType colorTheme = DecorateType.WHITE;

    /**
     * The constructor replaces this with STATUS_CLEARED, so the first MSG_START passes the guard
     * in startGadget.
     */
    private int status = 0;

    /**
     * Last tinted views. Each panel gets its own view from clone().apply, so one inflated view is
     * never shared between panels.
     */
    private RemoteViews remoteViews;
    private PendingIntent pendingIntent;
    /**
     * String form of gadgetIntent's data, set by setIntent; null when the intent or its data is
     * null.
     */
    private String gadgetUri;

    private Intent gadgetIntent;
    /**
     * Read only in startGadget through setBrightness, so setMaximumBright takes effect at the next
     * start.
     */
    private boolean autoDimm = false;
    /**
     * Set by enableLoop and passed to createLayout at start.
     */
    private boolean loopEnabled;
    /**
     * Last value given to setVisibility; MSG_HIDE_INFO_CHILD restores it after the info viewer
     * closes.
     */
    private int visibility = View.VISIBLE;
    /**
     * Set when a panel was put in its window but reported no content. A later changeGadget with
     * direction 0 then fills that panel instead of selecting a page.
     */
    private boolean changeFlag;
    /**
     * True from ACTION_DOWN until any action other than a move; onLongPress shows info only while
     * it is still true.
     */
    private boolean longPressArmed = false;

    /**
     * staticPanel holds the views without animation, loopPanel runs the animation chain, and
     * shadowPanel is placed at the loop panel's Y position.
     */
    private final VividGadgetWindow staticPanel;
    private final VividGadgetWindow loopPanel;
    private final VividContent shadowPanel;

    /**
     * Receives every event from onTouch; only onLongPress acts on them.
     */
    private GestureDetector gestureDetector;
    private final InfoViewer infoViewer;

    /**
     * Turns pager callbacks into MSG_PAGE_CHANGED so changeGadget runs on the main thread with the
     * direction in arg1.
     */
    private final GadgetPagerAdapter.PageDirectionListener pagerListener = new GadgetPagerAdapter.PageDirectionListener() {
        @Override
        public void onDirectionChanged(int direction) {
            DebugLog.debugLog(LOG_TAG, "VividPager changed to " + direction);
            handler.sendMessage(Message.obtain(handler, MSG_PAGE_CHANGED, direction, 0));
        }
    };

    /**
     * Bound to the main looper, so every internal routine below runs on the UI thread, one message
     * at a time.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_START:
                    startGadget(msg.arg1, msg.arg2);
                    break;
                case MSG_REDRAW:
                    // arg1 is the status and arg2 the "others" flag (1 or 0) set by
                    // updateRemoteViews.
                    if (msg.obj instanceof DrawRequest) {
                        DrawRequest obj = (DrawRequest) msg.obj;
                        drawGadget(obj.getViews(), obj.getIntent(), obj.getAnimations(), msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_CLEAR:
                    clearInternal();
                    break;
                case MSG_FADE_WIDE:
                    removeWideContent();
                    break;
                case MSG_FADEOUT:
                    fadeoutInternal();
                    break;
                case MSG_VANISH:
                    setAutoDimmInternal(false);
                    break;
                case MSG_POST_CLICK:
                    playPressAnimation();
                    break;
                case MSG_DETAIL:
                    sendInfoIntent();
                    break;
                case MSG_MAIN_CLICK:
                    handleClick();
                    break;
                case MSG_UPDATE_POSITION:
                    applyPosition(msg.arg1, msg.arg2);
                    break;
                case MSG_PAGE_CHANGED:
                    changeGadget(msg.arg1);
                    break;
                case MSG_RESTART:
                    restartGadget(msg.arg1, msg.arg2);
                    break;
                case MSG_START_AFTER_ANIMATION:
                    // setAnimationType never posts null, so the cast receives a non-null type.
                    startAfterAnimation((StringAnimationBuilder.StringAnimationType) msg.obj);
                    break;
                case MSG_SHOW_INFO_CHILD:
                    // scheduleAutoHide prepares infoViewer. The panels are hidden and the long tap
                    // recorded only when it reports prepared.
                    scheduleAutoHide();
                    if (isTimerRunning()) {
                        applyVisibility(View.INVISIBLE);
                        recordLongTapInfo();
                    }
                    break;
                case MSG_HIDE_INFO_CHILD:
                    // Restores the visibility last set through setVisibility rather than
                    // forcing VISIBLE.
                    applyVisibility(visibility);
                    cancelTimer();
                    break;
                case MSG_SET_VISIBLE:
                    applyVisibility(msg.arg1);
                    break;
                case MSG_ENABLE:
                    enableLoop(msg.arg1);
                    break;
            }
        }
    };

    public VividGadgetView(Context context, int id, Listener listener) {
        super(context, id, listener);

        // Only on this edition do the windows get this view as move listener, which lets a long
        // click start a drag.
        boolean hasMove = EditionUtility.isNextLiteEdition(this.context);
        staticPanel = new VividGadgetWindow(context, id, false, this, hasMove ? this : null, this);
        loopPanel = new VividGadgetWindow(context, id, true, this, hasMove ? this : null, this);
        shadowPanel = new VividContent(context, id);
        status = STATUS_CLEARED;
        infoViewer = InfoViewer.create(this.context);
        gestureDetector = new GestureDetector(this.context, this);
    }

    /**
     * True when the URI text contains the calendar events content URI anywhere in it.
     */
    private boolean isCalendarUri(String uri) {
        return uri != null && uri.contains(CalendarContract.Events.CONTENT_URI.toString());
    }

    private boolean isCocoroUri(String uri) {
        return uri != null && uri.matches("cocoro-.*://.*");
    }

    /**
     * Dismisses the info viewer; isTimerRunning reports whether it is prepared.
     */
    private void cancelTimer() {
        infoViewer.dismiss();
    }

    private boolean isTimerRunning() {
        return infoViewer.isPrepared();
    }

    private long getTimeoutMillis() {
        // Setting index selects the timeout; out-of-range values fall back to the first entry
        int lockScreenType = SettingsWrapper.getIntSetting("display_lock_timeout", -1);
        long[] timeoutArray = new long[]{5000, 10000, 15000, 20000};
        int index = lockScreenType >= 0 && lockScreenType < timeoutArray.length ? lockScreenType : 0;
        return timeoutArray[index];
    }

    /**
     * Records the long tap that opened the info viewer, using values stored in AppPreferences, and
     * adds a bubble history entry.
     */
    private void recordLongTapInfo() {
        // Without intent data nothing is shown or logged.
        if (gadgetIntent == null || gadgetIntent.getData() == null) {
            return;
        }
        infoViewer.show();
        AppPreferences preferences = AppPreferences.getInstance();
        String infoName = preferences.getString("KeyGadgetInfoName");
        String infoText = preferences.getString("KeyGadgetInfoText");
        String newsId = null;
        // For "News" the viewer is prepared with a 5000 ms delay and the stored news record's id
        // is logged; other names log a null id.
        if ("News".equals(infoName)) {
            infoViewer.prepare(gadgetUri, 5000L);
            NewsRecord newsRecord = (NewsRecord) preferences.getParcelable("NewsRecordKey");
            newsId = newsRecord.getId();
        }
        ActionLogger.record(context, infoName, System.currentTimeMillis(), infoText, "longtap", newsId);
        Parcelable infoIntentParcelable = preferences.getParcelable("KeyGadgetInfoIntent");
        Parcelable remoteViewsParcelable = preferences.getParcelable("KeyGadgetRemoteViews");
        String className = preferences.getString("KeyGadgetClassName");
        // The history entry is added only when the intent, views and class name are all stored.
        if (infoIntentParcelable != null && remoteViewsParcelable != null && className != null) {
            GadgetBubbleHistory.addToHistory(context, className, (Intent) infoIntentParcelable, -1, (RemoteViews) remoteViewsParcelable, infoName);
        }
    }

    /**
     * Reached through setAnimationType; puts the current views into the loop panel and starts a
     * show animation after 100 ms.
     */
    private synchronized void startAfterAnimation(StringAnimationBuilder.StringAnimationType animationType) {
        if (status == STATUS_CLEARED) {
            return;
        }

        setStatus(STATUS_FADEOUT);
        DebugLog.debugLog(LOG_TAG, "startAfterAnimationInternal " + remoteViews);
        loopPanel.addViewToWindow();
        shadowPanel.show();
        // With no content yet, changeFlag lets changeGadget(0) place the views later, and no
        // animation starts.
        if (!loopPanel.hasContent()) {
            changeFlag = true;
            return;
        }

        // Captured before the new view is added, so playAnimation receives the alpha and scale the
        // loop panel had at this moment.
        Transformation transformation = loopPanel.getAnimationTransformation();
        if (remoteViews != null) {
            loopPanel.addGadgetView(remoteViews.clone().apply(context, null), false);
        }

        handler.postDelayed(() -> playAnimation(transformation, animationType), 100);
    }

    /**
     * Draws new views: with no animations they go to the static panel, otherwise into the loop
     * panel, where the animations run one after another.
     */
    private synchronized void drawGadget(RemoteViews remoteViews, PendingIntent intent, List animations, int status, int event) {
        DebugLog.debugLog(LOG_TAG, "drawInternal() " + this.status + ", anim " + animations);
        // Draws that arrive before startGadget or after clearInternal are dropped.
        if (this.status == STATUS_CLEARED) {
            DebugLog.debugLog(LOG_TAG, "drawInternal() but not started");
            return;
        }
        // A plain redraw (status 1) while elevated is ignored so the enlarged gadget is not
        // replaced.
        if (status == EVENT_DRAW && this.status == STATUS_ELEVATED) {
            DebugLog.debugLog(LOG_TAG, "drawInternal() ignore redraw gadget");
            return;
        }

        // Drawing goes on if either argument is 1, or else only while the keyguard is locked
        // outside a call. Example: status 0, others false and the device unlocked lead to
        // requestUpdate, which clears the gadget.
        boolean insideCall = status == EVENT_DRAW || event == EVENT_DRAW;
        if (insideCall || KeyguardStateHelper.isLockedOutsideCall(context)) {
            setStatus(STATUS_MAIN);
            this.remoteViews = tintViews(remoteViews, this.colorTheme);
            pendingIntent = intent;
            // If tintViews gives null, status stays MAIN but nothing is drawn.
            if (this.remoteViews == null) {
                return;
            } else if (animations == null || animations.isEmpty()) {
                redrawStatic();
                return;
            } else {
                // On the first animated draw the gadget moves from the static panel to the loop
                // panel and shadow.
                if (loopPanel.isEmpty()) {
                    staticPanel.clear();
                    loopPanel.addViewToWindow();
                    shadowPanel.show();
                }

                loopPanel.addGadgetView(this.remoteViews.clone().apply(this.context, null), true);
                shadowPanel.attachView(this.remoteViews.clone().apply(this.context, null), true);
                // Shared with the listener below: each animation's end takes the next one from it.
                Iterator iterator = animations.iterator();
                // Guards against a second end callback for the same animation.
                List finished = new ArrayList();
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        DebugLog.debugLog(LOG_TAG, "animation end " + animation.toString());
                        if (finished.contains(animation)) {
                            return;
                        }
                        finished.add(animation);
                        // The chain stops if the loop panel was emptied or the ended animation is
                        // not from this list.
                        if (loopPanel.isEmpty() || !animations.contains(animation)) {
                            return;
                        }
                        // During FADEOUT startAfterAnimation owns the loop panel, so the chain
                        // stops there.
                        if (VividGadgetView.this.status == STATUS_FADEOUT && animations.contains(animation)) {
                            return;
                        }
                        if (iterator.hasNext()) {
                            Animation next = (Animation) iterator.next();
                            DebugLog.debugLog(LOG_TAG, "go to next animation " + next.toString());
                            next.setAnimationListener(this);
                            loopPanel.startAnimation(next);
                            return;
                        }
                        DebugLog.debugLog(LOG_TAG, "finished animation " + animation.toString());
                        // Example: with three animations, the first starts below, the listener
                        // starts the second and third, and the end of the third posts
                        // MSG_FADE_WIDE, which hands the gadget back to the static panel.
                        handler.sendEmptyMessage(MSG_FADE_WIDE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        DebugLog.debugLog(LOG_TAG, "animation repeat " + animation.toString());
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        DebugLog.debugLog(LOG_TAG, "animation start " + animation.toString());
                    }
                };
                // The list is non-empty here because the empty case returned earlier.
                Animation firstAnimation = (Animation) iterator.next();
                DebugLog.debugLog(LOG_TAG, "start animation " + firstAnimation.toString());
                firstAnimation.setAnimationListener(animationListener);
                loopPanel.startAnimation(firstAnimation);
                return;
            }
        }
        DebugLog.debugLog(LOG_TAG, "drawInternal() In NOT keyguard. force clear");
        requestUpdate();
    }

    private synchronized void enableLoop(int count) {
        // setEnabled sends 1 or 0, so only an enabled call turns interaction on.
        loopEnabled = count == 1;
        DebugLog.debugLog(LOG_TAG, "enable loop " + loopEnabled);
        staticPanel.setInteractive(loopEnabled);
        loopPanel.setInteractive(loopEnabled);
    }

    /**
     * Runs clearInternal unless the status is CLEARED or KEYGUARD_USERACTIVE.
     */
    private synchronized void fadeoutInternal() {
        DebugLog.debugLog(LOG_TAG, "fadeoutInternal() " + status);
        if (status == STATUS_CLEARED || status == STATUS_KEYGUARD_USERACTIVE) {
            DebugLog.debugLog(LOG_TAG, "fadeoutInternal() but already cleared");
            return;
        }
        clearInternal();
    }

    private void playAnimation(Transformation transformation, StringAnimationBuilder.StringAnimationType animationType) {
        staticPanel.clear();
        // Android Matrix values are a 3x3 array; entries 0 and 4 are the X and Y scale.
        float[] fArr = new float[9];
        transformation.getMatrix().getValues(fArr);
        DebugLog.debugLog(LOG_TAG, "alpha " + transformation.getAlpha() + ", x " + fArr[0] + ", y " + fArr[4]);
        Animation createShowAnimation = StringAnimationBuilder.createShowAnimation(animationType, transformation.getAlpha(), fArr[0], fArr[4]);
        loopPanel.startAnimation(createShowAnimation);
    }

    /**
     * Prepares the info viewer: a 5000 ms delay for "News", at once for any other name.
     * MSG_SHOW_INFO_CHILD then checks isPrepared.
     */
    private void scheduleAutoHide() {
        AppPreferences preferences = AppPreferences.getInstance();
        if ("News".equals(preferences.getString("KeyGadgetInfoName"))) {
            infoViewer.prepare(gadgetUri, 5000L);
        } else {
            infoViewer.prepareImmediately(gadgetUri);
        }
    }

    /**
     * Runs 100 ms after removeWideContent: drops the loop panel and shadow, then plays the elevate
     * animation again if the gadget is still elevated.
     */
    private void resetWideContent() {
        stopAnimations();
        if (status == STATUS_ELEVATED) {
            startElevateAnimation();
        }
    }

    /**
     * Posted 1000 ms after an elevation; shrinks the gadget back and returns to MAIN, so the next
     * tap elevates again instead of sending the info intent.
     */
    private synchronized void playPressAnimation() {
        if (status == STATUS_ELEVATED) {
            // Scales from 1.1 to 1 on both axes; pivot type 1 is RELATIVE_TO_SELF at 0.5, so it
            // scales about the center, and fillAfter keeps the final size.
            ScaleAnimation animation = new ScaleAnimation(1.1f, 1, 1.1f, 1, 1, 0.5f, 1, 0.5f);
            animation.setFillAfter(true);
            animation.setDuration(100);
            startAnimation(animation);
            setStatus(STATUS_MAIN);
        }
    }

    /**
     * Reached from MSG_FADE_WIDE (end of the animation chain, finishClear) and from onElevate;
     * moves the gadget from the loop panel back to the static panel.
     */
    private synchronized void removeWideContent() {
        DebugLog.debugLog(LOG_TAG, "removeWideContent");
        if (status == STATUS_CLEARED) {
            return;
        }
        clearWideContent();
        // If the static panel has no content yet, changeFlag defers filling it and no reset is
        // scheduled.
        if (!staticPanel.hasContent()) {
            changeFlag = true;
            return;
        }
        if (remoteViews != null) {
            refreshContent();
        }
        handler.postDelayed(() -> resetWideContent(), 100L);
    }

    /**
     * Callers check that remoteViews is non-null first.
     */
    protected void refreshContent() {
        staticPanel.addGadgetView(this.remoteViews.clone().apply(this.context, null), true);
    }

    /**
     * Runs only from CLEARED; lock screen type and timeout are read once per start and applied to
     * both windows.
     */
    private synchronized void startGadget(int x, int y) {
        DebugLog.debugLog(LOG_TAG, "startInternal(" + x + ", " + y + ") " + this.status);
        if (status != STATUS_CLEARED) {
            DebugLog.debugLog(LOG_TAG, "startInternal(" + x + ", " + y + ") but already started");
            return;
        }
        setStatus(STATUS_STARTED);
        int type = LockScreenState.getLockScreenType(context);
        long timeout = getTimeoutMillis();
        DebugLog.debugLog(LOG_TAG, "setTimeout " + timeout);
        // && binds before ||. Example: widgetId 5 with type 3 gives false, while type 1 gives true
        // for any widgetId.
        boolean keyguardMode = widgetId == 0 && type == 3 || type == 1;
        VividGadgetWindow[] windows = new VividGadgetWindow[]{staticPanel, loopPanel};
        for (VividGadgetWindow vividGadgetWindow : windows) {
            vividGadgetWindow.createLayout(pagerListener, keyguardMode, loopEnabled);
            vividGadgetWindow.updatePosition(type, x, y);
            vividGadgetWindow.setBrightness(autoDimm);
            vividGadgetWindow.setUserActivityTimeout(timeout);
        }
        // The loop panel is added first so the shadow can take its Y position.
        loopPanel.addViewToWindow();
        shadowPanel.setPosition(loopPanel.getYPosition());
        shadowPanel.show();
        infoViewer.resume();
    }

    /**
     * Does not change the stored visibility field, so MSG_HIDE_INFO_CHILD can restore the value
     * set earlier.
     */
    private synchronized void applyVisibility(int visibility) {
        DebugLog.debugLog(LOG_TAG, "setVisibilityInternal(" + visibility + ")");
        this.staticPanel.setVisibility(visibility);
        this.loopPanel.setVisibility(visibility);
        this.shadowPanel.setVisibility(visibility);
    }

    private void setStatus(int i) {
        DebugLog.debugLog(LOG_TAG, "Change status " + this.status + " -> " + i);
        this.status = i;
    }

    /**
     * Elevated: sends the info intent. MAIN: elevates unless canElevate is true. Other states
     * ignore the click.
     */
    private synchronized void handleClick() {
        if (this.status == STATUS_ELEVATED) {
            sendInfoIntent();
        } else if (this.status == STATUS_MAIN) {
            if (canElevate()) {
                return;
            }
            DebugLog.debugLog(LOG_TAG, "onClick() elevate gadget");
            setStatus(STATUS_ELEVATED);
            // Order matters: status is ELEVATED before onElevate, so a resetWideContent scheduled
            // from there replays the elevate animation; the panel then takes touches for 3000 ms,
            // and after 1000 ms MSG_POST_CLICK shrinks it back.
            showHint();
            onElevate();
            setAutoDimmInternal(true);
            this.handler.sendEmptyMessageDelayed(MSG_POST_CLICK, 1000L);
        }
    }

    protected void clearWideContent() {
        this.staticPanel.addViewToWindow();
    }

    /**
     * True when both panels are empty or there is no pending intent; handleClick then stays in
     * MAIN.
     */
    protected boolean canElevate() {
        return (this.staticPanel.isEmpty() && this.loopPanel.isEmpty()) || this.pendingIntent == null;
    }

    /**
     * Unlike startGadget, also calls updateLayout so the windows already on screen move; the
     * shadow follows the loop panel.
     */
    private synchronized void applyPosition(int x, int y) {
        DebugLog.debugLog(LOG_TAG, "updatePositionInternal(" + x + ", " + y + ")");
        if (status == STATUS_CLEARED) {
            return;
        }
        int type = LockScreenState.getLockScreenType(context);

        VividGadgetWindow[] vividGadgetWindows = new VividGadgetWindow[]{staticPanel, loopPanel};
        for (VividGadgetWindow vividGadgetWindow : vividGadgetWindows) {
            vividGadgetWindow.updatePosition(type, x, y);
            vividGadgetWindow.updateLayout();
        }
        shadowPanel.setPosition(loopPanel.getYPosition());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        DebugLog.debugLog(LOG_TAG, "onTouch(" + view + ", " + event.getAction() + ", " + event.getX() + ", " + event.getY() + ")");
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            longPressArmed = true;
            // Not handled by the handler; the info child is shown on long press
            handler.sendEmptyMessage(MSG_TOUCH_DOWN);
        } else if (action != MotionEvent.ACTION_MOVE) {
            // Up, cancel and any other action except a move disarm the long press and hide the
            // info viewer.
            longPressArmed = false;
            handler.sendEmptyMessage(MSG_HIDE_INFO_CHILD);
        }
        return false;
    }

    /**
     * With changeFlag clear or a non-zero direction, cancels any pending press animation, returns
     * to MAIN and passes the direction to the listener. Otherwise it fills the panel that was
     * waiting for content.
     */
    private synchronized void changeGadget(int direction) {
        DebugLog.debugLog(LOG_TAG, "changeGadgetInternal(" + direction + ") status " + this.status + ", change flag " + this.changeFlag);
        if (this.status == STATUS_CLEARED) {
            DebugLog.debugLog(LOG_TAG, "changeGadgetInternal() but not started");
            return;
        }

        if (!this.changeFlag || direction != 0) {
            this.handler.removeMessages(MSG_POST_CLICK);
            setStatus(STATUS_MAIN);
            this.listener.onSelect(direction);
            if (direction > 0) {
                // A positive direction also makes the static panel touchable again for 3000 ms.
                setAutoDimmInternal(true);
                return;
            }
            return;
        }
        // MAIN and ELEVATED refill the static panel; elevated replays the elevate animation and
        // MAIN clears the loop panel after 100 ms. FADEOUT puts the views in the loop panel
        // instead.
        if (this.status == STATUS_MAIN || this.status == STATUS_ELEVATED) {
            if (this.remoteViews != null) {
                refreshContent();
            }
            if (this.status == STATUS_ELEVATED) {
                stopAnimations();
                startElevateAnimation();
            } else {
                startFadeIn();
            }
        } else if (this.status == STATUS_FADEOUT) {
            if (this.remoteViews != null) {
                this.loopPanel.addGadgetView(this.remoteViews.clone().apply(this.context, null), true);
            }
            this.staticPanel.clear();
        }
        // Reset in every state that reaches here, including STATUS_STARTED.
        this.changeFlag = false;
    }

    /**
     * Triggered by updatePosition; clears the current session and starts again at the new point,
     * only if one was running.
     */
    private synchronized void restartGadget(int x, int y) {
        if (status == STATUS_CLEARED) {
            DebugLog.debugLog(LOG_TAG, "restartInternal() but not started");
            return;
        }
        clearInternal();
        startGadget(x, y);
    }

    /**
     * true makes the static panel touchable and posts MSG_VANISH, which calls back with false
     * after 3000 ms. Example: actions at 0 and 2000 ms make it untouchable at 5000 ms. false is
     * accepted even when cleared.
     */
    private synchronized void setAutoDimmInternal(boolean boolShowGadget) {
        DebugLog.debugLog(LOG_TAG, "setAutoDimm(" + boolShowGadget + ")");
        if (boolShowGadget && status == STATUS_CLEARED) {
            DebugLog.debugLog(LOG_TAG, "setAutoDimm ignore. already cleared.");
            return;
        }
        if (boolShowGadget) {
            // Removing first keeps only one pending vanish, so the 3000 ms count starts from the
            // latest action.
            if (handler.hasMessages(MSG_VANISH)) {
                handler.removeMessages(MSG_VANISH);
            }

            handler.sendEmptyMessageDelayed(MSG_VANISH, 3000L);
        }

        staticPanel.setTouchable(boolShowGadget);
    }

    /**
     * Broadcasts the detail action and then sends the pending intent; a canceled intent is printed
     * and onDetailSent still runs. Without an intent onInfoHidden runs.
     */
    private void sendInfoIntent() {
        if (pendingIntent != null) {
            DebugLog.debugLog(LOG_TAG, "send info intent. " + pendingIntent);
            context.sendBroadcast(new Intent("jp.co.welrirel.android.emopar.intent.action.ACTION_EMOPA_VIEW_DETAIL"));
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            onDetailSent();
        } else {
            onInfoHidden();
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        DebugLog.debugLog(LOG_TAG, "onLongPress");
        // Long presses are ignored while FlipCover reports open with flip type 1.
        if (FlipCover.isFlipOpen(context) && FlipCover.getFlipType() == 1) {
            DebugLog.debugLog(LOG_TAG, "onLongPress, but flip cover is closed");
            return;
        }
        if (longPressArmed) {
            this.handler.sendEmptyMessage(MSG_SHOW_INFO_CHILD);
        } else {
            DebugLog.debugLog(LOG_TAG, "onLongPress, but already MSG_HIDE_INFO_CHILD called");
        }
    }

    /**
     * The other gesture callbacks consume nothing, so the detector reacts only to long presses.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    protected void showHint() {
        FadingToast fadingToast = new FadingToast(this.context);
        Context context = this.context;
        int lockScreenType = LockScreenState.getLockScreenType(context);
        // Toast text depends on the lock screen type and on the kind of gadget URI
        fadingToast.showFor(context.getString(lockScreenType == 1 ? 2131888284 : (this.gadgetUri == null || isCalendarUri(this.gadgetUri) || isCocoroUri(this.gadgetUri)) ? 2131888283 : 2131888285), 1000L);
    }

    protected void startElevateAnimation() {
        staticPanel.startAnimation(createElevateAnimation());
    }

    protected void startAnimation(ScaleAnimation scaleAnimation) {
        staticPanel.startAnimation(scaleAnimation);
    }

    /**
     * Scales from 1.0 to 1.1 about the center over 200 ms; fillAfter keeps it enlarged until the
     * press animation reverses it.
     */
    protected Animation createElevateAnimation() {
        ScaleAnimation animation = new ScaleAnimation(1.0F, 1.1F, 1.0F, 1.1F, 1, 0.5F, 1, 0.5F);
        animation.setFillAfter(true);
        animation.setDuration(200);
        return animation;
    }

    /**
     * MSG_FADE_WIDE is queued before the MSG_FADEOUT posted by clear, so removeWideContent runs
     * before clearInternal.
     */
    protected void finishClear() {
        handler.sendEmptyMessage(MSG_FADE_WIDE);
        if (listener != null) {
            listener.onHide();
        }
        clear();
    }

    /**
     * Stops the loop animation now and empties the loop panel 100 ms later.
     */
    protected void startFadeIn() {
        loopPanel.clearAnimation();
        handler.postDelayed(loopPanel::clear, 100L);
    }

    protected void stopAnimations() {
        loopPanel.clear();
        shadowPanel.hide();
    }

    protected void onInfoHidden() {
    }

    /**
     * Removes pending vanish and press messages so a delayed one cannot act on a later session,
     * makes the static panel untouchable, empties all surfaces and drops the views and intent.
     */
    protected synchronized void clearInternal() {
        DebugLog.debugLog(LOG_TAG, "clearInternal() " + status);
        if (status == STATUS_CLEARED) {
            DebugLog.debugLog(LOG_TAG, "clearInternal() but already cleared");
            return;
        }
        if (handler.hasMessages(MSG_VANISH)) {
            handler.removeMessages(MSG_VANISH);
        }
        setAutoDimmInternal(false);

        if (handler.hasMessages(MSG_POST_CLICK)) {
            handler.removeMessages(MSG_POST_CLICK);
        }
        staticPanel.clear();
        loopPanel.clear();
        shadowPanel.hide();
        cancelTimer();
        pendingIntent = null;
        remoteViews = null;
        changeFlag = false;
        setStatus(STATUS_CLEARED);
    }

    /**
     * Bundles the views, intent and animation list that MSG_REDRAW carries in msg.obj.
     */
    private class DrawRequest {
        private final RemoteViews views;
        private final PendingIntent intent;
        private final List animations;

        public DrawRequest(RemoteViews views, PendingIntent intent, List animations) {
            this.views = views;
            this.intent = intent;
            this.animations = animations;
        }

        public List getAnimations() {
            return animations;
        }

        public PendingIntent getIntent() {
            return intent;
        }

        public RemoteViews getViews() {
            return views;
        }
    }

    /**
     * Posts MSG_START at the drop point, which passes the guard because onLongClick cleared the
     * gadget, then saves the point for later use.
     */
    @Override
    public void onMoveEnd(int x, int y) {
        moveTo(x, y);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putInt("preference_vivid_gadget_position_x", x);
        edit.putInt("preference_vivid_gadget_position_y", y);
        edit.apply();
    }

    /**
     * Outside the keyguard any click clears the gadget; inside it, the main view elevates, the
     * info view sends details and other views go to onOtherClick.
     */
    @Override
    public void onClick(View view) {
        DebugLog.debugLog(LOG_TAG, "onClick " + view);
        if (!KeyguardStateHelper.isLockedOutsideCall(context)) {
            DebugLog.debugLog(LOG_TAG, "onClick() In NOT keyguard. force clear");
            requestUpdate();
        } else {
            switch (view.getId()) {
                case R.id.widget_main:
                    handler.sendEmptyMessage(MSG_MAIN_CLICK);
                    break;
                case R.id.widget_info:
                    handler.sendEmptyMessage(MSG_DETAIL);
                    break;
                default:
                    onOtherClick(view);
                    break;
            }
        }
    }

    protected void onOtherClick(View view) {
        if (EditionUtility.isNextLiteEdition(context)) {
            requestUpdate();
        }
    }

    /**
     * Needs remoteViews to be set; the move controller gets its own inflated copy, and the gadget
     * is cleared until onMoveEnd starts it again.
     */
    @Override
    public boolean onLongClick(View v) {
        MoveContentController moveContentController = new MoveContentController(getContext(), this);
        int[] position = staticPanel.getPosition();
        moveContentController.startMove(position[0], position[1], remoteViews.clone().apply(getContext(), null));
        clearInternal();
        return false;
    }

    protected void onDetailSent() {
    }

    /** A touch or click of the user: the gadget takes touches again for another 3000 ms. */
    protected void onUserAction() {
        setAutoDimmInternal(true);
    }

    /**
     * With an empty loop panel the static panel animates at once; otherwise removeWideContent
     * switches back first and its reset replays the elevate animation 100 ms later.
     */
    protected void onElevate() {
        if (loopPanel.isEmpty()) {
            startElevateAnimation();
        } else {
            removeWideContent();
        }
    }

    @Override
    public void pause() {
    }

    /**
     * Posted, so clearInternal runs after any work already queued.
     */
    @Override
    public void clear() {
        DebugLog.debugLog(LOG_TAG, "clear");
        handler.sendEmptyMessage(MSG_FADEOUT);
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }

    /**
     * Returns false and posts nothing for null; otherwise startAfterAnimation runs on the handler.
     */
    @Override
    public boolean setAnimationType(StringAnimationBuilder.StringAnimationType animationType) {
        if (animationType == null) {
            return false;
        }
        handler.sendMessage(Message.obtain(handler, MSG_START_AFTER_ANIMATION, animationType));
        return true;
    }

    @Override
    public void show(GadgetContents gadgetContents, GadgetViewer.ShowReason showReason, int i, boolean flag) {
        List createAnimationList = StringAnimationBuilder.createAnimationList(gadgetContents.getAnimationType());
        // Unless the reason is SPEAK, a list of more than one animation loses its last entry;
        // example: three animations become two, while a single one is kept.
        if (showReason != GadgetViewer.ShowReason.SPEAK && createAnimationList != null && createAnimationList.size() > 1) {
            DebugLog.debugLog(LOG_TAG, "remove breath animation");
            createAnimationList.remove(createAnimationList.size() - 1);
        }
        // The int goes on as the draw status and the flag as the "others" event.
        updateRemoteViews(gadgetContents.getMainView(), gadgetContents.getTapIntent(), createAnimationList, i, flag);
    }

    /**
     * When the static panel is empty, the gadget moves from the loop panel and shadow back to the
     * static window; then the static panel and shadow each get fresh views.
     */
    protected void redrawStatic() {
        if (this.staticPanel.isEmpty()) {
            this.loopPanel.clear();
            this.shadowPanel.hide();
            this.staticPanel.addViewToWindow();
            if (!this.staticPanel.hasContent()) {
                this.changeFlag = true;
            }
        }
        this.staticPanel.addGadgetView(this.remoteViews.clone().apply(this.context, null), true);
        this.shadowPanel.attachView(this.remoteViews.clone().apply(this.context, null), true);
    }

    /**
     * Posts MSG_START, which only takes effect while the gadget is cleared.
     */
    @Override
    public void moveTo(int x, int y) {
        DebugLog.debugLog(LOG_TAG, "start(" + x + ", " + y + ")");
        Handler handler = this.handler;
        handler.sendMessage(Message.obtain(handler, MSG_START, x, y));
    }

    @Override
    public void start() {
        // Starts at (0, 0).
        moveTo(0, 0);
    }

    @Override
    public void requestUpdate() {
        DebugLog.debugLog(LOG_TAG, "clearImmediately");
        // On the main thread the queue is purged and the fadeout runs at once, under the same lock
        // as the handler's work. From any other thread only MSG_FADEOUT is posted. In both cases
        // infoViewer.destroy() runs immediately on the calling thread.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            synchronized (this) {
                // Removes codes 1 to 13 except MSG_ENABLE, so a pending enable still applies.
                for (int i = 1; i < 14; i++) {
                    if (i != MSG_ENABLE) {
                        this.handler.removeMessages(i);
                    }
                }
                fadeoutInternal();
            }
        } else {
            this.handler.sendEmptyMessage(MSG_FADEOUT);
        }
        infoViewer.destroy();
    }

    /**
     * Moves the running windows in place through applyPosition, without restarting.
     */
    @Override
    public void setIconPosition(int x, int y) {
        DebugLog.debugLog(LOG_TAG, "updatePosition(" + x + ", " + y + ")");
        handler.sendMessage(Message.obtain(handler, MSG_UPDATE_POSITION, x, y));
    }

    @Override
    public void setEnabled(boolean enabled) {
        handler.sendMessage(Message.obtain(handler, MSG_ENABLE, enabled ? 1 : 0, 0));
    }

    /**
     * Stores the value before posting, so MSG_HIDE_INFO_CHILD restores it even if this message is
     * still queued.
     */
    @Override
    public void setVisibility(int visibility) {
        DebugLog.debugLog(LOG_TAG, "setVisibility(" + visibility + ")");
        this.visibility = visibility;
        handler.sendMessage(Message.obtain(handler, MSG_SET_VISIBLE, visibility, 0));
    }

    protected PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * Posts MSG_RESTART, which clears and starts again at the new point.
     */
    @Override
    public void updatePosition(int x, int y) {
        DebugLog.debugLog(LOG_TAG, "restart(" + x + ", " + y + ")");
        handler.sendMessage(Message.obtain(handler, MSG_RESTART, x, y));
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Only stored; startGadget reads it at the next start.
     */
    @Override
    public void setMaximumBright(boolean enable) {
        this.autoDimm = enable;
    }

    /**
     * Stored for tintViews, so the theme applies from the next draw.
     */
    @Override
    public void setDecorateType(DecorateType decorateType) {
        super.setDecorateType(decorateType);
        this.colorTheme = decorateType;
    }

    @Override
    public DecorateType getDecorateType() {
        return colorTheme;
    }

    protected VividGadgetWindow getLoopPanel() {
        return loopPanel;
    }

    protected Listener getListener() {
        return listener;
    }

    protected RemoteViews getRemoteViews() {
        return remoteViews;
    }

    /**
     * gadgetUri is reset to null first, so an intent without data clears the previous URI.
     */
    @Override
    public void setIntent(Intent intent) {
        gadgetIntent = intent;
        gadgetUri = null;
        if (intent != null && intent.getData() != null) {
            gadgetUri = gadgetIntent.getData().toString();
        }
    }

    /**
     * A plain redraw (status 1) is dropped while the static panel is empty. Otherwise the draw is
     * posted at once, or after the "offset" preference delay when an animation list is given;
     * example: an offset of 300 delays an animated draw by 300 ms.
     */
    @Override
    public void updateRemoteViews(RemoteViews remoteViews, PendingIntent intent, List list, int status, boolean others) {
        DebugLog.debugLog(LOG_TAG, "draw");
        if (status == EVENT_DRAW && staticPanel.isEmpty()) {
            return;
        }

        this.handler.sendMessageDelayed(Message.obtain(this.handler, MSG_REDRAW, status, others ? 1 : 0, new DrawRequest(remoteViews, intent, list)),
                list == null ? 0 : AppPreferences.getInstance().getLong("offset", 0));
    }
}
