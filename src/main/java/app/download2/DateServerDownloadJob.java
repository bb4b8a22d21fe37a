/*
 * Base for jobs that fetch one URL. doDownload builds an HttpRequest through createJob from
 * getUrl, getRequestTag and getRequestFilter, then runs it with readStream as the body handler.
 * The class also formats and parses yyyyMMdd dates using the US locale and the default time zone.
 */
package app.download2;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import app.download3.ContentsCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateServerDownloadJob extends ContentDownloadJob {
    protected final Context context;

    public DateServerDownloadJob(Context context, ContentsCallback listener) {
        super(listener);
        this.context = context;
    }

    @Override
    protected boolean doDownload() {
        // Tag and filter are null unless a subclass overrides their getters.
        HttpRequest job = createJob(getRequestTag(), getRequestFilter());
        // No request, from a null or malformed URL, counts as a failed download.
        if (job != null) {
            return job.request();
        }
        return false;
    }

    protected String formatDate(long time) {
        return formatDateWith(time, "yyyyMMdd");
    }

    protected String formatDateWith(long time, String format) {
        // A new formatter is made on each call, so no formatter state is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(new Date(time));
    }

    protected String getRequestTag() {
        return null;
    }

    protected DownloadFilter getRequestFilter() {
        return null;
    }

    protected HttpRequest createJob(String tag, DownloadFilter filter) {
        try {
            String url = getUrl();
            // A null URL gives no request at all rather than an exception.
            if (url != null) {
                return new HttpRequest(getContext(), getName(), new URL(url), tag, filter, this::readStream);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected abstract String getUrl();

    protected abstract boolean readStream(InputStream in) throws IOException;

    protected long parseDate(String dateString) {
        return parseDateWith(dateString, "yyyyMMdd");
    }

    protected long parseDateWith(String dateString, String format) {
        // 0 stands for both an empty or null input and text that cannot be parsed.
        long result = 0;
        try {
            if (!TextUtils.isEmpty(dateString)) {
                SimpleDateFormat format2 = new SimpleDateFormat(format, Locale.US);
                // parse reads from the start of the string and ignores any trailing text after a
                // valid date.
                Date parsedDate = format2.parse(dateString);
                result = parsedDate.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public String toString() {
        // Calls getUrl, so subclasses must be able to answer it at any time.
        return getName() + " " + getUrl();
    }
}
