package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * ディスク使用量のアクセスインターフェース
 */
public class DiskUsageDataIf extends DataInterface {
	
}
