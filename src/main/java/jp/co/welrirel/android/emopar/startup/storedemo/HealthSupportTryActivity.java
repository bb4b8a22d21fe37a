/*
 * Plays a scripted store demo of a health feature as a timed state machine: a character speaks two
 * lines through a StartupServiceSpeaker while the inherited gadget view switches among four
 * prepared entries. onCreate reads the words, the volume, the character, the clock time and three
 * parallel lists of views, backgrounds and icon ids from the launch intent, then enters
 * STATE_DELAY. Handler delays and a slide animation drive the opening steps, and each end of
 * speech moves mState up by one. A fixed delay after STATE_SPEAK_AFTER reaches STATE_FINISH. The
 * switch has no STATE_HIDDEN case, so a resume after a pause, which sets that state, only shows
 * entry 0.
 */
package jp.co.welrirel.android.emopar.startup.storedemo;

import app.device.WallpaperBitmapKt;

import app.util.DebugLog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.character.AssetsExpandedCharacter;
import app.character.CharacterFile;
import app.character.ScenarioConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;
import jp.co.welrirel.android.emopar.startup.StartupServiceSpeaker;
import jp.co.welrirel.android.emopar.startup.VoiceEngine;

import app.home.AnimationSequence;

import app.background.ScreenAnimator;

/**
 * Extends FullScreenActivityGadgetView, whose updateView and initHelpers this class calls to draw
 * the gadget from its launch intent.
 */
public class HealthSupportTryActivity extends FullScreenActivityGadgetView {
	private static final String TAG = "HealthSupportTryActivity";

	/**
	 * One-based position in the character id list: lookups read mCharaList[mCharaIndex - 1], so an
	 * extra value of 1 picks the first id.
	 */
	private int mCharaIndex = 0;
	private String[] mCharaList = null;
	private StartupServiceSpeaker mEngine;
	private Calendar mCalendar;

	private Button mButton;
	/**
	 * Current step. The speech callback sets it to mState + 1, so the first line's end leads to
	 * STATE_IMAGE (3) and the second line's end leads to STATE_SPEAK_AFTER (4).
	 */
	private int mState = 0;
	private Handler mHandler;
	private View mImage;
	private View mSystemUi;
	/**
	 * Spoken texts. Only indexes 0 and 1 are read, so two entries are enough. After a pause it is
	 * null, and the speaking steps then take their fallback branch.
	 */
	private ArrayList mTextList;
	/**
	 * Parallel lists that showRemoteView reads at the same entry number. This activity reads
	 * entries 0 through 3, so each list needs at least four items.
	 */
	private ArrayList mViews;
	private ArrayList mBackgrounds;
	private ArrayList mIcons;
	LinearLayout mLeftControl;
	LinearLayout mRightControl;
	private ScreenAnimator mScreenBackgroundAnimator;
	private boolean mAnimationV;
	/**
	 * Animation names paired with mTextList by index. They are set only when extra_vivid is
	 * present; without it, the speaking steps take their fallback branch.
	 */
	private ArrayList mTextListV;
	private ArrayList mAnimationListV;
	/**
	 * The launch intent itself; showRemoteView and setupSpeakScreen write extras into it before
	 * updateView.
	 */
	private Intent mSpeakIntent;
	private static final int STATE_DELAY = 0;
	private static final int STATE_START_ANIMATION = 1;
	private static final int STATE_SPEAK_BEFORE = 2;
	private static final int STATE_IMAGE = 3;
	private static final int STATE_SPEAK_AFTER = 4;
	/**
	 * No constant holds 5. The speech callback only ever advances from steps 2 and 3, so 6 is
	 * reached only through onResume or a fallback branch.
	 */
	private static final int STATE_HIDDEN = 6;
	private static final int STATE_FINISH = 7;
	
	@Override
	public void finish() {
		super.finish();
		// Zero for both animations removes the exit transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chara_gadget_view);
		
		Intent intent = getIntent();
		this.mSpeakIntent = intent;
		mCharaIndex = intent.getIntExtra("extra_chara", 0);
		String[] speakTexts = intent.getStringArrayExtra("extra_words");
		// This is -1 when absent; only a positive value adds the volume tag below.
		int volume = intent.getIntExtra("extra_volume", -1);
		mCharaList = CharacterRepositoryProvider.getInstance(this).getCharacterIds();

		mViews = intent.getParcelableArrayListExtra( "extra_views" );
		mBackgrounds = intent.getStringArrayListExtra( "extra_backgrounds" );
		mIcons = intent.getIntegerArrayListExtra( "extra_icons" );
		
		// Calls size() on all three lists, so all three list extras must be present.
		DebugLog.logError(TAG, "mRemoteViews length = " + mViews.size()
				+ ", " + mBackgrounds.size() + ", " + mIcons.size());
		
		findViewById(R.id.close_button).setVisibility(View.GONE);
		findViewById(R.id.frame).setVisibility(View.GONE);
		// Created on the main thread, so posted steps and speech-driven advances all run there.
		mHandler = new Handler();
		mImage = findViewById(R.id.image);
		
		mLeftControl = findViewById(R.id.control_left);
		mLeftControl.setVisibility(View.VISIBLE);
		mRightControl = findViewById(R.id.control_right);
		mRightControl.setVisibility(View.VISIBLE);
		
		// The demo clock shows the time passed in extra_time; nothing in this activity changes it
		// afterwards.
		mCalendar = (Calendar) intent.getSerializableExtra("extra_time");
		updateDateTime();
		
		// テキスト作成
		mTextList = new ArrayList();
		// For example, with volume 80 each formatted word is wrapped as <vtml_volume
		// value="80">…</vtml_volume>. With 0 or the default -1 it is stored bare.
		for (String word : speakTexts) {
			StringBuilder sb = new StringBuilder();
			if (volume > 0) {
				sb.append("<vtml_volume value=\"").append(volume).append("\">");
			}
			sb.append(TryActivity.formatSpeakText(this, word));
			if (volume > 0) {
				sb.append("</vtml_volume>");
			}
			mTextList.add(sb.toString());
		}
		
		// The speaker exists only when at least one text was built, and startNextSpeak depends on
		// it.
		if (mTextList.size() > 0) {
			mEngine = new StartupServiceSpeaker(this, new VoiceEngine.Listener() {
				@Override
				public void onReady() {
				}

				@Override
				public void onDone() {
					DebugLog.debugLog(TAG, "onSpeakEnd()");
					// Posting keeps the advance on the main thread, and a pause that clears the
					// handler also drops an advance that has not yet run.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							setState(mState + 1);
						}
					});
				}

				@Override
				public void onError(String error) {
				}
			});
		}
		
		keepScreenOn();
		
		// STATE_DELAY does not use mButton, which is assigned only below.
		setState(STATE_DELAY);
		
		mButton = findViewById(R.id.button);
		
		mButton.setVisibility(View.GONE);
		
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		window.setAttributes(params);
		int color = ContextCompat.getColor(getApplicationContext(), R.color.window_navigationbar_color);
		window.setNavigationBarColor(color);

		AnimationSequence parcelableExtra = intent.getParcelableExtra("extra_vivid");
		if (parcelableExtra != null) {
			mAnimationV = parcelableExtra.isEnabled();
			mTextListV = parcelableExtra.getNames();
			mAnimationListV = parcelableExtra.getTypes();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTextList != null) {
			mTextList.clear();
			// Releases the speaker and drops the reference once the activity is destroyed.
			mTextList = null;
		}

		if (mEngine != null) {
			mEngine.release();
			mEngine = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null list tells onResume that the run was interrupted.
		if (mTextList != null) {
			mTextList.clear();
			mTextList = null;
		}
		if (mEngine != null) {
			mEngine.stop();
		}
		if (mHandler != null) {
			// Cancels every pending timed step and posted advance.
			mHandler.removeCallbacksAndMessages(null);
		}
		clearKeepScreenOn();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause this sets STATE_HIDDEN, which has no case and so only shows entry 0.
		if (mTextList == null) {
			setState(STATE_HIDDEN);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean params) {
		super.onWindowFocusChanged(params);
	}

	private void updateDateTime() {
		DateFormat dayFormat = new SimpleDateFormat("yyyy年M月d日(E)", Locale.getDefault());
		// "HH:mm" is a 24-hour clock; the day text uses the default locale's weekday name.
		DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		TextView dayText = findViewById(R.id.text_day);
		dayText.setText(dayFormat.format(mCalendar.getTime()));
		TextView timeText = findViewById(R.id.text_time);
		timeText.setText(timeFormat.format(mCalendar.getTime()));
	}
	
	/**
	 * Records the step and runs its action immediately. Timed steps post their own follow-up, and
	 * speaking steps wait for the listener's mState + 1.
	 */
	private void setState(int state) {
		DebugLog.logError("HealthSupportTryActivity", "stateManager " + "state=" + state);
		mState = state;
		switch (mState) {
		case STATE_DELAY:
			// setupSpeakScreen reads mSystemUi, which is first set here, so this step must come
			// first.
			mSystemUi = getWindow().getDecorView();
			mSystemUi.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					enterStateOne();
				}
			}, 1000);
			break;
		case STATE_START_ANIMATION:
			startAnimations();
			break;
		case STATE_SPEAK_BEFORE:
			// With the lists missing the run goes to HIDDEN and the speaking screen is not set up.
			if (mTextList != null && mTextListV != null) {
				// Speech begins before setupSpeakScreen runs, so the first line starts while the
				// opening screen is still in place.
				startNextSpeak((String) mTextList.get(0), null, (String) mTextListV.get(0));
				setupSpeakScreen();
			} else {
				// With no STATE_HIDDEN case, this falls to default and shows entry 0.
				setState(STATE_HIDDEN);
			}
			break;
		case STATE_IMAGE:
			// At 1 s the image appears and the second line starts, at 4 s the image hides, and at
			// 5 s entry 2 is shown. The move to STATE_SPEAK_AFTER waits for the end of that
			// speech, not for these timers.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showImage();
				}
			}, 1000);
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideImage();
				}
			}, 4000);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showRemoteViewTwo();
				}
			}, 5000);
			break;
		case STATE_SPEAK_AFTER:
			// Shows entry 3, then ends the run three seconds later through enterStateSeven.
			showRemoteView(3);
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					enterStateSeven();
				}
			}, 3000);
			break;
		case STATE_FINISH:
			// Only clears the keep-screen-on flag; the activity stays open until the close button
			// calls finish.
			clearKeepScreenOn();
			break;
		default:
			// Any value without its own case, including STATE_HIDDEN, shows entry 0.
			showRemoteView(0);
			break;
		}
	}
	
	private static void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	private void showRemoteViewTwo() {		
		showRemoteView(2);
	}

	private void hideImage() {
		mImage.setVisibility(View.INVISIBLE);
	}

	private void showImage() {
		loadSpeakSound();
		((ImageView) mImage).setImageResource(R.drawable.emopar_image_health_management);
		mImage.setVisibility(View.VISIBLE);
	}

	private void enterStateOne() {
		setState(STATE_START_ANIMATION);
	}

	private void enterStateSeven() {
		setState(STATE_FINISH);
	}

	/**
	 * Loads the raw sound resource into bytes and speaks the second text with a copy of the
	 * character's scenario that holds them.
	 */
	private void loadSpeakSound() {
		byte[] sound = null;
	        try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			BufferedInputStream input = new BufferedInputStream(getResources().openRawResource(R.raw.emopar_try_healthmgr_speak));
			while (true) {
				// Reads chunks of whatever size available() reports until it reports zero. An
				// IOException is only printed, which leaves sound null.
				int available = input.available();
				if (available <= 0) {
					break;
				}

				byte[] bs = new byte[available];
				int read = input.read(bs);
				output.write(bs, 0, read);
			}
			input.close();
			sound = output.toByteArray();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ScenarioConfig scenario = new AssetsExpandedCharacter(this, mCharaList[(mCharaIndex - 1)]).buildCharacter();
		CharacterFile profile = new CharacterFile(null, sound);
		// Only the profile changes; the name, pair, source and asset dir come from the built
		// scenario.
		ScenarioConfig scenario2 = new ScenarioConfig(scenario.getName(), scenario.getPair(), profile, scenario.getSource(), scenario.getAssetDir());
		if (mTextList != null && mTextListV != null) {
			startNextSpeak((String) mTextList.get(1), scenario2, (String) mTextListV.get(1));
		} else {
			setState(STATE_HIDDEN);
		}
	}

	/**
	 * Speaks one text with one animation name, using the default built scenario when none is
	 * given. mAnimationV is false without extra_vivid.
	 */
	private void startNextSpeak(String speakText, ScenarioConfig scenario, String animation) {
		DebugLog.debugLog(TAG, "startNextSpeak():" + speakText);
		ArrayList scenarios = new ArrayList();
		scenarios.add(speakText);
		if (scenario == null) {
			scenario = new AssetsExpandedCharacter(this, mCharaList[(mCharaIndex - 1)]).buildCharacter();
		}
		ArrayList animations = new ArrayList();
		animations.add(animation);
		mEngine.setSpeakData(scenario, scenarios, animations, mAnimationV);
		mEngine.speakViaService("", false);
	}

	private void startAnimations() {
	        final View left = findViewById(R.id.image_left);

		Animation leftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_left);
		
		final View right = findViewById(R.id.image_right);
		
		Animation rightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);
		
		// Only the right slide's end moves the run to STATE_SPEAK_BEFORE; both slides start
		// together.
		rightAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation paramAnimation) {
				setState(STATE_SPEAK_BEFORE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		
		right.startAnimation(rightAnimation);
		left.startAnimation(leftAnimation);
	}
	
	/**
	 * Turns the opening screen into the full-screen speaking screen. It hides the system bars in
	 * sticky immersive mode, uses the wallpaper as background when it loads, sets the SPEAK reason
	 * on the intent, hides the side controls and shows entry 1.
	 */
	private void setupSpeakScreen() {
		mScreenBackgroundAnimator = ScreenAnimator.getInstance(this);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		initHelpers();
		mSystemUi.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		Bitmap wallpaper = WallpaperBitmapKt.loadWallpaperBitmap(getApplicationContext());
		if (wallpaper != null) {
			Drawable drawable = new BitmapDrawable(getResources(), wallpaper);
			mSystemUi.setBackground(drawable);
		}
		mSpeakIntent.putExtra("ExtraShowReason", GadgetViewer.ShowReason.SPEAK.toString());
		mSpeakIntent.putExtra("ExtraSpeakType", "");

		mLeftControl.setVisibility(View.GONE);
		mRightControl.setVisibility(View.GONE);

		final View closeView = findViewById(R.id.close_button);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCloseClicked(view);
			}
		});
		showRemoteView(1);

		// The close button becomes visible one second later.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showView(closeView);
			}
		}, 1000);
	}

	private void onCloseClicked(View view) {
		DebugLog.debugLog(TAG, "onClick() mCloseButton");
		
		finish();
	}

	/**
	 * Copies entry state from the three lists into the intent and redraws. For example,
	 * showRemoteView(2) reads index 2 of each list.
	 */
	private void showRemoteView(int state) {
		DebugLog.logError(TAG, "setRemoteView:" + state);
		mSpeakIntent.putExtra("ExtraGadgetView", (Parcelable) this.mViews.get(state));
		mSpeakIntent.putExtra("ExtraBackgroundAssets", (String) this.mBackgrounds.get(state));
		mSpeakIntent.putExtra("ExtraIconPreset", (Serializable) this.mIcons.get(state));
		// The category-icon flag is set only while the current entry uses this icon.
		if (R.drawable.emopar_try_voricecolor_icons == ((Integer) this.mIcons.get(state)).intValue()) {
			mSpeakIntent.putExtra("ExtraShowCategoryIcon", true);
		} else {
			mSpeakIntent.removeExtra("ExtraShowCategoryIcon");
		}
		updateView(mSpeakIntent);
	}

	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void clearKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Left empty, so the inherited keyguard check does nothing here.
	 */
	@Override
	protected void checkKeyguard() {
	}
}
