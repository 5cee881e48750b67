/*
 * Keeps only a reference to an EngineView and adds no behavior beyond implementing m_2.
 */
package app.platform;

import io.flutter.embedding.engine.renderer.m_2;

public final class RendererListener implements m_2 {
    public final EngineView view;

    public RendererListener(EngineView view) {
        this.view = view;
    }
}
