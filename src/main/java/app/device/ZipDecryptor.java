/*
 * Decrypts an AES-CBC stream into a temporary cache file and unpacks it as a zip archive under a
 * destination directory, checking a CRC-32 for each extracted file. The key, for this and for
 * decryptString, is derived with PBKDF2 from two strings supplied by SecFileManagerWrapper. Each
 * extract method calls decryptToTempFile and then walks the entries. It throws on any entry whose
 * resolved path lies outside the destination, and it deletes the temporary file in its finally
 * block. extractZipFiltered can skip entries by name, and extractZipTo can mark extracted files
 * executable.
 */
package app.device;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.wrapper.SecFileManagerWrapper;

public abstract class ZipDecryptor {

	private static final String TAG = "DecryptionUtility";

	/**
	 * Unlike FileUtility.deleteRecursively, the directory itself is removed only when listFiles
	 * returned non-null.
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
			File[] delList = dir.listFiles();
			if (delList != null) {
				for (File file : delList) {
					deleteRecursively(file);
				}
				if (dir.exists()) {
					if (!dir.delete()) {
						dir.deleteOnExit();
					}
				}
			}
		}
	}

	/**
	 * Zipファイル解凍処理 （TAKERU/HARUKA 除外対応版）
	 */
	public static boolean extractZipFiltered(Context context, InputStream in, String path, boolean filtered) {
		// A null result means the IV read or cipher setup failed; false is returned without
		// touching the destination.
		File file = ZipDecryptor.decryptToTempFile(context, in);
		if (file == null) return false;

		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {}
		boolean result = true;

		if (zis != null) {
			try {
				String canonicalPath;
				try {
					// The canonical form resolves ".." and symbolic links, so entry paths can be
					// compared with it by prefix.
					canonicalPath = new File(path).getCanonicalPath();
					while(true) {
						ZipEntry zipEntry = zis.getNextEntry();
						if (zipEntry == null) {
							break;
						}
						String name = zipEntry.getName();
						// Matches anywhere in the name, e.g. "voice/HARUKA/a.wav", and applies to
						// directory entries as well; getNextEntry skips the unread data of a
						// skipped entry.
						if(filtered && (name.contains("HARUKA") || name.contains("TAKERU")))
							continue;
						
						File outFile = new File(canonicalPath, zipEntry.getName());
						/* ZIP ここから */
						String canonicalPath2 = outFile.getCanonicalPath();
						// For destination /data/x, an entry "../y" resolves to /data/y and throws.
						// SecurityException is unchecked, so the IOException handler does not
						// catch it; it reaches the caller after the finally block has run.
						if (!isWithin(canonicalPath, canonicalPath2)) {
							throw new SecurityException("Zip Traversal! " + canonicalPath2 + " vs " + canonicalPath);
						}
						/* ZIP ここまで */
						if (zipEntry.isDirectory()) {
							if (outFile.exists() || outFile.mkdirs()){
								continue;
							} else {
								result = false;
								break;
							}
						}
						// mkdir creates only one level, so a file whose grandparent is missing
						// ends extraction with false.
						if (outFile.getParentFile().exists() || outFile.getParentFile().mkdir()) {
							// A CRC mismatch throws IOException, which is caught below and yields
							// false; files already written are left in place.
							copyWithCrcCheck(zis, outFile, zipEntry.getCrc());
							zis.closeEntry();
						} else {
							result = false;
							break;
						}
					}
				} catch (IOException e) {
					result = false;
					DebugLog.logErrorWithStack(TAG, "Cannot extract zip", e);
				}
			} finally {
				try {
					// Runs on every exit from the loop, including a thrown SecurityException.
					zis.close();
					file.delete();
				} catch (IOException e) {
					result = false;
					DebugLog.logErrorWithStack(TAG, "Cannot close zip", e);
				}
			}
		}
		return result;
	}

	/**
	 * Zipファイル解凍処理
	 * 
	 * @param in_ 入力ストリーム
	 * @param path_ zipの格納先
	 * @return 解凍に成功した場合 true
	 */
	public static boolean extractZip(Context context, InputStream in_, String path_) {
		// The same as extractZipTo with the executable bit left unset.
		return extractZipTo(context, in_, path_, false);
	}

	/**
	 * Zipファイル解凍処理(実行権限付き)
	 *
	 * @param in_ 入力ストリーム
	 * @param path_ zipの格納先
	 * @param privileged_ 実行権限
	 * @return 解凍に成功した場合 true
	 */
	public static boolean extractZipTo(Context context, InputStream in_, String path_, boolean privileged_) {
		File file = ZipDecryptor.decryptToTempFile(context, in_);
		if (file == null) {
			return false;
		}

		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {}
		boolean result = true;

		if (zis != null) {
			try {
				String canonicalPath;
				try {
					canonicalPath = new File(path_).getCanonicalPath();

					while(true) {
						ZipEntry zipEntry = zis.getNextEntry();
						if (zipEntry == null) {
							break;
						}

						String name = zipEntry.getName();
						// Files are written through outFile, built from path_ as given, while f,
						// built from the canonical destination, serves only the containment check.
						File outFile = new File(path_ + "/" + name);
						/* ZIP ここから */
						File f = new File(canonicalPath, zipEntry.getName());

						String canonicalPath2 = f.getCanonicalPath();
						if (!isWithin(canonicalPath, canonicalPath2)) {
							throw new SecurityException("Zip Traversal! " + canonicalPath2 + " vs " + canonicalPath);
						}
						/* ZIP ここまで */
						if (zipEntry.isDirectory()) {
							if (outFile.exists() || outFile.mkdirs()){
								continue;
							} else {
								result = false;
								break;
							}
						}
						if (outFile.getParentFile().exists() || outFile.getParentFile().mkdir()) {
							long crc = zipEntry.getCrc();
							copyWithCrcCheck(zis, outFile, crc);
							if (privileged_) {
								// setExecutable(true) sets execute for the owner only; its return
								// value is ignored.
								outFile.setExecutable(true);
							}
							zis.closeEntry();
						} else {
							result = false;
							break;
						}
					}
				} catch (IOException e) {
					result = false;
					DebugLog.logErrorWithStack(TAG, "Cannot extract zip", e);
				}
			} finally {
				try {
					zis.close();
					file.delete();
				} catch (IOException e) {
					result = false;
					DebugLog.logErrorWithStack(TAG, "Cannot close zip", e);
				}
			}
		}

		return result;
	}

	/**
	 * The separator is appended so /data/app2 does not count as inside /data/app; an exact match
	 * admits the destination itself, e.g. an entry "./".
	 */
	private static boolean isWithin(String base, String target) {
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Decodes Base64 without line wrapping, then decrypts with the provider's default AES mode and
	 * padding and no IV; returns null on the listed crypto exceptions and decodes the result with
	 * the default charset.
	 */
	public static String decryptString(Context context, String value) {
		SecFileManagerWrapper manager;

		manager = new SecFileManagerWrapper(context);
		try {
			SecretKey key = deriveKey(manager.getChar(3), manager.getChar(2));
			Cipher dec = Cipher.getInstance("AES");
			dec.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = dec.doFinal(Base64.decode(value.getBytes(), Base64.NO_WRAP));
			return new String(plain);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static SecretKey deriveKey(String salt, String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// PBKDF2 with HMAC-SHA1, 1024 iterations and a 256-bit output; the salt string is encoded
		// as US-ASCII, and the raw bytes are re-wrapped so the key reports AES to Cipher.init.
		Key key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(Charset.forName("US-ASCII")), 1024, 256));
		return new SecretKeySpec(key.getEncoded(), "AES");
	}

	private static File decryptToTempFile(Context context, InputStream in) {
		byte[] iv = new byte[16];
		SecFileManagerWrapper manager;

		manager = new SecFileManagerWrapper(context);
		try {
			// The stream starts with a 16-byte IV followed by ciphertext; a single read must
			// return all 16, and a short read, e.g. 10 bytes, makes the method return null.
			if (in.read(iv, 0, 16) != 16) return null;

			SecretKey key = deriveKey(manager.getChar(3), manager.getChar(2));
			Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
			dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			// CipherInputStream decrypts lazily as writeTempFile pulls bytes, so the whole
			// plaintext lands on disk before any zip parsing.
			return writeTempFile(context, new CipherInputStream(in, dec));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the entry and feeds the same bytes to CRC32; an IOException during copying is
	 * rethrown only after out is closed, and a checksum that differs from crcIn throws IOException
	 * naming the file and both values.
	 */
	private static boolean copyWithCrcCheck(InputStream in, File file, long crcIn) throws IOException {
		FileOutputStream out = null;

		IOException exception = null;
		byte[] buffer = new byte[1024];
		int readLen;
		CRC32 crc = new CRC32();
		try {
			out = new FileOutputStream(file);
			while ((readLen = in.read(buffer)) > 0) {
				out.write(buffer, 0, readLen);
				crc.update(buffer, 0, readLen);
			}
		} catch (IOException e) {
			exception = e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (exception != null) {
				throw exception;
			}
		}

		DebugLog.debugLog(TAG, "HASH: ORG(" + Long.toString(crcIn, 16) + ") " + file.getAbsolutePath() + " -> " + Long.toString(crc.getValue(), 16));
		if (crcIn != crc.getValue()) {
			throw new IOException("CRC is not match: " + file.getAbsolutePath() + " want CRC:" + Long.toString(crcIn, 16) + " but result is " + Long.toString(crc.getValue(), 16));
		}
		return true;
	}

	private static File writeTempFile(Context context, InputStream in) throws IOException {
		// createTempFile picks a unique "emp…data" name in the cache directory; the extract
		// methods delete it.
		File tmp_file = File.createTempFile("emp", ".data", context.getCacheDir());

		FileOutputStream out = new FileOutputStream(tmp_file);

		boolean done = false;
		try {
			byte[] buffer = new byte[1024];
			int readLen;
			while ((readLen = in.read(buffer)) > 0) {
				out.write(buffer, 0, readLen);
			}
			// Closing inside the try means a failing close leaves done false, so the finally block
			// deletes the partial file and the IOException propagates.
			out.close();
			done = true;
		} finally {
			if (!done) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				tmp_file.delete();
			}
		}

		return tmp_file;
	}
}
