/*
 * Mirrors speech subtitles onto a secondary display: it sends text broadcasts while speech runs
 * and an end broadcast afterwards. onStartSpeak marks speaking and schedules a blank line after
 * 1.5 s, which onShowGadget cancels when real subtitle or caption text arrives first. onStopSpeak
 * schedules the end broadcast 10 s later, and a code change to 0 sends it at once. Every path to
 * the end broadcast clears both pending messages and the speaking flag.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.environment.listener.CodeListener;

import app.util.DebugLog;

import app.device2.LorroDorManager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import jp.co.welrirel.android.emopar.gripsupporter.R;

public class SubLcdGadgetViewer extends GadgetViewer implements CodeListener {
	private static final String TAG = "SubLcdGadgetViewer";

	private static final int MSG_STOP_SUBLCD = 1;
	private static final int MSG_START_SUBLCD = 2;

	private final Context context;
	private final LorroDorManager manager;
	private boolean speaking;


	/**
	 * Built without a Looper argument, so its messages run on the thread that constructed this
	 * viewer.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_STOP_SUBLCD:
				DebugLog.debugLog(TAG, "handle stop text");
				sendEndBroadcast();
				break;
			case MSG_START_SUBLCD:
				DebugLog.debugLog(TAG, "handle start empty text");
				sendTextBroadcast(context.getString(R.string.empty_subtitle),null);
				break;
			default:
				break;
			}
		}
	};


	public SubLcdGadgetViewer(Context context,LorroDorManager manager) {
		super();

		this.context = context;
		this.manager = manager;
	}

	@Override
	public String getViewName() {
		return TAG;
	}

	@Override
	protected void onStartSpeak() {
		super.onStartSpeak();
		DebugLog.debugLog(TAG, "onStartSpeak");
		// Clearing both messages first drops an end broadcast still pending from the previous
		// utterance, so it cannot cut off the new one.
		handler.removeMessages(MSG_STOP_SUBLCD);
		handler.removeMessages(MSG_START_SUBLCD);

		speaking = true;
		postNotifyFinished();
		handler.sendEmptyMessageDelayed(MSG_START_SUBLCD,1500);
	}

	@Override
	protected void onStopSpeak(String command,boolean e) {
		super.onStopSpeak(command,e);
		DebugLog.debugLog(TAG, "onStopSpeak");

		// 10秒後に文字を消去
		handler.sendEmptyMessageDelayed(MSG_STOP_SUBLCD, 10000L);
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		manager.registerListener(this, handler);
	}

	@Override
	protected void onDetach() {
		handler.removeMessages(MSG_STOP_SUBLCD);
		handler.removeMessages(MSG_START_SUBLCD);
		manager.unregisterListener(this);
		super.onDetach();
	}

	@Override
	protected void onShowGadget(int id, GadgetContents contents, GadgetViewer.ShowReason reason,String command) {
		// A show is dropped unless speech is active, the reason is SPEAK, and at least one of
		// subtitle and caption is non-null.
		if (!speaking || reason!=GadgetViewer.ShowReason.SPEAK || (contents.getSubtitle()==null && contents.getCaption()==null)) return;

		handler.removeMessages(MSG_START_SUBLCD);

		sendTextBroadcast(contents.getSubtitle(),contents.getCaption());
	}

	@Override
	public void onCodeChanged(int code) {
		// Only code 0 ends the display; other codes are ignored.
		if (code==0) {
			sendEndBroadcast();
		}
	}

	private void sendEndBroadcast() {
		handler.removeMessages(MSG_STOP_SUBLCD);
		handler.removeMessages(MSG_START_SUBLCD);

		DebugLog.debugLog(TAG, "sendBroadcast com.nextfp.android.util.sublcd.EMOPAR_END");
		context.sendBroadcast(new Intent("com.nextfp.android.util.sublcd.EMOPAR_END"));
		postNotifyRequest();

		// Later shows are ignored until onStartSpeak sets speaking again.
		speaking = false;
	}

	/**
	 * Null texts are left out of the intent rather than sent as empty extras; COLUMN1 carries the
	 * subtitle and COLUMN2 the caption.
	 */
	private void sendTextBroadcast(String singleColumnText, String multiColumnText) {
		Intent intent = new Intent("com.nextfp.android.util.sublcd.EMOPAR");
		if (singleColumnText != null)
			intent.putExtra("COLUMN1", singleColumnText);
		if (multiColumnText != null)
			intent.putExtra("COLUMN2", multiColumnText);
		DebugLog.debugLog(TAG, "sendBroadcast com.nextfp.android.util.sublcd.EMOPAR " + singleColumnText + " : " + multiColumnText);
		context.sendBroadcast(intent);
	}
}
