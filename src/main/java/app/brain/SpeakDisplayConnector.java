package app.brain;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The line between the speech controller and the gadget viewers that BrainModule builds and hands
 * to both: the speech side sends its speak messages (startSpeak, stopSpeak, stopEffect ...) on the
 * Speak channel, the viewers their requests (requestStopSpeak) on the Display channel, and each
 * message reaches the listeners of its channel, on a listener's handler when it gave one.
 */
public class SpeakDisplayConnector {

    public enum Channel {
        Speak,
        Display
    }

    public interface Listener {
        void deliver(String message, String data);
    }

    private static class Entry {
        final Channel channel;
        final Listener listener;
        final Handler handler;

        Entry(Channel channel, Listener listener, Handler handler) {
            this.channel = channel;
            this.listener = listener;
            this.handler = handler;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public SpeakDisplayConnector(Context context) {
    }

    public synchronized void addListenerWithHandler(Channel channel, Listener listener, Handler handler) {
        entries.add(new Entry(channel, listener, handler));
    }

    /** A listener without a handler gets the messages on the sender's thread. */
    public void register(Channel channel, Listener listener) {
        addListenerWithHandler(channel, listener, null);
    }

    public synchronized void removeListener(Listener listener) {
        entries.removeIf(entry -> entry.listener == listener);
    }

    public void dispatch(Channel channel, final String message, final String data) {
        List<Entry> targets = new ArrayList<>();
        synchronized (this) {
            for (Entry entry : entries) {
                if (entry.channel == channel) {
                    targets.add(entry);
                }
            }
        }
        for (final Entry entry : targets) {
            if (entry.handler != null) {
                entry.handler.post(() -> entry.listener.deliver(message, data));
            } else {
                entry.listener.deliver(message, data);
            }
        }
    }
}
