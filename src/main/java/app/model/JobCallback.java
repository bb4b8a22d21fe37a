/*
 * Told the id of a job when that job's broadcast arrives.
 */
package app.model;

public interface JobCallback {

    void onJobResult(int jobStatus);
}
