/*
 * Hosts the gadget pages in a top-anchored, non-focusable overlay window whose offset and size
 * depend on the home type and lock state. createLayout inflates the root and a ViewPager backed by
 * GadgetPagerAdapter, shifted by the saved horizontal position. pageLayout follows the adapter's
 * current page, which gets gadget views from addGadgetView and listeners from changePage.
 * updatePosition only computes layoutParams; addViewToWindow, updateLayout and setTouchable hand
 * them to the window manager, and the attached flag stops an add or remove from running twice. For
 * home type 2, updatePosition must run before createLayout to supply the inflate root, and
 * createLayout must run before addViewToWindow, which reads the root and the adapter.
 */
package app.gadget;

import app.device.NotificationIds;

import app.device2.LorroDorManager;

import app.settings.PreferenceStore;

import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class VividGadgetWindow {
    private static final float baseScale = 0.788F;
    /**
     * Set to 1.8 for large gadgets and 1.1 otherwise. The exact checks against 1.8F in
     * updatePosition work because the value comes from the same literal.
     */
    private final float sizeMultiplier;

    private final Context context;
    private final int homeType;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private final View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;
    /**
     * Read once from a float resource; it scales the heights in lock states 1 and 3.
     */
    private final float scaleFactor;
    private float gadgetHeight;
    private float gadgetWidth;
    private float sideWidth;
    private GadgetPagerAdapter pageAdapter;
    private FrameLayout pageLayout;
    private boolean attached = false;
    private View rootView;
    /**
     * When true, the next addGadgetView clears the window instead of adding; clear sets it back to
     * false.
     */
    private boolean needsReset;
    /**
     * Built only by updatePosition for home type 2, where it becomes the inflate root; otherwise
     * it stays null.
     */
    private LinearLayout contentLayout;

    VividGadgetWindow(Context ctx, int homeType, boolean large, View.OnClickListener cl, View.OnLongClickListener lcl, View.OnTouchListener tl) {
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, NotificationIds.GADGET_WINDOW_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP;
        this.homeType = homeType;
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        context = ctx;
        clickListener = cl;

        longClickListener = lcl;
        touchListener = tl;
        TypedValue val = new TypedValue();
        ctx.getResources().getValue(2131166166, val, true);
        this.scaleFactor = val.getFloat();
        loadDimensions(ctx);
        sizeMultiplier = large ? 1.8F : 1.1F;
    }

    /**
     * The old page's animation is cleared before switching, so it stops on the page that is left.
     * The new current page gets the click and touch listeners, and the long-click listener only
     * when one was given.
     */
    private synchronized void changePage() {
        if (pageLayout != null) {
            pageLayout.clearAnimation();
        }
        pageLayout = pageAdapter.getCurrentLayout();
        if (pageLayout != null) {
            pageLayout.setOnClickListener(clickListener);
            pageLayout.setOnTouchListener(touchListener);
            if (longClickListener != null) {
                pageLayout.setOnLongClickListener(longClickListener);
            }
        }
        log("changePage " + pageLayout);
    }

    private void log(String msg) {
        DebugLog.debugLog("VividContent" + sizeMultiplier, msg);
    }

    /**
     * Runs from the adapter's direction callback. pageLayout is refreshed before the caller's
     * listener hears the direction, so the listener already sees the new page.
     */
    private void selectPage(GadgetPagerAdapter.PageDirectionListener listener, int direction) {
        changePage();

        listener.onDirectionChanged(direction);
    }

    private synchronized void removeViewFromWindow() {
        if (attached) {
            log("removeViewFromWindow()");
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    // Sets a field that may be hidden, searching up the class hierarchy; failures are ignored.
    private static void setFieldReflectively(Object target, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {
        // Walks from the runtime class up to, but not including, Object, and the first class
        // declaring the name receives the value. If no class declares it, the method returns
        // without effect.
        Class<?> clazz = target.getClass();
        while (clazz != Object.class) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (Exception | Error e) {

                clazz = clazz.getSuperclass();
            }
        }
    }

    /**
     * Called again on each updatePosition, so the sizes follow the current resources.
     */
    private void loadDimensions(Context context) {
        gadgetHeight = context.getResources().getDimension(2131165484);

        gadgetWidth = context.getResources().getDimension(2131165485);

        sideWidth = context.getResources().getDimension(2131165266);
    }

    /**
     * attached is set before addView. pageLayout is read from the adapter again because a clear
     * before re-adding leaves it null.
     */
    synchronized void addViewToWindow() {
        if (!attached) {
            attached = true;
            windowManager.addView(rootView, layoutParams);
            pageLayout = pageAdapter.getCurrentLayout();
            log("addViewToWindow() layout " + pageLayout);
        }
    }

    /**
     * Afterwards pageLayout is null, so addGadgetView and startAnimation do nothing until
     * addViewToWindow or createLayout takes the adapter's page again.
     */
    public synchronized void clear() {
        removeViewFromWindow();
        needsReset = false;
        if (pageLayout != null) {
            pageLayout.clearAnimation();
            pageLayout.removeAllViews();
            pageLayout = null;
            log("clear");
        }
    }

    void clearAnimation() {
        if (pageLayout != null) {
            pageLayout.clearAnimation();
        }
    }

    synchronized void createLayout(GadgetPagerAdapter.PageDirectionListener listener, boolean visible, boolean useFiveTabBar) {
        // Any old root is detached first, so the new one has to be added with addViewToWindow.
        removeViewFromWindow();

        LayoutInflater inflater = LayoutInflater.from(context);

        // Visibility carries over when the layout is re-inflated. Without an earlier root,
        // View.VISIBLE is used.
        int visibilityState = rootView != null ? rootView.getVisibility() : View.VISIBLE;
        // With a non-null root, LayoutInflater attaches the inflated views to that root and
        // returns it, so for home type 2 rootView is contentLayout itself.
        rootView = inflater.inflate(2131558848, contentLayout);

        rootView.setVisibility(visibilityState);

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int half = width / 2;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasKey = prefs.contains("preference_vivid_gadget_position_x");
        // delta is the saved x minus the screen centre, and the adapter receives it as the page
        // offset. For example, width 1080 and saved x 700 give 700 - 540 = 160; with no saved
        // value delta is 0.
        int delta = hasKey ? prefs.getInt("preference_vivid_gadget_position_x", half) - half : 0;

        ViewPager pager = rootView.findViewById(2131363195);

        pager.addOnPageChangeListener(pageAdapter = new GadgetPagerAdapter(context, new GadgetPagerAdapter.PageDirectionListener() {
            public void onDirectionChanged(int page) {
                selectPage(listener, page);
            }
        }, visible, useFiveTabBar, delta, clickListener, touchListener));
        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(500);

        pageLayout = pageAdapter.getCurrentLayout();
        log("createLayout " + pageLayout);


        ImageView emoparButton = rootView.findViewById(2131363194);

        PreferenceStore prefStore = new PreferenceStore(context);
        // The button is shown only if the layout has it and the preference allows it. It shares
        // the click listener with the pages, so that listener has to tell the views apart.
        if (emoparButton != null && prefStore.isEmoparAvailable()) {
            emoparButton.setVisibility(View.VISIBLE);
            emoparButton.setClickable(true);
            emoparButton.setOnClickListener(clickListener);
        }
    }

    /**
     * With clearFirst the page is emptied before the view is added; a null view with clearFirst
     * just empties it. Without a current page nothing happens.
     */
    synchronized void addGadgetView(View view, boolean clearFirst) {
        if (needsReset) {
            clear();
        } else if (pageLayout != null) {
            if (clearFirst) {
                pageLayout.clearAnimation();
                pageLayout.removeAllViews();
            }
            if (view != null) {
                log("add view to gadget " + view);
                pageLayout.addView(view);
            }
        }
    }

    void setInteractive(boolean active) {
        if (pageAdapter != null) {
            pageAdapter.setLooping(active);
        }
    }

    /**
     * Returns the gadget's left edge and top. The saved x is its centre and defaults to the screen
     * centre, so width 1080, no saved x and gadgetWidth 300 give 540 - 150 = 390.
     */
    public int[] getPosition() {
        Display display = windowManager.getDefaultDisplay();
        int[] result = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int centerX = metrics.widthPixels / 2;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int x = prefs.getInt("preference_vivid_gadget_position_x", centerX);
        result[0] = x - (int) (gadgetWidth / 2.0F);
        result[1] = layoutParams.y;
        return result;
    }

    int getYPosition() {
        return layoutParams.y;
    }

    /**
     * Needs a current page. Samples the page's running animation at the current uptime; with no
     * animation the default transformation (alpha 1, identity matrix) comes back.
     */
    Transformation getAnimationTransformation() {
        Animation anim = pageLayout.getAnimation();
        Transformation transformation = new Transformation();
        if (anim != null) {
            anim.getTransformation(SystemClock.uptimeMillis(), transformation);
        }
        log("alpha " + transformation.getAlpha() + ", mat " + transformation.getMatrix());
        return transformation;
    }

    synchronized boolean hasContent() {
        return pageLayout != null;
    }

    synchronized boolean isEmpty() {
        return pageLayout == null || pageLayout.getChildCount() == 0;
    }

    /**
     * Changes the flag bit only while attached and pushes it at once. A call while detached is
     * dropped and must be repeated after addViewToWindow.
     */
    synchronized void setTouchable(boolean active) {
        if (attached) {
            if (active) {
                layoutParams.flags |= 0x80;
            } else {
                layoutParams.flags &= ~0x80;
            }
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    void setBrightness(boolean bright) {
        if (layoutParams != null) {
            // -1 is the library's value for no brightness override. The change reaches the window
            // only when updateLayout runs.
            layoutParams.screenBrightness = bright ? 1.0F : -1.0F;
        }
    }

    public void setUserActivityTimeout(long timeout) {
        try {
            setFieldReflectively(layoutParams, "userActivityTimeout", timeout);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    void setVisibility(int visibility) {
        if (rootView != null) {
            rootView.setVisibility(visibility);
        }
    }

    /**
     * Any running animation on the page is cleared first, so the new one replaces it.
     */
    public synchronized void startAnimation(Animation am) {
        if (pageLayout != null) {
            pageLayout.clearAnimation();
            pageLayout.startAnimation(am);
        }
    }

    /**
     * Sets y, width and height in layoutParams only; updateLayout applies them. scaledHeight is
     * gadgetHeight times the multiplier, and most branches subtract half the growth so the
     * enlarged gadget stays centred on its unscaled spot. Home types other than 0, 1 and 2 leave
     * the parameters unchanged.
     */
    void updatePosition(int lockState, int lockoutType, int yPos) {
        log("updatePosition(" + lockState + ", " + lockoutType + ", " + yPos + ")");
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int rot = display.getRotation();
        int w;
        int h;
        // For rotation values 1 and 3, the metrics' width and height are swapped into w and h.
        if (rot == 1 || rot == 3) {
            log("updatePosition rotate");
            w = metrics.heightPixels;
            h = metrics.widthPixels;
        } else {
            w = metrics.widthPixels;
            h = metrics.heightPixels;
        }
        loadDimensions(this.context);
        float scaledHeight = this.gadgetHeight * this.sizeMultiplier;
        if (this.homeType == 1) {
            // Centres the gadget vertically: gadgetHeight 200, multiplier 1.1 and h 2000 give
            // scaledHeight 220 and y = 1000 - 20 / 2 = 990.
            this.layoutParams.y = h / 2 - (int) (scaledHeight - this.gadgetHeight) / 2;
            this.layoutParams.width = w;
            this.layoutParams.height = (int) scaledHeight;
        } else if (this.homeType == 2) {
            this.contentLayout = new LinearLayout(this.context);
            // This container becomes the inflate root in createLayout.
            this.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            this.contentLayout.setGravity(Gravity.CENTER);
            LinearLayout innerLayout = new LinearLayout(this.context);
            innerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) scaledHeight));
            this.layoutParams.y = 0;
            this.layoutParams.width = w;
            // Covers the full height plus 48 dp, for example h + 144 px at density 3.
            this.layoutParams.height = h + (int) (metrics.density * 48.0F);
        } else if (this.homeType == 0) {
            if (lockState == 1) {
                // For example, density 3, h 2000, scaledHeight 220 and scaleFactor 1.0 give y =
                // 210 + 930 - 110 = 1030, at 80% of the width.
                this.layoutParams.y = (int) ((double) (metrics.density * 70.0F) + h * 0.465 - (double) (scaledHeight * this.scaleFactor / 2.0F));
                this.layoutParams.width = w * 80 / 100;
                this.layoutParams.height = (int) (scaledHeight * this.scaleFactor);
            } else if (lockState == 2) {
                // Sits gadgetHeight * (multiplier + 1.8) / 2 above the bottom. For gadgetHeight
                // 200 and multiplier 1.1 that is about 290, so y is near 1710 on h 2000; a large
                // gadget sits about 360 up, one pixel higher after the decrement below.
                this.layoutParams.y = (int) ((float) h - this.gadgetHeight * (this.sizeMultiplier + 1.8F) / 2.0F);
                this.layoutParams.height = (int) scaledHeight;
                boolean abnormalLorroDorStatus = LorroDorManager.getInstance(this.context).getBoolean("KeyLockOwnerInfo", false);
                if (abnormalLorroDorStatus) {
                    // Keeps the gadget's aspect ratio at the scaled height, capped at the
                    // unrotated screen width: 300 / 200 * 220 = 330.
                    int width = (int) (this.gadgetWidth / this.gadgetHeight * scaledHeight);
                    if (width < metrics.widthPixels) {
                        this.layoutParams.width = width;
                    } else {
                        this.layoutParams.width = metrics.widthPixels;
                    }
                } else {
                    this.layoutParams.width = w;
                }
                if (this.sizeMultiplier == 1.8F) {
                    this.layoutParams.y--;
                }
            } else if (lockState == 3) {
                // A yPos of 0 or less falls back to 272. With yPos 0, density 3, growth 20 and
                // scaleFactor 1.0, y = 272 + 180 - 10 = 442.
                int yCorrected = yPos > 0 ? yPos : 272;
                this.layoutParams.y = yCorrected + (int) (60.0F * metrics.density) - (int) ((scaledHeight - this.gadgetHeight) * this.scaleFactor) / 2;
                this.layoutParams.width = (int) this.sideWidth;
                this.layoutParams.height = (int) (scaledHeight * this.scaleFactor);
                if (this.sizeMultiplier == 1.8F) {
                    this.layoutParams.y++;
                }
            } else {
                log("home type is unknown.");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                boolean hasKey = prefs.contains("preference_vivid_gadget_position_y");
                // A stored y marks the gadget's centre, so half the unscaled height and half the
                // growth are subtracted: stored 800 gives 800 - 10 - 100 = 690. With no stored y
                // the gadget starts at 25% of h, which is 500 - 10 = 490.
                if (hasKey) {
                    int storedY = prefs.getInt("preference_vivid_gadget_position_y", 0);
                    this.layoutParams.y = storedY - (int) (scaledHeight - this.gadgetHeight) / 2 - (int) (this.gadgetHeight / 2.0F);
                } else {
                    this.layoutParams.y = h * 250 / 1000 - (int) (scaledHeight - this.gadgetHeight) / 2;
                }
                this.layoutParams.height = (int) scaledHeight;
                this.layoutParams.width = w;
            }
        }
        log("updatePosition()" + this.layoutParams.x + ", " + this.layoutParams.y);
    }

    void updateLayout() {
        // Pushes what updatePosition, setBrightness or setUserActivityTimeout set; does nothing
        // while detached.
        if (attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }
}
