/*
 * Static flag choosing production or staging endpoints; it starts as production.
 */
package app.valbelor;

public abstract class ServerConfig {
  protected static boolean useProductionServer = true;

  public static void setUseProductionServer(boolean isProduction) {
    useProductionServer = isProduction;
  }
}
