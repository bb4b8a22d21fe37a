/*
 * Carries one visit summary: an id, a count, and visit, last-visit and stay times. The getters
 * return the fields unchanged.
 */
package jp.co.welrirel.android.environment.db.data;

public class PrefVisitData {
	private String mId;
	private int mCount;
	private long mVisitTime;
	private long mLastVisitTime;
	private long mStayTime;

	/**
	 * This form sets the last visit time to 0. The five-argument form below takes that time
	 * explicitly.
	 */
	public PrefVisitData(String pref_id, int count, long visit_time, long stay_time) {
		mId = pref_id;
		mCount = count;
		mVisitTime = visit_time;
		mLastVisitTime = 0;
		mStayTime = stay_time;
	}

	public PrefVisitData(String pref_id, int count, long visit_time, long last_visit_time, long stay_time) {
		mId = pref_id;
		mCount = count;
		mVisitTime = visit_time;
		mLastVisitTime = last_visit_time;
		mStayTime = stay_time;
	}

	public int getCount() {
		return mCount;
	}

	public String getId() {
		return mId;
	}

	public long getLastVisitTime() {
		return mLastVisitTime;
	}

	public long getStayTime() {
		return mStayTime;
	}

	public long getVisitTime() {
		return mVisitTime;
	}

}
