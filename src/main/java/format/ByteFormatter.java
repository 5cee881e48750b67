/*
 * Formats one byte as two hex digits for joinToString.
 */
package format;

import kotlin.jvm.functions.Function1;

/** The transform that joinToString takes; kind 3 turns one byte into two lowercase hex digits. */
public final class ByteFormatter implements Function1<Byte, CharSequence> {
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Byte value) {
        // Masking gives a value from 0 to 255, so byte -1 prints as ff and byte 10 as 0a.
        return String.format("%02x", value & 0xff);
    }
}
