/*
 * Static file helpers: copying with creation of missing parent directories, recursive deletion and
 * size, hex digests, reading a raw resource into a string, locating the removable-storage root,
 * and writing bytes to external storage through a system service. writeFileToSd stages the data in
 * a file under the app's files directory. It then lets copyFileToSdViaService grant the service
 * read access to a content URI ending in the same file name and ask it to copy to the target path.
 * Afterwards it deletes the staging file. makeDirs builds missing parent directories one level at
 * a time for both copy methods.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.util.DebugLog;
import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public abstract class FileUtility {
	public static void copyFile(File from, File to) throws IOException {
		// A missing source is a silent no-op: no directories are made and nothing is thrown.
		if (!from.exists()) return;

		if (!to.getParentFile().exists()) {
			makeDirs(to.getParentFile());
		}

		// try-with-resources closes both streams even if read or write throws; an existing target
		// is truncated by FileOutputStream.
		try (
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
		) {

			byte[] buffer = new byte[1024];
			int readLen;
			while ((readLen = in.read(buffer)) > 0) {
				out.write(buffer, 0, readLen);
			}
		}
	}

	/**
	 * Unlike copyFile, the source is not checked first, so a missing one raises
	 * FileNotFoundException; out is closed before in, a failure closing out is printed and
	 * swallowed, and one closing in propagates.
	 */
	public static void copyFileByPath(String from, String path) throws IOException {
		File to = new File(path);
		if(!to.getParentFile().exists()) {
			makeDirs(to.getParentFile());
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(path);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				in.close();
			}
		}

		return;
	}

	// copies the file through the system service when its library is available
	private static boolean copyFileToSdViaService(Context c, String uriString_, String path_) {
		// Stays false if the library check fails, no service is returned, or the remote call
		// throws RemoteException.
		boolean result = false;
		if(SystemServiceManager.checkLibraryAvailable(c)) {
			IEmopaSystemService service = SystemServiceManager.getService();
			if(service != null) {
				// The service package gets temporary read access to the URI so it can open the
				// staged file; the grant is revoked afterwards whether or not the copy succeeded.
				c.grantUriPermission("jp.co.welrirel.android.emopa.systemservice",
						Uri.parse(uriString_),
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					service.copyFileToSD(uriString_, path_);
					result = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				c.revokeUriPermission(Uri.parse(uriString_), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		return result;
	}

	/**
	 * Calls delete() at most ten times back to back: i reaches 10 on the tenth failure and the
	 * method returns silently with the file still present.
	 */
	public static void deleteWithRetry(File dir) {
		int i = 0;

		while (dir.exists() && !dir.delete()) {
			if (++i >= 10) {
				return;
			}
		}
	}

	/**
	 * Depth-first: children go before their directory because delete() fails on a non-empty
	 * directory; anything that still cannot be deleted is scheduled with deleteOnExit.
	 */
	public static void deleteRecursively(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}

		if (dir.isFile()) {
			if (dir.exists()) {
				if (!dir.delete()) {
					dir.deleteOnExit();
				}
			}
		} else {
			// listFiles returns null on an I/O error; the directory delete is still attempted.
			File[] delList = dir.listFiles();
			if (delList != null) {
				for (File file : delList) {
					deleteRecursively(file);
				}
			}
			if (dir.exists()) {
				if (!dir.delete()) {
					dir.deleteOnExit();
				}
			}
		}
	}

	/**
	 * Sums file lengths over a tree; a null or missing path prints a message and counts as 0, and
	 * directories themselves add nothing.
	 */
	public static long totalSize(File dir) {
		long ret = 0;

		if (dir == null || !dir.exists()) {
			System.out.println("ERR: ディレクトリが見つかりませんでした。");
			return 0;
		}
		if (dir.isDirectory()) {
			File[] list = dir.listFiles();
			if (list != null) {
				for (File file : list) {
					ret += totalSize(file);
				}
			}
		} else {
			ret = dir.length();
		}

		return ret;
	}

	/**
	 * Expected hex length of each digest, two characters per byte; an unknown algorithm gives -1,
	 * so the padding loop never runs.
	 */
	private static int digestLength(String algorithm) {
		switch (algorithm) {
			case "MD5": return 32;
			case "SHA-256": return 64;
			case "SHA-512": return 128;
		}
		return -1;
	}

	private static String hashFile(File file, String algorithm) {
		String hash = "";

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int readLen;
			MessageDigest md = MessageDigest.getInstance(algorithm);
			while ((readLen = in.read(buffer)) != -1) {
				md.update(buffer, 0, readLen);
			}
			// Signum 1 reads the digest as unsigned, but toString(16) drops leading zeros: a
			// digest starting with byte 0x0A yields "a..." one character short, so the loop
			// prepends "0" until the length reaches 32, 64 or 128.
			hash = new BigInteger(1, md.digest()).toString(16);
			while ( hash.length() < digestLength(algorithm) ) {
				hash = "0" + hash;
			}
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// On a failure the exception is printed and an empty string is returned; otherwise hex is
		// uppercased, e.g. "0a1f" becomes "0A1F".
		return hash.toUpperCase();
	}

	public static String md5(File file) {
		return hashFile(file, "MD5");
	}


    // Utility function for finding location of external storage
    public static String externalSdPath(Context context) {
        // e.g. /storage/<xxxx-yyyy>/Android/data/<package>/files
        String path = null;
        // Entries can be null when a volume is unavailable; emulated paths are skipped so the
        // first other volume wins. For /storage/ABCD-1234/Android/data/pkg/files, split gives "",
        // "storage", "ABCD-1234", so the result is /storage/ABCD-1234; null is returned if no such
        // volume exists.
        for(File p : context.getExternalFilesDirs(null)) {
            if(p == null) continue;
            String pa = p.getAbsolutePath();
            if(pa.startsWith("/storage/emulated/")) continue;
            String a[] = pa.split("/");
            path = "/" + a[1] + "/" + a[2];
            break;
        }
        return path;
    }

    public static String sha256(File file) {
		return hashFile(file, "SHA-256");
	}

	/**
	 * Reads the whole resource into memory and returns null on IOException.
	 */
	public static String readRawResourceAsString(Context context, int resource_id) {
		try (
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream raw = context.getResources().openRawResource(resource_id);
			BufferedInputStream in = new BufferedInputStream(raw)
		) {
			byte[] data = new byte[4096];
			int count;
			while ((count = in.read(data, 0, data.length)) > 0) {
				output.write(data, 0, count);
			}

			// Bytes are decoded with the platform default charset.
			return new String(output.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 親ディレクトリを含めてディレクトリを作成する
	 * 
	 * @param file_ 作成フォルダ名
	 */
	private static void makeDirs(File file_) {
		// Recurses up to the first existing ancestor, then creates each level on the way back;
		// mkdir's return value is ignored.
		DebugLog.debugLog("FileUtility", "makeDir() file=" + file_.toString());
		if (!file_.getParentFile().exists()) {
			// 親ディレクトリが作られていなければ、親ディレクトリの作成
			makeDirs(file_.getParentFile());
		}
		file_.mkdir();
	}

	/**
	 * Returns true only when the service copy call completed without RemoteException; if the
	 * staging directory cannot be made, it returns false before writing anything.
	 */
	public static boolean writeFileToSd(Context context, String path, String filename, byte[] data) {
		boolean result = false;   // 成功フラグ

		// 一時的に保存するディレクトリ作成
		String filesDir = context.getFilesDir() + "/temporary/";
		File secShared = new File(filesDir);
		boolean dirReady = secShared.exists();
		if(!dirReady) {
			dirReady = secShared.mkdirs();
		}

		if(!dirReady) {
			return false;
		}

		// The staging file carries the same name as the target, and the content URI below ends
		// with that name too.
		File secSharedFile = new File(filesDir + filename);

		// 一時ファイルを指す共有プロバイダのURI
		String filesPath = "content://jp.co.welrirel.android.emopar.provider.shared/files/" + filename;

		File file = new File(path + filename);
		// 先に一時ファイルへ書き込み、サービス経由でコピーする。
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(secSharedFile);
			fos.write(data);
			// Closed before the service call so the service reads complete data.
			fos.close();
			result = copyFileToSdViaService(context, filesPath, path+filename);
		} catch (IOException e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}

			// 書き込みに失敗したので削除
			if(secSharedFile.exists()) {
				// Removes the partial staging file after a local write failure.
				FileUtility.deleteWithRetry(secSharedFile);
			}
		}

		// 一時保存のファイルを削除する
		if(secSharedFile.exists()) {
			// Runs after success as well as after a write failure, so the staging copy outlives
			// the call only if all ten delete attempts fail.
			FileUtility.deleteWithRetry(secSharedFile);
		}

		return result;
	}
}
