package jp.co.welrirel.android.emopar.startup.storedemo;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.character.AssetsExpandedCharacter;
import app.character.CharacterFile;
import app.character.ScenarioConfig;
import app.home.AnimationSequence;
import app.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.startup.StartupServiceSpeaker;
import jp.co.welrirel.android.emopar.startup.VoiceEngine;

public class VoiceSearchTryActivity extends FragmentActivity {
    /**
     * CALL_CHARACTER is one-based into the character id list. CALL_WORDS must carry at least three
     * lines, because the steps read indices 0 to 2.
     */
    static final String CALL_CHARACTER = "extra_chara";
    public static final String CALL_WORDS = "extra_words"; //文字列の配列
    public static final String CALL_TIME = "extra_time"; //カレンダーオブジェクト
    public static final String CALL_VOLUME = "extra_volume";

    private static final String TAG = "VoiceSearchTryActivity";

    private int state = 0;
    private Handler handler;
    private StartupServiceSpeaker speechPlayer;
    private ArrayList speakTexts;
    private ArrayList vividTexts;
    private boolean vividEnabled;
    private ViewPager viewPager;
    private int characterId = 0;
    private String[] characterNames;
    private Calendar time;
    /**
     * Last page the pager settled on, or -1 after resetPage until the pager next settles.
     */
    private int currentPage;
    private View iconView;
    private ImageView imageView;
    LinearLayout topLayout;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {
            // Counts a page only once scrolling has stopped at a pixel offset of 0. Midway through
            // a swipe from page 1 to 2, position stays 1 with a nonzero offset, so nothing is
            // recorded.
            if (currentPage != position && positionOffsetPixels == 0) {
                currentPage = position;
            }
        }

        @Override
        public void onPageSelected(int position) {
        }
    };
    View.OnTouchListener touchListener = (view, event) -> isTouchBlocked(view, event);

    /** The demo's four pages, one caption each (voice_search_try_pages). */
    private final PagerAdapter pageAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // Fixed at four to match pages 0 to 3 used by setState; the string array needs at
            // least four entries.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            page.setText(getResources().getStringArray(R.array.voice_search_try_pages)[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    /**
     * Jumps to page 0 without animation and sets currentPage to -1 so the next settled page is
     * recorded.
     */
    private void resetPage() {
        currentPage = -1;
        viewPager.setCurrentItem(0, false);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showPageAt(int page, boolean mayResetPage) {
        // false scrolls to the page while a line plays; true settles on it at once.
        viewPager.setCurrentItem(page, !mayResetPage);
    }

    private void speakFirstLine() {
        BufferedInputStream inputStream = null;
        byte[] speechData = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            inputStream = new BufferedInputStream(getResources().openRawResource(2131820555));
            int available = inputStream.available();
            while (available > 0) {
                byte[] temp = new byte[available];
                int read = inputStream.read(temp);
                buffer.write(temp, 0, read);
                available = inputStream.available();
            }
            inputStream.close();
            speechData = buffer.toByteArray();
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ScenarioConfig original = new AssetsExpandedCharacter(
                this, characterNames[characterId - 1]).buildCharacter();
        ScenarioConfig modifiedScenario =
                new ScenarioConfig(original.getName(), original.getPair(),
                        new CharacterFile(null, speechData), original.getSource(),
                        original.getAssetDir());
        // Null lines after onPause, or a missing vivid extra, send the chain to state 7, which
        // only clears the screen-on flag.
        if(speakTexts == null || vividTexts == null) {
            setState(7);
        } else {
            startNextSpeak((String) speakTexts.get(1), modifiedScenario, (String) vividTexts.get(1));
        }
    }

    private void speakSecondLine() {
        BufferedInputStream inputStream = null;
        byte[] speechData = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            inputStream = new BufferedInputStream(getResources().openRawResource(2131820553));
            int available = inputStream.available();
            while (available > 0) {
                byte[] temp = new byte[available];
                int read = inputStream.read(temp);
                buffer.write(temp, 0, read);
                available = inputStream.available();
            }
            inputStream.close();
            speechData = buffer.toByteArray();
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ScenarioConfig original = new AssetsExpandedCharacter(
                this, characterNames[characterId - 1]).buildCharacter();
        ScenarioConfig modifiedScenario =
                new ScenarioConfig(original.getName(), original.getPair(),
                        new CharacterFile(null, speechData), original.getSource(),
                        original.getAssetDir());
        if(speakTexts == null || vividTexts == null) {
            setState(7);
        } else {
            startNextSpeak((String) speakTexts.get(2), modifiedScenario, (String) vividTexts.get(2));
        }
    }
    /**
     * Wraps one line and its vivid text in one-element lists, hands them to speechPlayer with the
     * vivid flag and starts playback. A null scenario uses the character's own voice from its
     * assets, and the line's end comes back through onDone set up in onCreate.
     */
    private void startNextSpeak(String text, ScenarioConfig modifiedScenario, String vividText) {
        DebugLog.debugLog(TAG, "startNextSpeak():" + text);
        ArrayList texts = new ArrayList();
        texts.add(text);
        if (modifiedScenario == null) {
            modifiedScenario = new AssetsExpandedCharacter(this, characterNames[characterId - 1]).buildCharacter();
        }
        ArrayList vivids = new ArrayList();
        vivids.add(vividText);
        speechPlayer.setSpeakData(modifiedScenario, texts, vivids, vividEnabled);
        speechPlayer.speakViaService("", false);
    }

    /**
     * Records the step and runs it. Step 0 posts step 1 at once, and steps 3 and 5 post the next
     * numbered step after a delay. Steps 1, 2 and 4 start a line and schedule page or image
     * changes, and step 6 falls through into the clearing shared by 7 and 8.
     */
    private void setState(int nextState) {
        DebugLog.logError(TAG, "stateManager state=" + nextState);
        state = nextState;
        switch (state) {
            case 0:
                resetPage();
                handler.post(() -> {
                    startStateOne();
                });
                break;
            case 1:
                if(speakTexts == null || vividTexts == null) {
                    setState(7);
                } else {
                    startNextSpeak((String) speakTexts.get(0), null, (String) vividTexts.get(0));
                    showPageAt(0, true);
                }
                break;
            case 2:
                showPageAt(1, false);
                handler.postDelayed(() -> {
                    showFirstImage();
                }, 2000);
                handler.postDelayed(() -> {
                    hideFirstImage();
                }, 4000);
                break;
            case 3:
                handler.postDelayed(() -> {
                    startStateFour();
                }, 100);

                break;
            case 4:
                handler.postDelayed(() -> {
                    speakThird();
                }, 1000);
                handler.postDelayed(() -> {
                    showSecondImage();
                }, 2100);
                handler.postDelayed(() -> {
                    hideSecondImage();
                }, 5000);
                break;
            case 5:
                handler.postDelayed(() -> {
                    startStateSix();
                }, 2000);
                break;
            case 6 :{
                // FIT_START pins the image to the top, and a top padding equal to the visible
                // frame's top keeps its edge below the status bar.
                imageView.setImageResource(2131231850);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setPadding(0, getStatusBarHeight(), 0, 0);
                // Read before animating. With a measured height of 1800 px, the image starts 1800
                // px below its place at 20% opacity and reaches its place fully opaque after 400
                // ms, with both parts running together in the set.
                float imgHeight = imageView.getHeight();
                AnimationSet set = new AnimationSet(true);
                TranslateAnimation anim1 = new TranslateAnimation(0, 0, imgHeight, 0);
                AlphaAnimation anim2 = new AlphaAnimation(0.2f, 1.0f);

                set.addAnimation(anim1);
                set.addAnimation(anim2);
                set.setDuration(400);

                imageView.startAnimation(set);
                iconView.setVisibility(View.INVISIBLE);
                topLayout.setVisibility(View.INVISIBLE);
                // fall through: 画面保持も解除する
            }
            case 7:
            case 8:
                clearKeepScreenOn();
                break;
            // Numbers past 8 land here and reset the pager to page 0.
            default:
                resetPage();
                break;
        }
    }
    // タッチイベントは消費しない
    private static boolean isTouchBlocked(View v, MotionEvent ev) {
        return false;
    }

    private void startStateOne() {
        setState(1);
    }

    private void showFirstImage() {
        speakFirstLine();
        ((ImageView) iconView).setImageResource(2131231835);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs 4 s into step 2: hides the icon and scrolls to page 2.
     */
    private void hideFirstImage() {
        iconView.setVisibility(View.INVISIBLE);
        showPageAt(2, false);
    }

    private void startStateFour() {
        showPageAt(2, true);
        setState(4);
    }

    private void speakThird() {
        speakSecondLine();
    }

    private void showSecondImage() {
        ((ImageView) iconView).setImageResource(2131231819);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs 5 s into step 4: hides the second icon and scrolls to page 3.
     */
    private void hideSecondImage() {
        iconView.setVisibility(View.INVISIBLE);
        showPageAt(3, false);
    }
    private void startStateSix() {
        showPageAt(3, true);
        setState(6);
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    /**
     * 画面生成時に呼び出される
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        // Reads the extras, builds the lines and the player, and sets up the pager before
        // setState(0) starts the chain, so everything the steps read is in place first.
        super.onCreate(paramBundle);
        setContentView(2131558825);
        Intent intent = getIntent();
        // Defaults to 0 when absent; the speech steps subtract one from it.
        characterId = intent.getIntExtra(CALL_CHARACTER, 0);
        String[] words = intent.getStringArrayExtra(CALL_WORDS);
        int volume = intent.getIntExtra(CALL_VOLUME, -1);
        // 設定したいキャラクタ

        characterNames = CharacterRepositoryProvider.getInstance(this).getCharacterIds();
        imageView = (ImageView)findViewById(2131363155);
        imageView.setVisibility(View.VISIBLE);

        handler = new Handler();
        iconView = findViewById(2131362442);
        topLayout = (LinearLayout) findViewById(2131362813);
        time = (Calendar) intent.getSerializableExtra(CALL_TIME);
        // As the other try screens: a positive volume wraps each line in a vtml_volume tag.
        speakTexts = new ArrayList();
        for (String word : words) {
            String text = TryActivity.formatSpeakText(this, word);
            // With volume 150, a formatted line X becomes <vtml_volume
            // value="150">X</vtml_volume>; 0 or the default -1 keeps X as is.
            speakTexts.add(volume > 0 ? "<vtml_volume value=\"" + volume + "\">" + text + "</vtml_volume>" : text);
        }
        // onReady and onError are left empty; only onDone drives the chain.
        speechPlayer = new StartupServiceSpeaker(this, new VoiceEngine.Listener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onError(String errorMessage) {
            }

            @Override
            public void onDone() {
                // Each line's end steps the state chain by one, on the main thread.
                handler.post(() -> setState(state + 1));
            }
        });
        // Read under the literal key extra_vivid; without it vividTexts stays null and step 1 goes
        // to state 7.
        AnimationSequence vividData = intent.getParcelableExtra("extra_vivid");
        if (vividData != null) {
            vividEnabled = vividData.isEnabled();
            vividTexts = vividData.getNames();
        }
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(pageListener);
        // touchListener returns false, so swipes still reach the pager.
        viewPager.setOnTouchListener(touchListener);
        // Stays on until step 6, 7 or 8 or onPause clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setState(0);
    }

    @Override
    protected void onDestroy() {
        // Stops the player for good and drops the image drawable; onPause only released the
        // player.
        super.onDestroy();
        if (null != speakTexts) {
            speakTexts.clear();
            speakTexts = null;
        }
        if (null != speechPlayer){
            speechPlayer.stop();
            speechPlayer = null;
        }
        if (null != imageView) {
            imageView.setImageDrawable(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Null lines mark the demo as interrupted, so onResume, and any speech step still reached,
        // go to state 7. Removing callbacks below cancels the timed steps.
        if (null != speakTexts) {
            speakTexts.clear();
            speakTexts = null;
        }
        if (null != speechPlayer){
            speechPlayer.release();
        }

        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        clearKeepScreenOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause, state 7 only clears the screen-on flag and leaves the pager where it
        // stopped.
        if(speakTexts == null){
            setState(7);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    /**
     * Top of the window's visible display frame, which is the height the status bar covers when it
     * shows; for example, a 63 px status bar gives 63.
     */
    public int getStatusBarHeight() {
        Rect r = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);

        return r.top;
    }
}
