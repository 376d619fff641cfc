/*
 * Event record whose schema (key "sa") is mandatory and whose timestamp (key "dt") is optional.
 * The constructor sets both, and all content is serialized to JSON for toString and size.
 */
package payload;

import java.util.HashMap;
import java.util.Map;

import utils.JsonUtil;
import utils.Logger;
import utils.Preconditions;

public class EventPayload implements Payload {

  private final String tag = EventPayload.class.getSimpleName();
  private final HashMap<String, Object> data;

  public EventPayload(String schema, Object timestamp) {
    data = new HashMap<>();
    setSchema(schema);
    setTimestamp(timestamp);
  }

  @Override
  public long size() {
    return JsonUtil.size(toString());
  }

  @Override
  @Deprecated
  public void put (String key, String value) {
    // Deprecated no-op: values cannot be added through the generic interface, and the call is only
    // logged.
    Logger.warn(tag, "Payload: add(String, String) method called - Doing nothing.");
  }

  public EventPayload setTimestamp(Object timestamp) {
    // A null timestamp leaves any earlier "dt" value untouched and still returns this for
    // chaining.
    if (timestamp == null)
      return this;
    data.put("dt", timestamp);
    return this;
  }

  @Override
  public Map<String, Object> getData() {
    return this.data;
  }

  public EventPayload setSchema(String schema) {
    // Both checks run before the put, so a rejected schema never replaces the stored one.
    Preconditions.checkNotNull(schema, "schema cannot be null");
    Preconditions.checkArgument(!schema.isEmpty(), "schema cannot be empty.");
    data.put("sa", schema);
    return this;
  }

  @Override
  public String toString() {
    return JsonUtil.toJson(data).toString();
  }

}
