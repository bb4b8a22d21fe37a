/*
 * Adds one pedometer gadget to GadgetBubbleHistory and checks the styled text built from its
 * views. The text must have four lines: the first two are a fixed title, and the third starts with
 * a step count of 0. Relative text sizes must put the message line above half size but below the
 * last line, and the last line at most double size.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerWeekGadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A shown gadget that is not one of the widget's enters the bubble history: its views' texts, the
 * message line smaller than the lines around it.
 */
@RunWith(RobolectricTestRunner.class)
public class GadgetBubbleHistoryTest {

    @Test
    public void shownGadgetEntersHistoryWithItsTexts() {
        Context context = RuntimeEnvironment.getApplication();
        PedometerWeekGadget gadget = new PedometerWeekGadget(context);
        gadget.onResume();
        // The history is cleared after onResume and before the add, so the entry read at index 0
        // is this gadget's.
        GadgetBubbleHistory.clear();
        GadgetBubbleHistory.addToHistory(context, PedometerWeekGadget.class.getName(), gadget.getIntent(), -1,
                gadget.getViews(), gadget.getGadgetName());

        Spanned text = ((GadgetBubbleHistoryData) GadgetBubbleHistory.getHistory().get(0)).getText();
        String[] lines = text.toString().split("\n");
        assertEquals(text.toString(), 4, lines.length);
        assertEquals("1週間の\nベスト歩数", lines[0] + "\n" + lines[1]);
        assertTrue(text.toString(), lines[2].startsWith("0"));
        // Offset just past the two title lines and their two newlines, which is the first
        // character of the third line.
        float message = sizeAt(text, lines[0].length() + lines[1].length() + 2);
        float last = sizeAt(text, text.length() - 1);
        assertTrue(message + " < " + last, message > 0.5f && message < last && last <= 2f);
    }

    private static float sizeAt(Spanned text, int index) {
        // Expects a RelativeSizeSpan covering the index; spans[0] throws if none does.
        RelativeSizeSpan[] spans = text.getSpans(index, index + 1, RelativeSizeSpan.class);
        return spans[0].getSizeChange();
    }
}
