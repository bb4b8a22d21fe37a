/*
 * Detects drops of the handset through a sensor hub and turns each one into a "Drop" event.
 * onCatcherStart picks the hub type, creates a callback and starts reading type 3 sensor data.
 * onSensorEvent dispatches an event with code 301, appends a timestamp to a drop history on some
 * builds, and re-registers the callback. The history lives behind a content provider: it is read,
 * rebuilt newest first, capped and written back as CRLF-separated lines. enableSensing checks the
 * sensing flag before changing the registration.
 */
package jp.co.welrirel.android.environment.catcher.handset;

import app.util.EventLogger;

import app.device2.BuildCheck;
import app.device2.Logger2;

import app.vellanix.VellaNixDetector;
import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixCallback;
import app.vellanix.VellaNixManagerProxy;
import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixTypeDetector;

import android.content.Context;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.DropColumns;

/**
 * 落下検出カッチャ
 * 本体が落下したことを検出する。
 */
public class DropCatcher extends AbstractCatcher {

	/** SensorHubコンポーネントの種別定義 */
	private static enum VellaNixType {

		/** SensorHub未対応. */
		None,

		V1,

		V2;

	}

	/**
	 * EventType sent with every drop event.
	 */
	private final static int CODE_TYPE = 301;

	/**
	 * History size at which createDropHistoryStr starts dropping the oldest line.
	 */
	private final static int LIMIT_OF_LINE = 50;

	/** 使用するSensorHubの種別. (未対応機種の場合"VellaNixType.None") */
	private VellaNixType vellaNixType = VellaNixType.None;

	/** SensorHubへアクセスするためのオブジェクト. */
	private VellaNixFacade vellaNix;

	/** SensorHubから各種データを受け取るコールバック. */
	private VellaNixCallback vellaNixListener;

	/**
	 * lastDropTime and previousDropTime hold the two most recent drop times; they are updated only
	 * when BuildCheck.isEnabled().
	 */
	private long lastDropTime = 0L;

	private long previousDropTime = 0L;

	/** SensorHubの読み込み監視状況を管理するための変数. */
	private boolean sensing = false;

	/**
	 * 本カッチャの種別識別子を取得する。
	 *
	 * @return 本カッチャの種別識別子
	 */
	public static String getTag() {
		return "Drop";
	}

	/**
	 * SensorHubの読み込み監視状態を判定する。
	 *
	 * @return 読み込み監視状態
	 */
	private boolean isSensing() {
		return sensing;
	}

	/**
	 * V1 is checked first, so a device that reports both uses V1. A NoClassDefFoundError means the
	 * sensor hub classes are absent; the result is false and onCatcherStart returns 3.
	 */
	private boolean initVellaNix(Context context) {
		try {
			// VellaNix_V1対応機種
			if (VellaNixTypeDetector.getVellaNixType(context) != VellaNixTypeDetector.VellaNixType.None) {
				vellaNixType = VellaNixType.V1;
				return true;
			}

			// VellaNix_V2対応機種
			if (VellaNixDetector.getInstance() != VellaNixDetector.Backend.None) {
				vellaNixType = VellaNixType.V2;
				return true;
			}
		} catch (NoClassDefFoundError e) {
			return false;
		}

		return false;
	}

	/**
	 * SensorHubからセンサー値を受け取るコールバック。
	 *
	 * @param reading センサー値
	 */
	private void onSensorEvent(VellaNixReading reading) {
		if (reading == null) {
			return;
		}

		// Only type 3 readings, the type requested in enableSensing and registerListener, produce
		// an event.
		if (reading.getType() != 3) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("EventType", CODE_TYPE);
		bundle.putString("EventAction", getTag());
		bundle.putLong("EventCurrentTime", System.currentTimeMillis());
		dispatchEvent(getTag(), bundle);
		// The drop history is written only when BuildCheck.isDisabled().
		if (BuildCheck.isDisabled()) {
			recordDrop(getContext());
		}

		if (BuildCheck.isEnabled()) {
			long timeMillis = System.currentTimeMillis();
			// Compares against the drop two events back. Example: with drops at 0 s, 20 s and 40
			// s, the third drop sees previousDropTime at 0 s, the gap is 40,000 ms, under 60,000,
			// so sensing is turned off.
			if (timeMillis - previousDropTime < 60000L) {
				Logger2.debug(this.getClass().getSimpleName(), "VellaNixManagerWrapper is restarted.");

				enableSensing(false);
			}

			previousDropTime = lastDropTime;
			lastDropTime = timeMillis;

		}

		EventLogger.logDrop();

		// Runs after every type 3 reading and sets sensing to true, whether or not it was turned
		// off above.
		this.registerListener();
	}

	/**
	 * Reads the whole provider content in one read sized by available(), splits it on CRLF and
	 * drops blank lines. Any exception is logged and returns an empty list.
	 */
	private List readDropHistory(Context context) {
		InputStream is = null;
		DataInputStream dis = null;
		ArrayList historyLines = new ArrayList();
		try {
			is = context.getContentResolver().openInputStream(DropColumns.CONTENT_URI);
			if (is != null) {
				dis = new DataInputStream(is);
				byte[] data = new byte[dis.available()];
				if (dis.read(data) >= 0) {
					// 改行コードでsplit
					String[] eachData = new String(data).split("\r\n");
					// 空データを取り除く
					for (final String s : eachData) {
						if (s.trim().length() > 0) {
							historyLines.add(s);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger2.debug(getTag(), "readDropHistory throws Exception. " + e.toString());
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					Logger2.debug(getTag(), "readDropHistory throws IOException. " + e.toString());
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return historyLines;
	}

	/**
	 * SensorHubの監視を実行する。
	 *
	 * @param enable true:監視を行う, False:監視を行わない
	 */
	private void enableSensing(boolean enable) {
		// vellaNix is created once. V2 gets the proxy; V1 and None get the facade.
		if (vellaNix == null) {
			Logger2.debug("DropCatcher", "[DEBUG]mVellaNixType:" + vellaNixType);

			if (vellaNixType == VellaNixType.V2) {
				vellaNix = new VellaNixManagerProxy(getContext());

			} else {
				vellaNix = new VellaNixFacade(getContext());
			}
		}

		if (enable) {
			if (!isSensing()) {
				try {
					vellaNix.readSensorData(vellaNixListener, 3, 0L, 0L);
					// The flag is set only after the call succeeds; a RuntimeException leaves it
					// false, so a later enableSensing(true) tries again.
					setSensing(true);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (isSensing()) {
				try {
					vellaNix.readSensorValue(vellaNixListener, 3);
					setSensing(false);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Overwrites the provider content with the full rebuilt history. Returns true only when the
	 * write finishes without an exception; the stream is closed in finally either way.
	 */
	private boolean writeDropHistory(Context context, long eventVal) {
		String writeStr = this.createDropHistoryStr(context, eventVal);
		OutputStream os = null;
		try {
			os = new DataOutputStream(context.getContentResolver().openOutputStream(DropColumns.CONTENT_URI));
			os.write(writeStr.getBytes());

			return true;
		} catch (Exception e) {
			Logger2.debug(getTag(), "writeDropHistory throws Exception. " + e.toString());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger2.debug(getTag(), "writeDropHistory throws IOException. " + e.toString());
				}
			}
		}

		return false;
	}

	/**
	 * SensorHubの読み込み監視状態を設定する。
	 *
	 * @param isSense true:監視を行う, False:監視を行わない
	 */
	private void setSensing(boolean isSense) {
		sensing = isSense;
	}

	private void registerListener() {
		try {
			vellaNix.readSensorData(vellaNixListener, 3, 0L, 0L);
			this.setSensing(true);
		} catch (RuntimeException | NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}

	private void recordDrop(Context context) {
		Calendar calender = Calendar.getInstance();
		// Stamps the drop with the current time.
		this.writeDropHistory(context, calender.getTimeInMillis());
	}

	/**
	 * 落下履歴文字列を生成する.
	 *
	 * @param context コンテキスト
	 * @param eventVal 落下履歴に追加する日時
	 * @return 落下履歴文字列
	 */
	private String createDropHistoryStr(Context context, long eventVal) {
		// Lines use yyyyMMddHHmmss in Locale.US, so 14:05:09 ends a line in 140509.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String appendStr = sdf.format(new Date(eventVal));
		Logger2.debug(this.getTag(), "createDropHistoryStr() append:[" + appendStr + "]");
		List drops = this.readDropHistory(context);
		if (drops.size() < 1) {
			drops.add(0, appendStr);
			Logger2.debug(this.getTag(), "createDropHistoryStr() drop history is empty.");
		} else if (this.LIMIT_OF_LINE <= drops.size()) {
			drops.remove(drops.size() - 1);
			drops.add(0, appendStr);
			Logger2.debug(this.getTag(), "createDropHistoryStr() oldest history is removed.");
		} else {
			drops.add(0, appendStr);
			Logger2.debug(this.getTag(), "createDropHistoryStr() new history is added.");
		}

		// Each line ends with CRLF, matching the split in readDropHistory.
		StringBuilder sb = new StringBuilder();
		for (final String drop : (List<String>) drops) {
			sb.append(drop);
			sb.append("\r\n");
		}

		return sb.toString();
	}

	@Override
	public int getCatcherType() {
		return 0;
	}

	@Override
	public int onCatcherStart() {
		if (!this.initVellaNix(getContext())) {
			// Returns 3 when no hub type is found or the hub classes cannot be loaded; no callback
			// is created then.
			return 3;
		}

		try {
			this.vellaNixListener = reading -> {
				onSensorEvent(reading);
			};
		} catch (NoClassDefFoundError e) {
			Logger2.debug(this.getClass().getSimpleName(), "VellaNixManagerWrapper is not found.");

			// A NoClassDefFoundError while creating the callback means its type cannot be loaded;
			// start returns 3 without sensing.
			return 3;
		}

		this.enableSensing(true);

		return 0;
	}

	@Override
	public int onCatcherStop() {
		// Returns 3 if onCatcherStart never created the listener; detection is run again to choose the
		// hub type.
		if (this.vellaNixListener == null || !this.initVellaNix(getContext())) {
			return 3;
		}

		this.enableSensing(false);

		return 0;
	}

}
