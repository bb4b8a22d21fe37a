/*
 * Adds up elapsed time per key, timing one key at a time: start begins timing, stop adds the
 * elapsed milliseconds to that key's total, and cancel discards them. removeExpired hands back and
 * clears every key whose total has reached one second.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimeCounter{
	private static final Long minDuration = 1000L; // 1秒未満は取り出さない

	private Map totals = new HashMap<String, Long>();
	private long startTime;
	private String currentKey;

	private void log(String msg){
	}

	/**
	 * キーの計測を開始します。stopで合計時間に加算、cancelで破棄します。
	 */
	public void start(String key){
		log("start count "+key);
		// Starting a new key replaces any running one without saving its time.
		currentKey = key;
		startTime = System.currentTimeMillis();
	}

	/**
	 * キャンセル（保存せず捨てる）
	 */
	public void cancel(String key) {
		if (!key.equals(currentKey)) {
			log("cancel " + key + ", but started " + currentKey );
			return;
		}

		log("cancelCounter " + key);
		currentKey = null;
		startTime = 0L;
	}

	/**
	 * 停止後に合計表示時間を更新
	 */
	public void stop(String key){
		if (!key.equals(currentKey)) {
			log("stop "+ key + ", but started "+ currentKey);
			return;
		}

		Long val = totals.containsKey(key) ? (Long)totals.get(key) : 0L;

		long dur = System.currentTimeMillis() - startTime;
		// A negative span, from a clock set back, returns early and leaves the key running, so a
		// later stop retries.
		if (dur<0) return;

		val += dur;

		log("ShowingTime " + key + " : " + dur + " , total "+ val);
		totals.put(key, val);
		currentKey = null;
		startTime = 0L;
	}

	/**
	 * 合計時間がminDuration以上のキーを取り出し、集計から削除して返します。
	 */
	public List removeExpired(){
		List ret = new ArrayList<String>();
		for (Iterator i = totals.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry)i.next();
			// Totals under 1000 ms stay and keep growing: 600 ms then 500 ms make 1100 ms, which
			// the next call returns.
			if ((Long)e.getValue() >= minDuration) {
				ret.add((String)e.getKey());
				i.remove();
			}
		}

		return ret;
	}

}
