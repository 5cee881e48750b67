// Stand-in for the UI engine's value consumer type.
package callbacks;

public interface ValueConsumer {
    void accept(Object value);
}
