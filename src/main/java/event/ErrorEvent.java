/*
 * An analytics event of type "error" that holds an error text, its details and the session it
 * happened in.
 */
package event;

public class ErrorEvent extends AnalyzeEvent {
    public String error;
    public String details;
    public String sessionId;

    public ErrorEvent(String error, String details, String sessionId) {
        this.error = error;
        this.details = details;
        this.sessionId = sessionId;
    }

    @Override
    public String getType() {
        return "error";
    }
}
