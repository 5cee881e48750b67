// Stand-in for the UI engine's overlay surface: a view fed by an image reader.
package app.platform;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

public class OverlaySurface extends View {
    public final ImageReader reader;

    public OverlaySurface(Context context, ImageReader reader) {
        super(context);
        this.reader = reader;
    }

    /** Stops drawing. */
    public void detach() {
        setWillNotDraw(true);
    }
}
