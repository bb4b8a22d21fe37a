/*
 * Base for viewers that load a URL and then show, resume, dismiss or destroy it. create picks the
 * subclass, and a static flag records whether any viewer is showing.
 */
package app.gadget;

import android.content.Context;

public abstract class InfoViewer {

    private static final boolean useService = true;
    /**
     * Static flag, so it is shared by every instance. It is cleared by ServiceInfoViewer.destroy
     * and by WebInfoViewer.removeView.
     */
    static boolean showing = false;

    public static InfoViewer create(Context context) {
        // useService is a constant true, so create always returns a ServiceInfoViewer.
        if (useService) {
            return new ServiceInfoViewer(context);
        } else {
            return new WebInfoViewer(context);
        }
    }

    public static boolean isShowing() {
        return showing;
    }

    protected Context context;

    InfoViewer(Context context) {
        this.context = context;
    }

    public void prepareImmediately(String url) {
        // Same as prepare with a delay of 0 ms.
        prepare(url, 0L);
    }

    abstract public void prepare(String url, long delayTime);

    public abstract void show();

    public abstract void resume();

    public abstract void dismiss();

    public abstract void destroy();

    public abstract boolean isPrepared();
}
