package app.list;

import android.content.Context;
import android.os.Handler;

/**
 * One card of the deck. The adapter keeps each item's position equal to its index and passes the
 * screen's lifecycle on to every item; a subclass loads its data and says whether it has any.
 */
public abstract class ListItem {
    private final Context context;

    private int position;

    private boolean updated;

    /** The handler of the screen that shows this item (DeckActivity2 hands in its own). */
    private Handler handler;

    private boolean lockScreenMode;

    public ListItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void attachHandler(Handler handler) {
        this.handler = handler;
    }

    /** An empty item has nothing to show. */
    public boolean isEmpty() {
        return false;
    }

    /** True after a refresh changed the data, until a holder has shown it. */
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isClickable() {
        return true;
    }

    /** A fixed item keeps its place when the deck is reordered. */
    public boolean isFixed() {
        return false;
    }

    public void refresh() {
    }

    /** Marks the data changed and asks the screen to redraw the deck (DeckActivity2's MSG_NOTIFY). */
    public void requestUpdate() {
        updated = true;
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** Set on the cards of the deck shown over the lock screen (BrivaTecActivity2). */
    public void setLockScreenMode(boolean lockScreenMode) {
        this.lockScreenMode = lockScreenMode;
    }
}
