/*
 * Holds every agent component in one static PicoContainer, registered by class in the static
 * block. getInstance builds a component on its first request, feeding its constructor the other
 * registered components, such as GeneralUtils and Controller for InstrumentMethod, and returns
 * that same instance afterwards. Components find each other either through constructor injection
 * or through static getInstance calls.
 */
package com.cisco.mtagent.core;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.JMXUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.instrumentation.InstrumentMethod;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.otel.SendLogEvents;
import com.cisco.mtagent.otel.TraceHistory;
import com.cisco.mtagent.otel.TraceTracking;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.YAMLUtils;

import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

/**
 * The one container of the agent's components; each is built once, through its constructor.
 */
public class AgentPicoContainer {

    /**
     * Caching keeps the first instance built for each component, so every lookup of a type returns
     * one shared object.
     */
    private static final MutablePicoContainer container = new DefaultPicoContainer(new Caching());

    static {
        // Every type a registered constructor needs must also be in this list for the container to
        // build it.
        for (Class<?> component : new Class<?>[] { Controller.class, Logger.class, ReflectionUtils.class,
                ReflectionChainUtils.class, TenantRegistry.class, MethodHandlerRegistry.class, BootUtils.class,
                JMXUtils.class, MethodEntryAndExit.class, GeneralUtils.class, YAMLUtils.class,
                InstrumentMethod.class, InstrumentationBootstrap.class, AgentConfiguration.class,
                MTAgentTenantAPI.class, SendLogEvents.class, TraceHistory.class, TraceTracking.class })
            container.addComponent(component);
    }

    /**
     * The first request builds the component; later ones return the cached object, so
     * MTAgentTenantAPI and InstrumentMethod share one GeneralUtils.
     */
    public static <T> T getInstance(Class<T> type) {
        return container.getComponent(type);
    }
}
