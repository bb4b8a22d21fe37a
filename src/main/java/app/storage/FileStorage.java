/*
 * Reads and writes the app's files. Relative paths resolve under the data directory, and asset
 * paths resolve either to an extracted file through AssetExtractor or directly through the
 * AssetManager. Whole-file byte readers copy into memory in 10 KB chunks. Line readers decode
 * UTF-8 and pass each line to a LineCallback. JSON readers return null instead of throwing for a
 * missing file or unparsable text. Writes create any missing parent directories first.
 */
package app.storage;

import app.util.DebugLog;

import android.content.Context;
import android.content.res.AssetManager;

import app.character.AssetExtractor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileStorage {
	public interface LineCallback {
		public void onLine(String line);
	}

	private Context context;
	private String dataDir;

	public FileStorage(Context context) {
		this.context = context;
		// Paths given to list, exists, openInput, delete and the write methods are relative to
		// this directory. readFileBytes, readJsonArray, readJsonObject and forEachFileLine take
		// full paths.
		this.dataDir = context.getApplicationInfo().dataDir;
	}

	private void forEachLine(InputStream stream, LineCallback callback) throws IOException {
		BufferedReader reader = null;
		try {
			// readLine drops each terminator (\n, \r or \r\n) and still delivers a final line that
			// lacks one; closing the reader also closes the caller's stream.
			reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				callback.onLine(line);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	private boolean deleteRecursive(File file) {
		// A missing path gives false. For a directory, the children are deleted first, since
		// File.delete fails on a non-empty directory. Only the directory's own delete decides the
		// result.
		if (!file.exists()) {
			return false;
		}
		if (file.isFile()) {
			return file.delete();
		}
		if (file.isDirectory()) {
			for (File i : file.listFiles()) {
				deleteRecursive(i);
			}
			return file.delete();
		}
		return false;
	}

	public List list(String path) {
		// File.list gives null when the path is not a readable directory, which becomes an empty
		// list; a non-null result is wrapped by Arrays.asList as a fixed-size list.
		String[] result = new File(dataDir + "/" + path).list();
		if (result != null) {
			return Arrays.asList(result);
		}
		return new ArrayList();
	}

	public boolean exists(String path) {
		return new File(dataDir + "/" + path).exists();
	}

	public FileInputStream openInput(String path) throws FileNotFoundException {
		File file = new File(dataDir + "/" + path);
		// Checked up front so the exception names the absolute path.
		if (!file.exists()) {
			throw new FileNotFoundException("path not found: " + file.getAbsolutePath());
		}
		return new FileInputStream(dataDir + "/" + path);
	}

	public byte[] readAssetBytes(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream stream = null;
		byte[] result;
		try {
			byte[] tmp = new byte[10240];
			// Reads the file that AssetExtractor maps the asset name to, not the AssetManager
			// stream that readAssetJson uses.
			stream = new FileInputStream(AssetExtractor.getAssetPath(context, path));
			int len;
			while ((len = stream.read(tmp)) >= 0) {
				out.write(tmp, 0, len);
			}
			out.flush();
			result = out.toByteArray();
		} finally {
			if (stream != null) {
				stream.close();
			}
			out.close();
		}
		return result;
	}

	public void forEachAssetLine(String path, LineCallback callback) throws IOException {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(AssetExtractor.getAssetPath(context, path));
			forEachLine(stream, callback);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	public byte[] readFileBytes(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream stream = null;
		byte[] result;
		try {
			byte[] tmp = new byte[10240];
			stream = new FileInputStream(path);
			int len;
			while ((len = stream.read(tmp)) >= 0) {
				out.write(tmp, 0, len);
			}
			out.flush();
			result = out.toByteArray();
		} finally {
			if (stream != null) {
				stream.close();
			}
			out.close();
		}
		return result;
	}

	public JSONArray readAssetJson(String path) {
		AssetManager manager = context.getAssets();
		try {
			// The reader uses the platform default charset; any IOException or JSONException,
			// including a top level that is not an array, yields null.
			try (InputStreamReader reader = new InputStreamReader(manager.open(path))) {
				StringBuilder s = new StringBuilder();
				char[] tmp = new char[1024];
				int len;
				while ((len = reader.read(tmp)) >= 0) {
					s.append(tmp, 0, len);
				}
				return new JSONArray(s.toString());
			}
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	public JSONArray readJsonArray(String path) throws IOException {
		try {
			InputStream stream = new FileInputStream(path);
			// The buffer is sized by available() and filled with one read call, then decoded with
			// the platform charset. FileNotFoundException and JSONException print a stack trace
			// and yield null; other IOExceptions propagate.
			byte[] buf = new byte[stream.available()];
			stream.read(buf);
			stream.close();
			String enc = new String(buf);
			return new JSONArray(enc);
		} catch (FileNotFoundException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONObject readJsonObject(String path) throws IOException {
		try {
			InputStream stream = new FileInputStream(path);
			// Same read as readJsonArray, parsed as an object instead.
			byte[] buf = new byte[stream.available()];
			stream.read(buf);
			stream.close();
			String enc = new String(buf);
			return new JSONObject(enc);
		} catch (FileNotFoundException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void forEachFileLine(String path, LineCallback callback) throws IOException {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(path);
			forEachLine(stream, callback);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	public void forEachStoredLine(String path, LineCallback callback) throws IOException {
		FileInputStream stream = null;
		try {
			// Unlike forEachFileLine, the path is relative to the data directory, and a missing
			// file raises FileNotFoundException naming its absolute path.
			stream = openInput(path);
			forEachLine(stream, callback);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	public boolean delete(String path) {
		return deleteRecursive(new File(dataDir + "/" + path));
	}

	// Writes below the data directory, creating missing parent directories.
	public boolean writeBytes(String path, byte[] data) throws IOException {
		if (path == null || data == null) {
			return false;
		}
		// Example: "a/b/c.txt" splits into a, b and c.txt. The loop creates dataDir/a and
		// dataDir/a/b if they are absent, and the file is then written at dataDir/a/b/c.txt,
		// replacing any existing content. A failed mkdirs returns false before anything is
		// written.
		String[] treeList = path.split("/");
		StringBuilder cpath = new StringBuilder(dataDir);
		int i = 0;
		while (i < treeList.length - 1) {
			cpath.append("/");
			cpath.append(treeList[i]);
			File tmp = new File(cpath.toString());
			if (!tmp.exists() && !tmp.mkdirs()) {
				return false;
			}
			i++;
		}
		cpath.append("/");
		cpath.append(treeList[treeList.length - 1]);
		OutputStream output = null;
		try {
			output = new FileOutputStream(cpath.toString());
			output.write(data);
		} finally {
			if (output != null) {
				output.close();
			}
		}
		return true;
	}

	public boolean writeText(String path, String data) throws IOException {
		if (path == null || data == null) {
			return false;
		}
		DebugLog.debugLog("LocalStorage", "writeTextFile:" + path);
		byte[] tmp;
		try {
			// Encodes as UTF-8 before delegating, so the directory creation and false returns of
			// writeBytes apply here too.
			tmp = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugLog.logError("LocalStorage", e.toString());
			return false;
		}
		return writeBytes(path, tmp);
	}
}
