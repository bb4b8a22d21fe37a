/*
 * Debug item that looks for a storage volume outside the emulated storage among the app's external
 * file directories, then shows a toast saying whether one was found.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

public class ExternalStorageUsage extends DebugItem {
    private Context context;

    public ExternalStorageUsage(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Takes the first app directory not under /storage/emulated/ and keeps its first two path
     * segments, so "/storage/ABCD-1234/Android/data/…" gives "/storage/ABCD-1234". Returns null
     * when every entry is null or emulated.
     */
    private String getExternalStorageRoot() {
        String external_storagpath=null;
        //ストレージのパスを取得
        File[] pathlist = context.getExternalFilesDirs(null);
        for (File ea : pathlist) {
            // 使用できないストレージはnullになる
            if (ea == null) {
                continue;
            }
            String ea_str = ea.getAbsolutePath();
            if (!ea_str.startsWith("/storage/emulated/")) {
                String[]external_storage_splitpath = ea_str.split("/");
                external_storagpath = "/"+external_storage_splitpath[1]+"/"+external_storage_splitpath[2];
                break;
            }
        }
        return external_storagpath;
    }

    @Override
    public String getTitle() {
        return "外部ストレージ使用量";
    }

    @Override
    public String getKey() {
        return "ExternalDiskUsage";
    }

    @Override
    public void showDialog() {
        // The message shown depends only on whether a root path was found.
        String root=getExternalStorageRoot();
        if(root!=null){
            Toast.makeText(getContext(),"外部ストレージ使用量の優先度を上げました",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(),"外部ストレージがありません",Toast.LENGTH_SHORT).show();
        }

    }
}
