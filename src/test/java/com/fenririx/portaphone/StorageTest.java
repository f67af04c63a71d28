/*
 * Drives the background module through AppHarness as JavaScript would, checking what each answer
 * leaves in the app preferences and what later reaches the module's outputs. Storing week types
 * causes one more hello, so the test counts hellos to know which frame to read. The same stored
 * values are then read back through enable and the module's constants, and two token
 * acknowledgements check how an existing count is treated.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls, openings and week types are stored and handed back; week types reach the next hello. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  @Test
  public void storesAndHandsBackCallsOpeningsAndWeektypes() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      // The launch sends exactly one hello; waiting for it first makes the later count of 2 belong
      // to store_weektypes.
      AppHarness.until(() -> harness.received("hello").size() == 1);
      harness.answer("store_calls", Arguments.makeNativeArray(List.of(Map.of("caller", "board-1"))));
      harness.answer("store_maopenings", Arguments.makeNativeArray(List.of(Map.of("relay", 2))));
      assertEquals("[{\"caller\":\"board-1\"}]", harness.preferences.getString("calls", ""));

      // Only default or active week types are merged into the hello, day by day.
      harness.answer("store_weektypes", Arguments.makeNativeArray(List.of(
          Map.of("name", "a", "active", true, "default", false, "data", List.of(List.of(Map.of("h", 8)), List.of(), List.of(), List.of(), List.of(), List.of(), List.of())),
          Map.of("name", "b", "active", false, "default", false, "data", List.of(List.of(Map.of("h", 9)), List.of(), List.of(), List.of(), List.of(), List.of(), List.of())))));
      // Worked case: "a" is active and gives day one [{h:8}]; "b" is neither active nor default,
      // so its h 9 never appears.
      AppHarness.until(() -> harness.received("hello").size() == 2);
      // Element 1 of the second hello holds the JSON frame whose body.data carries the schedule.
      JSONObject data = new JSONObject(harness.received("hello").get(1).get(1)).getJSONObject("body").getJSONObject("data");
      assertEquals("[[{\"h\":8}],[],[],[],[],[],[]]", data.getJSONArray("weektypes").toString());

      harness.preferences.put("relays", "{\"s\":{}}");
      // Enable answers with a null first argument and the stored relays string as the second.
      assertEquals(Arrays.asList(null, "{\"s\":{}}"), harness.answer("enable"));
      Map<String, Object> props = (Map<String, Object>) ((ReactContextBaseJavaModule) harness.module).getConstants().get("initProps");
      // The stored openings reach initProps as a JSON string under maopenings.
      assertEquals("[{\"relay\":2}]", ((WritableMap) props.get("maopenings")).getString("maopenings"));

      harness.call("ackToken", "token-1");
      assertEquals(1, harness.preferences.getInt("token-1", 0));
      // A token already stored at 2 stays at 2 after ackToken, while an absent token becomes 1.
      harness.preferences.put("token-2", 2);
      harness.call("ackToken", "token-2");
      assertEquals(2, harness.preferences.getInt("token-2", 0));
    }
  }
}
