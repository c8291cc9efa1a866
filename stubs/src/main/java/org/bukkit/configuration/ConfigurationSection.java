// Stand-in for the server API: a map of YAML values read and written by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<Object, Object> values;

    protected ConfigurationSection(Map<Object, Object> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<Object, Object> map = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map)) {
                map.put(keys[i], new LinkedHashMap<>());
            }
            map = (Map<Object, Object>) map.get(keys[i]);
        }
        // A null value is stored as null, whereas Bukkit removes the key.
        map.put(keys[keys.length - 1], value);
    }

    /** Any scalar as its text, so that a password written as 1234 reads as "1234". */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    private List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    public List<String> getStringList(String path) {
        // Any non-null element, even a map, becomes its text. Bukkit keeps only strings and
        // primitive wrappers.
        return getList(path).stream().filter(Objects::nonNull).map(Object::toString).toList();
    }

    public List<Map<?, ?>> getMapList(String path) {
        return getList(path).stream().filter(Map.class::isInstance).<Map<?, ?>>map(Map.class::cast).toList();
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<Object, Object>) map) : null;
    }

    /** The keys of this section; only the top level is asked for. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }
}
