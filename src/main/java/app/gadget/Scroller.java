/*
 * Contract for a view-attached scroller: start, stop, scroll to a position, set an interval.
 */
package app.gadget;

import android.view.View;

public interface Scroller {
    void start();

    void stop();

    void scrollTo(int position);

    void attachView(View layout, boolean isLoop);

    void setInterval(int intervalMillis);
}
