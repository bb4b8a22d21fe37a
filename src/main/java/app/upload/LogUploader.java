/*
 * Collects log files into a zip and hands it to ZipUploader together with a header that identifies
 * the device. The device ID and line number come from TelephonyManager and go into the header and
 * the zip file name. Paths that are missing or fail validation are dropped. The caller's listener
 * receives the uploader's progress and result callbacks unchanged.
 */
package app.upload;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.util.DebugLog;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogUploader
{
  public static interface UploadListener
  {
    public void onProgress(int progress);

    public void onResult(UploadResult ret, String path, String msg);
  }

  public void upload(Context context, List<String> logPathList, final UploadListener listener)
  {

    String telNum = null;
    String imei = null;

    // A SecurityException is only printed, so the upload goes on with null identifiers, which
    // appear as null in the file name; any other failure reports SYSTEM_ERROR to the listener and
    // stops.
    try
    {
      TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      telNum = tel.getLine1Number();
      imei = tel.getDeviceId();
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      DebugLog.logError("EmopaUpload", e.getMessage());
      listener.onResult(UploadResult.SYSTEM_ERROR, "", "IMEIの取得に失敗しました");
      return;
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.US);
    UploadHeader uploadHeader = new UploadHeader(context, imei, telNum);

    uploadHeader.addField("FileName",
        dateFormat.format(new Date()) + "_" + imei + "_" + telNum + ".zip");
    uploadHeader.addField("Dir", "Emopa");
    uploadHeader.addField("Pass", PasswordBuilder.build(new char[] {}));
    uploadHeader.addField("AppName", "emopa");
    uploadHeader.addField("", "13.2.13");
    uploadHeader.addField("LogType", "emopa");

    List<ZipSource.Source> srcList = new ArrayList<ZipSource.Source>();
    for (String path : logPathList)
    {
      File file = new File(path);
      if (!file.exists())
      {
        continue;
      }
      // A negative size limit makes validate resolve the source at once, so ZipSource counts these
      // files when it is built; the Log prefix becomes the Log/ folder in the archive.
      ZipSource.Source src = new ZipSource.Source(file, null, "Log", -1);
      UploadStatus status = src.validate();
      if (status.code == 0)
      {
        srcList.add(src);
      }
    }

    ZipSource.Source[] srcArray = new ZipSource.Source[srcList.size()];
    srcList.toArray(srcArray);

    ZipSource source = new ZipSource(srcArray);

    try
    {
      // If creating or starting the uploader fails, the error is only printed and the listener
      // receives no result.
      new ZipUploader(uploadHeader, source, new URI[0], new ZipUploader.UploadListener()
      {

        @Override
        public void onProgress(int progress)
        {
          listener.onProgress(progress);
        }

        @Override
        public void onResult(UploadResult ret, String path, String msg)
        {

          listener.onResult(ret, path, msg);
        }
      }, context).start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return;
  }
}
