/*
 * Holds one process-wide switch, true by default, that selects the staging host and path in
 * ApiEndpoints.
 */
package app.visit2;

public abstract class RuntimeFlags {

  protected static boolean stagingMode = true;

  public static boolean getStagingMode() {
    return stagingMode;
  }

  public static void setStagingMode(boolean stagingMode) {
    RuntimeFlags.stagingMode = stagingMode;
  }
}
