package app.brain;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.speech.tts.TextToSpeech;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.db.HomesDao;
import app.db.LocationHelper;
import app.db.SharedDataStore;
import app.device.IconResolver;
import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.speech.ScenarioManagerFactory;
import app.speech2.SpeakActionController;
import app.speech2.SpeechResolver2;
import app.speech2.TopicSpeechController;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.planner.moonphase.MoonPhasePlanner;

/**
 * Test host of the speaking path, wired as BrainModule wires it (original engine): a character and
 * its scenarios delivered by broadcast, the moon phase planner raised by its full moon alarm, the
 * user at home, emopar on and the day begun. Each test class starts one (the singletons it fills
 * live for one JVM).
 */
final class SpeechHost {

    final Context context = RuntimeEnvironment.getApplication();
    PlannerManager plannerManager;
    SpeakActionController speechEngine;

    private static String scenario(String name, String chosen, String otherwise) {
        return "<scenario><name>" + name + "</name><category>" + name + "</category><character>guest</character>"
                + "<selection id=\"1\"><condition>${LastChargeHour} ge 48</condition>" + chosen + "</selection>"
                + "<selection id=\"2\">" + otherwise + "</selection></scenario>";
    }

    private void deliver(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()).putExtra("charId", "guest"));
        ShadowLooper.idleMainLooper();
    }

    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis && !done.getAsBoolean(); waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Robolectric's TextToSpeech is the engine host here: it reports the engine ready. */
    static TextToSpeech engineReady() throws InterruptedException {
        idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 15000);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    SpeechHost start() throws Exception {
        // The shared data provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // What the catchers wrote: the last charge ended 50 hours ago; a fresh fix at the home the
        // user registered.
        long now = System.currentTimeMillis();
        SharedDataStore.putLong(context, "LastChargeFinish", now - TimeUnit.HOURS.toMillis(50) - TimeUnit.MINUTES.toMillis(5));
        HomesDao.insertHome(context, now, 35.0, 135.0, 1, 1);
        LocationHelper.insertLocation(context, 35.0, 135.0, 10f, "gps", now, new LinkedHashMap());
        // The phone: overlay permission granted, a Japanese voice, a short start chime; the maker's
        // overlay service is not on it, so binding to it fails, as it does there.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");

        LorroDorManager environment = LorroDorManager.getInstance(context);
        plannerManager = new PlannerManager(context, environment);
        plannerManager.start();
        SpeakPlannerAdapter plannerAdapter = new SpeakPlannerAdapter(context, plannerManager);
        TopicSpeechController speechController = new TopicSpeechController();
        speechController.addEngine("Original", new SpeechResolver2(context,
                ScenarioManagerFactory.createScenarioManager(context), plannerAdapter));
        speechController.selectTopic("Original");
        speechEngine = new SpeakActionController(context, environment, speechController,
                plannerAdapter, new SpeakDisplayConnector(context));
        new CharScenarioController(context, speechController);

        // A character is delivered and selected, then its scenarios are delivered.
        deliver(new Intent("jp.co.welrirel.android.emopar.action.ADD_CHARACTER")
                .putExtra("nameJa", "ゲスト").putExtra("nameEng", "Guest")
                .putExtra("preSEName", "hello.ogg").putExtra("preSE", new byte[] {1, 2, 3})
                .putExtra("ttsPackage", "jp.example.tts").putExtra("ttsSpeed", 100).putExtra("ttsPitch", 100)
                .putExtra("effect", "none"));
        idleUntil(() -> CharacterRepositoryProvider.getInstance(context).hasCharacter("guest"), 15000);
        CharacterRepositoryProvider.getInstance(context).enableNotification("guest");
        ShadowLooper.idleMainLooper();
        deliver(new Intent("jp.co.welrirel.android.emopar.action.ADD_SCENARIO").putExtra("scenarioXML",
                scenario("MoonPhase", "<speak>充電から${LastChargeHour}時間たったよ</speak>", "<speak>今夜は満月だよ</speak>")));
        deliver(new Intent("jp.co.welrirel.android.emopar.action.ADD_SCENARIO").putExtra("scenarioXML",
                scenario("MoonPhaseEmo", "<speak>そろそろ充電してね</speak><display>充電して</display>",
                        "<speak>きれいだね</speak><display>きれい</display>")));

        // The moon phase planner, raised by its evening alarm on a full moon day.
        String planner = MoonPhasePlanner.class.getName();
        plannerManager.registerPlanner(planner, MoonPhasePlanner.class);
        plannerManager.stopPlanners(Collections.singletonList(planner));
        idleUntil(() -> plannerManager.getPlannerNames().contains(planner), 15000);
        IconResolver.setDebugPhase(14);
        context.sendBroadcast(new Intent("jp.co.welrirel.android.emopar.brain.planner.moonphase.ACTION"));
        ShadowLooper.idleMainLooper();

        // Emopar is on and the day has begun (the activate catcher's event).
        speechEngine.startService(true);
        speechEngine.onStart();
        // The home catcher, started with the listeners, finds the fix at home.
        idleUntil(() -> HomesDao.isNearHomeWithFlag(context), 15000);
        return this;
    }

    void stop() {
        speechEngine.stopService();
        plannerManager.destroy();
        IconResolver.clearDebugPhase();
    }
}
