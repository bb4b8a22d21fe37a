/*
 * Schedules and runs a server file download, then broadcasts the resulting file list as an event.
 * Every action is gated by BuildCheck.isEnabled(). A regular check is scheduled at start and again
 * after each completion, whatever the result, so checks keep recurring. Commands can change the
 * scenario version and character on the downloader, force an immediate download on a new thread,
 * or request a check one minute later. The downloader field is set only by createDownloader, and
 * onCommand and onComplete use it.
 */
package jp.co.welrirel.android.environment.catcher.download;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.ServerFileDownload;
import app.download3.ContentsCallback;

import app.device2.Logger2;
import app.device2.BuildCheck;

import android.os.Bundle;
import android.text.format.DateUtils;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

public class ServerFileCatcher extends AbstractContentsDownloadCatcher
	implements ContentsCallback
{
    private static final String TAG = "ServerFile";

    /**
     * Passed, with 24 and the tag, to TriggerTimes.nextNearestTrigger to pick the next regular
     * check time.
     */
    private static final int[] pageSizes = {5, 17};
    private static final int[] pageLimits = {17, 29};

    private ServerFileDownload downloader;
    
    public static String getTag(){
        return TAG;
    }
    
    private void broadcastFileList(String fileList) {
		if (fileList != null) {
			Bundle bundle = new Bundle();
			bundle.putString("ServerFileList", fileList);
			dispatchEvent(ServerFileCatcher.getTag(), bundle);
		}
    }
    
    /**
     * 定期的にチェックするようスケジュールします。
     */
    private void scheduleRegularCheck() {
    	long when = TriggerTimes.nextNearestTrigger(pageSizes, pageLimits, 24, "ServerFileCatcher");
    	sendDownloadEvent(when, "regularly");
    }
	
    @Override
    public void onComplete( boolean _result ){
    	if( BuildCheck.isEnabled() ){
	        if( _result ) {
	            broadcastFileList(downloader.getResult());
	        }
	        scheduleRegularCheck();
	    }
    }
    
    @Override
    public int onCatcherStart(){
        super.onCatcherStart();
    	if( BuildCheck.isEnabled() ){
	        scheduleRegularCheck();
	    }
        return 0;
    }

	@Override
	public int onCommand(String name, Bundle param) {
    	if( BuildCheck.isEnabled() ){
	        int version = param.getInt("ScenarioVersion");
	        // Bundle.getInt yields 0 for a missing key, so 0 means no version was given and the
	        // scenario is left unchanged.
	        if (version != 0) {
	        	downloader.setScenario(version);
	        }
	        String character = param.getString("ActiveCharacter");
	        if (character != null) {
	            downloader.setCharacter(character);
	            // When a character is given, the scenario is set again with version, even if that
	            // is 0.
	            downloader.setScenario(version);
	        }
			Logger2.debug( "ServerFileCatcher", "setParameters() tag=" + name + ", character=" + character + ", version=" + version);
	        if (param.getBoolean("ForceDownload", false)) {
	        	// Runs the download on its own thread so that onCommand returns at once.
	        	new Thread(){
	        		@Override
	        		public void run(){
	        			downloader.execute();
	        		}
	        	}.start();
	        } else if (param.getBoolean("CheckImmediately", false)){
		    	sendDownloadEvent( System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS, "preference" );
	        }
        }
        return 0;
	}
	
	@Override
	protected ContentDownloadJob createDownloader() {
		return downloader = new ServerFileDownload(getContext(), this);
	}
}
