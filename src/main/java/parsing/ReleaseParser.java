/*
 * Turns an untyped release map into a ReleaseInfo only when every field passes its check, so later
 * code can build file names and compare hashes without checking again.
 */
package parsing;

import app.update.ReleaseInfo;

import java.util.Map;
import java.util.regex.Pattern;

public final class ReleaseParser {
    // A plain version such as 1.4.2: digits and dots only, so it is safe in a file name.
    private static final Pattern VERSION = Pattern.compile("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}");
    /**
     * Only lowercase hex of exactly 64 characters passes; an uppercase hash is rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");

    /** Checks each field of a release map; a missing or bad field throws IllegalArgumentException. */
    public static ReleaseInfo parse(Map<String, ?> raw) {
        Object version = raw.get("version");
        Object sha256 = raw.get("sha256");
        if (!(version instanceof String) || !VERSION.matcher((String) version).matches())
            throw new IllegalArgumentException("Invalid version");
        if (!(sha256 instanceof String) || !SHA256.matcher((String) sha256).matches())
            throw new IllegalArgumentException("Invalid sha256");
        // Arguments evaluate left to right, so a bad code is reported before a bad bytes value.
        return new ReleaseInfo((String) version, positive(raw.get("code")), positive(raw.get("bytes")),
                (String) sha256);
    }

    private static long positive(Object value) {
        // Any Number type is accepted and read through longValue, so 2.7 becomes 2, while 0.5
        // becomes 0 and is rejected.
        if (!(value instanceof Number) || ((Number) value).longValue() <= 0)
            throw new IllegalArgumentException("Invalid number");
        return ((Number) value).longValue();
    }
}
