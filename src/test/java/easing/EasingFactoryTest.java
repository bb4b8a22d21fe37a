package easing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The curves by name, as presets, effect parameter files and gadget animations ask for them. */
public class EasingFactoryTest {

    @Test
    public void namedCurvesRunFromStartToEnd() {
        for (String name : new String[]{"easeInOutQuad", "easeOutQuad", "outback1", "inback1", "none"}) {
            Easing easing = EasingFactory.forName(name);
            assertEquals(name, 10.0F, easing.ease(0.0F, 10.0F, 5.0F, 2.0F), 1e-4F);
            assertEquals(name, 15.0F, easing.ease(2.0F, 10.0F, 5.0F, 2.0F), 1e-4F);
        }
        assertEquals(0.125F, EasingFactory.forName("easeInOutQuad").getInterpolation(0.25F), 1e-4F);
        assertEquals(0.75F, EasingFactory.forName("easeOutQuad").getInterpolation(0.5F), 1e-4F);
        assertTrue(EasingFactory.getInterpolator("outback1").getInterpolation(0.8F) > 1.0F);
        // An unknown name, such as the default preset's "none", is linear.
        assertEquals(0.3F, EasingFactory.forName("none").getInterpolation(0.3F), 1e-4F);
    }
}
