/*
 * Records span ids and method names per trace id in an insertion-ordered map capped at MAX_TRACES
 * traces. The counters also include traces already evicted, so getTraceCount can exceed
 * getHistorySize. Every method locks the instance, which guards the map and both counters.
 */
package com.cisco.mtagent.otel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest traces, each with its spans and the instrumented method of each.
 */
public class TraceHistory {

    public static final int MAX_TRACES = 100;

    private final LinkedHashMap<String, List<String>> traces = new LinkedHashMap<String, List<String>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) {
            // Checked after each put: adding the 101st trace drops the first-inserted one, and
            // adding spans to an existing trace does not change its place.
            return size() > MAX_TRACES;
        }
    };
    private int traceCount;
    private int spanCount;

    public synchronized void updateTraceHistory(String traceId, String spanId, String method) {
        List<String> spans = traces.get(traceId);
        if (spans == null) {
            spans = new ArrayList<>();
            traces.put(traceId, spans);
            // A trace id that was evicted and then arrives again is counted a second time.
            traceCount++;
        }
        spans.add(spanId + " " + method);
        spanCount++;
    }

    public synchronized int getHistorySize() {
        return traces.size();
    }

    public synchronized int getTraceCount() {
        return traceCount;
    }

    public synchronized int getSpanCount() {
        return spanCount;
    }

    public synchronized String showHistory() {
        StringBuilder sbuf = new StringBuilder();
        for (Map.Entry<String, List<String>> trace : traces.entrySet()) {
            // The output uses <br> breaks for display in HTML, with each span shown as "spanId
            // method".
            sbuf.append("<br>Trace Id: " + trace.getKey());
            for (String span : trace.getValue())
                sbuf.append("<br>    Span Id: " + span);
        }
        return sbuf.toString();
    }
}
