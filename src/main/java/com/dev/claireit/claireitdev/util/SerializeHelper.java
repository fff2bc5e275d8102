package com.dev.claireit.claireitdev.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Stores an ordered map in a saved state as two parallel lists, key + "_keys" and key +
 * "_values". The plain key is never written: a saved state that holds it is of the older format
 * that kept the map itself. CarCheckCategoryView fills empty slots of the "_values" lists in
 * place, so they are kept as ArrayList.
 */
public class SerializeHelper {
    public static void saveMapToHashMapAsArrays(Map<String, String> map, String key, Map<String, Serializable> target) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            keys.add(entry.getKey());
            values.add(entry.getValue());
        }
        target.put(key + "_keys", keys);
        target.put(key + "_values", values);
    }

    /**
     * Adds the stored pairs to map in their saved order. Missing lists leave map as it is; lists
     * of unequal length throw an IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    public static void loadMapAsArraysFromHashMap(Map<String, ? extends Serializable> source, String key, Map<String, String> map) {
        ArrayList<String> keys = (ArrayList<String>) source.get(key + "_keys");
        ArrayList<String> values = (ArrayList<String>) source.get(key + "_values");
        if (keys == null || values == null) return;
        if (keys.size() != values.size()) throw new IllegalStateException("Unequal lists for " + key);
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), values.get(i));
        }
    }
}
