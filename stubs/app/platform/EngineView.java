// Stand-in for the UI engine's view: it holds the drawing surface, the overlay shown until the
// first frame, and the display features that it was given.
package app.platform;

import android.content.Context;
import android.widget.FrameLayout;

import windowinfo.LayoutInfo;

public class EngineView extends FrameLayout {
    public Object surface;
    public OverlaySurface overlay;
    public LayoutInfo displayFeatures;

    public EngineView(Context context) {
        super(context);
    }

    public void setWindowInfoListenerDisplayFeatures(LayoutInfo info) {
        displayFeatures = info;
    }
}
