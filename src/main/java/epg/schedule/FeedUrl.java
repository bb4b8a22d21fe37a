/*
 * Returns the production or staging feed endpoint according to FeedConfig.production.
 */
package epg.schedule;

abstract class FeedUrl {
    protected static String getFeedUrl() {
        return FeedConfig.production ? "https://feed.example/api/v1/feed.php" : "https://staging.feed.example/api/v1/feed.php";
    }
}
