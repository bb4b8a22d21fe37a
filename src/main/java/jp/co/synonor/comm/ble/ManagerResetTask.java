/*
 * Restarts scanning on the manager: the task first removes itself from the manager's pending
 * tasks, then stops and starts the scanner.
 */
package jp.co.synonor.comm.ble;

final class ManagerResetTask
    implements Runnable
{
    private TNTBLEManager manager;

    @Override
    public final void run(){
        manager.pendingTasks.remove(this);
        manager.stopScanner();
        manager.startScanner();
    }

    ManagerResetTask(TNTBLEManager manager){
        this.manager = manager;
    }
}
