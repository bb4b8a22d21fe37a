package app.download2;

/**
 * Passed through to a request by a job's getRequestFilter. No job of the app sets one: requests
 * get null.
 */
public interface DownloadFilter {
}
