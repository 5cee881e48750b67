// Stand-in for the UI engine's renderer listener marker type.
package io.flutter.embedding.engine.renderer;

public interface m_2 {
}
