/*
 * Shows the day's anniversary name. onStart makes it visible at MIDDLE when a name exists, and
 * onResume sets MIDDLE when HabitExplorer.isMorning is true for the current time. Every
 * setPriority(MIDDLE) is stored with value 25. Leaving home, a progress of -1 and any message set
 * INVISIBLE. Three-string data updates keep the current priority when a name is found and hide the
 * planner when none is. updateVisibility is the shared gate, and a null name always means
 * INVISIBLE.
 */
package jp.co.welrirel.android.emopar.planner.anniversary;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.citycode.HabitExplorer;

import app.db.AnniversaryDao;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;
import app.environment.listener.TripleStringListener;

import app.util.DebugLog;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 記念日プランナーです。
 */

public class AnniversaryPlanner extends AbstractSpeechAgent
								implements
										StartStopListener,
										TripleStringListener,
										IndexedFlagListener {

    /**
     * 優先度を変更します。
     *
     * @param recommendData
     *            表示するデータ（無い場合はnull）
     * @param priority
     *            新しい優先度
     * @param transitionOnly
     *            現在INVISIBLEの時のみ変更する場合は<code>true</code>
     */
    private void updateVisibility(final String recommendData,
    		final SpeechPriority priority, boolean transitionOnly) {

        // A null name forces INVISIBLE whatever was requested; with a name, transitionOnly true
        // changes only an INVISIBLE planner. Example: a name found while at MIDDLE with
        // transitionOnly true leaves MIDDLE in place.
        if (recommendData != null) {
        	// データ有の状態

        	if (transitionOnly) {
        		if (getPriority().equals(SpeechPriority.INVISIBLE)) {
        			// 優先度をINVISIBLEから変える。
        			setPriority(priority);
        		}
        		else{
        			// priorityを変えない。

        		}
        	}
        	else{
        		// どのような状態でも遷移
        		setPriority(priority);
        	}

        } else {
        	// データ無：INVISIBLEにする。
        	setPriority(SpeechPriority.INVISIBLE);
        }
    }

	/**
	 * 在宅状態の変化を監視します。自宅を出たときに動作を変えます。
	 */

    @Override
	public void onIndexedFlag(final int src, final boolean status) {
        // 1: 自宅の出入り
        if (src == 1) {
        	if (status == false) {

                // With a name, the requested INVISIBLE is applied; without one, the null branch
                // hides the planner, so leaving home always ends INVISIBLE.
                final String mes = AnniversaryDao
                        .getAnniversaryName(getAppContext());

        		// デバッグ用ログ
        		final String MTAG = "AnniversaryPlanner";
        		DebugLog.debugLog(MTAG, "OutHome : go to invisible");

                updateVisibility(mes, SpeechPriority.INVISIBLE, false);

            }
        }
	}

    @Override
	public void setPriority(SpeechPriority priority) {

    	// Every MIDDLE request, from updateVisibility or onResume, is stored with value 25 rather
    	// than the plain level.
    	if (priority == SpeechPriority.MIDDLE) {
			super.setPriorityWithValue(priority, 25);
			return;
		}

    	super.setPriority(priority);
	}
	/**
	 * 記念日データの更新を受け取ります。
	 */
    @Override
	public void onTripleString(final String sig, final String sig2nd, final String sig3rd) {

    	// 現在日付を取得する。
    	String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

    	// 日付が合っているかを判定する。
    	if(currentDate.equals(sig)){
    		// デバッグ用ログ
    		final String MTAG = "AnniversaryPlanner";
    		DebugLog.debugLog(MTAG, "Update data : hit anniversary");

    		// sig is compared as a yyyyMMdd date and sig2nd is taken as the name; because
    		// INVISIBLE is requested with transitionOnly, a found name keeps the current priority
    		// and a null name hides.
    		updateVisibility(sig2nd, SpeechPriority.INVISIBLE, true);
    	}else{
    		// デバッグ用ログ
    		final String MTAG = "AnniversaryPlanner";
    		DebugLog.debugLog(MTAG, "Update data : no hit anniversary");

    		// 日付が一致しないので、名称を取得し直す。
	        final String infoText = AnniversaryDao
	                .getAnniversaryName(getAppContext());

    		// For any other date the name is read again from AnniversaryDao and passed through the
    		// same gate.
    		updateVisibility(infoText, SpeechPriority.INVISIBLE, true);
    	}
    }

	@Override
	public void onStart() {

		// デバッグ用ログ
		final String MTAG = "AnniversaryPlanner";
		DebugLog.debugLog(MTAG, "Activate : go to visible");

		// The one updateVisibility call that requests MIDDLE with force, so a found name becomes
		// visible whatever the current level.
		final String anniversaryName = AnniversaryDao
				.getAnniversaryName(getAppContext());

		// データ取得後、表示状態に遷移する。
		updateVisibility(anniversaryName, SpeechPriority.MIDDLE, false);


	}

	@Override
	public void onStop() {
        // nop
	}

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "Anniversary";
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers for dispatcher events on every resume; onReset removes the registration.
		getDispatcher().registerListener(this, new Handler());

		// 時間帯の判定を行う
        boolean isNearHome = HabitExplorer.isMorning(System.currentTimeMillis());
        // When isMorning is true the planner shows at MIDDLE (value 25); otherwise the priority is
        // left as it was.
        if (isNearHome) {

        	// デバッグ用ログ
    		final String MTAG = "AnniversaryPlanner";
    		DebugLog.debugLog(MTAG, "onCreate : go to visible");

    		setPriority(SpeechPriority.MIDDLE);
        }

	}


	/**
	 * 本プランナーが停止したときの処理です。
	 */
	@Override
	public void onReset() {
		getDispatcher().unregisterListener(this);
		super.onReset();
	}

	/**
     * 進捗が-1の場合、優先度をINVISIBLEにします。
     */
	@Override
	public void onProgress(int count) {

		// Only the exact value -1 hides the planner; every other count is ignored.
		if( count == -1 ){
			setPriority(SpeechPriority.INVISIBLE);
		}
	}

    /**
     * メインアプリをタッチした場合、優先度をINVISIBLEにします。
     */
    @Override
	public void onMessage(final OutputType type) {

        // Every output type hides the planner, and the superclass onMessage is not called.
        setPriority(SpeechPriority.INVISIBLE);
    }


}
