package com.cisco.mtagent.otel;

import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.core.AgentPicoContainer;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

/**
 * Counts the standalone log events sent to OpenTelemetry.
 */
public class SendLogEvents {

    @Getter
    private final AtomicLong addStandaloneLogOrEvents = new AtomicLong();
    @Getter
    private final AtomicLong addFakeStandaloneLogOrEvents = new AtomicLong();

    public static SendLogEvents getInstance() {
        return AgentPicoContainer.getInstance(SendLogEvents.class);
    }

    /**
     * The largest log event body sent, in bytes.
     */
    public static int getMaxSendLogEventBody() {
        return Integer.parseInt(BootUtils.getPropertyOrEnv("multi.tenant.agent.otel.max.log.event.body", "8192"));
    }
}
