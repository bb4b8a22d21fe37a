/*
 * Marks an itinerary's trip as a leg, adding no members.
 */
package annotations.lazy;

import app.descriptors.Leg;

public interface Segment extends Leg {
}
