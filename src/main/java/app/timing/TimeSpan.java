/*
 * Mutable, serializable pair of start and end values held in public fields.
 */
package app.timing;

import java.io.Serializable;

public class TimeSpan implements Serializable {
    public long start;
    public long end;

    public TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
