/*
 * Declares a device-side request service: it is initialized, given a DeviceListener and switched
 * on or off, then accepts requests identified by a caller-chosen token, which later calls use to
 * cancel, remove or query them.
 */
package app.speech2;

public interface DeviceService {

    void initialize(); 

    void setListener(DeviceListener listener);
    
    void setEnabled(boolean enable);
    
    void setSource(String providerId);

    void setMode(int mode);

    boolean isSupported(String serviceId, String key);
    
    boolean sendRequest(String token, String serviceId, String language, String action,
            int priority, int type, String more);
    
    void cancel(String token);

    void remove(String token);

    TopicSpeechController.StopResult getStatus(String token);
    
    TopicSpeechController.TopicResult getResult(String topic, String key, boolean reset);
    
    TopicSpeechController.StartResult getSetting(String topic, String key, boolean expandValue, boolean setValue);

    void stop();
    
    /**
     * Callbacks through which an implementation reports lifecycle changes, messages, changed
     * values, events, failures and enable toggling.
     */
    public interface DeviceListener {
        void onStarted();
        void onReady();
        void onPaused();
        void onResumed();
        void onFinished();
        void onClosed();
        void onMessage(String message);
        void onChanged(String id, String value);
        void onEvent(String event, String detail);
        void onFailed(String reason);
        void onToggled(boolean enabled);
    }
}
