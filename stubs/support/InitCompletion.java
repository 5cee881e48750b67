// Stand-in for the UI engine's loader completion: it tells the StartupHandler.
package support;

import loader.EngineLoader;
import startup.StartupHandler;

public final class InitCompletion implements Runnable {
    public final StartupHandler owner;
    public final EngineLoader loader;
    public final long timestamp;
    public final int kind;

    public InitCompletion(StartupHandler owner, EngineLoader loader, long timestamp, int kind) {
        this.owner = owner;
        this.loader = loader;
        this.timestamp = timestamp;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.completed = true;
    }
}
