/*
 * Opens a zip archive from one of several sources and unpacks it into a directory. The sources are
 * app assets, a content provider with a second provider and then assets as fallbacks, or a file in
 * storage. Most entry points hand the open stream to ZipDecryptor's extractZipTo, extractZip or
 * extractZipFiltered. extractProviderZipChecked and unzipFile use the local unzipStream instead. A
 * source that cannot be opened gives false rather than an exception, and Lite editions read only
 * from assets.
 */
package app.device;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import app.util.DebugLog;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class InternalContentConnector {
  /**
   * アセットフォルダから、Zipファイルを展開する。
   *
   * @param context コンテキスト
   * @param path アセット内のパス
   * @param output 解凍先のパス
   * @param isExecutable 実行権限を持たせるか否か
   * @return 展開に成功したら true, しなかったら false
   */
  public static boolean extractAssetZip(
      Context context, String path, String output, boolean isExecutable) {
    InputStream inputStream = null;
    try {
      // ACCESS_STREAMING hints sequential access, which fits a single forward pass through the
      // archive.
      inputStream = context.getResources().getAssets().open(path, AssetManager.ACCESS_STREAMING);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    // AssetManager.open either returns a stream or throws, so this branch is normally taken; the
    // stream is closed after extraction whatever its result, and a close failure is only logged
    // without changing the returned flag.
    if (inputStream != null) {
      boolean isExtracted =
          ZipDecryptor.extractZipTo(context, inputStream, output, isExecutable);
      try {
        inputStream.close();
      } catch (IOException e) {
        DebugLog.logErrorWithStack("InternalContentConnecter", "close error.", e);
      }
      return isExtracted;
    }
    return false;
  }

  /**
   * 指定したデータディレクトリ内のZipファイルを復号してそのまま展開する。
   *
   * @param context コンテキスト
   * @param path 復号元のパス
   * @param output 解凍先のパス
   * @return 展開に成功したら true, しなかったら false
   */
  public static boolean decryptFile(Context context, String path, String output) {
    InputStream inputStream = null;

    File file = new File(path);
    // A missing path returns false before any stream is opened.
    if (!file.exists()) {
      // ファイルが存在しない
      DebugLog.debugLog(
          "InternalContentConnecter", "getAndOpenEncryptedFIles File not found:" + path);
      return false;
    }
    // InputStreamに変換
    try {
      // If opening still fails, for example because the path is a directory, inputStream stays
      // null and the method falls through to return false.
      inputStream = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      DebugLog.debugLog("InternalContentConnecter", "getAndOpenEncryptedFIles FileNotFoundException");
    }

    boolean isExtracted = false;
    if (inputStream != null) {
      // extractZip takes no executable flag, unlike the other ZipDecryptor calls here.
      isExtracted = ZipDecryptor.extractZip(context, inputStream, output);
    }
    // クローズ
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        DebugLog.debugLog("InternalContentConnecter", "getAndOpenEncryptedFIles IOException");
      }
    }

    return isExtracted;
  }

  /**
   * コンテントプロバイダから、Zipファイルを展開する。
   *
   * @param context コンテキスト
   * @param path コンテントプロバイダ内のパス
   * @param output 解凍先のパス
   * @param isExecutable 実行権限を持たせるか否か
   * @return 展開に成功したら true, しなかったら false
   */
  public static boolean extractProviderZip(
      Context context, String path, String output, boolean isExecutable) {
    // The path is appended to the first provider's authority without escaping.
    Uri uri =
        Uri.parse(
            "content://jp.co.welrirel.android.emopar.provider.assetsfileprovider/"
                + path);
    InputStream inputStream = null;
    // Lite editions skip both providers and read straight from assets.
    if (EditionUtility.isLiteEdition(context)) {
      try {
        inputStream = context.getResources().getAssets().open(path, AssetManager.ACCESS_STREAMING);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    } else {
      try {
        // Other editions try the first provider, then the second, then assets, each step only
        // after the previous one threw FileNotFoundException. For example, if the first provider
        // lacks the file and the second has it, the second provider's stream is extracted and
        // assets are never opened.
        inputStream = context.getContentResolver().openInputStream(uri);
      } catch (FileNotFoundException e1) {
        // 取得できない場合は代替を探す
        DebugLog.debugLog("InternalContentConnecter", "fallback to internalcontent2.");
        Uri uri2 =
            Uri.parse(
                "content://jp.co.welrirel.android.emopar.provider.assetsfileprovider2/"
                    + path);
        try {
          inputStream = context.getContentResolver().openInputStream(uri2);
        } catch (FileNotFoundException e2) {
          DebugLog.debugLog("InternalContentConnecter", "fallback to assets.");
          try {
            inputStream =
                context.getResources().getAssets().open(path, AssetManager.ACCESS_STREAMING);
          } catch (IOException e) {
            e2.printStackTrace();
            return false;
          }
        }
      }
    }
    // ContentResolver.openInputStream can return null instead of throwing; that case gives false.
    if (inputStream != null) {
      boolean isExtracted =
          ZipDecryptor.extractZipTo(context, inputStream, output, isExecutable);
      try {
        inputStream.close();
      } catch (IOException e) {
        DebugLog.logErrorWithStack("InternalContentConnecter", "close error.", e);
      }
      return isExtracted;
    }
    return false;
  }

  /**
   * コンテントプロバイダから、Zipファイルを展開する。
   *
   * @param context コンテキスト
   * @param path コンテントプロバイダ内のパス
   * @param output 解凍先のパス
   * @param isExecutable 実行権限を持たせるか否か
   * @return 展開に成功したら true, しなかったら false
   */
  public static boolean extractProviderZipChecked(
      Context context, String path, String output, boolean isExecutable) {
    // Differs from extractProviderZip in two ways. When both providers fail it returns false
    // without trying assets. It also unpacks with the local unzipStream, which throws on entries
    // that resolve outside output and keeps existing files, instead of using ZipDecryptor.
    Uri uri =
        Uri.parse(
            "content://jp.co.welrirel.android.emopar.provider.assetsfileprovider/"
                + path);
    InputStream inputStream = null;
    boolean result = false;

    if (EditionUtility.isLiteEdition(context)) {
      try {
        inputStream = context.getResources().getAssets().open(path, AssetManager.ACCESS_STREAMING);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    } else {
      try {
        inputStream = context.getContentResolver().openInputStream(uri);
      } catch (FileNotFoundException e1) {
        DebugLog.debugLog("InternalContentConnecter", "fallback to internalcontent2.");
        Uri uri2 =
            Uri.parse(
                "content://jp.co.welrirel.android.emopar.provider.assetsfileprovider2/"
                    + path);
        try {
          inputStream = context.getContentResolver().openInputStream(uri2);
        } catch (final FileNotFoundException e) {
          return false;
        }
      }
    }
    if (inputStream == null) {
      return false;
    }
    // The finally closes the stream even when unzipStream throws SecurityException, which then
    // propagates to the caller.
    try {
      if (unzipStream(inputStream, output, isExecutable)) {
        result = true;
      }
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        DebugLog.logErrorWithStack("InternalContentConnecter", "close error.", e);
      }
    }

    return result;
  }

  /**
   * ファイルを解凍する。
   *
   * @param inputPath 解凍元のパス
   * @param outputDir 解凍先のパス
   * @param isExecutable 実行権限を付与する
   * @return 解凍に成功したら true, 失敗したら false;
   */
  public static boolean unzipFile(String inputPath, String outputDir, boolean isExecutable) {
    // Unpacks a plain zip file from storage through unzipStream; a missing file gives false.
    File file = new File(inputPath);
    if (!file.exists()) {
      return false;
    }
    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
    }
    boolean isUnzipped = false;
    if (inputStream != null) {
      isUnzipped = unzipStream(inputStream, outputDir, isExecutable);
    }
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return isUnzipped;
  }

  /**
   * Each entry path is canonicalised and must equal the canonical outputDir or start with it plus
   * a separator; otherwise SecurityException is thrown and entries already written stay on disk.
   * Example: with outputDir /data/x, entry ../y/a resolves to /data/y/a and is rejected. The
   * separator in the prefix test keeps /data/xy from passing as inside /data/x.
   */
  private static boolean unzipStream(
      InputStream inputStream, String outputDir, boolean isExecutable) {
    ZipInputStream zipStream = null;
    try {
      zipStream = new ZipInputStream(inputStream);
      ZipEntry zipEntry = null;
      String zipParent = new File(outputDir).getCanonicalPath();
      while ((zipEntry = zipStream.getNextEntry()) != null) {
        String entryName = zipEntry.getName();
        File canonicalFile = new File(zipParent, entryName);
        final String canonicalPath = canonicalFile.getCanonicalPath();
        if (!canonicalPath.equals(zipParent)
            && !canonicalPath.startsWith(zipParent + File.separator)) {
          throw new SecurityException(
              "Zip Traversal! " + canonicalPath + " vs " + zipParent);
        }

        // A directory entry is created when absent; a failed mkdirs aborts the whole extraction
        // with false.
        if (zipEntry.isDirectory()) {
          if (!canonicalFile.exists()) {
            if (!canonicalFile.mkdirs()) {
              return false;
            }
          }
        } else {
          // 既存のファイルは上書きしない
          if (canonicalFile.exists()) {
            // A rerun therefore only fills in missing files; the skipped entry's bytes are left
            // unread and the next getNextEntry moves past them.
            continue;
          }
          // Parents are created here because a file entry can come without, or before, the
          // directory entry for its folder.
          if (!canonicalFile.getParentFile().exists() && !canonicalFile.getParentFile().mkdirs()) {
            return false;
          }
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(canonicalFile);
            // Copies in 1 KB chunks until read returns -1 at the end of the entry. On a write
            // error the partial file is deleted, which matters because existing files are skipped
            // on later runs and would otherwise stay truncated.
            final byte[] buf = new byte[1024];
            int count = 0;
            while (0 < (count = zipStream.read(buf))) {
              fos.write(buf, 0, count);
            }
          } catch (IOException e) {
            e.printStackTrace();
            canonicalFile.delete();
            return false;
          } finally {
            if (fos != null) {
              try {
                fos.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
          // setExecutable(true) sets only the owner's execute bit, and its result is ignored.
          if (isExecutable) {
            canonicalFile.setExecutable(true);
          }
        }
        zipStream.closeEntry();
      }
      zipStream.close();
      // true is returned only after every entry has been processed; an IOException at any point
      // falls through to false.
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * データディレクトリ内のZipファイルを復号してコピーし、そのまま展開する。
   *
   * @param context コンテキスト
   * @param path 復号元のパス
   * @param output 解凍先のパス
   * @param isExecutable 実行権限を持たせるか否か
   * @return 展開に成功したら true, しなかったら false
   */
  public static boolean copyAndDecryptFile(
      Context context, String path, String output, boolean isExecutable) {
    InputStream inputStream = null;
    File tmpFile = null;

    File file = new File(path);
    if (!file.exists()) {
      // ファイルが存在しない
      DebugLog.debugLog(
          "InternalContentConnecter", "getAndOpenEncryptedFIles File not found:" + path);
      return false;
    }

    // ファイルコピー
    try {
      // The source is copied into a temp file in the cache directory, and extraction reads from
      // that copy rather than from path.
      tmpFile = File.createTempFile("copy", ".data", context.getCacheDir());
      FileUtility.copyFile(file, tmpFile);
    } catch (IOException e) {
      e.printStackTrace();
      // On a copy failure the partial temp file is removed before returning false.
      if (tmpFile != null) {
        tmpFile.delete();
      }
      return false;
    }

    // InputStreamに変換
    try {
      inputStream = new FileInputStream(tmpFile);
    } catch (FileNotFoundException e) {
      DebugLog.debugLog(
          "InternalContentConnecter", "getAndOpenEncryptedFiles FileNotFoundException");
    }

    boolean isExtracted = false;
    if (inputStream != null) {
      // extractZipFiltered receives the executable flag here, unlike extractZip in decryptFile.
      isExtracted = ZipDecryptor.extractZipFiltered(context, inputStream, output, isExecutable);
    }
    // クローズ
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        DebugLog.debugLog("InternalContentConnecter", "getAndOpenEncryptedFIles IOException");
      }
    }
    // 一時ファイル削除
    if (tmpFile.exists()) {
      tmpFile.delete();
    }

    return isExtracted;
  }

  /**
   * コンテントプロバイダから、復号をしつつファイルを展開する。
   *
   * @param context コンテキスト
   * @param path コンテントプロバイダ内のパス
   * @param output 解凍先のパス
   * @param isExecutable 実行権限を持たせるか否か
   * @return 展開に成功したら true, しなかったら false
   */
  public static boolean extractProviderAndDecrypt(
      Context context,
      String path,
      String output,
      boolean optionalIsTarget,
      boolean isExecutable) {
    // Uses the same source order and fallbacks as extractProviderZip, Lite editions reading only
    // from assets, but unpacks through ZipDecryptor.extractZipFiltered.
    Uri uri =
        Uri.parse(
            "content://jp.co.welrirel.android.emopar.provider.assetsfileprovider/"
                + path);
    InputStream inputStream = null;

    if (EditionUtility.isLiteEdition(context)) {
      try {
        inputStream = context.getResources().getAssets().open(path, AssetManager.ACCESS_STREAMING);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    } else {
      try {
        inputStream = context.getContentResolver().openInputStream(uri);
      } catch (FileNotFoundException e1) {
        // 取得できない場合は代替を探す
        DebugLog.debugLog("InternalContentConnecter", "fallback to internalcontent2.");
        Uri uri2 =
            Uri.parse(
                "content://jp.co.welrirel.android.emopar.provider.assetsfileprovider2/"
                    + path);
        try {
          inputStream = context.getContentResolver().openInputStream(uri2);
        } catch (FileNotFoundException e2) {
          DebugLog.debugLog("InternalContentConnecter", "fallback to assets.");
          try {
            inputStream =
                context.getResources().getAssets().open(path, AssetManager.ACCESS_STREAMING);
          } catch (IOException e) {
            e2.printStackTrace();
            return false;
          }
        }
      }
    }
    if (inputStream != null) {
      boolean isExtracted =
          ZipDecryptor.extractZipFiltered(
              context, inputStream, output, isExecutable);
      try {
        inputStream.close();
      } catch (IOException e) {
        DebugLog.logErrorWithStack("InternalContentConnecter", "close error.", e);
      }
      return isExtracted;
    }
    return false;
  }
}
