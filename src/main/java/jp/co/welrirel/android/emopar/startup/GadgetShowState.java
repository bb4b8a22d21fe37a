package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;

import app.speech2.MediaPlayerWrapper;

/**
 * Plays the startup pages' start sound and blocks the calling thread until it ends.
 */
final class GadgetShowState {

    private GadgetShowState() {
    }

    /**
     * Plays the sound at uri on the given stream and waits for its completion or error. Returns at
     * once when the player cannot start it.
     */
    static void playAndWait(Context context, int streamType, Uri uri) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        MediaPlayerWrapper player = new MediaPlayerWrapper(context);
        player.setStreamType(streamType);
        player.setCallback(new MediaPlayerWrapper.PlaybackCallback() {
            @Override
            public void onCompleted() {
                done.countDown();
            }

            @Override
            public void onError() {
                done.countDown();
            }
        });
        if (player.playUri(uri.toString(), uri)) {
            done.await();
        }
    }
}
