/*
 * An immutable rule. Lombok gives a getter for each field and a single constructor taking all 23
 * fields in declaration order, so adding or reordering fields changes every constructor call.
 * JMXUtils reads the id, tenant, class, method, signature and handler names.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.TenantRegistry;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One instrumentation rule: which methods of which classes get which handlers, and how.
 */
@Getter
@AllArgsConstructor
public class InstrumentationRule {
    private final Controller controller;
    private final Logger logger;
    private final TenantRegistry.AgentTenant agentTenant;
    private final String className;
    private final String excludeClassNames;
    private final String methodName;
    private final String signature;
    private final String ruleId;
    /**
     * The getter returns this stored array itself.
     */
    private final String[] handlerNames;
    private final String orCondition;
    private final String andCondition;
    private final boolean load;
    private final String loadJar;
    /**
     * For boolean fields named isX, Lombok's getter keeps the name, e.g. isProxy().
     */
    private final boolean isInterface;
    private final boolean isProxy;
    private final boolean isDelegate;
    private final boolean addCatch;
    private final boolean addEntry;
    private final boolean addExit;
    private final boolean immediate;
    private final String entryCode;
    private final String exitCode;
    private final Object customObj;
}
