// Stand-in for the UI engine's binary reply callback type.
package channel;

import java.nio.ByteBuffer;

public interface BinaryReplyCallback {
    void onReply(ByteBuffer reply);
}
