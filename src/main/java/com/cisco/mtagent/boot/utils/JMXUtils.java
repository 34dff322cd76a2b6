/*
 * Publishes the instrumentation rules as a read-only MBean attribute. Each call to enableShowJMX
 * first removes any registered bean, so true replaces it and false removes it. The bean asks
 * AgentConfiguration for the rule list on every read, so it always shows the current rules.
 */
package com.cisco.mtagent.boot.utils;

import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.instrumentation.InstrumentationRule;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Shows the agent's current instrumentation rules through an MBean on the platform MBean server.
 */
public class JMXUtils {

    public static final String INSTRUMENTATION_MBEAN_NAME = "com.cisco.mtagent:type=Instrumentation";

    /**
     * Wrapped in a StandardMBean, this getter becomes the read-only attribute
     * InstrumentationRules.
     */
    public interface InstrumentationMBean {
        String[] getInstrumentationRules();
    }

    public void enableShowJMX(boolean showJMX) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(INSTRUMENTATION_MBEAN_NAME);
        // registerMBean fails on a name that is already registered, so the old bean has to go
        // first.
        if (server.isRegistered(name))
            server.unregisterMBean(name);
        if (showJMX) {
            InstrumentationMBean mbean = () -> {
                List<InstrumentationRule> rules = AgentPicoContainer.getInstance(AgentConfiguration.class).getInstrumentationRuleList();
                // One string per rule: the rule id, the tenant name, class.method followed
                // directly by the signature, and the handler names joined by commas, separated by
                // spaces.
                return rules.stream().map(rule -> rule.getRuleId() + " " + rule.getAgentTenant().getName() + " " +
                        rule.getClassName() + "." + rule.getMethodName() + rule.getSignature() + " " +
                        String.join(",", rule.getHandlerNames())).toArray(String[]::new);
            };
            server.registerMBean(new StandardMBean(mbean, InstrumentationMBean.class), name);
        }
    }
}
