package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.core.AgentPicoContainer;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds the agent's global state: its version, shutdown, and the modes read from properties or
 * environment variables.
 */
public class Controller {

    private static final String MT_AGENT_UNIT_TESTING_PROPERTY = "multi.tenant.agent.unit.testing";
    private static final String MT_AGENT_ENABLED_PROPERTY = "multi.tenant.agent.enabled";
    private static final String MT_AGENT_OTEL_PROPERTY = "multi.tenant.agent.otel.enabled";
    private static final String MT_AGENT_PRODUCTION_MODE_PROPERTY = "multi.tenant.agent.production.mode";
    private static final String OSS_AGENT_INITIALIZER_CLASS = "io.opentelemetry.javaagent.bootstrap.AgentInitializer";

    @Getter @Setter
    private volatile String agentVersion;
    @Getter @Setter
    private volatile boolean showDecryptedFiles;
    /** Set true by the start's shutdown hook */
    @Getter @Setter
    private volatile boolean shutdown;
    /** Set true when the agent runs as the APM agent's dynamic service */
    @Getter @Setter
    private volatile boolean APMAgent;

    public static Controller getController() {
        return AgentPicoContainer.getInstance(Controller.class);
    }

    public boolean isUnitTesting() {
        return BootUtils.isPropertyOrEnvTrue(MT_AGENT_UNIT_TESTING_PROPERTY, "false");
    }

    public boolean isOtel() {
        return BootUtils.isPropertyOrEnvTrue(MT_AGENT_OTEL_PROPERTY, "false");
    }

    public boolean isProductionMode() {
        return BootUtils.isPropertyOrEnvTrue(MT_AGENT_PRODUCTION_MODE_PROPERTY, "false");
    }

    public <T> T getPicoInstance(Class<T> type) {
        return AgentPicoContainer.getInstance(type);
    }

    /**
     * Returns once the agent is enabled (multi.tenant.agent.enabled is not "false") or shut down.
     */
    public void waitOnAgentEnabled(String waiter) {
        boolean logged = false;
        while (!BootUtils.isPropertyOrEnvTrue(MT_AGENT_ENABLED_PROPERTY, "true") && !shutdown) {
            if (!logged)
                AgentPicoContainer.getInstance(Logger.class).log(false, waiter + " waits for the agent to be enabled");
            logged = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The jar of the first -javaagent argument of this JVM whose jar name holds "opentelemetry".
     */
    public String getOssAgentJarName() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent:") && arg.toLowerCase().contains("opentelemetry")) {
                String jar = arg.substring("-javaagent:".length());
                return jar.contains("=") ? jar.substring(0, jar.indexOf('=')) : jar;
            }
        }
        return null;
    }

    /**
     * The class loader of the OpenTelemetry agent, whose bootstrap classes are on the boot class
     * path, or null without one.
     */
    public ClassLoader getOssAgentClassLoader() {
        try {
            return (ClassLoader) Class.forName(OSS_AGENT_INITIALIZER_CLASS, false, null)
                    .getMethod("getExtensionsClassLoader").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The key=value pairs of otel.resource.attributes, or of OTEL_RESOURCE_ATTRIBUTES.
     */
    public Map<String, String> getOtelResourceAttributesMap() {
        Map<String, String> attributes = new LinkedHashMap<>();
        String value = System.getProperty("otel.resource.attributes", System.getenv("OTEL_RESOURCE_ATTRIBUTES"));
        if (value != null) {
            for (String pair : value.split(",")) {
                int index = pair.indexOf('=');
                if (index > 0)
                    attributes.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
            }
        }
        return attributes;
    }
}
