/*
 * Builds Android view animations that show and hide a text string, chosen by an enum value.
 * createAnimationList returns, for each type, an entrance animation followed by a pulse from
 * createPulseAnimation that swells and shrinks the text around its center. createShowAnimation
 * builds the matching exit animation, starting from the alpha and scale the caller passes in as
 * current. Neither public method keeps state, and both return null for a null type, so each call
 * yields new Animation objects.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import easing.EasingFactory;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字列アニメーションを生成するためのヘルパクラスです。
 */
public class StringAnimationBuilder {

	/**
	 * Each constant selects one branch in createAnimationList and one in createShowAnimation, and
	 * both switches cover all six. A constant without a branch would get an empty list from the
	 * first method and null from the second.
	 */
	public enum StringAnimationType {

		/** ポップしながら拡大して出現。*/
		UP_POPSCALE,	// easeInBack  - outBack
		/** 縮小状態からフェードしながら出現。*/
		DOWN_SOFTFLICKER,
		/** フェードしながら出現。*/
		DOWN_FALL,

		/** ぐいぐいポヨン。*/
		GUIGUI_POYON,
		/** じんわりフェード。*/
		JINWARI_FADE,
		/** 拡大してから縮小しつつ出現。*/
		FLAT,
	}

	/**
	 * アニメーション終了後（終了状態）にパルスアニメーションを設定します。
	 * @param pulseType パルスの種類
	 * @return パルスアニメーション。種類が不正な場合はnull
	 */
	private static Animation createPulseAnimation(int pulseType) {
		// With REVERSE mode, three repeats give four passes (out, back, out, back), so each pulse
		// ends at its starting scale; type 0 runs 4 × 2500 ms = 10 s.
		int repeatCount = 3;
		Animation pulse = null;
		switch(pulseType) {
		case 0:
			// 拡大/縮小, 上下左右100%->125%->100%
			pulse = new ScaleAnimation(1, 1.25f, 1, 1.25f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			pulse.setDuration(2500L);
			break;
		case 1:
			// 拡大/縮小, 上下左右105%->80%->105%
			pulse = new ScaleAnimation(1.05f, 0.8f, 1.05f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// Four 500 ms passes make this pulse last 2 s in all, and it starts above normal size
			// rather than at it.
			pulse.setDuration(500L);
			break;
		case 2:
			// 拡大/縮小, 上下左右100%->115%->100%
			pulse = new ScaleAnimation(1, 1.15f, 1, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// This is the slowest pulse: four 4000 ms passes, 16 s in all.
			pulse.setDuration(4000L);
			break;
		default:
			// Any type other than 0, 1 or 2 yields null with no settings applied; the callers
			// below pass only those three.
			return null;
		}
		pulse.setRepeatCount(repeatCount);
		pulse.setRepeatMode(Animation.REVERSE);
		pulse.setInterpolator(EasingFactory.forName("easeInOutQuad"));
		return pulse;
	}

	/**
	 * アニメーションのタイプに合わせて、アニメーションセットを生成します。
	 * @param animationType アニメーションのタイプ
	 * @return アニメーションセット
	 */
	public static List createAnimationList(StringAnimationType animationType) {
		// A null type returns null, not an empty list.
		if (animationType == null) return null;

		// Every branch adds exactly two entries: index 0 is the entrance animation or set, and
		// index 1 is the pulse.
		List animationList = new ArrayList<Animation>();

		switch (animationType) {
		case UP_POPSCALE:
			{
				// 拡大/縮小, 上下左右0%->100%(300ms後から433ms)

				Animation animation1 = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				// Growth from zero waits 300 ms and then runs 433 ms, so the text reaches full
				// size at 733 ms.
				animation1.setStartOffset(300L);
				animation1.setDuration(433L);
				animation1.setInterpolator(EasingFactory.forName("outback1"));
				animationList.add(animation1);

				// pulse
				Animation pulseAnimation = createPulseAnimation(0);
				animationList.add(pulseAnimation);
				break;
			}
		case DOWN_SOFTFLICKER:
			{
				// Passing true makes the children share the set's interpolator, so the easing set
				// on the next line drives the scale and the fade together over the same 500 ms.
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				Animation animation1 = new ScaleAnimation(0.8f, 1.05f, 0.8f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation1.setDuration(500L);

				Animation animation1a = new AlphaAnimation(0.0f, 1.0f);
				animation1a.setDuration(500L);

				animationSet.addAnimation(animation1);
				animationSet.addAnimation(animation1a);
				animationList.add(animationSet);
				// pulse
				Animation pulseAnimation = createPulseAnimation(1);
				animationList.add(pulseAnimation);
				break;
			}
		case DOWN_FALL:
			{
				// This type has no scale step: the text only fades in over 2000 ms before its slow
				// pulse.
				Animation animation1a = new AlphaAnimation(0.0f, 1.0f);
				animation1a.setDuration(2000L);
				animation1a.setInterpolator(EasingFactory.forName("easeInOutQuad"));
				animationList.add(animation1a);
				// pulse
				Animation pulseAnimation = createPulseAnimation(2);
				animationList.add(pulseAnimation);
				break;
			}
		case GUIGUI_POYON:
			{
				// アニメーションセット
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				// The axes move opposite ways over the first 500 ms: x shrinks from 1.4 to 0.5
				// while y stretches from 0.7 to 1.7.
				Animation animation1 = new ScaleAnimation(1.4f, 0.5f, 0.7f, 1.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation1.setDuration(500L);
				animationSet.addAnimation(animation1);

				// Scale animations in a set compose by multiplying, so this stage, starting at 500
				// ms, brings the end size near normal: x = 0.5 × 2.0 = 1.0 and y = 1.7 × 0.59 ≈
				// 1.003.
				Animation animation1r = new ScaleAnimation(1f, 2.0f, 1f, 0.59f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation1r.setDuration(500L);
				animation1r.setStartOffset(500L);
				animationSet.addAnimation(animation1r);

				Animation animation1a = new AlphaAnimation(0.0f, 1.0f);
				animation1a.setDuration(1000L);
				animationSet.addAnimation(animation1a);

				animationList.add(animationSet);

				// pulse
				Animation pulseAnimation = createPulseAnimation(0);
				animationList.add(pulseAnimation);
				break;
			}
		case JINWARI_FADE:
			{
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				// The text starts 20% oversized and settles to normal while fading in over the
				// same 4000 ms.
				Animation animation1 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation1.setDuration(4000L);
				animationSet.addAnimation(animation1);

				Animation animation1a = new AlphaAnimation(0.0f, 1.0f);
				animation1a.setDuration(4000L);
				animationSet.addAnimation(animation1a);

				animationList.add(animationSet);

				// pulse
				Animation pulseAnimation = createPulseAnimation(2);
				animationList.add(pulseAnimation);
				break;
			}
		case FLAT:
			{
				// アニメーションセット
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				Animation animation1 = new ScaleAnimation(0.7f, 1.08f, 0.7f, 1.08f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation1.setDuration(500L);
				animationSet.addAnimation(animation1);

				// Composed with the first stage, the overshoot to 1.08 is pulled back to 1.08 ×
				// 0.93 ≈ 1.004 by 1000 ms.
				Animation animation1r = new ScaleAnimation(1f, 0.93f, 1f, 0.93f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation1r.setDuration(500L);
				animation1r.setStartOffset(500L);
				animationSet.addAnimation(animation1r);

				Animation animation1a = new AlphaAnimation(0.0f, 1.0f);
				animation1a.setDuration(1000L);
				animationSet.addAnimation(animation1a);

				animationList.add(animationSet);

				// pulse
				Animation pulseAnimation = createPulseAnimation(0);
				animationList.add(pulseAnimation);
				break;
			}
		}

		return animationList;
	}

	/**
	 * 表示を消すときのアニメーションを生成します。
	 * @param preAnimationType アニメーションの種類
	 * @param initialAlpha 現在のアルファ値
	 * @param initialScaleX 現在のXスケール
	 * @param initialScaleY 現在のYスケール
	 */
	public static Animation createShowAnimation(StringAnimationType preAnimationType,
			float initialAlpha, float initialScaleX, float initialScaleY) {
		// Every non-null type gets one animation with fill-after set, so the hidden end state
		// stays in place after it finishes.
		if (preAnimationType == null) return null;

		Animation animation = null;

		switch (preAnimationType) {
		case UP_POPSCALE:
			// The text shrinks from its current scale straight to zero over 433 ms; this branch
			// has no alpha step, so initialAlpha goes unused.
			Animation animationDisappear = new ScaleAnimation(
					initialScaleX, 0f,
					initialScaleY, 0f,
					Animation.RELATIVE_TO_SELF,
					0.5f,	// 0.5は中心を軸に拡縮
					Animation.RELATIVE_TO_SELF,
					0.5f);
			animationDisappear.setDuration(433L);
			animationDisappear.setInterpolator(EasingFactory.forName("inback1"));
			animationDisappear.setFillAfter(true);
			animation = animationDisappear;
			break;
		case DOWN_SOFTFLICKER:
			{
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				// The target is 0.84 divided by the current scale: a scale of 1.0 ends at 0.84,
				// and a scale of 1.05 ends at 0.8.
				Animation animation2 = new ScaleAnimation(
						initialScaleX, 0.8f/initialScaleX*1.05f,
						initialScaleY, 0.8f/initialScaleY*1.05f,
						Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation2.setDuration(500L);
				animationSet.addAnimation(animation2);

				Animation animation2a = new AlphaAnimation(initialAlpha, 0.0f);
				animation2a.setDuration(500L);
				animationSet.addAnimation(animation2a);
				animationSet.setFillAfter(true);
				animation = animationSet;
				break;
			}
		case DOWN_FALL:
			{
				AnimationSet animationSet2 = new AnimationSet(true);
				animationSet2.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				// From and to are equal, so this step only holds the current scale for 700 ms
				// while the alpha fades to zero.
				Animation animation2 = new ScaleAnimation(
						initialScaleX, initialScaleX,
						initialScaleY, initialScaleY,
						Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation2.setDuration(700L);
				animationSet2.addAnimation(animation2);

				Animation animation2a = new AlphaAnimation(initialAlpha, 0.0f);
				animation2a.setDuration(700L);
				animationSet2.addAnimation(animation2a);
				animationSet2.setFillAfter(true);
				animation = animationSet2;
				break;
			}
		case FLAT:
			{
				// アニメーションセット
				AnimationSet animationSet3 = new AnimationSet(true);
				animationSet3.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				// The first stage targets 1.08 divided by the current scale, so 1.2 goes to 0.9;
				// from 350 ms the second stage multiplies that by 0.65.
				Animation animation3 = new ScaleAnimation(initialScaleX, 1.08f/initialScaleX,
						initialScaleY, 1.08f/initialScaleY,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation3.setDuration(350L);
				animationSet3.addAnimation(animation3);

				Animation animation3r = new ScaleAnimation(1f, 0.65f, 1f, 0.65f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation3r.setDuration(350L);
				animation3r.setStartOffset(350L);
				animationSet3.addAnimation(animation3r);

				Animation animation3a = new AlphaAnimation(initialAlpha, 0.0f);
				animation3a.setDuration(700L);
				animationSet3.addAnimation(animation3a);
				animationSet3.setFillAfter(true);
				animation = animationSet3;
				break;
			}

		case GUIGUI_POYON:
			{
				// アニメーションセット
				AnimationSet animationSet3 = new AnimationSet(true);
				animationSet3.setInterpolator(EasingFactory.forName("easeInOutQuad"));
				// Each axis aims at its target divided by the current scale (0.6 for x, 1.7 for
				// y); from 350 ms the second stage stretches x by 2.0 and squeezes y by 0.59, the
				// same factors as the entrance.
				Animation animation3 = new ScaleAnimation(initialScaleX, 0.6f/initialScaleX,
						initialScaleY, 1.7f/initialScaleY,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation3.setDuration(350L);
				animationSet3.addAnimation(animation3);

				Animation animation3r = new ScaleAnimation(1f, 2.0f, 1f, 0.59f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation3r.setDuration(350L);
				animation3r.setStartOffset(350L);
				animationSet3.addAnimation(animation3r);

				Animation animation3a = new AlphaAnimation(initialAlpha, 0.0f);
				animation3a.setDuration(700L);
				animationSet3.addAnimation(animation3a);
				animationSet3.setFillAfter(true);
				animation = animationSet3;
				break;
			}
		case JINWARI_FADE:
			{
				// アニメーションセット
				AnimationSet animationSet3 = new AnimationSet(true);
				animationSet3.setInterpolator(EasingFactory.forName("easeInOutQuad"));

				// The text grows toward 1.2 divided by the current scale (1.0 goes to 1.2) while
				// fading out over 700 ms.
				Animation animation3 = new ScaleAnimation(initialScaleX, 1.2f/initialScaleX,
						initialScaleY, 1.2f/initialScaleY,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation3.setDuration(700L);
				animationSet3.addAnimation(animation3);

				Animation animation3a = new AlphaAnimation(initialAlpha, 0.0f);
				animation3a.setDuration(700L);
				animationSet3.addAnimation(animation3a);
				animationSet3.setFillAfter(true);
				animation = animationSet3;
				break;
			}
		}

		return animation;
	}
}
