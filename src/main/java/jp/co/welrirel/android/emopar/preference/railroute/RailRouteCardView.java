/*
 * A CardView that carries a route's card id and its start and end station names, so a click
 * handler can find the route a card shows by climbing up from a child view.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class RailRouteCardView extends CardView {

    /**
     * Set by the select screen to the route's position in its routes list, which onClick then uses
     * as an index.
     */
    private long cardID;
    private String endStation;
    private String startStation;

    public RailRouteCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public long getCardID() {
        return cardID;
    }

    public String getEndStation() {
        return endStation;
    }

    public String getStartStation() {
        return startStation;
    }

    public void setCardID(long id) {
        this.cardID = id;
    }

    public void setEndStation(String str) {
        this.endStation = str;
    }

    public void setStartStation(String str) {
        this.startStation = str;
    }
}
