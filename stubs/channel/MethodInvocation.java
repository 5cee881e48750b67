// Stand-in for the UI engine's method call: a method name and its arguments.
package channel;

import java.util.Map;

public final class MethodInvocation {
    public final String method;
    public final Object arguments;

    public MethodInvocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Reads one key of map arguments; other arguments hold no keys. */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
