/*
 * Loads YAML from a file or a string with SnakeYAML and copies the raw text into a buffer the
 * caller supplies. It then reads nested entries and single map values out of the parsed tree.
 * Parsing returns whatever SnakeYAML builds, such as a Map for a mapping document. getYamlEntry
 * walks that tree one key at a time. The getMapValue overloads put a default in place of a missing
 * or null value.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.logging.Logger;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Parses the YAML configuration files and reads their entries.
 */
public class YAMLUtils {

    private final GeneralUtils generalUtils;
    private final Logger logger;

    public YAMLUtils(GeneralUtils generalUtils, Logger logger) {
        this.generalUtils = generalUtils;
        this.logger = logger;
    }

    public Object parseYamlFile(String file) throws Exception {
        // The fresh buffer is dropped, so the caller gets only the parsed tree.
        return parseYamlFile(file, new StringBuilder());
    }

    /**
     * The buffer gets the text as read.
     */
    public Object parseYamlFile(String file, StringBuilder buffer) throws Exception {
        // Any exception from reading the file goes straight to the caller, before any text reaches
        // the buffer.
        return parseYamlString(generalUtils.readFromFile(file), buffer);
    }

    public Object parseYamlString(String text, StringBuilder buffer) {
        // The text is appended before parsing, so the buffer holds it even if load throws. Reusing
        // one buffer joins the texts of several calls.
        buffer.append(text);
        return new Yaml().load(text);
    }

    public Object getYamlEntry(Object config, String[] path) {
        return getYamlEntry(config, path, true);
    }

    /**
     * Walks the maps along the path; null where an entry is absent, which is logged as a warning
     * when asked.
     */
    public Object getYamlEntry(Object config, String[] path, boolean warnIfAbsent) {
        Object entry = config;
        for (String key : path) {
            // A non-map step gives null just as a missing key does. For example, path {"a","b"} on
            // {a: 5} stops at 5 and returns null. An empty path returns config itself, even when
            // config is null.
            entry = (entry instanceof Map) ? ((Map) entry).get(key) : null;
            if (entry == null) {
                if (warnIfAbsent)
                    logger.logWarning(false, "No entry " + String.join("/", path) + " in the configuration");
                return null;
            }
        }
        return entry;
    }

    public Object getMapValue(Map map, String key) {
        return map.get(key);
    }

    public Object getMapValue(Map map, String key, Object defaultValue) {
        Object value = map.get(key);
        // An explicit YAML null counts as absent and also yields the default.
        return value != null ? value : defaultValue;
    }

    public boolean getMapValueBool(Map map, String key) {
        return getMapValueBool(map, key, false);
    }

    public boolean getMapValueBool(Map map, String key, boolean defaultValue) {
        // The value must be a YAML boolean; a quoted 'true' is a String and the cast throws
        // ClassCastException.
        return (Boolean) getMapValue(map, key, defaultValue);
    }
}
