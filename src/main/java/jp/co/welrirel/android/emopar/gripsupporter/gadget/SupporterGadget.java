/*
 * Base class for gadgets that produce RemoteViews and tell a listener when their content changes.
 * A subclass stores content through setViews or updateViews, and while the gadget is active that
 * posts onChanged through the Handler given to setListener. getViews, getGroup and getSubtitle
 * expose what was last stored. The remaining hooks return defaults or values from the app's
 * preferences, and loadViews builds views from a comma-separated layout string saved under a key.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.device2.LorroDorManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import jp.co.welrirel.android.environment.db.contact.ContentsImage;

import app.background.FullScreenBackground;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public abstract class SupporterGadget {
	public abstract String getGadgetName();

	private Handler handler;
	private SupporterGadgetListener listener = null;
	private LorroDorManager host;
	private Context context;
	protected Context getContext() { return context;}

	public SupporterGadget(Context context) {
		this.context = context;
	}

	public interface SupporterGadgetListener {
		public void onChanged(SupporterGadget gadget);
	}
	protected synchronized  void setListener(SupporterGadgetListener listener,Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	protected synchronized void requestRefresh() {
		// Without both a listener and a handler the refresh is dropped, not queued; when it is
		// posted, the callback runs later on the handler's thread, not the caller's.
		if (listener!=null && handler!=null) handler.post(() -> notifyListener());
	}
	private void notifyListener() {
		listener.onChanged(this);
	}

	protected void setHost(LorroDorManager host) {
		this.host = host;
	}

	protected void onActivate(){}
	protected void onDeactivate(){}
	protected void onResume(){}
	protected void onPause(){}

	private boolean active;
	/**
	 * Activation only sets the flag and calls the hook; views stored while inactive trigger no
	 * refresh until the next setViews after activation.
	 */
	void activate(){
		active = true;
		onActivate();
	}
	void deactivate() {
		active = false;
		onDeactivate();
	}
	protected boolean isActive() {
		return active;
	}

	protected void updateViews(RemoteViews views){
		setViews(views, null, null);
	}

	/**
	 * setViewsによって更新されたViewを取得します。
	 */
	public RemoteViews getViews() {return views==null ? null : views.clone();}

	/**
	 * setViewsが呼ばれていなければnull
	 */
	private RemoteViews views;
	private String group;
	private String subtitle;

	/**
	 * 表示用のViewsを設定します。
	 *
	 * @param subtitle サブタイトル
	 */
	protected void setViews(RemoteViews views,String group,String subtitle){
		this.views = views;
		this.group = group;
		this.subtitle = subtitle;

		// Content set while inactive is stored but not announced.
		if (isActive()) requestRefresh();
	}

	public String getGroup() {
		return this.group;
	}

	public String getSubtitle() {
		// A missing subtitle reads as an empty string, while getGroup may return null.
		return this.subtitle == null ? "" : this.subtitle;
	}

	/**
	 * クラスのフルネームを返します。
	 */
	public String getClassName() {
		return this.getClass().getName();
	}

	/**
	 * stringからViewを作成します。
	 * @param values ","区切りのパラメータ
	 */
	private RemoteViews parseLayout(String values) {
		RemoteViews views = null;

		// The limit -1 keeps trailing empty fields, so "code,a,," still splits into four parts;
		// any other count gives null.
		String[] params = values.split(",",-1);
		if (params.length!=4) {
			return null;
		}

		// The literal text null in a field counts as empty.
		if ("null".equals(params[1])) params[1] = "";
		if ("null".equals(params[2])) params[2] = "";
		if ("null".equals(params[3])) params[3] = "";

		// 先頭の要素は各行の大(大)・小(小)の並び
		switch (params[0]) {
		// The first field must match one of four layout codes, each mapped to one
		// RemoteViewsProvider builder; an unknown code leaves views null.
		case "\u5c0f\u5927\u5927":
			// Fields 2 and 3 become one text, with a newline only when field 3 is non-empty:
			// "code,t,A,B" gives "A\nB", and "code,t,A," gives "A".
			views = RemoteViewsProvider.createTitled(getContext(), null, null, params[1], null,params[3].isEmpty() ? params[2] : params[2] + "\n" + params[3]);
			break;
		case "\u5c0f\u5927\u5c0f":
			views = RemoteViewsProvider.createDefaultViews(getContext(), null, params[1], null, params[2], params[3], null);
			break;
		case "\u5927\u5927\u5c0f":
			views = RemoteViewsProvider.createImageOnly(getContext(), null, params[2].isEmpty() ? params[1] : params[1] + "\n" + params[2], params[3], null);
			break;
		case "\u5927\u5927\u5927":
			// Field 1 is always kept, even when empty, and fields 2 and 3 are appended on new
			// lines only when non-empty.
			String image = params[1];
			if (!params[2].isEmpty()) image += "\n"+params[2];
			if (!params[3].isEmpty()) image += "\n"+params[3];
			views = RemoteViewsProvider.createImage(getContext(), null, image,false);
			break;
		}
		return views;
	}

	RemoteViews loadViews(String key){
		RemoteViews views = null;

		String values = AppPreferences.getInstance().getString(key + "KeyGadgetLayout");
		// An empty or missing stored string returns null without parsing.
		if (!TextUtils.isEmpty(values)) views = parseLayout(values);

		return views;
	}



	/**
	 * アイコンのリソースIDを返します。
	 */
	protected int getIconResId() {
		return -1;
	};


	/**
	 * 小文字表示
	 */
	protected boolean isCompact() {
		return false;
	}

	/**
	 * 背景アニメーション無し
	 */
	protected boolean isAnimationFrozen() {
		String val = AppPreferences.getInstance().getString("KeyGadgetBgDisableAnimate");
		// Only the exact value freeze disables animation; a missing value leaves it on.
		return val!=null && val.equals("freeze");
	}


	/**
	 * Viewを取得。
	 */
	protected RemoteViews createViews() {
		return null;
	}

	/**
	 * Viewのクリック時のIntentを返す
	 */
	public Intent getClickIntent() {return null;};


	/**
	 * タイトルやラベルを自前で印字する場合に指定。
	 */
	protected String getFullScreenWallpaper() {
		return null;
	}


	protected String getText() {
		return null;
	}

	/**
	 * assets内の背景画像のパスを返す。
	 */
	protected String getBackground() {
		String background = AppPreferences.getInstance().getString("KeyGadgetBackground");
		// This method and getBackgroundPath split the stored value by isAssetsImage: asset names
		// resolve here, and other names are appended to the background directory below.
		if(background!=null && FullScreenBackground.isAssetsImage(background)) {
			return FullScreenBackground.getAssetImagePath(getContext(), background);
		} else {
			return null;
		}
	}

	/**
	 * assets以外の背景画像ファイルのパスを返す。
	 */
	protected String getBackgroundPath() {
		String background = AppPreferences.getInstance().getString("KeyGadgetBackground");
		if(background!=null && !FullScreenBackground.isAssetsImage(background)) {
			return ContentsImage.getBackgroundDirPath(getContext()) + background;
		} else {
			return null;
		}
	}

	protected String getIconPath() {
		String icon = AppPreferences.getInstance().getString("KeyGadgetIcon");
		if(icon!=null) {
			// Icon names are resolved in the same directory as background files.
			return ContentsImage.getBackgroundDirPath(getContext()) + icon;
		} else {
			return null;
		}
	}

	/**
	 * 背景透過表示を指定。
	 * @return 透過表示したければtrue
	 */
	protected boolean isTransparent() {
		return false;
	}

	/**
	 * クリック可能か
	 * @return クリックが必要な場合true
	 */
	protected boolean isClickable() {
		return false;
	}

	/**
	 * 半透明度を取得
	 */
	protected int getBackgroundAlpha() {
		return 0;
	};

	/**
	 * シェイドを行う場合trueを返します
	 */
	protected boolean isShadeEnabled() {
		String background = AppPreferences.getInstance().getString("KeyGadgetShade");
		// Shading stays on unless the stored value is exactly off, including when nothing is
		// stored.
		if (background!=null && background.equals("off")) {
			return false;
		}
		return true;
	}



	/**
	 * 設定画面を開くためのPendingIntentを生成します
	 */
	public PendingIntent createSettingsIntent() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The target activity is named relative to this app's package, under its preference
		// subpackage.
		intent.setClassName(getContext().getPackageName(), getContext().getPackageName()+".preference.EmoparSettingActivity");

		// Request code 0 with an equal intent means repeated calls refer to the same pending
		// intent, and the immutable flag stops receivers from filling in extras.
		return PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Viewのクリックイベントにセットするための常設Intentを返します
	 */
	public Intent getIntent() {return null;};


}
