/*
 * Records a custom analytics event with its time, name, parameters and session id.
 */
package event;

import java.util.Map;

public class CustomEvent extends AnalyzeEvent {
    public String datetime;
    public String id;
    public Map<String, ?> params;
    public String sessionId;

    /**
     * Its parameter order matches the field order, which EventCache needs to rebuild the event by
     * reflection.
     */
    public CustomEvent(String datetime, String id, Map<String, ?> params, String sessionId) {
        this.datetime = datetime;
        this.id = id;
        this.params = params;
        this.sessionId = sessionId;
    }

    /**
     * The tracker's form: the time is now, in epoch milliseconds.
     */
    public CustomEvent(String eventName, Map<String, Object> attributes, String sessionId) {
        // datetime is stored as a string of milliseconds, for example "1700000000000".
        this(String.valueOf(System.currentTimeMillis()), eventName, attributes, sessionId);
    }

    @Override
    public String getType() {
        // The key under which these events go in the request body.
        return "event";
    }
}
