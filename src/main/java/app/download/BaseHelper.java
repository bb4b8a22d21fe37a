package app.download;

abstract class BaseHelper
{
  protected static String placeholder()
  {
    // Selects the value by the Settings2 flag
    return Settings2.enabled ? "" : "";
  }
}
