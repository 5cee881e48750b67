// Stand-in for the UI engine's named method channel: it registers a handler under its name,
// where the engine (here the example and the tests) finds it.
package channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MethodChannel {
    public static final Map<String, MethodHandler> HANDLERS = new ConcurrentHashMap<>();

    public MethodChannel(String name, MethodHandler handler) {
        HANDLERS.put(name, handler);
    }
}
