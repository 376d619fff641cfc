/*
 * Holds arbitrary key/value pairs in a HashMap and renders them as JSON. size() measures that
 * rendered JSON text, so it reflects the contents at the moment it is called.
 */
package payload;

import java.util.HashMap;
import java.util.Map;

import utils.JsonUtil;
import utils.Logger;

public class DataPayload implements Payload {

  private final String tag = DataPayload.class.getSimpleName();

  private final HashMap<String, Object> data;

  public DataPayload() {
    data = new HashMap<String, Object>();
  }

  @Override
  public long size() {
    return JsonUtil.size(toString());
  }

  @Override
  public void put (String key, String value) {
    // If key exists the objects value will be over written if applicable
    if(value == null || value.isEmpty()) {
      Logger.warn(tag, "The keys value is empty, returning without adding key: " + key);
      return;
    }
    data.put(key, value);
  }

  @Override
  public Map getData() {
    return data;
  }

  public void putValue(String key, Object value) {
    if(value == null) {
      Logger.warn(tag, "The keys value is empty, returning without adding key: " + key);
      return;
    }
    data.put(key, value);
  }

  /**
   * A null map is ignored; entries from a non-null map overwrite existing keys of the same name.
   */
  public void putAll(Map<String, Object> map) {
    if(map == null) {
      Logger.warn(tag, "Map passed in is null, returning without adding map.");
      return;
    }
    data.putAll(map);
  }

  @Override
  public String toString() {
    return JsonUtil.toJson(data).toString();
  }
}
