/*
 * Keeps a growable array of referenced widgets, where only the first widgetCount slots are live.
 * Layout analysis walks those widgets through updateWidgets. copy rebuilds the list by mapping
 * each source widget through a lookup map.
 */
package constraint.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Helper;
import androidx.constraintlayout.core.widgets.analyzer.Grouping;
import androidx.constraintlayout.core.widgets.analyzer.WidgetGroup;

public class HelperWidget extends ConstraintWidget implements Helper {
    public ConstraintWidget[] widgets = new ConstraintWidget[4];
    public int widgetCount = 0;

    public void updateConstraints(ConstraintWidgetContainer container) {
    }

    public void removeAllIds() {
        this.widgetCount = 0;
        Arrays.fill(this.widgets, null);
    }

    public void add(ConstraintWidget widget) {
        if (widget != this && widget != null) {
            // Capacity doubles when the array is full: the fifth add on the initial 4 slots grows
            // it to 8. Self and null are skipped, so widgetCount counts only real entries.
            if (this.widgetCount + 1 > this.widgets.length) {
                this.widgets = Arrays.copyOf(this.widgets, this.widgets.length * 2);
            }

            this.widgets[this.widgetCount] = widget;
            ++this.widgetCount;
        }
    }

    public void updateWidgets(ArrayList list, int orientation, WidgetGroup visitor) {
        int i;
        // Every referenced widget joins the group before any dependents are searched.
        for(i = 0; i < this.widgetCount; ++i) {
            ConstraintWidget widget = this.widgets[i];
            visitor.add(widget);
        }

        for(i = 0; i < this.widgetCount; ++i) {
            Grouping.findDependents(this.widgets[i], orientation, list, visitor);
        }

    }

    /**
     * Returns the first group set on the given axis, or -1 when no widget has one or the list is
     * empty.
     */
    public int getFirstMargin(int orientation) {
        for(int i = 0; i < this.widgetCount; ++i) {
            ConstraintWidget widget = this.widgets[i];
            if (orientation == 0 && widget.horizontalGroup != -1) {
                return widget.horizontalGroup;
            }

            if (orientation == 1 && widget.verticalGroup != -1) {
                return widget.verticalGroup;
            }
        }

        return -1;
    }

    public void copy(ConstraintWidget source, HashMap map) {
        super.copy(source, map);
        HelperWidget helper = (HelperWidget)source;
        // The count is reset but the old slots are not cleared; the adds below overwrite them from
        // index 0.
        this.widgetCount = 0;
        int count = helper.widgetCount;

        for(int i = 0; i < count; ++i) {
            // A source widget missing from the map yields null, which add skips, so the copy can
            // hold fewer widgets than the source.
            this.add((ConstraintWidget)map.get(helper.widgets[i]));
        }

    }
}
