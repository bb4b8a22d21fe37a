/*
 * Listens for music metadata and playback-state updates from the system audio service and forwards
 * them as "MusicInfo" events. onCatcherStart creates a RemoteDisplayListener and registers it with
 * AudioManager by reflection, and onCatcherStop unregisters the same instance. Of the listener's
 * callbacks, only setMetadata and setPlaybackState produce events, and both go through
 * sendMusicInfo. A metadata event carries -1 as its state, and a playback event carries null for
 * all three strings.
 */
package jp.co.welrirel.android.environment.catcher.music;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.IRemoteControlDisplay;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.lang.reflect.Method;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class MusicInfoCatcher extends AbstractCatcher {
	private RemoteDisplayListener remoteDisplay;

	/**
	 * Looks up the string stored under the decimal text of the int key, so the int metadata
	 * constant is turned into a string before the lookup; Bundle.getString gives null when that
	 * key is absent.
	 */
	private String getBundleText(Bundle bundle, int key) {
		return bundle.getString(Integer.toString(key));
	}

	@Override
	public int getCatcherType() {
		return 0;
	}

	public static String getCatcherName() {
		return "MusicInfo";
	}

	/**
	 * Packs the four values under fixed keys and dispatches them under the catcher name; callers
	 * pass -1 or null for whatever part their callback does not know.
	 */
	private void sendMusicInfo(int state, String artist, String title, String album) {
		Bundle extra = new Bundle();
		extra.putInt("PlayState", state);
		extra.putString("MusicArtist", artist);
		extra.putString("MusicTitle", title);
		extra.putString("MusicAlbum", album);
		dispatchEvent(getCatcherName(), extra);
	}

	// The register/unregister methods are hidden APIs, so they are called through reflection.
	private void registerOrUnregisterDisplay(AudioManager audio, RemoteDisplayListener listener, boolean isReg) {
		String methodName = (isReg ? "registerRemoteControlDisplay" : "unregisterRemoteControlDisplay");
		Method method = null;
		try {
			// Looks up a public method that takes a single IRemoteControlDisplay; if the lookup
			// throws, the trace is printed and method stays null.
			method = audio.getClass().getMethod(methodName, new Class<?>[]{IRemoteControlDisplay.class});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed lookup skips the call silently, so start and stop still return 0.
		if (method != null) {
			try {
				// A failure during invoke is printed, not rethrown.
				method.invoke(audio, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onCatcherStart() {
		AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// A new listener is created on every start. onCatcherStop unregisters whatever this field holds,
		// so it must stay the instance that was registered.
		remoteDisplay = new RemoteDisplayListener();
		registerOrUnregisterDisplay(audio, remoteDisplay, true);
		return 0;
	}

	@Override
	public int onCatcherStop() {
		AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// Unregisters the instance stored by the last onCatcherStart, then lets the base class
		// finish stopping.
		registerOrUnregisterDisplay(audio, remoteDisplay, false);
		super.onCatcherStop();
		return 0;
	}

	private class RemoteDisplayListener extends IRemoteControlDisplay.Stub {

		/**
		 * This callback, like the other empty ones, dispatches nothing.
		 */
		@Override
		public void setAllMetadata(int generationId, Bundle metadata, Bitmap currentClientGenerationId) {
		}

		@Override
		public void setArtwork(int generationId, Bitmap currentClientGenerationId) {
		}

		@Override
		public void setCurrentClientId(int clientGeneration, PendingIntent clientMediaIntent, boolean clearing) {
		}

		@Override
		public void setEnabled(boolean enabled) {
		}

		@Override
		public void setMetadata(int generationId, Bundle metadata) {
			// The album artist is reported as the artist.
			sendMusicInfo(-1,
					getBundleText(metadata, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
					getBundleText(metadata, MediaMetadataRetriever.METADATA_KEY_TITLE),
					getBundleText(metadata, MediaMetadataRetriever.METADATA_KEY_ALBUM));
		}

		@Override
		public void setPlaybackState(int generationId, int state, long stateChangeTimeMs, long currentPosMs, float speed) {
			// Playback updates carry only the state; all three text fields are null.
			sendMusicInfo(state, null, null, null);
		}

		@Override
		public void setTransportControlInfo(int generationId, int flags, int posCapabilities) {
		}
	}
}
