/*
 * EnvListener callback that reports a query result as a status string.
 */
package app.environment.listener;

public interface QueryResultListener extends EnvListener {
    void onQueryResult(String status);
}
