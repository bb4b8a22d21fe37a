/*
 * Joins callable descriptor and itinerary; its helper merges routes exactly as the itinerary
 * helper does.
 */
package annotations.lazy;

import java.util.List;

import app.descriptors.CallableDescriptor;

public interface RouteSet extends CallableDescriptor, Itinerary {

    abstract class RouteLists {
        public static List mergeRoutes(RouteSet routeSet) {
            return Itinerary.ItinerarySupport.mergeRoutes(routeSet);
        }
    }
}
