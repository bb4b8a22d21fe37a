package app.memo;

import java.util.Calendar;

import jp.co.welrirel.android.environment.db.contact.EventInfo2Data;

/**
 * A local event that the user puts into the calendar on the day they picked.
 */
public class EventRegistration {
    private final EventInfo2Data event;
    private final Calendar date;

    public EventRegistration(EventInfo2Data event, Calendar date) {
        this.event = event;
        this.date = date;
    }

    public EventInfo2Data getEvent() {
        return this.event;
    }

    public Calendar getDate() {
        return this.date;
    }
}
