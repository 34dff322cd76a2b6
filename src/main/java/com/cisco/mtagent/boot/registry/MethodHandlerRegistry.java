package com.cisco.mtagent.boot.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Holds each tenant's custom method handler instance builder, by tenant name.
 */
public class MethodHandlerRegistry {

    @Getter
    private final Map<String, Object> customMethodHandlerInstanceBuilders = new ConcurrentHashMap<>();

    /**
     * Loads the class through the tenant's class loader and creates it; a failure goes to the
     * caller.
     */
    public void addCustomMethodHandlerInstanceBuilder(String className, TenantRegistry.AgentTenant agentTenant)
            throws Exception {
        Object builder = Class.forName(className, true, agentTenant.getLoader()).getDeclaredConstructor().newInstance();
        customMethodHandlerInstanceBuilders.put(agentTenant.getName(), builder);
    }
}
