/*
 * Performs a URL request off the calling thread and reads the whole response body as text.
 * doInBackground passes its parameters to runRequest, which expects a request type and a URL,
 * opens the stream through CertHttpClient and returns either the text with status 0 or a null
 * value with a negative or stream-supplied code.
 */
package app.download;

import api.CertHttpClient;
import api.KeyValue;
import api.Logger2;
import api.StreamData;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class DownloadTask extends AsyncTask<String, Void, KeyValue>
{

  private Context context;

  protected DownloadTask(Context context)
  {

    this.context = context;

  }

  protected KeyValue runRequest(String... params)
  {

    // Anything other than exactly a type and a URL gives -43, as does an unknown type below.
    if (params.length != 2)
    {

      return new KeyValue(null, -43L);

    }

    String type = params[0];

    String url = params[1];

    StreamData stream = null;

    if ("download".equals(type))
    {

      // Both accepted types make the same request through openStream.
      stream = openStream(url);

    }
    else if ("upload".equals(type))
    {

      stream = openStream(url);

    }
    else
    {

      return new KeyValue(null, -43L);

    }

    // A nonzero length from the stream is treated as an error code and returned unchanged, with no
    // body read.
    if (stream.getLength() != 0)
    {

      Logger2.error("DataTask", "error : " + stream.getLength());

      return new KeyValue(null, stream.getLength());

    }

    // InputStreamReader decodes with the platform default charset.
    BufferedReader in = new BufferedReader(new InputStreamReader(stream.getStream()));

    StringBuilder builder = new StringBuilder("");

    String line = "";

    try
    {

      // readLine drops line endings, so every line, the last one included, is rejoined with a
      // single newline, and CRLF input comes back as LF.
      while ((line = in.readLine()) != null)
      {

        builder.append(line + "\n");

      }

      in.close();

      stream.getStream().close();

    }
    catch (IOException e)
    {

      e.printStackTrace();

      // A failure while reading or closing gives -23.
      return new KeyValue(null, -23L);

    }

    return new KeyValue(builder.toString(), 0L);

  }

  @Override
  protected KeyValue doInBackground(String... params)
  {

    return runRequest(params);

  }

  private StreamData openStream(String url)
  {

    return CertHttpClient.requestUrlWithAgent(this.context, BaseHelper.placeholder(), url, "");

  }

}
