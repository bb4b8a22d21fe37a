/*
 * Drives the sync exchange with a peripheral as a chain of messages, each enqueued only after the
 * previous response succeeds. onStart sends a UUID check when a UUID was given, or else the date
 * write. onMessageResponse then sends the date write, the device information request and, for
 * device type 0, the user information request, and finally reports completion or a failure code.
 * The event recorder logs one entry per step, so setEventRecorder must be called before the
 * sequence starts.
 */
package jp.co.synonor.comm.ble;

import android.os.AsyncTask;

import java.util.Date;
import java.util.UUID;

import jp.co.synonor.comm.ble.logging.Logger2;

final class TNTSyncSequence extends TNTBLEMessageSequence
{
    /**
     * Waits 10 seconds on a background thread and then clears the owner's reference to the task.
     * An interrupt only ends the sleep early: the reference is still cleared and 0 is returned.
     */
    final class TimeoutTask extends AsyncTask
    {

        private TNTSyncSequence owner;
        public volatile boolean running;

        @Override
        protected final Object doInBackground(Object params[])
        {
            return waitAndReset();
        }

        private Integer waitAndReset()
        {
            try
            {
                Thread.sleep(10000L);
            }
            catch(InterruptedException interruptedexception) { }
            owner.timeoutTask = null;
            return Integer.valueOf(0);
        }
    }

    /**
     * Cleared both by the background wait and by cancelTimeout, which is synchronized.
     */
    private TimeoutTask timeoutTask;
    /**
     * When null, the sequence skips the UUID check and starts with the date write.
     */
    private final UUID uuid;
    private TNTDeviceInformation deviceInformation;
    private CommunicationLog eventRecorder;

    public final TNTDeviceInformation getDeviceInformation()
    {
        return deviceInformation;
    }

    public final void setEventRecorder(CommunicationLog log){
        eventRecorder = log;
    }

    /**
     * A resultCode of -1 means the message was answered, and any other code goes straight to
     * notifyFailed. A nonzero response status is passed on as the failure code. Every response
     * first cancels the pending timeout.
     */
    @Override
    public final void onMessageResponse(TNTBLEMessage message, TNTBLEResponse response, int resultCode){
        cancelTimeout();
        if (resultCode == -1){
            if(response.status != 0){
                notifyFailed(response.status);
            } else {
                byte[] payload = response.payload;
                int type = message.type;
                switch (type) {
                    case 0x0003:
                    case 0x0010:
                        // The first payload byte is read unsigned as the step's status. Anything
                        // but 0 fails the sequence with code 5, and an enqueue that throws
                        // IllegalStateException fails it with code 6.
                        int bleStatus = payload[0] & 0xff;
                        if (type == 0x0003) { // on success, write the current date next
                            if (bleStatus != 0) {
                                eventRecorder.setStatusText("BLE connection failed");
                                notifyFailed(5);
                                return;
                            }
                            eventRecorder.endEntry("success", true);
                            eventRecorder.startEntry("saveDate", System.currentTimeMillis());
                            final TNTBLEMessage nextMessage = TNTBLEMessage.createWriteDate(new Date());
                            try {
                                getPeripheral().enqueueMessage(nextMessage);
                            } catch (IllegalStateException e) {
                                notifyFailed(6);
                            }
                        } else { // on success, request the device information next
                            if (bleStatus != 0) {
                                notifyFailed(5);
                                return;
                            }
                            eventRecorder.endEntry("success", true);
                            eventRecorder.startEntry("retrieveDeviceInformation", System.currentTimeMillis());
                            final TNTBLEMessage nextMessage = TNTBLEMessage.createRetrieveDeviceInfo(getPeripheral().getDeviceType());
                            try {
                                getPeripheral().enqueueMessage(nextMessage);
                            } catch (IllegalStateException e) {
                                notifyFailed(6);
                                return;
                            }
                        }
                        break;

                    case 0x0020:
                        // device information; device type 0 also needs the user information
                        getPeripheral().getDeviceType();
                        if (getPeripheral().getDeviceType() == 0) {
                            eventRecorder.endEntry("success", true);
                            eventRecorder.startEntry("retrieveUserInformation", System.currentTimeMillis());
                            final TNTBLEMessage msg2 = TNTBLEMessage.createRetrieveUserInfo(0);
                            try {
                                getPeripheral().enqueueMessage(msg2);
                            } catch (IllegalStateException e) {
                                notifyFailed(6);
                            }
                            // The device information is parsed after the user information request
                            // is queued, and the 0x1000 branch below relies on it having been set
                            // here.
                            deviceInformation = TNTDeviceInformation.parse(getPeripheral().getDeviceType(), payload);
                            deviceInformation.getBluetoothAddress();
                        } else {
                            deviceInformation = TNTDeviceInformation.parse(getPeripheral().getDeviceType(), payload);
                            deviceInformation.getBluetoothAddress();
                            // Other device types have no user information step, so the sequence
                            // completes here.
                            notifyComplete(-1);
                        }
                        break;

                    case 0x1000:
                        // user information tells which optional features the device supports
                        TNTUserInformation userInformation = TNTUserInformation.parse(payload);
                        // parse returns null for malformed data. The flags then keep their false
                        // and 0 defaults, and the sequence still completes.
                        boolean activeHabitVisible = false;
                        boolean electrodeNumberType = false;
                        boolean epPulseSetting = false;
                        int nicknameLength = 0;
                        boolean availableLength = false;
                        // Worked example: an extended nickname of length 10 gives a nickname
                        // length of 10, sets the electrode type to 1 and sets the active habit
                        // flag. A short nickname gives a length of 5, and the active habit flag
                        // then depends on an ep pulse setting of 0 or 1, which the default of 2
                        // fails.
                        if (userInformation != null && userInformation.isNicknameExtended()) {
                            nicknameLength = userInformation.getNicknameLength();
                            availableLength = nicknameLength >= 10;
                        } else if (userInformation != null && userInformation.isNicknameSet())
                            nicknameLength = 5;
                        if (userInformation != null) {
                            int pulseSetting = userInformation.getEpPulseSetting();
                            epPulseSetting = (pulseSetting == 1 || pulseSetting == 0);
                            electrodeNumberType = availableLength;
                            activeHabitVisible = epPulseSetting || availableLength;
                        } else
                            Logger2.warn("userInformatioin is Null, and set default value.");
                        deviceInformation.setNicknameAvailableLength(nicknameLength);
                        deviceInformation.setActiveHabitVisible(activeHabitVisible);
                        deviceInformation.setElectrodeNumberType(electrodeNumberType ? 1 : 0);
                        deviceInformation.setEpPulseSettingAvailable(epPulseSetting);
                        notifyComplete(-1);
                        break;
                }
            }
        } else {
            notifyFailed(resultCode);
        }
    }
    public TNTSyncSequence(UUID uuid, TNTBLEPeripheral peripheral, TNTBLEMessageSequence.TNTBLEMessageSequenceListener listener){
        super(0, peripheral, listener);
        this.uuid = uuid;
    }

    /**
     * Synchronized because the background wait also clears timeoutTask; before the reference is
     * dropped, the task's running flag is set to false.
     */
    private synchronized void cancelTimeout(){
        if(timeoutTask != null){
            timeoutTask.running = false;
            timeoutTask = null;
        }
    }

    @Override
    protected final void onCancel(){
        cancelTimeout();
    }

    @Override
    protected final void onStart(){
        // Each first message opens its own recorder entry, which the response handler ends with
        // success before it opens the next one.
        TNTBLEMessage message;
        if(uuid != null){
            eventRecorder.startEntry("verifyUUID", System.currentTimeMillis());
            message = TNTBLEMessage.createVerifyUuid(uuid);
        } else {
            eventRecorder.startEntry("saveDate", System.currentTimeMillis());
            message = TNTBLEMessage.createWriteDate(new Date());
        }
        getPeripheral().enqueueMessage(message);
    }
}
