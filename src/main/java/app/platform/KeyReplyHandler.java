/*
 * Turns the binary reply to a sent key event into a handled flag and completes the responder with
 * it.
 */
package app.platform;

import android.util.Log;

import java.nio.ByteBuffer;

import channel.BinaryReplyCallback;
import keys.ResponseCallback;

public final class KeyReplyHandler implements BinaryReplyCallback {
    public final ResponseCallback responder;

    public KeyReplyHandler(ResponseCallback responder) {
        this.responder = responder;
    }

    @Override
    public void onReply(ByteBuffer bb) {
        boolean handled = false;

        if (bb != null) {
            // rewind moves the position back to the first byte. An empty buffer or a null reply
            // counts as unhandled; any nonzero first byte counts as handled.
            bb.rewind();
            if (bb.capacity() != 0) {
                handled = bb.get() != 0;
            }
        } else {
            Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
        }

        this.responder.complete(handled);
    }
}
