/*
 * Runs a download of a URL on a DownloadTask, waits for it and returns its KeyValue, turning bad
 * input and task failures into status codes.
 */
package app.download;

import api.KeyValue;

import android.content.Context;

import java.util.concurrent.ExecutionException;

public class DownloadClient
{

  private Context context;

  public DownloadClient(Context context)
  {

    this.context = context;

  }

  public KeyValue download(String url)
  {

    // A null context or URL gives a null value with status -43, and no task is started.
    if (this.context == null || url == null)
    {

      return new KeyValue(null, -43L);

    }
    else
    {

      DownloadTask task = new DownloadTask(this.context);

      KeyValue keyValue = null;

      try
      {

        // get() blocks the calling thread until doInBackground has finished and returns its
        // result.
        keyValue = task.execute(new String[] { "download", url }).get();

      }
      catch (InterruptedException e)
      {

        e.printStackTrace();

        // An interrupted wait and an exception thrown inside the task both give status -4.
        keyValue = new KeyValue(null, -4L);

      }
      catch (ExecutionException e)
      {

        e.printStackTrace();

        keyValue = new KeyValue(null, -4L);

      }

      return keyValue;

    }

  }

}
