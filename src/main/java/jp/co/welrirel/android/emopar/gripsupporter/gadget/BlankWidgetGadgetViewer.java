/*
 * App widget viewer that, at gadget levels, reuses one NavHiddenViewsBuilder made in the
 * constructor instead of building a new gadget builder each time.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;

import widget.NavHiddenViewsBuilder;
import widget.ViewsBuilder;

public class BlankWidgetGadgetViewer extends AppWidgetGadgetViewer {
    private NavHiddenViewsBuilder blankBuilder;

    public BlankWidgetGadgetViewer(Context context) {
        super(context);
        this.blankBuilder = new NavHiddenViewsBuilder(context);
    }

    @Override
    protected ViewsBuilder createGadgetBuilder() {
        return this.blankBuilder;
    }
}
