/*
 * Gives the alternate name that a record may use for an entry.
 */
package records;

import model.Entry;

public final class RecordNames {
    /** The other name under which a record may name an entry. */
    public static String nameOf(Entry entry) {
        return entry.otherName;
    }
}
