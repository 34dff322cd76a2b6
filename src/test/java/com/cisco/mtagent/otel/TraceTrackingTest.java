/*
 * Feeds real OpenTelemetry SDK spans to TraceTracking.interceptOTELSpans, calling it after
 * startSpan and after Span.end. The first test checks the ids kept for the current thread, the
 * span counters and the HTML status pages. The second checks that events, exceptions and
 * attributes are added to the thread's current span. Spans are exported to an in-memory exporter
 * so their final contents can be read back.
 */
package com.cisco.mtagent.otel;

import static org.junit.jupiter.api.Assertions.*;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.core.AgentPicoContainer;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TraceTrackingTest {

    /**
     * Static and built once, so counters and thread state carry across tests. That is why the
     * first test clears them.
     */
    private static TraceTracking traceTracking;
    /**
     * JUnit creates a new test instance per method, so each test gets its own exporter and tracer.
     */
    private final InMemorySpanExporter exporter = InMemorySpanExporter.create();
    private final Tracer tracer = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build().get("test");

    @BeforeAll
    static void enableOtel() {
        // The property is set only while the instance is built. The separately built instance
        // below, made without it, reports history as not enabled.
        System.setProperty("multi.tenant.agent.otel.enabled", "true");
        try {
            traceTracking = AgentPicoContainer.getInstance(TraceTracking.class);
        } finally {
            System.clearProperty("multi.tenant.agent.otel.enabled");
        }
    }

    private Span start(Span parent) {
        // An invalid parent span in the context gives a root span, which starts a new trace.
        Span span = tracer.spanBuilder("op").setParent(Context.root().with(parent)).startSpan();
        // The start hook gets false as its first flag, the startSpan method name, no receiver, no
        // arguments and the new span in last place.
        traceTracking.interceptOTELSpans(false, "io.opentelemetry.sdk.trace.SdkSpanBuilder", "startSpan", null, null, span);
        return span;
    }

    private void end(Span span) {
        span.end();
        // end runs on the SDK span first, so it is exported, and then the end hook gets true with
        // the span as receiver.
        traceTracking.interceptOTELSpans(true, span.getClass().getName(), "end", span, null, null);
    }

    @Test
    void tracksStartedAndEndedSpans() {
        traceTracking.clearAll();
        Span span = start(Span.getInvalid());
        assertEquals(span.getSpanContext().getTraceId(), traceTracking.getTraceIdForThread());
        assertEquals(span.getSpanContext().getSpanId(), traceTracking.getSpanIdForThread());
        assertEquals(1, traceTracking.getStartSpans());
        assertEquals(1, traceTracking.getOtelImplementations());
        assertTrue(traceTracking.getHistorySize() >= 1);
        end(span);
        assertEquals(1, traceTracking.getOtelEndSpans());
        // Ending the only span clears the thread's trace id.
        assertNull(traceTracking.getTraceIdForThread());

        String page = traceTracking.showOTEL();
        assertTrue(page.contains("<br>Start Spans: 1<br>End Spans: 1"), page);
        assertTrue(page.contains("Span Class==> class io.opentelemetry.sdk.trace.SdkSpan"), page);
        assertTrue(page.contains("Get Current Class==> interface io.opentelemetry.api.trace.Span"), page);
        String history = traceTracking.showHistory();
        assertTrue(history.contains("<br>Trace Id: " + span.getSpanContext().getTraceId()
                + "<br>    Span Id: " + span.getSpanContext().getSpanId()), history);
        // Built without the otel property, this instance keeps no history.
        assertEquals("History is not enabled",
                new TraceTracking(AgentPicoContainer.getInstance(Logger.class), new ReflectionUtils(), new TraceHistory()).showHistory());
        traceTracking.clearAll();
        assertEquals(0, traceTracking.getStartSpans());
    }

    @Test
    void addsToTheThreadsSpan() {
        Span span = start(Span.getInvalid());
        // The child is started and ended, so what follows lands on the parent, which is again the
        // thread's span.
        end(start(span));
        assertTrue(traceTracking.addOTELSpanEventToPipeline("an event"));
        Map<String, String> attributes = new HashMap<>();
        attributes.put("order", "42");
        assertTrue(traceTracking.addOTELSpanExceptionToPipeline(new IllegalStateException("boom"), attributes));
        assertTrue(traceTracking.addOTELSpanAttributeToPipeline("key", "value"));
        end(span);
        // Once the parent ends, the thread has no span, so additions return false.
        assertFalse(traceTracking.addOTELSpanEventToPipeline("no span"));
        assertFalse(traceTracking.addOTELSpanAttributeToPipeline("key", "no span"));

        // Index 1 is the parent, because the child finished and was exported first.
        SpanData data = exporter.getFinishedSpanItems().get(1);
        assertEquals("value", data.getAttributes().get(AttributeKey.stringKey("key")));
        List<EventData> events = data.getEvents();
        assertEquals("an event", events.get(0).getName());
        assertEquals("exception", events.get(1).getName());
        assertEquals("42", events.get(1).getAttributes().get(AttributeKey.stringKey("order")));
        // The exception event carries the caller's attributes together with the exception message.
        assertEquals("boom", events.get(1).getAttributes().get(AttributeKey.stringKey("exception.message")));
    }
}
