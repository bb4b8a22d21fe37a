/*
 * Base for a multi-message exchange run over a TNTBLEPeripheral. Subclasses supply onStart and
 * onCancel, may override onMessageResponse to react to each reply, and report the outcome with
 * notifyComplete or notifyFailed to the listener given at construction. The started flag allows
 * one start until cancel clears it.
 */
package jp.co.synonor.comm.ble;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class TNTBLEMessageSequence {

    public static class TNTBLEMessageSequenceType {
        public static final int CONNECT_TO_PERIPHERAL = 0;
    }

    public interface TNTBLEMessageSequenceListener {
        void onSequenceCanceled(int i);

        void onSequenceComplete(int i);

        void onSequenceFailed(int i);
    }

    private AtomicBoolean started              = new AtomicBoolean();

    private final TNTBLEPeripheral peripheral;

    private final TNTBLEMessageSequenceListener listener;

    private final int sequenceType;

    protected TNTBLEMessageSequence(int type, TNTBLEPeripheral peripheral, TNTBLEMessageSequenceListener listener) {
        this.sequenceType = TNTBLEMessageSequenceType.CONNECT_TO_PERIPHERAL;
        this.peripheral = peripheral;
        this.listener = listener;
    }

    public final void cancel() {
        // Cancelling a sequence that was never started does nothing; after a cancel, start may be
        // called again.
        if (this.started.get()) {
            onCancel();
            this.started.set(false);
        }
    }

    public final int getSequenceType() {
        return this.sequenceType;
    }

    public void onMessageResponse(TNTBLEMessage request, TNTBLEResponse response, int id) {
    }

    protected final TNTBLEPeripheral getPeripheral() {
        return this.peripheral;
    }

    protected abstract void onCancel();

    protected abstract void onStart();

    /**
     * With a null listener, both notify methods do nothing.
     */
    protected final synchronized void notifyFailed(int reason) {
        if (this.listener != null) {
            this.listener.onSequenceFailed(reason);
        }
    }

    protected final synchronized void notifyComplete(int tag) {
        if (this.listener != null) {
            this.listener.onSequenceComplete(tag);
        }
    }

    public final void start() {
        // compareAndSet lets one caller start; a second start with no cancel in between throws
        // IllegalStateException.
        if (this.started.compareAndSet(false, true)) {
            onStart();
            return;
        }
        throw new IllegalStateException();
    }

}
