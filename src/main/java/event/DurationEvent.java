/*
 * Holds a named duration for a session as three public fields: name, session id and length.
 */
package event;

public class DurationEvent extends Event {
    public String name;
    public String sessionId;
    public long duration;

    public DurationEvent(String name, String sessionId, long duration) {
        this.name = name;
        this.sessionId = sessionId;
        this.duration = duration;
    }
}
