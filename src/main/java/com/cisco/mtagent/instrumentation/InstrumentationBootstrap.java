/*
 * Reads each switch on every call from a system property, else an environment variable, defaulting
 * to false, so a property changed at runtime applies at the next call.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.core.AgentPicoContainer;

/**
 * The instrumentation's switches, read from properties or environment variables.
 */
public class InstrumentationBootstrap {

    public static InstrumentationBootstrap getInstance() {
        return AgentPicoContainer.getInstance(InstrumentationBootstrap.class);
    }

    public boolean isDoSendLogEvents() {
        return BootUtils.isPropertyOrEnvTrue("multi.tenant.agent.otel.send.log.events", "false");
    }

    public boolean isDoSendFakeLogEvents() {
        return BootUtils.isPropertyOrEnvTrue("multi.tenant.agent.otel.send.fake.log.events", "false");
    }
}
