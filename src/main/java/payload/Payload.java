package payload;

import java.util.Map;

public interface Payload {

  /**
   * the size of payload
   * @return the size
   */
  public long size();

  /**
   * add the key to the payload
   */
  public void put(String key, String value);

  /**
   * The raw Map type leaves key and value types to each implementation.
   */
  public Map getData();
}
