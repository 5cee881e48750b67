// Stand-in for the UI engine's JSON reply callback type.
package channel;

public interface ReplyCallback {
    void onKeyReply(Object payload);
}
