/*
 * Forwards each received value as a LayoutInfo to one of two targets chosen by kind. Kind 0 sets
 * display features on an EngineView; any other kind passes it to a layout tracker.
 */
package app.platform;

import callbacks.ValueConsumer;
import layout.LayoutSource;
import layout.LayoutTracker;
import windowinfo.LayoutInfo;

public final class WindowInfoConsumer implements ValueConsumer {
    public final int kind;
    public final Object target;

    public WindowInfoConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0:
                ((EngineView) target).setWindowInfoListenerDisplayFeatures((LayoutInfo) value);
                break;
            default:
                // The target must be a LayoutSource that is also a LayoutTracker, otherwise the
                // cast throws.
                LayoutInfo info = (LayoutInfo) value;
                ((LayoutTracker) ((LayoutSource) target)).onLayoutInfo(info);
                break;
        }
    }
}
