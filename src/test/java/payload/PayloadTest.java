/*
 * Checks how DataPayload and EventPayload turn their entries into JSON text, and which inputs
 * EventPayload refuses.
 */
package payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import utils.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    @Test
    public void dataPayloadIsTheJsonOfItsEntriesSkippingEmptyValues() throws Exception {
        // Logging is on only around the puts, and exactly one DataPayload log line is expected
        // from them.
        Logger.setEnabled(true);
        DataPayload payload = new DataPayload();
        payload.put("a", "ä");
        // put drops an empty value while putValue keeps it: skipped is absent, b is an empty
        // string, and three keys remain.
        payload.put("skipped", "");
        payload.putValue("b", "");
        payload.putAll(Collections.<String, Object>singletonMap("c", 2));
        Logger.setEnabled(false);
        JSONObject json = new JSONObject(payload.toString());
        assertEquals(3, json.length());
        assertEquals("ä", json.getString("a"));
        assertEquals("", json.getString("b"));
        assertEquals(2, json.getInt("c"));
        // size counts the UTF-8 bytes of the JSON text, so the two-byte ä counts as two.
        assertEquals(payload.toString().getBytes(StandardCharsets.UTF_8).length, payload.size());
        assertEquals(1, ShadowLog.getLogsForTag("DataPayload").size());
    }

    @Test
    public void eventPayloadHoldsSchemaAndTimestampAndRefusesAnEmptySchema() throws Exception {
        // setTimestamp(null) leaves dt at 5 from the constructor, and put adds nothing, so only sa
        // and dt appear.
        EventPayload payload = new EventPayload("schema", 5L).setTimestamp(null);
        payload.put("ignored", "value");
        JSONObject json = new JSONObject(payload.toString());
        assertEquals(2, json.length());
        assertEquals("schema", json.getString("sa"));
        assertEquals(5L, json.getLong("dt"));
        // A null schema throws NullPointerException, while an empty one throws
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new EventPayload(null, 1L));
        assertThrows(IllegalArgumentException.class, () -> new EventPayload("", 1L));
    }
}
