/*
 * Builds the clip outline for a given reveal progress and view size.
 */
package app.background;

import android.graphics.Path;

public interface ClipShape {
    Path createPath(float progress, int width, int height);
}
