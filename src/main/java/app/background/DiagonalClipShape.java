/*
 * Clip shape used for the diagonal reveal of background images.
 */
package app.background;

import android.graphics.Path;

// 下端から斜めの線までの領域（progress に応じて上へ広がる）
public class DiagonalClipShape implements ClipShape {
    public DiagonalClipShape() {
    }

    @Override
    public Path createPath(float progress, int width, int height) {

        Path path = new Path();
        path.moveTo(width, height);
        path.lineTo(0, height);
        // At progress 0 the top edge runs from the bottom-left corner to 70% down the right side;
        // at 1 both ends are at or above the top (right end at -0.3 × height), so the whole view
        // is covered.
        path.lineTo(0, height * (1 - progress));
        path.lineTo(width, height * (0.7f - progress));
        path.lineTo(width, height);

        return path;
    }
}
