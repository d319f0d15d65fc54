/*
 * Static helpers that reshape analytics parameter maps: toStringMap narrows a mixed-value map to
 * strings, and remap renames keys through a lookup table.
 */
package media.player.sdk.plugins.analytics.cvashared;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CvaDataManipulator {

    /**
     * String values are kept as they are and JSONObject values become their JSON text. Any other
     * value, null included, is dropped. Null input logs an error and yields an empty map.
     */
    public static HashMap<String, String> toStringMap(HashMap<String, Object> objectMap) {
        HashMap<String, String> result = new HashMap<>();

        if (objectMap == null) {
            Logger.logError("CVADataManipulator", "Input value getStringValueHashMapFromObjectValueHashMap:objectValueHashMap is null.");
            return result;
        }

        for (Map.Entry<String, Object> eachEntry : objectMap.entrySet()) {
            String key = eachEntry.getKey();
            Object objectValue = eachEntry.getValue();

            String value;
            if (objectValue instanceof String) {
                value = (String) objectValue;
            } else if (objectValue instanceof JSONObject) {
                value = objectValue.toString();
            } else {
                continue;
            }

            result.put(key, value);
        }

        return result;
    }

    /**
     * For each keyMap entry, copies source's value under the name keyMap gives, skipping null or
     * empty names and values. For example, keyMap {"t":"title"} with source {"t":"Clip"} gives
     * {"title":"Clip"}. Both maps must be non-null.
     */
    public static HashMap<String, String> remap(HashMap<String, String> keyMap, HashMap<String, String> source) {
        HashMap<String, String> remappedValue = new HashMap<>();
        for (String key : keyMap.keySet()) {
            String newKey = keyMap.get(key);
            if (newKey == null || newKey.length() == 0)
                continue;

            String value = source.get(key);
            if (value == null || value.length() == 0)
                continue;

            remappedValue.put(newKey, value);
        }

        return remappedValue;
    }
}
