/*
 * Holds a process-wide static flag, true by default, that BaseHelper.placeholder reads.
 */
package app.download;

public abstract class Settings2
{
  protected static boolean enabled = true;

  public static boolean isEnabled()
  {

    return enabled;

  }

  public static void setEnabled(boolean enabled)
  {

    Settings2.enabled = enabled;

  }
}
