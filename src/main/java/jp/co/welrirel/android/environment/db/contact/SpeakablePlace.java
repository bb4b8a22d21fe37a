/*
 * A holder for constants only, which the private constructor keeps from being instantiated: the
 * listener type name and the Bundle key used in callbacks.
 */
package jp.co.welrirel.android.environment.db.contact;

/**
 * Speakable Place リスナクラス。
 */
public final class SpeakablePlace {
	private SpeakablePlace(){};
	
	/**
	 * リスナのタイプを表す文字列
	 */
	public static final String LISTENER_TYPE = "SpeakablePlace";
	
	/**
	 * コールバック用のキー
	 */
	public static final String BUNDLE_KEY_SPEAKABLEPLACE_ISIN=
													"KeyIsSpeakablePlaceInout";
}
