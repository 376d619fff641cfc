/*
 * Receives each record that EventDispatcher delivers, either directly or from its queue.
 */
package app.session;

public interface RecordSink {
    void accept(Object record);
}
