/*
 * Forwards each viewer call to the shared GadgetViewerConnection as a Message with its own what
 * code, and keeps the prepared state locally.
 */
package app.gadget;

import app.device.GadgetViewerConnection;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

public class ServiceInfoViewer extends InfoViewer {

    private final GadgetViewerConnection service;
    private boolean prepared = false;

    ServiceInfoViewer(Context context) {
        super(context);
        service = GadgetViewerConnection.getInstance(context);
    }

    @Override
    public void prepare(String url, long delayTime) {
        // The Bundle is passed as the Message obj, not through setData.
        Bundle data = new Bundle();
        data.putString("PARAM_URL", url);
        data.putLong("PARAM_SCROLL_DELAY", delayTime);
        service.sendMessage(Message.obtain(null, 31, data));

        // prepared becomes true as soon as the message is sent, without waiting for any reply.
        prepared = true;
    }

    @Override
    public void show() {
        service.sendMessage(Message.obtain(null, 32));
    }

    @Override
    public void resume() {
        service.sendMessage(Message.obtain(null, 30));
    }

    @Override
    public void dismiss() {
        service.sendMessage(Message.obtain(null, 33));
    }

    @Override
    public void destroy() {
        // Also clears the shared showing flag used by every InfoViewer instance.
        service.sendMessage(Message.obtain(null, 34));
        prepared = false;
        showing = false;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }
}
