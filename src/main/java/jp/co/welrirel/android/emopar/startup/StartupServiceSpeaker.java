package jp.co.welrirel.android.emopar.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

import app.character.ScenarioConfig;

/**
 * The try screens' voice engine: binds StartupEmoparSpeakService and has it speak the lines set
 * with setSpeakData, each after the character's pre-sound. A request made before the service is
 * connected is spoken once it connects. The listener's onDone follows each spoken line.
 */
public class StartupServiceSpeaker extends VoiceEngine {
    private StartupEmoparSpeakService service;
    private boolean bound;
    private boolean pending;
    /** Set once the service was asked to speak, so that stop has a run to finish. */
    private boolean started;
    private ScenarioConfig scenario;
    private ArrayList lines = new ArrayList();
    private ArrayList effects;
    private boolean effectEnabled;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((StartupEmoparSpeakService.LocalBinder) binder).getService();
            if (pending) {
                pending = false;
                startService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public StartupServiceSpeaker(Context context, Listener listener) {
        super(context, listener);
        bound = context.bindService(new Intent(context, StartupEmoparSpeakService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sets the character, the lines in speaking order, the effect names that go with them and
     * whether the display effect runs while speaking.
     */
    public void setSpeakData(ScenarioConfig scenario, ArrayList lines, ArrayList effects, boolean effectEnabled) {
        this.scenario = scenario;
        this.lines = lines;
        this.effects = effects;
        this.effectEnabled = effectEnabled;
    }

    /**
     * Speaks the lines set with setSpeakData; the arguments are not used by the service path.
     */
    public void speakViaService(String text, boolean squeezedText) {
        if (service == null) {
            pending = true;
            return;
        }
        startService();
    }

    private void startService() {
        started = true;
        service.startSpeaking(scenario, lines, effects, effectEnabled, getListener());
    }

    @Override
    public void prepare(ScenarioConfig scenario, String scene) {
        this.scenario = scenario;
    }

    @Override
    public void stop() {
        pending = false;
        if (service != null && started) {
            service.finishSpeaking(false);
        }
    }

    @Override
    public void release() {
        pending = false;
        if (bound) {
            getContext().unbindService(connection);
            bound = false;
        }
        service = null;
    }

    @Override
    public boolean speakText(String text, boolean squeezedText) {
        ArrayList single = new ArrayList();
        single.add(text);
        lines = single;
        speakViaService(text, squeezedText);
        return true;
    }

    @Override
    public void setVoice(String characterName, String sceneName) {
    }
}
