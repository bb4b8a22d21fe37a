/*
 * Shows a gadget full screen. The RemoteViews, the animation types and an optional info
 * PendingIntent arrive as intent extras, both at creation and through onNewIntent, and
 * handleIntent applies whichever of them the intent carries. A new view replaces the contents of
 * the gadget container and starts a chain of animations, in which each end callback starts the
 * next one. The first slot of the scroll indicator offers the info action only while an info
 * intent is held, and the center key sends it. The activity closes on screen-off and on the back,
 * menu and F1 keys, and on destroy it sends a finished broadcast to its own package.
 */
package jp.co.welrirel.android.emopar.gripsupporter.overlay;

import jp.co.welrirel.android.emopar.R;
import app.util.DebugLog;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import indicator.ScrollIndicatorHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder.StringAnimationType;

/**
 * ガジェットを全画面で表示するためのアクティビティー
 */
public class GadgetActivity extends Activity {

    /**
     * Registered in onCreate for screen-off only, so turning the screen off closes the activity.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Set only when an intent carries the info extra, so it survives later intents that lack that
     * extra.
     */
    private PendingIntent mInfoIntent;

    /**
     * 指定された View の現在の Animation に適用された現在の Transformation を返します。<br>
     * @param view 対象のView
     * @return Transformation
     */
    private Transformation getTransformation(View view) {
        Animation anim = view.getAnimation();
        Transformation result = new Transformation();
        if (anim != null) {
            // Samples the running animation at the current uptime. Without an animation, the
            // Transformation keeps alpha 1 and an identity matrix.
            anim.getTransformation(SystemClock.uptimeMillis(), result);
        }
        return result;
    }

    /**
     * ガジェットアニメーション再生処理
     * @param animationType 指定されたアニメーションのタイプ
     */
    private void playAnimation(StringAnimationType animationType) {

        final View view = (FrameLayout)findViewById(R.id.gadget_view);
        Transformation t = getTransformation(view);

        // 項目別の情報をここへ格納する
        float[] values = new float[9];
        t.getMatrix().getValues(values);

        // Starting from the current alpha and scale lets the new animation continue from where the
        // view is now instead of jumping back to its start state.
        Animation anim = StringAnimationBuilder.createShowAnimation(animationType, t.getAlpha(), values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
        view.clearAnimation();
        view.startAnimation(anim);

    }

    private void handleIntent(Intent i) {

        // ガジェット表示処理が終了した場合は、アクティビティーを終了する
        if (i.getBooleanExtra("ExtraFinishActivity", false)) {
            finish();
            return;
        }

        // Returns before the view and indicator handling, so this intent only restarts the
        // animation on the view already shown.
        if (i.hasExtra("ExtraStartAfterAnimation")) {
            // ガジェット表示アニメーションが完了したら再生するアニメーションタイプを取得
            StringAnimationType after =
                    (StringAnimationType) i.getSerializableExtra("ExtraStartAfterAnimation");
            playAnimation(after);
            return;
        }

        RemoteViews views = i.getParcelableExtra("ExtraGadgetView");
        if (views != null) {
            // Inflates the RemoteViews into real views, and removeAllViews ensures the container
            // holds only the latest root.
            View root = views.apply(this, null);
            final FrameLayout view = (FrameLayout) findViewById(R.id.gadget_view);
            view.removeAllViews();
            view.addView(root);

            // アニメーションタイプを判別し、アニメーションリストを生成
            StringAnimationType anime = (StringAnimationType) i.getSerializableExtra("ExtraStringAnimation");
            List<Animation> animationList = StringAnimationBuilder.createAnimationList(anime);
            // The first element is taken without a check, so a non-null list must have at least
            // one animation.
            if (animationList != null) {
                // アニメーションリストの終端まで再生完了したかどうかの判別用
                final Iterator<Animation> iterator = animationList.iterator();
                final List<Animation> finished = new ArrayList<Animation>();
                // アニメーションリスナー定義
                AnimationListener listener = new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        DebugLog.debugLog("GadgetActivity", "animation start " + animation.toString());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        DebugLog.debugLog("GadgetActivity", "animation repeat " + animation.toString());
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        DebugLog.debugLog("GadgetActivity", "animation end " + animation.toString());

                        // 再生済のアニメーションは除外
                        if (finished.contains(animation)) {
                            // Each animation advances the chain at most once, even if its end
                            // callback is delivered again.
                            return;
                        }
                        finished.add(animation);

                        // 管理用のアニメーションリストに含まれないアニメーションは除外
                        if (!animationList.contains(animation)) {
                            // Only animations from this list advance the chain, since other
                            // animations may run on the same view.
                            return;
                        }

                        // 次のアニメーションがあるか
                        if (iterator.hasNext()) {
                            Animation anim = iterator.next();
                            DebugLog.debugLog("GadgetActivity", "go to next animation " + anim.toString());
                            // The same listener is attached to each next animation, so the chain
                            // continues until the iterator runs out.
                            anim.setAnimationListener(this);
                            view.startAnimation(anim);
                        } else {
                            DebugLog.debugLog("GadgetActivity", "finished animation " + animation.toString());
                        }
                    }
                };
                Animation anim = iterator.next();
                DebugLog.debugLog("GadgetActivity", "start animation " + anim.toString());
                anim.setAnimationListener(listener);
                view.startAnimation(anim);
            }
        }

        // Replaces the held info intent only when the extra is present.
        if (i.hasExtra("ExtraInfoIntent")) {
            mInfoIntent = i.getParcelableExtra("ExtraInfoIntent");
        }
        ScrollIndicatorHelper indicatorHelper = ScrollIndicatorHelper.from(getWindow());
        if (mInfoIntent != null) {
            // Slot 0 is shown with the info label only while there is an info intent to send;
            // otherwise its label is blanked and it is hidden.
            indicatorHelper.setLabelRes(0, R.string.call_info);
            indicatorHelper.setItemVisible(0, true);
        } else {
            indicatorHelper.setLabelText(0, "");
            indicatorHelper.setItemVisible(0, false);
        }

        indicatorHelper.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debugLog("GadgetActivity", "onCreate");
        setContentView(R.layout.gadget_activity);

        ScrollIndicatorHelper indicatorHelper = ScrollIndicatorHelper.from(getWindow());
        // Slot 1 is the close action; slots 2 to 4 are hidden, and handleIntent decides whether
        // slot 0 is shown.
        indicatorHelper.setLabelRes(1, R.string.function_close);
        indicatorHelper.setItemVisible(1, true);
        indicatorHelper.setLabelText(2, "");
        indicatorHelper.setItemVisible(2, false);
        indicatorHelper.setItemVisible(3, false);
        indicatorHelper.setItemVisible(4, false);
        indicatorHelper.setLabelRes(0, R.string.call_info);

        indicatorHelper.apply();

        handleIntent(getIntent());

        // Registered after handleIntent. A finish() there only requests closing, so onDestroy
        // still finds the receiver registered.
        registerReceiver(finishReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        DebugLog.debugLog("GadgetActivity", "onDestroy");
        // setPackage limits the finished broadcast to this app's own receivers.
        sendBroadcast(new Intent("jp.co.welrirel.android.intent.action.ActivityGadgetViewer.ACTION_FINISHED_ACTIVITY").setPackage(getPackageName()));
        finish();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            // Back is consumed here; the other keys fall through to the default handling.
            return true;
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_F1:
            finish();
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (mInfoIntent != null) {
                try {
                    // The info intent is sent and the activity closes, even if the send fails;
                    // without an info intent the center key does nothing here.
                    mInfoIntent.send();
                } catch (CanceledException e) {
                    e.printStackTrace();
                }
                finish();
            }
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.debugLog("GadgetActivity", "onNewIntent");
        super.onNewIntent(intent);
        handleIntent(intent);

        // Updated after handling, so later getIntent calls return the latest intent.
        setIntent(intent);
    }
}
