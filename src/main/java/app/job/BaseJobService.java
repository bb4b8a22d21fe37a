package app.job;

import android.app.job.JobService;

/**
 * ジョブのベースクラス
 * 
 */
public abstract class BaseJobService extends JobService {
}
