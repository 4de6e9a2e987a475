// Stand-in for React Native's Arguments: makes the maps that cross the bridge, here plain Java maps.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the bridge's maps as insertion-ordered Java maps; each createMap call returns a new, empty
 * one.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new HashWritableMap();
    }

    private static class HashWritableMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public String getString(String name) {
            return (String) values.get(name);
        }

        public int getInt(String name) {
            return ((Number) values.get(name)).intValue();
        }

        public double getDouble(String name) {
            return ((Number) values.get(name)).doubleValue();
        }

        public boolean getBoolean(String name) {
            return (Boolean) values.get(name);
        }

        public ReadableMap getMap(String name) {
            return (ReadableMap) values.get(name);
        }

        public ReadableType getType(String name) {
            Object value = values.get(name);
            // A missing key gives Null in this stub, whereas React Native throws
            // NoSuchKeyException.
            if (value == null) return ReadableType.Null;
            if (value instanceof Boolean) return ReadableType.Boolean;
            if (value instanceof Number) return ReadableType.Number;
            if (value instanceof String) return ReadableType.String;
            return ReadableType.Map;
        }

        public ReadableMapKeySetIterator keySetIterator() {
            final Iterator<String> keys = values.keySet().iterator();
            return new ReadableMapKeySetIterator() {
                public boolean hasNextKey() {
                    return keys.hasNext();
                }

                public String nextKey() {
                    return keys.next();
                }
            };
        }

        public void putString(String key, String value) {
            values.put(key, value);
        }

        public void putDouble(String key, double value) {
            values.put(key, value);
        }

        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        public void putNull(String key) {
            values.put(key, null);
        }

        public void putMap(String key, ReadableMap value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
