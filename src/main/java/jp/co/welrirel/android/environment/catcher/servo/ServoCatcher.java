/*
 * Connects to the servo facade when the catcher starts and disconnects when it stops.
 * onCatcherStart builds a new facade from the context and registers this object as its callback,
 * recording success in servoOpened, and onCatcherStop runs the base stop and then unregisters only
 * if that registration succeeded.
 */
package jp.co.welrirel.android.environment.catcher.servo;

import obnovia.ServoCallback;
import obnovia.ObnoViaFacade;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/**
 * サーボのリスナーを登録するCatcher
 */
public class ServoCatcher
    extends AbstractCatcher
    implements ServoCallback {
    
    
	/**
	 * Set only when registerListener returned 0. onCatcherStop unregisters only in that case.
	 */
	private boolean servoOpened = false;
	
	private ObnoViaFacade servo;

    // ----------------------------------------------------------------------
    /**
     * 名前を返す
     * 
     * @return 名前
     */
    public static String getServoName() {
        return "Servo";
    }

    // ----------------------------------------------------------------------
    /**
     * catcherタイプを返す
     * 
     * @return catcherタイプ
     */
    @Override
    public int getCatcherType() {
        return 0;
    }

    // ----------------------------------------------------------------------
    /**
     * 起動処理を行う
     * 
     * @return 実行結果
     * @see AbstractCatcher#onCatcherStart()
     */
    @Override
    public int onCatcherStart() {

    	this.servo = new ObnoViaFacade(getContext());
    	// Zero from registerListener means success; any other result is reported to the caller as
    	// 5.
    	int ret = servo.registerListener(this);
    	if (ret == 0) {
			servoOpened = true;
			return 0;
		} else {
			servoOpened = false;
			return 5;
		}
    }

    // ----------------------------------------------------------------------
    /**
     * 終了処理を行う
     *
     * @return 実行結果
     * @see AbstractCatcher#onCatcherStop()
     */
    @Override
    public int onCatcherStop() {
        super.onCatcherStop();

		// A failed or never-run start leaves servoOpened false, so no unregister is attempted for
		// a listener that was never registered.
		if(servoOpened) {
			servo.unregisterListener(this);
			servoOpened = false;
		}

        return 0;
    }
}
