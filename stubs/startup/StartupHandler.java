// Stand-in for the UI engine's start-up handler: it is told when the loader has completed.
package startup;

public class StartupHandler {
    public volatile boolean completed;
}
