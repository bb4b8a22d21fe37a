/*
 * Removes the system splash view only when the fade it listens to ends, so the splash stays
 * visible until LauncherActivity.animateSplashExit's fade completes.
 */
package jp.co.welrirel.android.emopar.preference;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.window.SplashScreenView;

class SplashExitListener extends AnimatorListenerAdapter {
    final LauncherActivity activity;
    final SplashScreenView splashView;

    SplashExitListener(LauncherActivity activity, SplashScreenView splashView) {
        this.activity = activity;
        this.splashView = splashView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        splashView.remove();
    }
}
