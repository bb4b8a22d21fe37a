/*
 * Holds one process-wide flag, production by default, that FeedUrl reads to choose its endpoint.
 */
package epg.schedule;

public abstract class FeedConfig {

    protected static boolean production = true;

    public static boolean isProduction() {
        return production;
    }

    public static void setProduction(boolean production) {
        FeedConfig.production = production;
    }
}
