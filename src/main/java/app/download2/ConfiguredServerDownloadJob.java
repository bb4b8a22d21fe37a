/*
 * Makes the date-server job's request an HttpsRequest built from getUrl. The request can carry a
 * value from getAuthHeader and the token field. Subclasses override getAuthHeader or call setToken
 * before the job runs, since both are read only when createJob builds the request.
 */
package app.download2;

import android.content.Context;

import app.download3.ContentsCallback;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class ConfiguredServerDownloadJob extends DateServerDownloadJob {
    protected String token = null;

    public ConfiguredServerDownloadJob(Context context, ContentsCallback listener) {
        super(context, listener);
    }

    @Override
    protected HttpRequest createJob(String tag, DownloadFilter filter) {
        try {
            // readStream is passed as a method reference, so the response body goes to the
            // subclass.
            HttpsRequest job = new HttpsRequest(getContext(), getName(), new URL(getUrl()), tag, filter, this::readStream);
            String tokenString = getAuthHeader();
            if (tokenString != null) {
                job.setToken(tokenString);
            }
            // When setToken has stored a value, it is handed to setRequestMethod on the request.
            if (token != null) {
                job.setRequestMethod(token);
            }
            return job;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected String getAuthHeader() {
        return null;
    }

    protected void setToken(String token) {
        this.token = token;
    }
}
