// Stand-in for the UI engine's renderer: it keeps its first-frame listeners.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class k_2 {
    public final List<l_2> listeners = new ArrayList<>();

    /** Removes a first-frame listener. */
    public void e(l_2 listener) {
        listeners.remove(listener);
    }
}
