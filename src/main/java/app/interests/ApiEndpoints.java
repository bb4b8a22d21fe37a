/*
 * Returns the production or staging feed URL, depending on the flag held in EnvConfig.
 */
package app.interests;

abstract class ApiEndpoints {
    protected static String feedUrl() {
        return EnvConfig.getProduction()
                ? "https://eps.feed.example/epsv1/api/feed.php"
                : "https://st-eps.feed.example/epsv1/api/feed.php";
    }
}
