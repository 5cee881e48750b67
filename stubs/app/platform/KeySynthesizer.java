// Stand-in for the UI engine's key synthesizer: it keeps each event that it synthesizes as
// {down (1 or 0), key id, timestamp, event time}.
package app.platform;

import java.util.ArrayList;
import java.util.List;

public class KeySynthesizer {
    public final List<long[]> synthesized = new ArrayList<>();

    public void synthesize(boolean down, long keyId, long timestamp, long eventTime) {
        synthesized.add(new long[] {down ? 1 : 0, keyId, timestamp, eventTime});
    }
}
