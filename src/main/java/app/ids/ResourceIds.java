package app.ids;

/**
 * Utility for resource ID lookups.
 */
public abstract class ResourceIds {

	/**
	 * Resource IDs are held as literal int constants rather than read from R at run time.
	 */
	public static final int settingsLayoutId = 2131362489;
	public static final int titleViewId = 2131362922;
	public static final int footerViewId = 2131363188;

}
