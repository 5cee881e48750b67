/*
 * When b is invoked, the listener unregisters itself from the renderer and runs the detach
 * callback. Unless the view's surface is already an OverlaySurface, it then tears down any overlay
 * the view still holds.
 */
package app.platform;

import io.flutter.embedding.engine.renderer.l_2;
import io.flutter.embedding.engine.renderer.k_2;
import support.DoneRunnable;

public final class FirstFrameListener implements l_2 {
    public final EngineView view;
    public final k_2 renderer;
    public final DoneRunnable onDetach;

    public FirstFrameListener(EngineView view, k_2 renderer, DoneRunnable onDetach) {
        this.view = view;
        this.renderer = renderer;
        this.onDetach = onDetach;
    }

    @Override
    public void b() {
        this.renderer.e(this);
        this.onDetach.run();

        if (view.surface instanceof OverlaySurface) {
            return;
        }

        OverlaySurface overlay = view.overlay;
        if (overlay != null) {
            overlay.detach();

            // The overlay is read again after detach and removed only if it is still set: its
            // reader is closed, it is removed from the view, and the field is cleared.
            OverlaySurface current = view.overlay;
            if (current != null) {
                current.reader.close();
                view.removeView(view.overlay);
                view.overlay = null;
            }
        }
    }

    @Override
    public void a() {
    }
}
