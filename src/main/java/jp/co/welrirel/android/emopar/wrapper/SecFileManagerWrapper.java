/*
 * Reads a string for a numeric type from one of three sources chosen once, at construction: the
 * native library in the lite edition, a system service when its library is available, or a local
 * SecFileManager otherwise. getChar then sends every request to that source, except that TYPE_OBB
 * always uses the native call outside service mode.
 */
package jp.co.welrirel.android.emopar.wrapper;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopar.library.security.SecFileManager;
import jp.co.welrirel.android.systemwrapper.DebugLog;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class SecFileManagerWrapper {

	public static final int TYPE_SEN = 2;
	public static final int TYPE_SALT = 3;
	public static final int TYPE_OBB = 4;

	private boolean mIsLite = false;
	private boolean mIsSystemService = false;

	private Context mContext;
	private SecFileManager mSecFileManager;

	/**
	 * The lite edition takes precedence over the system service, which takes precedence over a
	 * local SecFileManager. Only the lite path and the local path load the native library that
	 * getString needs.
	 */
	public SecFileManagerWrapper(Context context) {
		mContext = context;
		if(EditionUtility.isLiteEdition(context)) {
			mIsLite = true;
			System.loadLibrary("EmoPar");
		} else if(SystemServiceManager.checkLibraryAvailable(context)) {
			mIsSystemService = true;
		} else {
			try {
				mSecFileManager = new SecFileManager(context);
				System.loadLibrary("EmoPar");
			} catch (NoClassDefFoundError e) {
				DebugLog.logException("SecFileManagerWrapper", "Cannot access SecFileManager", e);
			}
		}
	}

	/**
	 * Returns null when the remote call throws RemoteException. Returns an empty string when
	 * neither the native path nor a SecFileManager applies.
	 */
	public String getChar(int type) {
		String sen = null;
		if(mIsSystemService) {
			try {
				sen = SystemServiceManager.getService().getCharOnSecFileManager(type);
			} catch (RemoteException e) {
				DebugLog.logException("SecFileManagerWrapper", "Cannot access EmopaSystemService", e);
			}
		} else if(mIsLite || type == TYPE_OBB) {
			sen = getString(mContext, type);
		} else if(mSecFileManager != null) {
			sen = mSecFileManager.getChar(type);
		} else {
			sen = "";
		}
		return sen;
	}

	public native String getString(Context context, int type);
}
