package constraint.widgets;

import solver.LinearSystem;

public abstract class Optimizer {
    static boolean[] flags = new boolean[3];

    /**
     * For a MATCH_PARENT axis inside a container that does not wrap content, both edges are pinned
     * to the container edges minus margins. For example, width 500 with margins 16 and 16 gives 16
     * and 484.
     */
    static void applyMatchParent(ConstraintWidgetContainer container, LinearSystem system, ConstraintWidget widget) {
        // -1 marks an axis as unresolved. The value 2 is set only for axes pinned here.
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;
        int begin;
        int end;
        if (container.dimensionBehaviours[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.dimensionBehaviours[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            begin = widget.left.margin;
            end = container.getWidth() - widget.right.margin;
            widget.left.solverVariable = system.createObjectVariable(widget.left);
            widget.right.solverVariable = system.createObjectVariable(widget.right);
            system.addEquality(widget.left.solverVariable, begin);
            system.addEquality(widget.right.solverVariable, end);
            widget.horizontalResolution = 2;
            widget.resolveHorizontal(begin, end);
        }

        if (container.dimensionBehaviours[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.dimensionBehaviours[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            begin = widget.top.margin;
            end = container.getHeight() - widget.bottom.margin;
            widget.top.solverVariable = system.createObjectVariable(widget.top);
            widget.bottom.solverVariable = system.createObjectVariable(widget.bottom);
            system.addEquality(widget.top.solverVariable, begin);
            system.addEquality(widget.bottom.solverVariable, end);
            // The baseline is pinned to top plus height only when height is positive or visibility
            // is 8.
            if (widget.height > 0 || widget.getVisibility() == 8) {
                widget.baseline.solverVariable = system.createObjectVariable(widget.baseline);
                system.addEquality(widget.baseline.solverVariable, begin + widget.height);
            }

            widget.verticalResolution = 2;
            widget.resolveVertical(begin, end);
        }

    }

    /**
     * True only when every bit of flag is set. For example, flags 6 with flag 2 is true, but with
     * flag 3 it is false.
     */
    public static final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
