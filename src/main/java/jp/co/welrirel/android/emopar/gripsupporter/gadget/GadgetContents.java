/*
 * Holds everything one gadget display state needs, in final fields that one of two constructors
 * sets once: the main and sub RemoteViews, the intents for tap, action, launch and extra use, text
 * strings, background and icon sources, a text animation type and display flags. There are no
 * setters, and each getter returns the stored reference unchanged. The eight-argument constructor
 * fills the rest with defaults: null references, icon id -1, visible, enabled, clickable and
 * animationFrozen false, and shadeEnabled true. The viewers in this document read only the main
 * view, the tap and action intents and the animation type.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Immutable data describing a gadget display state.
 */
public class GadgetContents {
    /**
     * LiteGadgetViewer hands this to its view and may send it after the device is unlocked.
     * LiveUxWidgetGadgetViewer sends it directly when elevation does not start, and uses its
     * presence to decide on a select broadcast.
     */
    private final PendingIntent tapIntent;
    /**
     * Passed as the second intent to the view builders in LiveUxWidgetGadgetViewer.
     */
    private final PendingIntent actionIntent;
    /**
     * Only the all-field constructor sets this; the short constructor leaves it null.
     */
    private final Intent extraIntent;
    private final Intent launchIntent;

    /** Main view */
    private final RemoteViews mainView;

    private final String caption;
    private final String backgroundAsset;
    private final String label;
    private final String subtitle;
    private final String backgroundPath;
    private final String iconPath;
    /** Text animation type */
    private final StringAnimationBuilder.StringAnimationType animationType;

    /**
     * Plain int rather than a reference, so the short constructor marks it with -1 instead of
     * null.
     */
    private final int iconResId;

    private final boolean animationFrozen;

    private final boolean visible;
    private final boolean enabled;
    private final boolean clickable;
    private final boolean shadeEnabled;
    /**
     * Only the all-field constructor sets this; the short constructor leaves it null.
     */
    private final RemoteViews subViews;

    /** Sets the remaining fields to their defaults. */
    public GadgetContents(
            RemoteViews mainView,
            PendingIntent tapIntent,
            PendingIntent actionIntent,
            Intent launchIntent,
            StringAnimationBuilder.StringAnimationType animationType,
            String label,
            String subtitle,
            String caption) {
        this.mainView = mainView;
        this.tapIntent = tapIntent;
        this.actionIntent = actionIntent;
        this.launchIntent = launchIntent;
        this.extraIntent = null;
        this.animationType = animationType;
        this.label = label;
        this.subtitle = subtitle;
        this.caption = caption;
        this.backgroundPath = null;
        this.backgroundAsset = null;
        this.iconPath = null;
        this.iconResId = -1;
        this.visible = false;
        this.enabled = false;
        this.clickable = false;
        // This is the only flag the short constructor sets to true.
        this.shadeEnabled = true;
        this.subViews = null;
        this.animationFrozen = false;
    }

    /** All-field constructor */
    public GadgetContents(
            RemoteViews mainView,
            PendingIntent tapIntent,
            PendingIntent actionIntent,
            Intent launchIntent,
            Intent extraIntent,
            StringAnimationBuilder.StringAnimationType animationType,
            String label,
            String subtitle,
            String caption,
            String backgroundPath,
            String backgroundAsset,
            String iconPath,
            int iconResId,
            boolean visible,
            boolean enabled,
            boolean clickable,
            boolean shadeEnabled,
            boolean animationFrozen,
            RemoteViews subViews) {
        // Stores every argument exactly as given, with no checks, so nulls are accepted for every
        // reference field.
        this.mainView = mainView;
        this.tapIntent = tapIntent;
        this.actionIntent = actionIntent;
        this.launchIntent = launchIntent;
        this.extraIntent = extraIntent;
        this.animationType = animationType;
        this.label = label;
        this.subtitle = subtitle;
        this.caption = caption;
        this.backgroundPath = backgroundPath;
        this.backgroundAsset = backgroundAsset;
        this.iconPath = iconPath;
        this.iconResId = iconResId;
        this.visible = visible;
        this.enabled = enabled;
        this.clickable = clickable;
        this.shadeEnabled = shadeEnabled;
        this.animationFrozen = animationFrozen;
        this.subViews = subViews;
    }

    // ---- accessors ------------------------------------------------------------

    public String getBackgroundAsset() { return backgroundAsset; }
    public String getCaption() { return caption; }
    public Intent getExtraIntent() { return extraIntent; }
    /**
     * False when the object comes from the short constructor.
     */
    public boolean isAnimationFrozen() { return animationFrozen; }
    public String getBackgroundPath() { return backgroundPath; }
    public String getIconPath() { return iconPath; }
    public RemoteViews getSubViews() { return subViews; }

    public PendingIntent getTapIntent() {
        return tapIntent;
    }
    public int getIconResId() { return iconResId; }
    public RemoteViews getMainView() { return mainView; }
    public PendingIntent getActionIntent() { return actionIntent; }
    /**
     * LiteGadgetViewer builds its animation list from this value and keeps it for the dismiss
     * handler to apply later.
     */
    public StringAnimationBuilder.StringAnimationType getAnimationType() { return animationType; }
    public Intent getLaunchIntent() { return launchIntent; }
    public String getSubtitle() { return subtitle; }
    public boolean isVisible() { return visible; }
    public boolean isEnabled() { return enabled; }
    public boolean isClickable() { return clickable; }
    /**
     * True by default from the short constructor, unlike the other flags.
     */
    public boolean isShadeEnabled() { return shadeEnabled; }
}
