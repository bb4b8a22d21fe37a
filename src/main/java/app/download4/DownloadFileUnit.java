/*
 * Collects DownloadFileInfo entries that are newer than the version stored for their type and
 * turns them into DownloadRequest objects that point into a download folder under the app cache
 * directory. Entries are grouped by type and then by version in sorted maps, so both the list and
 * the requests come out ordered by type name and then by ascending version.
 */
package app.download4;

import app.download2.DownloadRequest;
import app.util.DebugLog;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DownloadFileUnit {
    private Context context;
    /**
     * Maps each type string to a TreeMap from Integer version to DownloadFileInfo; a second entry
     * with the same type and version replaces the first.
     */
    private TreeMap files;

    public DownloadFileUnit(Context context) {
        this.context = context;
        files = new TreeMap();
    }

    public void add(DownloadFileInfo item) {
        int version = FileDownloadManager.getInstance(context).getVersion(item.getType());
        DebugLog.debugLog("DownloadFileUnit", "add() name=" +
                item.getFileName() + ", type=" + item.getType() +
                ", version=" + item.getVersion() + ", db=" + version);

        // The stored version is -1 when the type has no row, so any non-negative version of a new
        // type is kept; with a stored version of 3, an item of version 3 is dropped and one of
        // version 4 is kept.
        if (version < item.getVersion()) {
            TreeMap dict = (TreeMap)files.get(item.getType());
            if (dict == null){
                dict = new TreeMap();
                dict.put(item.getVersion(), item);
                files.put(item.getType(), dict);
            } else {
                dict.put(item.getVersion(), item);
            }
        }
    }

    public void clear() {
        files.clear();
    }

    /**
     * An entry whose URL cannot be parsed is logged and left out, so the array can be shorter than
     * getDownloadList.
     */
    public DownloadRequest[] getDownloadParams() {
        ArrayList<DownloadRequest> downloadParams = new ArrayList<>();

        for (Object file : getDownloadList()) {
            DownloadFileInfo item = (DownloadFileInfo) file;
            DebugLog.debugLog("DownloadFileUnit", "getDownloadDataParam() name=" +
                    item.getFileName() + ", type=" + item.getType() +
                    ", version=" + item.getVersion() + ", url=" + item.getUrl());

            try {
                downloadParams.add(new DownloadRequest(new URL(item.getUrl()),
                        getDownloadPath() + "/" + item.getFileName(), item.getSize(), null));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return downloadParams.toArray(new DownloadRequest[downloadParams.size()]);
    }

    public List getDownloadList() {
        List downloadList = new ArrayList();
        for (Object o : files.keySet()) {
            String key = (String) o;
            TreeMap dict = (TreeMap) files.get(key);
            for (Object o2 : dict.keySet()) {
                Integer version = (Integer) o2;
                DownloadFileInfo info = (DownloadFileInfo) dict.get(version);
                downloadList.add(info);
            }
        }
        return downloadList;
    }

    public String getDownloadPath() {
        // Each request's target is this folder joined with the entry's file name.
        return context.getCacheDir().getPath() + "/" + "download";
    }
}
