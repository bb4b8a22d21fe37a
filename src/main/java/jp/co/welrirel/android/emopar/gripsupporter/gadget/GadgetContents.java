package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Immutable data describing a gadget display state.
 */
public class GadgetContents {
    private final PendingIntent tapIntent;
    private final PendingIntent actionIntent;
    private final Intent extraIntent;
    private final Intent launchIntent;

    /** Main view */
    private final RemoteViews mainView;

    private final String caption;
    private final String footer;
    private final String label;
    private final String subtitle;
    private final String hint;
    private final String badge;
    /** Text animation type */
    private final StringAnimationBuilder.StringAnimationType animationType;

    private final int priority;

    private final boolean scaled;

    private final boolean visible;
    private final boolean enabled;
    private final boolean clickable;
    private final boolean looping;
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
        this.hint = null;
        this.footer = null;
        this.badge = null;
        this.priority = -1;
        this.visible = false;
        this.enabled = false;
        this.clickable = false;
        this.looping = true;
        this.subViews = null;
        this.scaled = false;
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
            String hint,
            String footer,
            String badge,
            int priority,
            boolean visible,
            boolean enabled,
            boolean clickable,
            boolean looping,
            boolean scaled,
            RemoteViews subViews) {
        this.mainView = mainView;
        this.tapIntent = tapIntent;
        this.actionIntent = actionIntent;
        this.launchIntent = launchIntent;
        this.extraIntent = extraIntent;
        this.animationType = animationType;
        this.label = label;
        this.subtitle = subtitle;
        this.caption = caption;
        this.hint = hint;
        this.footer = footer;
        this.badge = badge;
        this.priority = priority;
        this.visible = visible;
        this.enabled = enabled;
        this.clickable = clickable;
        this.looping = looping;
        this.scaled = scaled;
        this.subViews = subViews;
    }

    // ---- accessors ------------------------------------------------------------

    public String getFooter() { return footer; }
    public String getCaption() { return caption; }
    public Intent getExtraIntent() { return extraIntent; }
    public boolean isScaled() { return scaled; }
    public String getHint() { return hint; }
    public String getBadge() { return badge; }
    public RemoteViews getSubViews() { return subViews; }

    public PendingIntent getTapIntent() {
        return tapIntent;
    }
    public int getPriority() { return priority; }
    public RemoteViews getMainView() { return mainView; }
    public PendingIntent getActionIntent() { return actionIntent; }
    public StringAnimationBuilder.StringAnimationType getAnimationType() { return animationType; }
    public Intent getLaunchIntent() { return launchIntent; }
    public String getSubtitle() { return subtitle; }
    public boolean isVisible() { return visible; }
    public boolean isEnabled() { return enabled; }
    public boolean isClickable() { return clickable; }
    public boolean isLooping() { return looping; }
}
