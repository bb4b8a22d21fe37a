/*
 * On resume, reads two byte counts from the disk usage store, formats each with binary units into
 * a one- or two-line text, and shows it under the disk usage label. The intent it exposes always
 * opens the internal storage settings.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest;

import app.db.DiskUsageStore;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

/**
 * ストレージ使用量のGadget.
 */
public class DiskUsageRequestGadget extends SupporterGadget {
  public DiskUsageRequestGadget(Context context) {
    super(context);
  }

  @Override
  public void onResume() {
    Long freeInternalBytes = DiskUsageStore.getUsedBytes(getContext(), 5);
    Long freeSdCardBytes = DiskUsageStore.getUsedBytes(getContext(), 6);

    String usage = "";
    if (freeInternalBytes != null) {
      usage = "本体 " + FormatUtils.formatBytesBinary(freeInternalBytes);
    }
    else {
      // When the first count is missing, the text starts with "-". The second line is added
      // whenever the second count exists, giving for example "-\nSD …" or "本体 …\nSD …".
      usage = "-";
    }
    if (freeSdCardBytes != null) {
      usage += "\n" +"SD " + FormatUtils.formatBytesBinary(freeSdCardBytes);
    }

    RemoteViews rv =
        RemoteViewsProvider.createTitled(getContext(),
            null,
            "",
            getContext().getString(R.string.label_disk_usage),
            null,
            usage);
    setViews(rv, getContext().getString(R.string.label_disk_usage), usage);
  }

  @Override
  public Intent getIntent() {
    return new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
  }

  @Override
  public String getGadgetName() {
    return "DiskUsageRequest";
  }
}
