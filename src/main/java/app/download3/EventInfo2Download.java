package app.download3;

import android.content.Context;

import app.device2.Logger2;
import app.download2.ConfiguredServerDownloadJob;
import app.download2.ContentsDownloadManager;
import app.download2.ServerUrls;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * First step of the event download: reads the passphrase of the event files, then runs
 * EventInfo2ListDownloader for the prefectures in stations. Like the gourmet and spot downloads.
 */
public class EventInfo2Download extends ConfiguredServerDownloadJob {
    /**
     * Shared by the list and data jobs to choose the server.
     */
    public static boolean useStaging = false;

    private final ContentsCallback callback;
    private List<String> stations = null;

    public EventInfo2Download(Context context, ContentsCallback downloadCallback, ContentsCallback callback) {
        super(context, downloadCallback);
        this.callback = callback;
        setToken("GET");
    }

    /** The prefecture codes whose events are wanted. */
    public void setStations(List<String> stations) {
        this.stations = stations;
    }

    public List<String> getStations() {
        return stations;
    }

    @Override
    public String getName() {
        return "EventInfo2";
    }

    /**
     * Null until the prefecture codes are set.
     */
    @Override
    protected String getUrl() {
        if (stations == null) {
            return null;
        }
        return ServerUrls.getBaseUrl(useStaging) + "text";
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        Logger2.debug("EventInfo2DownloadContents", "onCompleteDownload " + stations);
        InputStreamReader reader = new InputStreamReader(new BZip2CompressorInputStream(in));
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[256];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            text.append(buffer, 0, n);
        }
        reader.close();
        String passphrase = text.toString().replace("\n", "");
        List<String> entries = stations == null ? null : new ArrayList<>(stations);
        new EventInfo2ListDownloader(getContext(), passphrase, entries,
                ContentsDownloadManager.getInstance(getContext()), callback).executeWith(getContext());
        return true;
    }
}
