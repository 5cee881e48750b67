// Stand-in for the UI engine's loader: its executor, its settings and whether it is initialized.
package loader;

import android.content.Context;

import java.util.concurrent.Executor;

public class EngineLoader {
    public final Executor executor;
    public Object settings;
    public volatile boolean initialized;

    public EngineLoader(Executor executor) {
        this.executor = executor;
    }

    /** The real loader loads the engine here; the stand-in has nothing to load. */
    public void initialize(Context context) {
    }
}
