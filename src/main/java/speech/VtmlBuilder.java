/*
 * Builds VTML markup by wrapping the text in one element per call, so each new element encloses
 * everything added before it. isVoiceName tells whether an engine name is one of the three listed
 * voices; for those, TtsWrapper sends markup instead of plain text.
 */
package speech;

import app.util.DebugLog;

public class VtmlBuilder {

    public static enum Emotion {
        Happiness, Anger, Sadness
    }

    private static String[] voiceNames = {
            "jp.co.welrirel.android.SHTtsEngine_Female",
            "jp.co.welrirel.android.SHTtsEngine_Male",
            "jp.co.welrirel.android.SHTtsEngine_Child", };

    public static boolean isVoiceName(String name) {
        for (String candidate : voiceNames) {
            if (candidate.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private String text;

    public VtmlBuilder(String text) {
        this.text = text;
    }

    public void applyEmotion(VtmlBuilder.Emotion emotion) {
        applyEmotionLevel(emotion, 1);
    }

    /**
     * The level goes into the attribute as given, and applyEmotion always passes 1; e.g. Anger at
     * level 2 on "hi" gives <vtml_emotion category="anger" level="2">hi</vtml_emotion>.
     */
    public void applyEmotionLevel(VtmlBuilder.Emotion emotion, int level) {
        switch (emotion) {
        case Happiness:
            text = "<vtml_emotion category=\"happiness\" level=\""
                    + level + "\">" + text + "</vtml_emotion>";
            break;
        case Anger:
            text = "<vtml_emotion category=\"anger\" level=\"" + level
                    + "\">" + text + "</vtml_emotion>";
            break;
        case Sadness:
            text = "<vtml_emotion category=\"sadness\" level=\"" + level
                    + "\">" + text + "</vtml_emotion>";
            break;
        default:
            DebugLog.logError("HoyaTTSExpression", "illegual route");
            break;
        }
    }

    public void applyPitch(int value) {
        text = "<vtml_pitch value=\"" + value + "\">" + text + "</vtml_pitch>";
    }

    public void applySpeed(int value) {
        text = "<vtml_speed value=\"" + value + "\">" + text + "</vtml_speed>";
    }

    /**
     * TtsWrapper.toVtml calls this first, so volume ends up innermost and pitch outermost: "hi"
     * with all values at 100 becomes <vtml_pitch value="100"><vtml_speed value="100"><vtml_volume
     * value="100">hi</vtml_volume></vtml_speed></vtml_pitch>.
     */
    public void applyVolume(int value) {
        text = "<vtml_volume value=\"" + value + "\">" + text
                + "</vtml_volume>";
    }

    @Override
    public String toString() {
        return text;
    }

}
