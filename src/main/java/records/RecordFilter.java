/*
 * Lets a caller test a record and get the match as an int.
 */
package records;

public interface RecordFilter {
    /** Returns 1 when the record matches, else 0. */
    int matchEvent(Object record);
}
