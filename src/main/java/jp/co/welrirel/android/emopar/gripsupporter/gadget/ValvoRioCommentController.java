package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.os.Handler;

import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

/**
 * The comment controller that GadgetManager builds. BrainModule hands it the scenario manager of
 * the engine in use (the voice platform's or the original one), so the display-only comment
 * scenarios load, show and are recorded as CommentController does it.
 */
public class ValvoRioCommentController extends CommentController {
    public ValvoRioCommentController(Context context, IScenarioManager scenarioManager, Handler handler, Callback callback) {
        super(context, scenarioManager, handler, callback);
    }
}
