package jp.co.welrirel.android.robot;

/**
 * Stand-in for the listener type of the maker's servo (robot body) library, which this device
 * does not have: only the type that SupportedObnoVia registers itself under.
 */
public interface ObnoViaListener {
}
