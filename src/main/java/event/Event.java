package event;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Base of all events. toJson() gives the JSON object of the event's declared fields, by name.
 */
public abstract class Event {

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Field field : getClass().getDeclaredFields()) {
                json.put(field.getName(), JSONObject.wrap(field.get(this)));
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
