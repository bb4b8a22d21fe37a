import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Host fix: Robolectric's StorageManager throws on the hidden getVolumes, where a phone lists its
 * internal private volume. This shadow (robolectric.properties) lists that volume, mounted, at the
 * app's data directory; StorageStatsManagerShadow gives its sizes.
 */
@Implements(StorageManager.class)
public class StorageManagerShadow extends ShadowStorageManager {

    static File privateInternalPath() {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
    }

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        VolumeInfo volume = new VolumeInfo(VolumeInfo.ID_PRIVATE_INTERNAL, VolumeInfo.TYPE_PRIVATE, null, null);
        volume.state = VolumeInfo.STATE_MOUNTED;
        volume.path = privateInternalPath().getPath();
        return Collections.singletonList(volume);
    }
}
