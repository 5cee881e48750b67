// Stand-in for the UI engine's renderer listener type, written from this project's callers.
package io.flutter.embedding.engine.renderer;

public interface l_2 {
    void a();

    void b();
}
