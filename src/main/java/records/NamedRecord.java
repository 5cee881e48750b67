/*
 * Pairs a name with a flag that decides whether the record applies.
 */
package records;

import model.Entry;

/** A record that names an entry and tells whether it applies to it. */
public class NamedRecord {
    public final String name;
    public final boolean applies;

    public NamedRecord(String name, boolean applies) {
        this.name = name;
        this.applies = applies;
    }

    public boolean appliesTo(Entry entry, boolean strict) {
        // The answer comes only from the flag given at construction.
        return applies;
    }
}
