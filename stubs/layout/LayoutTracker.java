// Stand-in for the UI engine's window layout tracker: it keeps the info that it is given.
package layout;

import windowinfo.LayoutInfo;

public class LayoutTracker implements LayoutSource {
    public LayoutInfo info;

    public void onLayoutInfo(LayoutInfo info) {
        this.info = info;
    }
}
