package android.media;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the hidden remote-control display interface of older Android platforms, through
 * which AudioManager handed the playing client's metadata and playback state to a registered
 * display. Android 15 has neither the interface nor AudioManager's registerRemoteControlDisplay,
 * so the reflective lookup of MusicInfoCatcher finds no method and registers nothing.
 */
public interface IRemoteControlDisplay extends IInterface {
    void setCurrentClientId(int clientGeneration, PendingIntent clientMediaIntent, boolean clearing);

    void setEnabled(boolean enabled);

    void setPlaybackState(int generationId, int state, long stateChangeTimeMs, long currentPosMs, float speed);

    void setTransportControlInfo(int generationId, int transportControlFlags, int posCapabilities);

    void setMetadata(int generationId, Bundle metadata);

    void setArtwork(int generationId, Bitmap artwork);

    void setAllMetadata(int generationId, Bundle metadata, Bitmap artwork);

    abstract class Stub extends Binder implements IRemoteControlDisplay {
        private static final String DESCRIPTOR = "android.media.IRemoteControlDisplay";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
