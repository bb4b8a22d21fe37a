import android.app.usage.StorageStatsManager;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.io.IOException;
import java.util.UUID;

/**
 * Host fix: Robolectric's StorageStatsManager answers fixed sizes for the internal volume. This
 * shadow (robolectric.properties) measures the volume that StorageManagerShadow lists, as a phone
 * measures /data; other volumes keep Robolectric's answers.
 */
@Implements(StorageStatsManager.class)
public class StorageStatsManagerShadow extends ShadowStorageStatsManager {

    @Implementation
    @Override
    protected long getTotalBytes(UUID storageUuid) throws IOException {
        if (StorageManager.UUID_DEFAULT.equals(storageUuid)) {
            return StorageManagerShadow.privateInternalPath().getTotalSpace();
        }
        return super.getTotalBytes(storageUuid);
    }

    @Implementation
    @Override
    protected long getFreeBytes(UUID storageUuid) throws IOException {
        if (StorageManager.UUID_DEFAULT.equals(storageUuid)) {
            return StorageManagerShadow.privateInternalPath().getUsableSpace();
        }
        return super.getFreeBytes(storageUuid);
    }
}
