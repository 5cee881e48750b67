/*
 * A mutable holder of status values with public fields and no behavior.
 */
package app.platform;

public final class StatusSnapshot {
    public boolean enabled;
    public String label;
    public int code;
    public long duration;
    public int count;
    public long startTime;
    public long timestamp;
}
