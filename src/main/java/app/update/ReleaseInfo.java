/*
 * Holds one offered release as final fields, derives the APK file name from its version, and
 * flattens itself into an ordered map for a reply.
 */
package app.update;

import java.util.LinkedHashMap;
import java.util.Map;

/** A release offered for update: its version name, version code, size and SHA-256. */
public final class ReleaseInfo {
    public final String version;
    public final long code;
    public final long bytes;
    public final String sha256;

    public ReleaseInfo(String version, long code, long bytes, String sha256) {
        this.version = version;
        this.code = code;
        this.bytes = bytes;
        this.sha256 = sha256;
    }

    /** The APK's file name, as named in the download URL. */
    public String fileName() {
        // ReleaseParser allows only digits and dots in version, so 1.4.2 yields a name ending in
        // -1.4.2.apk with no path separators.
        return "family-app-" + version + ".apk";
    }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in insertion order; code and bytes go in as boxed Long.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("version", version);
        map.put("code", code);
        map.put("bytes", bytes);
        map.put("sha256", sha256);
        return map;
    }
}
