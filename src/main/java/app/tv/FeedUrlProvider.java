/*
 * Returns the staging or production feed endpoint, reading ServerConfig's static flag anew on
 * every call.
 */
package app.tv;

abstract class FeedUrlProvider {

    protected static String getFeedUrl() {
        String baseUrl;
        if (ServerConfig.useTestServer) {
            baseUrl = "https://staging.feed.example/v1/api/feed.php";
        } else {
            baseUrl = "https://feed.example/v1/api/feed.php";
        }

        return baseUrl;
    }
}
