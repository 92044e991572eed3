/*
 * Drives the app from a script of calls. Each usable line is split into channel, method and
 * optional JSON arguments, sent through DartSide, and printed with its answer and any voice events
 * gathered meanwhile. The events list is cleared after each line, so every line shows only its own
 * events. The activity is destroyed once the file is done.
 */
package app.fentanor.fentanor_app;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and sends it the calls in the file named by -Dcalls, one a
 * line: "channel method {json arguments}". Prints each answer and each voice event.
 * Run: mvn -B test -Dtest=AppExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        DartSide dart = new DartSide();
        System.out.println("Started " + dart.activity.getPackageName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting into at most three parts lets the JSON contain spaces. A line with a
            // single word, or one starting with #, is skipped, and a missing third part sends null
            // arguments.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            Object arguments = parts.length == 3 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println("> " + line.trim());
            System.out.println("  " + dart.call(parts[0], parts[1], arguments));
            for (Object event : dart.events) {
                // Audio chunks print only as their byte count; other events print as they are.
                System.out.println("  event: " + (event instanceof byte[] ? ((byte[]) event).length + " PCM bytes" : event));
            }
            dart.events.clear();
        }
        dart.controller.destroy();
    }

    /** JSON as Flutter's codec gives it; a list of numbers under "pcm" is a byte[] (Uint8List). */
    private static Object fromJson(Object value) throws Exception {
        // Converts recursively: objects become insertion-ordered maps, arrays become lists, JSON
        // null becomes Java null, and other values stay as the tokener gave them. For example,
        // {"pcm":[1,255]} becomes a map whose pcm is a two-byte array of 1 and -1, since byteValue
        // keeps only the low eight bits.
        if (value instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            if (map.get("pcm") instanceof List<?> samples) {
                byte[] pcm = new byte[samples.size()];
                for (int i = 0; i < pcm.length; i++) {
                    pcm[i] = ((Number) samples.get(i)).byteValue();
                }
                map.put("pcm", pcm);
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
