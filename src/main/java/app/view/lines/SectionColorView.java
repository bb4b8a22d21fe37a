/*
 * Draws one vertical segment per line section, stacked top to bottom at a fixed x. The constructor
 * reads dimensions and precomputes each segment's color and the total height, which callers read
 * through getViewHeight. onDraw paints from those colors. A null or empty list leaves no colors
 * and a height of 0.
 */
package app.view.lines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.R;
import jp.co.welrirel.android.environment.db.data.LineSection;

public class SectionColorView extends View {
    private ArrayList<Integer> sectionColors = new ArrayList<>();
    private final Paint linePaint;
    private float lineX;
    private float padding;
    private float rowHeight;
    private float viewHeight;
    private Context context;

    public SectionColorView(final Context context, ArrayList<LineSection> lineSectionArrayList) {
        super(context);
        this.context = context;
        this.linePaint = new Paint();
        lineX = this.context.getResources().getDimensionPixelSize(R.dimen.line_section_line_x);
        padding = this.context.getResources().getDimensionPixelSize(R.dimen.line_section_padding);

        rowHeight = this.context.getResources().getDimensionPixelSize(R.dimen.line_section_row_height);

        if(lineSectionArrayList == null || lineSectionArrayList.isEmpty()) {
            return;
        }

        // Rows plus top and bottom padding plus one pixel; for example, 3 sections with row 20 and
        // padding 8 give 3×20+16+1 = 77.
        viewHeight = lineSectionArrayList.size() * rowHeight + padding * 2 + 1;

        for(LineSection lineSection: lineSectionArrayList) {
            // Subtracting 0x01000000 lowers the alpha byte by one; for example, 0xFF3366CC becomes
            // 0xFE3366CC.
            int color = lineSection.getLineColorInt() - 0x01000000;
            if((color & 0xFFFFFFFF) == 0xFF000000) color = context.getColor(R.color.section_line_color_black);
            else if((color & 0xFFFFFFFF) == 0xFFE91E63) {
                color = context.getColor(R.color.linelist_sobu_red);
            }

            sectionColors.add(color);

        }
    }

    public float getViewHeight() {
        return viewHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.argb(0, 0, 0, 0));

        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.line_section_line_width));

        int i = 0;
        for(int color: sectionColors) {
            linePaint.setColor(color);
            // Segment i spans padding+i·rowHeight to padding+(i+1)·rowHeight, so neighbouring
            // segments meet end to end; with padding 8 and row 20, segment 1 runs from 28 to 48.
            canvas.drawLine(lineX, padding + rowHeight * i, lineX, padding + rowHeight * (i + 1) , linePaint);
            i += 1;
        }
    }
}
