package com.cisco.mtagent.boot.reflection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Holds the named reflection scripts of the agent and its tenants.
 */
public class ReflectionChainUtils {

    @Getter
    private final Map<String, String> scripts = new ConcurrentHashMap<>();

    public void clearScripts() {
        scripts.clear();
    }

    public void addScript(String name, String script) {
        scripts.put(name, script);
    }
}
