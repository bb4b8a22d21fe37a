/*
 * Extends the helper with padding, measured-size and measured-flag fields, exposed through
 * getters, plus a Measure object held per layout. Updating constraints marks each referenced
 * widget as being in a virtual layout.
 */
package constraint.widgets;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public abstract class VirtualLayout extends HelperWidget {
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int wrapX = 0;
    private int wrapY = 0;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    private boolean measured = false;
    private int measureFlags = 0;
    private int measureCount = 0;
    protected BasicMeasure.Measure measurer = new BasicMeasure.Measure();
    BasicMeasure.Measurer measureListener = null;

    public VirtualLayout() {
    }

    /**
     * Updating constraints marks every referenced child as laid out by this virtual layout.
     */
    public void updateConstraints(ConstraintWidgetContainer container) {
        this.invalidateChildren();
    }

    public void invalidateChildren() {
        for(int i = 0; i < this.widgetCount; ++i) {
            ConstraintWidget widget = this.widgets[i];
            // Empty slots are skipped.
            if (widget != null) {
                widget.setInVirtualLayout(true);
            }
        }

    }

    public int getPaddingTop() {
        return this.paddingTop;
    }

    public int getMeasuredWidth() {
        return this.measuredWidth;
    }

    public int getMeasuredHeight() {
        return this.measuredHeight;
    }

    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    public boolean isMeasured() {
        return this.measured;
    }

    /**
     * Protected, so only subclasses and classes in the same package change the flag.
     */
    protected void setMeasured(boolean measured) {
        this.measured = measured;
    }
}
