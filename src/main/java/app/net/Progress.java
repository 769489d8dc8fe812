/*
 * Plain mutable holder for a ready flag and four int positions.
 */
package app.net;

public final class Progress {
    public boolean ready;
    public int length;
    public int mark;
    public int offset;
    public int limit;
}
