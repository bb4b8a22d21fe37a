/*
 * Describes a placed itinerary through accessors for its stops, options, limits, policy, trip
 * segment and criteria, plus a three-way compatibility enum. The support helper merges routes by
 * passing the itinerary's criteria, policy and limits to the route merger.
 */
package annotations.lazy;

import app.descriptors.Placed;

import java.util.List;

import descriptor.flags.FlagLookup;
import descriptor.flags.Options;
import descriptor.flags.RequirementList;
import descriptor.flags.RouteTools;
import query.Criteria;

public interface Itinerary extends Placed {

    enum Compatibility {
        COMPATIBLE,
        NEEDS_WRAPPER,
        INCOMPATIBLE;

        Compatibility() {
        }
    }

    List getStops();

    Options getOptions();

    RequirementList getLimits();

    FlagLookup getPolicy();

    Segment getTrip();

    Criteria getCriteria();

    abstract class ItinerarySupport {
        public static List mergeRoutes(Itinerary itinerary) {
            return RouteTools.RouteMerger.merge(itinerary.getCriteria(), itinerary.getPolicy(), itinerary.getLimits());
        }
    }
}
