/*
 * Models a guideline as a widget with a single anchor: top for orientation 0 and left for
 * orientation 1, and every anchor-list slot points to it. Its position comes from at most one of
 * three settings: begin offset, end offset or percent. Each setter clears the other two, and -1
 * means unset. addToSolver turns that choice into equations against the parent's start and end
 * anchors. updateFromSolver reads the solved value back into a zero-thickness frame that spans the
 * parent.
 */
package constraint.widgets;

import androidx.constraintlayout.core.ArrayRow;
import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.SolverVariable;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

import java.util.HashMap;

public class Guideline extends ConstraintWidget {
    private float guidePercent = -1.0F;
    private int guideBegin = -1;
    private int guideEnd = -1;
    /**
     * Starts on the top anchor, matching the default orientation 0.
     */
    private ConstraintAnchor anchor = this.mTop;
    /**
     * Set by setMargin. addToSolver then pins the anchor to its final value once and clears the
     * flag.
     */
    private boolean needsResolve;
    private int orientation = 0;
    private int lastOrientation = 0;

    public Guideline() {
        // Only the guide anchor stays registered. Every mListAnchors slot aliases it, so a lookup
        // by any slot index returns the same anchor.
        this.mAnchors.clear();
        this.mAnchors.add(this.anchor);
        int count = this.mListAnchors.length;

        for(int i = 0; i < count; ++i) {
            this.mListAnchors[i] = this.anchor;
        }

    }

    public void updateFromSolver(LinearSystem system, boolean optimize) {
        // Without a parent there is no span to copy, so the frame keeps its previous values.
        if (this.getParent() != null) {
            int position = system.getObjectVariableValue(this.anchor);
            if (this.orientation == 1) {
                this.setX(position);
                this.setY(0);
                this.setWidth(0);
                this.setHeight(this.getParent().getHeight());
            } else {
                this.setX(0);
                this.setY(position);
                this.setHeight(0);
                this.setWidth(this.getParent().getWidth());
            }

        }
    }

    public ConstraintAnchor getAnchor() {
        return this.anchor;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void addToSolver(LinearSystem system, boolean optimize) {
        // The parent is cast to ConstraintWidgetContainer. With no parent, no constraints are
        // added.
        ConstraintWidgetContainer container = (ConstraintWidgetContainer)this.getParent();
        if (container == null) {
            return;
        }
        // These defaults are for orientation 1: the parent's left and right anchors and its
        // horizontal behaviour. Orientation 0 swaps in top, bottom and the vertical behaviour.
        ConstraintAnchor begin = container.getAnchor(ConstraintAnchor.Type.LEFT);
        ConstraintAnchor end = container.getAnchor(ConstraintAnchor.Type.RIGHT);
        boolean parentWrapContent;
        if (this.mParent != null && this.mParent.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
            parentWrapContent = true;
        } else {
            parentWrapContent = false;
        }

        if (this.orientation == 0) {
            begin = container.getAnchor(ConstraintAnchor.Type.TOP);
            end = container.getAnchor(ConstraintAnchor.Type.BOTTOM);
            if (this.mParent != null && this.mParent.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                parentWrapContent = true;
            } else {
                parentWrapContent = false;
            }
        }

        SolverVariable solverVariable;
        // A guide that has a resolved final value is fixed at that value. When the parent wraps,
        // the end is kept at or beyond the guide, and for end-based guides the start is also kept
        // at or before it.
        if (this.needsResolve && this.anchor.hasFinalValue()) {
            SolverVariable guideVariable = system.createObjectVariable(this.anchor);
            system.addEquality(guideVariable, this.anchor.getFinalValue());
            if (this.guideBegin != -1) {
                if (parentWrapContent) {
                    system.addGreaterThan(system.createObjectVariable(end), guideVariable, 0, 5);
                }
            } else if (this.guideEnd != -1 && parentWrapContent) {
                solverVariable = system.createObjectVariable(end);
                SolverVariable beginVariable = system.createObjectVariable(begin);
                system.addGreaterThan(guideVariable, beginVariable, 0, 5);
                system.addGreaterThan(solverVariable, guideVariable, 0, 5);
            }

            this.needsResolve = false;
        } else if (this.guideBegin != -1) {
            solverVariable = system.createObjectVariable(this.anchor);
            // Example: guideBegin 48 places the guide 48 past the parent's start, with strength 8.
            // A wrapping parent must also end at or after the guide.
            system.addEquality(solverVariable, system.createObjectVariable(begin), this.guideBegin, 8);
            if (parentWrapContent) {
                system.addGreaterThan(system.createObjectVariable(end), solverVariable, 0, 5);
            }
        } else if (this.guideEnd != -1) {
            SolverVariable guideVariable = system.createObjectVariable(this.anchor);
            solverVariable = system.createObjectVariable(end);
            // Example: guideEnd 48 with the end anchor at 1000 places the guide at 952.
            system.addEquality(guideVariable, solverVariable, -this.guideEnd, 8);
            if (parentWrapContent) {
                system.addGreaterThan(guideVariable, system.createObjectVariable(begin), 0, 5);
                system.addGreaterThan(solverVariable, guideVariable, 0, 5);
            }
        } else if (this.guidePercent != -1.0F) {
            ArrayRow row = LinearSystem.createRowDimensionPercent(system, system.createObjectVariable(this.anchor), system.createObjectVariable(end), this.guidePercent);
            system.addConstraint(row);
        }

    }

    public int getGuideBegin() {
        return this.guideBegin;
    }

    public boolean isGuideline() {
        return true;
    }

    public boolean isNeedsResolve() {
        return this.needsResolve;
    }

    public int getGuideEnd() {
        return this.guideEnd;
    }

    public boolean needsResolution() {
        return this.needsResolve;
    }

    public float getGuidePercent() {
        return this.guidePercent;
    }

    public void setMargin(int margin) {
        this.anchor.setMargin(margin);
        this.needsResolve = true;
    }

    public void setGuideBegin(int value) {
        // Values of -1 or less are ignored, leaving the previous setting in place.
        if (value > -1) {
            this.guidePercent = -1.0F;
            this.guideBegin = value;
            this.guideEnd = -1;
        }

    }

    public void setGuideEnd(int value) {
        // Values of -1 or less are ignored, leaving the previous setting in place.
        if (value > -1) {
            this.guidePercent = -1.0F;
            this.guideBegin = -1;
            this.guideEnd = value;
        }

    }

    public void copy(ConstraintWidget source, HashMap map) {
        super.copy(source, map);
        Guideline guideline = (Guideline)source;
        this.guidePercent = guideline.guidePercent;
        this.guideBegin = guideline.guideBegin;
        this.guideEnd = guideline.guideEnd;
        // Uses setOrientation rather than a plain field copy, so the anchor and the anchor lists
        // follow the copied orientation.
        this.setOrientation(guideline.orientation);
    }

    public void setGuidePercent(float value) {
        // Any value above -1 is accepted, including negatives such as -0.5, and it clears both
        // pixel offsets.
        if (value > -1.0F) {
            this.guidePercent = value;
            this.guideBegin = -1;
            this.guideEnd = -1;
        }

    }

    public void setOrientation(int orientation) {
        // The same orientation returns early, so the anchors are rebuilt only on a real change.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            this.mAnchors.clear();
            if (this.orientation == 1) {
                this.anchor = this.mLeft;
            } else {
                this.anchor = this.mTop;
            }

            this.mAnchors.add(this.anchor);
            int count = this.mListAnchors.length;

            for(int i = 0; i < count; ++i) {
                this.mListAnchors[i] = this.anchor;
            }

        }
    }

    public ConstraintAnchor getAnchor(ConstraintAnchor.Type anchorType) {
        switch(anchorType) {
            case BASELINE:
            case CENTER:
            case CENTER_X:
            case CENTER_Y:
            case NONE:
                return null;
            case LEFT:
            case RIGHT:
                if (this.orientation == 1) {
                    return this.anchor;
                }
                break;
            case TOP:
            case BOTTOM:
                if (this.orientation == 0) {
                    return this.anchor;
                }
        }

        // Reached for LEFT or RIGHT on orientation 0, for TOP or BOTTOM on orientation 1, and for
        // any orientation value other than 0 or 1. The message is the anchor type's name.
        throw new AssertionError(anchorType.name());
    }
}
