package app.character;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import app.device.EmoparRegionChecker;
import app.device.RootDetector;
import app.device.ZipDecryptor;
import app.util.DebugLog;

/**
 * Extracts the packaged archive into cacheDir/assets and records its version there.
 */
public abstract class AssetExtractor {
    public static String getAssetPath(Context context, String str) {
        // E.g. "x.png" gives cacheDir + "/assets/x.png".
        return getAssetsDir(context) + "/" + str;
    }

    /**
     * Errors are only printed; callers learn nothing of failure here.
     */
    public static synchronized void extractAssets(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("icon.7z");
            extractEncrypted(context, inputStream, getAssetsDir(context));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public static synchronized boolean extractEncrypted(Context context, InputStream inputStream, String str) {
        boolean z = false;
        synchronized (AssetExtractor.class) {
            // In a disabled region or on a rooted device nothing on disk is touched and false is
            // returned.
            if (!EmoparRegionChecker.isRegionDisabled("EncryptedScenarioReader") && !RootDetector.isDeviceRooted(context)) {
                try {
                    // The first four bytes of the archive hold its version.
                    byte[] bArr = new byte[4];
                    if (inputStream.read(bArr, 0, 4) != 4) {
                        DebugLog.debugLog("EncryptedScenarioReader", "cannot read version from assets!");
                    } else {
                        // Reached only after a full four-byte header, so a short header never
                        // clears the existing directory.
                        ZipDecryptor.deleteRecursively(new File(str));
                        // extractZip gets the stream already past the four version bytes.
                        if (ZipDecryptor.extractZip(context, inputStream, str)) {
                            // Version is written only after extractZip succeeds, so its presence
                            // marks a finished extraction.
                            z = writeVersion(str, bArr);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return z;
    }

    public static String getAssetsDir(Context context) {
        return context.getCacheDir() + "/assets";
    }

    public static boolean hasAssets(Context context) {
        // Checks only that the directory exists, not that a Version file or any content is in it.
        return new File(getAssetsDir(context)).exists();
    }

    /**
     * Gives -1 on a short read or an IOException, which cannot be told apart from stored bytes FF
     * FF FF FF.
     */
    public static int readVersion(Context context) {
        byte[] bArr = new byte[4];
        try {
            if (context.getAssets().open("icon.7z").read(bArr, 0, 4) != 4) {
                return -1;
            }
            // ByteBuffer reads big-endian: bytes 00 00 01 02 give 258.
            return ByteBuffer.wrap(bArr).getInt();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static boolean writeVersion(String str, byte[] bArr) {
        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            fileOutputStream = new FileOutputStream(str + "/Version");
            fileOutputStream.write(bArr);
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // A failed close also reports false, even if the write went through.
                    written = false;
                }
            }
        }
        return written;
    }
}
