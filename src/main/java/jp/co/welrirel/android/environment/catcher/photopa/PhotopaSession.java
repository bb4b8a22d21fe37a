/*
 * Runs one Photopa state: start registers a PhotopaRegistrar and a TimeUpReceiver on the shared
 * context, then hands the stored listener to the detection controller. stop cancels the alarm
 * receiver, stops the controller and unregisters the registrar. setCallbacks must come before
 * start, or start sees no controller.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.Context;

class PhotopaSession extends PhotopaTask {
    private PhotopaRegistrar receiver;
    private TimeUpReceiver timeUpReceiver;

    private DetectObjectManager controller;
    private DetectObjectManager.DetectListener callback;

    PhotopaSession(Context con, PhotopaCatcher catcher) {
        super(con, catcher);
    }

    /**
     * Without a controller the listener is told onFinished at once, so callers still get
     * completion; if both are null nothing happens.
     */
    private void notifyCallback() {
        if (controller == null) {
            if (callback != null) callback.onFinished();
            return;
        }

        controller.start(callback);
    }

    @Override
    void start() {
        receiver = new PhotopaRegistrar(catcher);
        receiver.register(context);

        // TIME_UPを登録
        timeUpReceiver = new TimeUpReceiver(catcher);
        timeUpReceiver.start(context);

        notifyCallback();
    }

    @Override
    void stop() {
        if(timeUpReceiver != null) {
            timeUpReceiver.stop(context);
            timeUpReceiver = null;
        }

        if (controller != null) {
            controller.stop();
        }

        if (receiver != null) {
            receiver.unregister(context);
            receiver = null;
        }
    }

    void setCallbacks(DetectObjectManager controller, DetectObjectManager.DetectListener callback) {
        this.controller = controller;
        this.callback = callback;
    }
}
