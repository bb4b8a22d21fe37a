package jp.co.welrirel.android.cdl.content.common;

/**
 * Stand-in for the base of the contract classes of the maker's content-delivery app, whose
 * provider the app queries; its subclasses name their own authority and URIs.
 */
public abstract class BaseContract {
}
