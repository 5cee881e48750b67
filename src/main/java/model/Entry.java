/*
 * Holds an entry's two names, either of which a record may use to point at it.
 */
package model;

/** An entry that a record names by its name or by its other name (see RecordNames). */
public class Entry {
    public final String name;
    public final String otherName;

    public Entry(String name, String otherName) {
        this.name = name;
        this.otherName = otherName;
    }
}
