/*
 * Callback a detector invokes once it judges the handset put down.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

interface PutDownListener {

    void onPutDown();

}
