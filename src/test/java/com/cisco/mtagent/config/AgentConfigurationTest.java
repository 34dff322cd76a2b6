/*
 * Writes agent and tenant YAML into a temporary folder and runs AgentConfiguration.configureAgent
 * on it. It then checks where the values end up: Controller, the reflection and handler
 * registries, system properties, the JMX server and the log. Every object comes from
 * AgentPicoContainer singletons, so rules, flags and properties carry over between tests. That is
 * why each test uses its own rule-id prefix and resets what it changes in finally. Each test also
 * writes tenant t1, because a config with no tenant fails.
 */
package com.cisco.mtagent.config;

import static org.junit.jupiter.api.Assertions.*;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.instrumentation.InstrumentationRule;
import com.cisco.mtagent.utils.GeneralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentConfigurationTest {

    /**
     * The container singleton is shared, so rules added by earlier tests may still be in its
     * lists.
     */
    private final AgentConfiguration agentConfiguration = AgentPicoContainer.getInstance(AgentConfiguration.class);

    @TempDir
    Path dir;

    private void write(String file, String text) throws Exception {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /**
     * The builder class only needs to be instantiable, and ArrayList is. The condition '!j2.unset'
     * holds because that property is never set, so the rule loads.
     */
    private void writeTenant(String id) throws Exception {
        write("tenants/t1/tenant.yaml", "tenant-specific-instrumentation-properties:\n"
                + "  customMethodHandlerBuilderClass: java.util.ArrayList\n"
                + "  noTransformClass: t.T\n"
                + "tenant-reflection-list:\n  - {name: tenantScript, script: toString}\n"
                + "tenant-instrumentation:\n"
                + "  - {id: " + id + ", class: x.Y, method: run, handler: 'H1,H2', entrycode: 'a()', condition: '!j2.unset'}\n");
    }

    @Test
    void configuresAgentAndTenants() throws Exception {
        Logger logger = AgentPicoContainer.getInstance(Logger.class);
        logger.setLogFolder("target/test-logs");
        write("agent.yaml", "agent-misc-settings: {version: '9.9', sslProtocol: TLSv1.2}\n"
                + "agent-logging: {initialMaxLogSize: 1000000, maxLogSize: 1000000, maxLogs: 2, maxLogBackups: 1,"
                + " maxLogMsgsPerSecond: 100000, maxLoggingQueueSize: 100000, useLocking: true,"
                + " agent-masking-pii-list-default: ['secret-\\d+']}\n"
                + "agent-reflection-list:\n  - {name: agentScript, script: getClass}\n"
                + "agent-instrumentation-properties:\n  preloadClasses: java.util.ArrayList\n  showJMX: true\n"
                + "  classReviewIntervalSec: 30\n  noTransformClass: a.A\n"
                + "agent-internal-handlers:\n  - {id: j2-internal, class: x.Internal, method: m, handler: H}\n");
        writeTenant("j3-tenant");
        // An empty jar in the tenant folder. The test later expects the tenant loader to find its
        // entry, so jars there are on that loader's path.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve("tenants/t1/handlers.jar").toFile()))) {
            jar.putNextEntry(new ZipEntry("tenant-resource.txt"));
        }
        // The last argument false is the normal mode; the dynamic-service test passes true.
        agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false);

        assertEquals("9.9", Controller.getController().getAgentVersion());
        assertEquals("TLSv1.2", agentConfiguration.getSslProtocol());
        assertEquals(2, agentConfiguration.getClassReviewIntervalSec());
        // Excluded classes come from the agent file first, then the tenant file.
        assertEquals(List.of("a.A", "t.T"), Arrays.asList(agentConfiguration.getExcludeTransformClasses()));
        assertEquals("toString", AgentPicoContainer.getInstance(ReflectionChainUtils.class).getScripts().get("tenantScript"));
        assertEquals("getClass", AgentPicoContainer.getInstance(ReflectionChainUtils.class).getScripts().get("agentScript"));
        assertTrue(AgentPicoContainer.getInstance(MethodHandlerRegistry.class)
                .getCustomMethodHandlerInstanceBuilders().get("t1") instanceof java.util.ArrayList);
        assertEquals("x.Internal", agentConfiguration.getInstrumentationRuleById("j2-internal").getClassName());
        InstrumentationRule rule = agentConfiguration.getInstrumentationRuleById("j3-tenant");
        // Code snippets are wrapped with semicolons on both sides: "a()" becomes ";a();".
        assertEquals(";a();", rule.getEntryCode());
        // The handler string 'H1,H2' is split on commas into two names.
        assertEquals(List.of("H1", "H2"), Arrays.asList(rule.getHandlerNames()));
        assertEquals(new File(dir.toFile(), "tenants/t1/tenant.yaml").getPath(), rule.getAgentTenant().getConfigFile());
        // Each tenant gets its own loader whose parent is the agent's loader.
        assertSame(AgentConfiguration.class.getClassLoader(), rule.getAgentTenant().getLoader().getParent());
        assertNotNull(rule.getAgentTenant().getLoader().findResource("tenant-resource.txt"));
        assertTrue(System.getProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY).endsWith("com.cisco.*,com.singularity.*"));

        ObjectName mbean = new ObjectName("com.cisco.mtagent:type=Instrumentation");
        // With showJMX true, an MBean lists each rule as "id tenant class.method* handlers".
        String[] shown = (String[]) ManagementFactory.getPlatformMBeanServer().getAttribute(mbean, "InstrumentationRules");
        assertTrue(Arrays.toString(shown).contains("j3-tenant t1 x.Y.run* H1,H2"));
        write("agent.yaml", "agent-instrumentation-properties: {showJMX: false}\n");
        // A new rule id is used for the second run, because the j3 id is already held.
        writeTenant("j8-tenant");
        agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false);
        // Setting showJMX to false on reconfiguration unregisters the MBean.
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(mbean));

        logger.log(false, "token secret-123 done");
        logger.flush();
        String log = Files.readString(Path.of("target/test-logs/agent.log"));
        assertTrue(log.contains("Done configuring the Multi Tenant Agent"));
        // The mask pattern from the agent file replaces "secret-123" with "****" in logged text.
        assertTrue(log.contains("token **** done"));
    }

    @Test
    void tlsProtocolPropertyOverridesTheFile() throws Exception {
        write("agent.yaml", "agent-misc-settings: {sslProtocol: TLSv1.2}\n");
        writeTenant("tls-tenant");
        // The system property wins over sslProtocol in the file. It is cleared in finally so later
        // tests see only the file.
        System.setProperty("multi.tenant.agent.tls.protocol", "TLSv1.3");
        try {
            agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false);
        } finally {
            System.clearProperty("multi.tenant.agent.tls.protocol");
        }
        assertEquals("TLSv1.3", agentConfiguration.getSslProtocol());
        // With no version in agent-misc-settings, Controller reports "Undefined".
        assertEquals("Undefined", Controller.getController().getAgentVersion());
    }

    @Test
    void dynamicServiceUsesTheComSingularityEntryClass() throws Exception {
        write("agent.yaml", "agent-misc-settings: {version: '1'}\n");
        writeTenant("j5-tenant");
        String delegation = System.getProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY);
        GeneralUtils generalUtils = AgentPicoContainer.getInstance(GeneralUtils.class);
        try {
            // Dynamic-service mode turns on the OSGI proxy and APM flags but leaves the OSGI boot
            // delegation property as it was. The flags are reset because Controller and
            // GeneralUtils are shared.
            agentConfiguration.configureAgent(dir.toString(), "agent.yaml", true);
            assertTrue(generalUtils.isOSGIProxy());
            assertTrue(Controller.getController().isAPMAgent());
            assertEquals(delegation, System.getProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY));
        } finally {
            generalUtils.setIsOSGIProxy(false);
            Controller.getController().setAPMAgent(false);
        }
        System.setProperty("j5.skip.delegation", "x");
        System.setProperty("JBOSS_HOME", "/jboss");
        try {
            // noOsgiBootDelegationSet names a property; since that property is set, the OSGI
            // delegation property stays unchanged. JBOSS_HOME being set makes the agent set the
            // JBoss delegation property to the JBoss constant.
            write("agent.yaml", "agent-instrumentation-properties: {noOsgiBootDelegationSet: j5.skip.delegation}\n");
            agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false);
            assertEquals(delegation, System.getProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY));
            assertEquals(AgentConfiguration.MTAGENT_BOOT_DELEGATE_TO_PACKAGE_JBOSS,
                    System.getProperty(AgentConfiguration.JBOSS_BOOT_DELEGATION_PROPERTY));
        } finally {
            System.clearProperty("j5.skip.delegation");
            System.clearProperty("JBOSS_HOME");
            System.clearProperty(AgentConfiguration.JBOSS_BOOT_DELEGATION_PROPERTY);
        }
    }

    @Test
    void rulesAreNumberedFilteredAndKeptOnce() throws Exception {
        write("agent.yaml", "agent-misc-settings: {version: '1'}\n");
        // The tenant's condition names an unset property. Its plain rule is skipped, while the
        // rule marked load: true is still kept.
        write("tenants/t1/tenant.yaml", "tenant-specific-instrumentation-properties: {condition: j6.unset}\n"
                + "tenant-instrumentation:\n  - {id: j6-skipped, class: a.S, method: m, handler: H}\n"
                + "  - {id: j6-loaded, class: a.L, method: m, handler: H, load: true}\n");
        agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false);
        assertNull(agentConfiguration.getInstrumentationRuleById("j6-skipped"));
        assertNotNull(agentConfiguration.getInstrumentationRuleById("j6-loaded"));

        // Rules without an id are numbered from the list size: the first gets size+1 and the next
        // size+2.
        int size = agentConfiguration.getInstrumentationRuleList().size();
        // The second argument is the top-level key under which the rule list is read.
        agentConfiguration.processInstrumentationFromString("rules:\n"
                + "  - {class: a.B, method: m, handler: H, exitcode: 'b()', entry: false}\n"
                + "  - {class: a.B2, method: m, handler: H}\n"
                + "  - {id: j6-inactive, class: a.C, method: m, handler: H, active: false}\n"
                + "  - {id: j6-or, class: a.D, method: m, handler: H, condition: 'j6.unset'}\n"
                + "  - {id: j6-and, class: a.E, method: m, handler: H, andcondition: '!j6.unset, j6.unset'}\n", "rules");
        InstrumentationRule numbered = agentConfiguration.getInstrumentationRuleById(String.valueOf(size + 1));
        assertEquals("a.B", numbered.getClassName());
        assertEquals(";b();", numbered.getExitCode());
        // entry: false turns off entry code while exit stays on, and the exit code is wrapped as
        // ";b();".
        assertFalse(numbered.isAddEntry());
        assertTrue(numbered.isAddExit());
        // Rules read from a string belong to the agent's internal tenant.
        assertEquals(AgentConfiguration.AGENT_INTERNAL_TENANT, numbered.getAgentTenant().getName());
        assertNull(agentConfiguration.getInstrumentationRuleById("j6-inactive"));
        assertNull(agentConfiguration.getInstrumentationRuleById("j6-or"));
        // An OR condition on an unset property fails. The AND condition pairs a true term with a
        // false one, so it fails too. Neither rule, nor the inactive one, is kept.
        assertNull(agentConfiguration.getInstrumentationRuleById("j6-and"));

        InstrumentationRule again = agentConfiguration.addInstrumentationRule(numbered.getRuleId(), numbered.getAgentTenant(),
                "a.Other", null, "m", "*", new String[] { "H" }, null, null, false, null,
                false, false, false, false, true, true, false, null, null, null);
        assertSame(numbered, again);
        // Adding with an existing id returns the stored rule unchanged, and the list does not grow
        // beyond the two numbered rules.
        assertEquals(size + 2, agentConfiguration.getInstrumentationRuleList().size());
        agentConfiguration.removeInstrumentationRule(numbered.getRuleId());
        assertNull(agentConfiguration.getInstrumentationRuleById(numbered.getRuleId()));
        // Removal drops the rule from both the id lookup and the list.
        assertFalse(agentConfiguration.getInstrumentationRuleList().contains(numbered));
        InstrumentationRule unnamed = agentConfiguration.addInstrumentationRule(null, numbered.getAgentTenant(),
                "a.F", null, "m", "*", new String[] { "H" }, null, null, false, null,
                false, false, false, false, true, true, false, null, null, null);
        assertEquals("a.F", unnamed.getClassName());
        // The null-id rule does not take over id size+2, which still names a.B2.
        assertEquals("a.B2", agentConfiguration.getInstrumentationRuleById(String.valueOf(size + 2)).getClassName());
    }

    @Test
    void conditionsReadPropertiesAndEnvironment() {
        System.setProperty("j6.true", "TRUE");
        System.setProperty("j6.empty", "");
        System.setProperty("j6.yes", "yes");
        try {
            // A null condition counts as true.
            assertTrue(agentConfiguration.isOrCondition(null));
            assertTrue(agentConfiguration.isOrCondition("j6.unset, j6.true"));
            // Both "TRUE" and an empty value count as true, and "!" on an unset property is true,
            // so all three AND terms hold.
            assertTrue(agentConfiguration.isAndCondition("j6.true,j6.empty,!j6.unset"));
            assertFalse(agentConfiguration.isAndCondition("j6.true, j6.unset"));
            // A value of "yes" is not true, and "!" on a set property is false, so both OR terms
            // fail.
            assertFalse(agentConfiguration.isOrCondition("j6.yes,!j6.yes"));
            assertTrue(agentConfiguration.isOrCondition("!j6.unset"));
            // Names are also looked up in the environment; PATH exists, so "!PATH" is false.
            assertFalse(agentConfiguration.isOrCondition("!PATH"));
        } finally {
            System.clearProperty("j6.true");
            System.clearProperty("j6.empty");
            System.clearProperty("j6.yes");
        }
    }

    @Test
    void failuresEndTheConfiguration() throws Exception {
        String expected = "Error occurred in loading Multi Tenant Agent configuration";
        // Every failure below ends with the same generic message: a missing agent file, no tenants
        // folder, an unknown builder class, and a non-numeric log size.
        assertEquals(expected, assertThrows(Exception.class,
                () -> agentConfiguration.configureAgent(dir.toString(), "missing.yaml", false)).getMessage());
        write("agent.yaml", "agent-misc-settings: {version: '1'}\n");
        assertEquals(expected, assertThrows(Exception.class,
                () -> agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false)).getMessage());
        write("tenants/t1/tenant.yaml", "tenant-specific-instrumentation-properties: {customMethodHandlerBuilderClass: no.Such}\n");
        assertEquals(expected, assertThrows(Exception.class,
                () -> agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false)).getMessage());
        writeTenant("bad-value-tenant");
        write("agent.yaml", "agent-logging: {initialMaxLogSize: big}\n");
        assertEquals(expected, assertThrows(Exception.class,
                () -> agentConfiguration.configureAgent(dir.toString(), "agent.yaml", false)).getMessage());
    }
}
