/*
 * Static solver helpers. applyMatchParent pins a match-parent widget's edges directly to fixed
 * positions, and hasFlag tests bit flags.
 */
package constraint.widgets;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

public abstract class Optimizer {
    static boolean[] flags = new boolean[3];

    /**
     * An axis is pinned only when the parent does not wrap that axis and the widget matches its
     * parent on it. Both resolution fields start at -1 and become 2 for each pinned axis. Example:
     * parent width 1000 with margins 16 and 24 gives left 16 and right 976.
     */
    static void applyMatchParent(ConstraintWidgetContainer container, LinearSystem system, ConstraintWidget widget) {
        widget.mHorizontalResolution = -1;
        widget.mVerticalResolution = -1;
        int begin;
        int end;
        if (container.mListDimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            begin = widget.mLeft.mMargin;
            end = container.getWidth() - widget.mRight.mMargin;
            system.createObjectVariable(widget.mLeft);
            system.createObjectVariable(widget.mRight);
            system.addEquality(widget.mLeft.getSolverVariable(), begin);
            system.addEquality(widget.mRight.getSolverVariable(), end);
            widget.mHorizontalResolution = 2;
            widget.setHorizontalDimension(begin, end);
        }

        if (container.mListDimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            begin = widget.mTop.mMargin;
            end = container.getHeight() - widget.mBottom.mMargin;
            system.createObjectVariable(widget.mTop);
            system.createObjectVariable(widget.mBottom);
            system.addEquality(widget.mTop.getSolverVariable(), begin);
            system.addEquality(widget.mBottom.getSolverVariable(), end);
            // The baseline is pinned at the top plus the baseline distance when that distance is
            // positive or the visibility is 8.
            if (widget.getBaselineDistance() > 0 || widget.getVisibility() == 8) {
                system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.getSolverVariable(), begin + widget.getBaselineDistance());
            }

            widget.mVerticalResolution = 2;
            widget.setVerticalDimension(begin, end);
        }

    }

    /**
     * True only when every bit of flag is set in flags. With flags 6, flag 2 is true and flag 3 is
     * false. Flag 0 is always true.
     */
    public static final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
