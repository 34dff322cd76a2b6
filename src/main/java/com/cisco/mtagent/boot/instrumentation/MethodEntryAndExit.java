package com.cisco.mtagent.boot.instrumentation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entry and exit class that instrumented methods call back into; it keeps the
 * instrumentation info of each rule.
 */
public class MethodEntryAndExit {

    /** The class-name ending and the method of the callback frame below which stack traces start */
    public static final String METHOD_CALLBACK_CLASS = "MethodEntryAndExit";
    public static final String METHOD_CALLBACK = "methodCallback";

    private final Map<String, Object> instrumentationInfoByRule = new ConcurrentHashMap<>();

    public void removeInstrumentionInfoByRule(String ruleId) {
        instrumentationInfoByRule.remove(ruleId);
    }
}
