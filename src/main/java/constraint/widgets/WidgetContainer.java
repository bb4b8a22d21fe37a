/*
 * Holds child widgets in a list and keeps each child's parent link in step. A child is moved out
 * of its old container when added here, and solver-variable resets recurse into every child.
 */
package constraint.widgets;

import java.util.ArrayList;

import androidx.constraintlayout.core.Cache;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

public abstract class WidgetContainer extends ConstraintWidget {
    public ArrayList children = new ArrayList();

    public WidgetContainer() {
    }

    public void addChild(ConstraintWidget widget) {
        this.children.add(widget);
        // If the widget already has a container, that container removes it, which also resets the
        // widget, before the parent is set here. Re-adding a child already in this list appends it
        // and then removes the first copy, leaving a single entry.
        if (widget.getParent() != null) {
            WidgetContainer container = (WidgetContainer)widget.getParent();
            container.removeChild(widget);
        }

        widget.setParent(this);
    }

    public ArrayList getChildren() {
        return this.children;
    }

    public abstract void applyLayout();

    public void removeChild(ConstraintWidget widget) {
        this.children.remove(widget);
        widget.reset();
    }

    public void removeAllChildren() {
        this.children.clear();
    }

    public void reset() {
        // Children are dropped from the list without being reset themselves.
        this.children.clear();
        super.reset();
    }

    public void resetSolverVariables(Cache cache) {
        super.resetSolverVariables(cache);
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            ConstraintWidget widget = (ConstraintWidget)this.children.get(i);
            widget.resetSolverVariables(cache);
        }

    }
}
