/*
 * Plays a timed store-demo sequence of two picture cards and three spoken lines, with an overlay
 * gadget view shown between the cards. onCreate builds the speech texts from the launching intent
 * and enters STATE_IDLE. From there, each step either posts delayed work on handler or waits for
 * the speaker's onDone, which moves state forward by one. The steps run FADE_IN, IMAGE1, SWIPE,
 * IMAGE2 and END, speaking texts 0, 1 and 2 and pushing gadget views 1 and 2 from the intent's
 * parallel lists. onPause cancels all pending work and nulls speakTexts, so the next onResume goes
 * straight to STATE_END.
 */
package jp.co.welrirel.android.emopar.startup.storedemo;

import app.device.WallpaperBitmapKt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.character.AssetsExpandedCharacter;
import app.character.CharacterFile;
import app.character.ScenarioConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.util.DebugLog;

import app.home.AnimationSequence;

import app.background.ScreenAnimator;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;
import jp.co.welrirel.android.emopar.startup.StartupServiceSpeaker;
import jp.co.welrirel.android.emopar.startup.VoiceEngine;

/**
 * 音声起動設定_店頭動画（試聴）
 */
public class TormeVanTryActivity extends FullScreenActivityGadgetView {
    private static final String TAG = "TormeVanTryActivity";

    /**
     * The values must stay consecutive because onDone and hideAndAdvance move on by adding one to
     * state, so reordering them changes the sequence.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_FADE_IN = 1;
    private static final int STATE_IMAGE1 = 2;
    private static final int STATE_SWIPE = 3;
    private static final int STATE_IMAGE2 = 4;
    private static final int STATE_END = 5;

    /**
     * prepareAudio hands these raw resources to the speaker for steps 0 and 2, while step 1 speaks
     * with the character exactly as built from assets.
     */
    private static final int RESOURCE_VOICE1 = R.raw.vp_30_106_6;   // 音声メッセージ1
    private static final int RESOURCE_VOICE2 = R.raw.vp_30_107_6;   // 音声メッセージ2

    // View
    private View mPictureView;                                      // 画像
    LinearLayout contentLayout;
    LinearLayout footerLayout;
    private View decorView;
    private Button actionButton;

    // 変数
    private Handler handler;
    /**
     * This is created in onCreate only when extra_words yields at least one text, and otherwise it
     * stays null.
     */
    private StartupServiceSpeaker speaker;
    private ScreenAnimator wakeupManager;
    private int state = STATE_IDLE;
    /**
     * Holds one volume-wrapped entry per word, and prepareAudio reads indexes 0 to 2. It becomes
     * null after onPause, which onResume and prepareAudio take as the signal to end.
     */
    private ArrayList<String> speakTexts;

    /**
     * Indexed with charaIndex - 1, so extra_chara is treated as 1-based: a value of 2 selects the
     * second id from getCharacterIds.
     */
    private String[] characterNames;

    // キャラ番号
    private int charaIndex = 0;
    //スリープモード解除時の時間
    private Calendar calendar;
    private boolean speakFlag;
    /**
     * Read at the same indexes as speakTexts. It stays null when extra_vivid is missing, and then
     * prepareAudio ends the demo instead of speaking.
     */
    private ArrayList<String> vividLabels;
    private ArrayList<String> vividExtras;
    /**
     * Parallel lists from the intent: sendRemoteView reads entry n of views, backgrounds and icons
     * together, where n is 0, 1 or 2.
     */
    private ArrayList<RemoteViews> remoteViews;
    private ArrayList<String> remoteBackgrounds;
    private ArrayList<Integer> remoteIcons;
    /**
     * The launching intent is reused as the carrier for every updateView call, so extras put in
     * one call persist into later ones.
     */
    private Intent intent;

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * ステートマネージャ
     *
     * 全画面表示モードを開始、停止し、トークを開始する。
     */
    private void changeState(int nextState) {
        // Runs the side effects of entering nextState. Timed steps are posted on handler so that
        // onPause can cancel all of them in one call.
        DebugLog.logError(TAG, "stateManager state=" + nextState);
        state = nextState;
        switch (nextState) {
            case STATE_IDLE:        {
                decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
                // 先頭メッセージ遅延付きで開始
                this.changeState(STATE_FADE_IN);
            }
            break;
            case STATE_FADE_IN:     {
                // The first card and voice 1 start two seconds after launch, and the move out of
                // FADE_IN then waits for that speech's onDone.
                handler.postDelayed(() -> showFirstImage(), 2000);
            } break;
            case STATE_IMAGE1:      {
                // IMAGE1 is entered from the first speech's onDone, and one second later the card
                // hides and state moves on to SWIPE.
                handler.postDelayed(() -> hideAndAdvance(), 1000);
            } break;
            case STATE_SWIPE: {
                // スワイプ
                // overlay表示
                prepareAudio(1);
                setupOverlay();
            } break;
            case STATE_IMAGE2: {
                // Both delays count from entering IMAGE2: the second card and voice start at 1 s
                // and gadget view 2 at 3 s. The second speech's onDone then moves to END.
                handler.postDelayed(() -> showSecondImage(), 1000);
                handler.postDelayed(() -> hideAndSendRemote(), 3000);
            } break;
            case STATE_END: {
                // END only releases the keep-screen-on flag, and nothing in this state calls
                // finish.
                clearKeepScreenOn();
            } break;
            default:
                sendRemoteView(0);
                break;
        }
    }

    private void showFirstImage() {
        prepareAudio(0);
        ((ImageView) mPictureView).setImageResource(R.drawable.letter_hello);
        mPictureView.setVisibility(View.VISIBLE);

    }

    private void hideAndAdvance() {
        mPictureView.setVisibility(View.INVISIBLE);
        this.changeState(state + 1);
    }

    private void showSecondImage() {
        prepareAudio(2);
        ((ImageView) mPictureView).setImageResource(R.drawable.letter_thankyou);
        mPictureView.setVisibility(View.VISIBLE);
    }

    private void hideAndSendRemote() {
        mPictureView.setVisibility(View.INVISIBLE);
        sendRemoteView(2);
    }

    /**
     * Starts the speech for step index 0, 1 or 2. For 0 and 2 it reads the matching raw resource
     * into memory and puts it, as the CharacterFile, into a copy of the character config that
     * keeps the name, pair, source and asset dir. For 1 it returns early after speaking with the
     * unmodified config. If speakTexts or vividLabels is null, the demo goes to STATE_END instead.
     */
    private void prepareAudio(int index) {
        int audioResId = 0;

        switch (index) {
            case 0:
                audioResId = RESOURCE_VOICE1;
                break;
            case 1: {
                if (speakTexts != null && vividLabels != null) {
                    startNextSpeak(speakTexts.get(index), null, vividLabels.get(index));
                } else {
                    changeState(STATE_END);
                }
            }
            return;
            case 2:
                audioResId = RESOURCE_VOICE2;
                break;
        }

        byte[] audioBinary = null;
        ByteArrayOutputStream outputStream;
        try {
            outputStream = new ByteArrayOutputStream();
            BufferedInputStream inputStream = new BufferedInputStream(getResources().openRawResource(audioResId));
            int size;
            // Reads in chunks sized by available() until that reports zero, and appends each read
            // to the byte buffer.
            while ((size = inputStream.available()) > 0) {
                byte[] buf = new byte[size];
                int read = inputStream.read(buf);
                outputStream.write(buf, 0, read);
            }
            inputStream.close();
            audioBinary = outputStream.toByteArray();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // charaIndex is 1-based here, the same as in startNextSpeak.
        ScenarioConfig src = new AssetsExpandedCharacter(this, characterNames[charaIndex - 1]).buildCharacter();
        ScenarioConfig customSrc = new ScenarioConfig(src.getName(), src.getPair(),
                new CharacterFile(null, audioBinary), src.getSource(), src.getAssetDir());
        if (speakTexts != null && vividLabels != null) {
            startNextSpeak(speakTexts.get(index), customSrc, vividLabels.get(index));
        } else {
            changeState(STATE_END);
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void sendRemoteView(int state) {
        DebugLog.logError(TAG, "setRemoteView:" + state);
        // Here state is an index into the three parallel lists, not a STATE_ constant: it is 1 for
        // the overlay and 2 after the second card.
        intent.putExtra("ExtraGadgetView", remoteViews.get(state));
        intent.putExtra("ExtraBackgroundAssets", remoteBackgrounds.get(state));
        intent.putExtra("ExtraIconPreset", remoteIcons.get(state));
        // This extra is set only while the current view uses the clear icon.
        if (R.drawable.clear == remoteIcons.get(state)) {
            intent.putExtra("ExtraShowCategoryIcon", true);
        } else {
            // Removing the flag matters because intent is reused, so a flag set by an earlier call
            // would otherwise carry over.
            intent.removeExtra("ExtraShowCategoryIcon");
        }
        super.updateView(intent);
    }

    /**
     * Wraps the single text and the single vivid label in one-element lists and passes them to the
     * speaker together with speakFlag. When speakData is null, the character for charaIndex is
     * rebuilt from assets. The speaker's onDone is what later advances the state.
     */
    private void startNextSpeak(String speakText, ScenarioConfig speakData, String vivid) {
        DebugLog.debugLog(TAG, "startNextSpeak():" + speakText);
        ArrayList<String> speaks = new ArrayList<>();
        speaks.add(speakText);
        ScenarioConfig src = speakData != null ? speakData : new AssetsExpandedCharacter(this,
                characterNames[charaIndex - 1]).buildCharacter();

        ArrayList<String> list = new ArrayList<>();
        list.add(vivid);
        speaker.setSpeakData(src, speaks, list, speakFlag);
        speaker.speakViaService("", false);
    }


    /**
     * Shows the moment passed in extra_time rather than the current time, as a date with weekday
     * plus an HH:mm time in the default locale.
     */
    private void updateClock() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日(E)", Locale.getDefault());
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        ((TextView) findViewById(R.id.clock_date)).setText(dateFormat.format(calendar.getTime()));
        ((TextView) findViewById(R.id.clock_time)).setText(timeFormat.format(calendar.getTime()));
    }

    private void onCloseClicked(View v) {
        DebugLog.debugLog(TAG, "onClick() mCloseButton");
        finish();
    }

    /**
     * Switches the screen to the overlay phase: immersive full screen, the wallpaper as background
     * when it loads, the content and footer hidden, and gadget view 1 sent. The close button
     * appears one second later.
     */
    private void setupOverlay() {

        this.wakeupManager = ScreenAnimator.getInstance(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        this.initHelpers();

        // Hide the nav bar and status bar
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        Bitmap wallpaperImage = WallpaperBitmapKt.loadWallpaperBitmap(getApplicationContext());
        if (wallpaperImage != null) {
            decorView.setBackground(new BitmapDrawable(getResources(), wallpaperImage));
        }

        // These extras are put before sendRemoteView(1) so that update carries them, and they stay
        // on the intent for view 2.
        intent.putExtra("ExtraShowReason", GadgetViewer.ShowReason.SPEAK.toString());
        intent.putExtra("ExtraSpeakType", "");
        contentLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        View closeView = findViewById(R.id.close_button);
        closeView.setOnClickListener(v -> TormeVanTryActivity.this.onCloseClicked(v));
        sendRemoteView(1);
        // closeView was hidden in onCreate, and because this delayed show is posted on handler,
        // onPause can cancel it.
        handler.postDelayed(() -> showView(closeView), 1000);
    }

    @Override
    protected void checkKeyguard() {
        // 解除しない
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_play);

        intent = getIntent();
        // When the extras are absent, charaIndex defaults to 0 and volume to -1. A volume of zero
        // or below adds no volume tag.
        charaIndex = intent.getIntExtra("extra_chara", 0);
        String[] words = intent.getStringArrayExtra("extra_words");
        int volume = intent.getIntExtra("extra_volume", -1);

        characterNames = CharacterRepositoryProvider.getInstance(this).getCharacterIds();
        remoteViews = intent.getParcelableArrayListExtra("extra_views");
        remoteBackgrounds = intent.getStringArrayListExtra("extra_backgrounds");
        remoteIcons = intent.getIntegerArrayListExtra("extra_icons");
        DebugLog.logError(TAG, "mRemoteViews length = " + remoteViews.size() + ", " + remoteBackgrounds.size() + ", " + remoteIcons.size());

        findViewById(R.id.close_button).setVisibility(View.GONE);
        findViewById(R.id.emotional_sound_iv).setVisibility(View.GONE);

        handler = new Handler();

        mPictureView = findViewById(R.id.picture_iv);

        contentLayout = findViewById(R.id.gadget_content);
        contentLayout.setVisibility(View.VISIBLE);
        footerLayout = findViewById(R.id.gadget_footer);
        footerLayout.setVisibility(View.VISIBLE);

        // インテントからスリープモード解除時の時間を取得
        calendar = (Calendar) intent.getSerializableExtra("extra_time");
        updateClock();

        speakTexts = new ArrayList<>();
        // For example, volume 80 and a word w give <vtml_volume value="80"> followed by
        // formatSpeakText(w) and </vtml_volume>.
        for (String word : words) {
            StringBuilder buf = new StringBuilder();
            if (volume > 0) {
                buf.append("<vtml_volume value=\"").append(volume).append("\">");
            }
            buf.append(TryActivity.formatSpeakText(this, word));
            if (volume > 0) {
                buf.append("</vtml_volume>");
            }
            speakTexts.add(buf.toString());
        }
        if (speakTexts.size() > 0) {
            speaker = new StartupServiceSpeaker(this, new VoiceEngine.Listener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onDone() {
                    DebugLog.debugLog(TAG, "onSpeakEnd()");
                    // Posted to handler so the state change runs on the thread that created it in
                    // onCreate, and so onPause can drop it.
                    handler.post(() -> advance());
                }

                @Override
                public void onError(String s) {
                }

                private void advance() {
                    // Each finished speech moves one state forward: FADE_IN to IMAGE1, SWIPE to
                    // IMAGE2, and IMAGE2 to END.
                    changeState(state + 1);
                }
            });
        }
        this.keepScreenOn();

        // The first speech is posted two seconds out, so vividLabels, which is read at the end of
        // onCreate, is set before prepareAudio uses it.
        this.changeState(STATE_IDLE);
        actionButton = findViewById(R.id.action_button);
        actionButton.setVisibility(View.GONE);

        Window window = getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // The flags are ORed into the current attributes so that existing window flags are kept.
        layout.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setAttributes(layout);

        window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.pressed_area_sky_color));

        AnimationSequence vivid = intent.getParcelableExtra("extra_vivid");
        if (vivid != null) {
            speakFlag = vivid.isEnabled();
            vividLabels = vivid.getNames();
            vividExtras = vivid.getTypes();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike onPause, this calls stop and drops the speaker reference.
        if (speakTexts != null) {
            speakTexts.clear();
            speakTexts = null;
        }
        if (speaker != null) {
            speaker.stop();
            speaker = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling speakTexts marks the run as over: onResume then sees null and goes to STATE_END,
        // so the demo does not restart.
        if (speakTexts != null) {
            speakTexts.clear();
            speakTexts = null;
        }
        if (speaker != null) {
            speaker.release();
        }
        if (handler != null) {
            // A null token removes every posted callback, including pending card, overlay,
            // close-button and advance steps.
            handler.removeCallbacksAndMessages(null);
        }
        clearKeepScreenOn();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate, speakTexts is still set, so the sequence carries on.
        if (speakTexts == null) {
            changeState(STATE_END);
        }
    }
}
