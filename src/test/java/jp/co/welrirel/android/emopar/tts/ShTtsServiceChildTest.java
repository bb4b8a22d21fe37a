/*
 * Drives the speech service's synthesis directly and checks its debug log. A Japanese request
 * holding the FormatCurrentTime tag gets its language set and is passed to the protected
 * onSynthesizeText with a proxy callback. With DebugLog switched on, the text sent to synthesis is
 * logged under "AbstractSHTtsService", where the regex looks for the tag replaced by a spoken
 * time.
 */
package jp.co.welrirel.android.emopar.tts;

import static org.junit.Assert.assertTrue;

import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.tts.AbstractShTtsService;
import app.util.DebugLog;

/** The speech engine service reads the current-time tag as a spoken time before synthesis. */
@RunWith(RobolectricTestRunner.class)
public class ShTtsServiceChildTest {

    @Test
    public void theCurrentTimeTagIsSpokenAsHoursAndMinutes() throws Exception {
        // Logging is switched on only for this test; the finally block turns it off again so later
        // tests log nothing.
        DebugLog.setEnabled(true);
        try {
            ShTtsServiceChild service = Robolectric.setupService(ShTtsServiceChild.class);
            Bundle params = new Bundle();
            // The request's params carry audio attributes under "audioAttributes".
            params.putParcelable("audioAttributes", new AudioAttributes.Builder().build());
            SynthesisRequest request = new SynthesisRequest("今は<emp_variable value=\"FormatCurrentTime\" />です", params);
            // setLanguage is not public, so it is called by reflection; "jpn" and "JPN" are the
            // three-letter language and country codes.
            Method setLanguage = SynthesisRequest.class.getDeclaredMethod("setLanguage", String.class, String.class, String.class);
            setLanguage.setAccessible(true);
            setLanguage.invoke(request, "jpn", "JPN", "");
            // the framework's callback; the engine stand-in gives no audio, so only the text matters
            SynthesisCallback callback = (SynthesisCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{SynthesisCallback.class}, (proxy, method, args) ->
                            method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
            // Looked up on AbstractShTtsService, the class that declares the method, then invoked
            // on the service instance.
            Method synthesize = AbstractShTtsService.class.getDeclaredMethod("onSynthesizeText", SynthesisRequest.class, SynthesisCallback.class);
            synthesize.setAccessible(true);
            synthesize.invoke(service, request, callback);

            boolean spoken = ShadowLog.getLogsForTag("AbstractSHTtsService").stream()
                    .anyMatch(log -> log.msg.matches("onSynthesizeText今は([1-9]|1[0-2])時([1-5]?[0-9]分)?です"));
            assertTrue(spoken);
        } finally {
            DebugLog.setEnabled(false);
        }
    }
}
