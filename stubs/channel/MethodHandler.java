// Stand-in for the UI engine's method-call handler type, written from this project's callers.
package channel;

public interface MethodHandler {
    void onMethodCall(MethodInvocation call, CallResult result);
}
