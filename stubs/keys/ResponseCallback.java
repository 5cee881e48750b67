// Stand-in for the UI engine's key-event response callback type.
package keys;

public interface ResponseCallback {
    void complete(boolean handled);
}
