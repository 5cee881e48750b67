// Stand-in for the UI engine's key mapping: the key id that a key event stands for.
package support;

public final class KeyMapping {
    public final long keyId;

    public KeyMapping(long keyId) {
        this.keyId = keyId;
    }
}
