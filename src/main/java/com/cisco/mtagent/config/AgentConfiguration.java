/*
 * Reads the agent's YAML configuration file into agent-wide settings, then reads each tenant's
 * file into instrumentation rules. configureAgent is the entry point. It loads the logging
 * settings, reflection scripts, extra agent jars and instrumentation settings, and sets the OSGi
 * and JBoss boot delegation system properties. It then loads the internal handler rules, asks
 * TenantRegistry for the tenants and calls configureTenant on each. Every rule goes through
 * addInstrumentationRule, which tests the rule's conditions and records the rule in both
 * instrumentationRuleList and ruleIdHash; removeInstrumentationRule keeps the two in step.
 * Conditions name system properties or environment variables, which are read through
 * BootUtils.getPropertyOrEnv.
 */
package com.cisco.mtagent.config;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.JMXUtils;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.instrumentation.InstrumentMethod;
import com.cisco.mtagent.instrumentation.InstrumentationRule;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.YAMLUtils;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * Loads the agent configuration file and configures the agent and its tenants
 * from it.
 */
public class AgentConfiguration {
	/**
	 * System property that OSGi frameworks read to learn which packages are delegated to the boot
	 * class loader; setupForOSGIStandalone appends the agent's packages to it.
	 */
	public static final String OSGI_BOOT_DELEGATION_PROPERTY = "org.osgi.framework.bootdelegation";
	/**
	 * JBoss Modules counterpart of the OSGi delegation property; it is only set when JBOSS_HOME is
	 * defined.
	 */
	public static final String JBOSS_BOOT_DELEGATION_PROPERTY = "jboss.modules.system.pkgs";
	private static final String APM_AGENT_BOOT_DELEGATION = "com.singularity.*";
	public static final String MTAGENT_BOOT_DELEGATE_TO_PACKAGE = "com.cisco.*,com.singularity.*"; 
	public static final String MTAGENT_BOOT_DELEGATE_TO_PACKAGE_JBOSS = "org.jboss.byteman,com.cisco,com.singularity"; 
	/**
	 * Name of the property or environment variable whose presence marks a JBoss environment.
	 */
	public static final String IS_JBOSS_ENV = "JBOSS_HOME";
	/**
	 * Tenant name used for rules that belong to the agent itself rather than to a discovered
	 * tenant: the agent-internal-handlers section and processInstrumentationFromString.
	 */
	public static final String AGENT_INTERNAL_TENANT = "MT-Agent-Internal-Tenant";
	private final GeneralUtils generalUtils;
	private final YAMLUtils yamlUtils;
	/**
	 * Index of the rules by id, kept in step with instrumentationRuleList. Unlike the list it is
	 * never cleared here, so ids from an earlier configureAgent call stay reserved and still count
	 * as duplicates.
	 */
	private final Map<String,InstrumentationRule> ruleIdHash = new ConcurrentHashMap<String,InstrumentationRule>();
	/**
	 * Rules in the order they were added. Its size feeds the default id chosen in
	 * addInstrumentationRule.
	 */
	@Getter private List<InstrumentationRule> instrumentationRuleList;	
	private String launchedFrom;
	/**
	 * Class exclusions from noTransformClass. They stay null when the
	 * agent-instrumentation-properties section is absent. Otherwise each tenant's exclusions are
	 * appended to them.
	 */
	@Getter private String[] excludeTransformClasses;
	/**
	 * Names of properties or environment variables; if any of them is defined, the OSGi boot
	 * delegation property is left untouched.
	 */
	@Getter private String[] excludeOsgiBootDelegationSet;
	@Getter private String[] excludeTransformClassLoaderName;
	@Getter @Setter private String[] excludeTransformThreadName;
	@Getter private boolean trackReviewedClasses;
	@Getter private boolean useInitialTransform;
	@Getter private boolean useAnonymousClassTransform;
	@Getter private int classReviewIntervalSec;
	@Getter private int ctClassCacheClearSeconds;
	@Getter private String currentMultiTenantAgentGlobalConfigurationFile;
	@Getter private String sslProtocol;
	@Getter private String version;
	/**
	 * Limits read from the agent-logging section and handed to Logger.setLoggingConfig. They stay
	 * 0 when that section is absent.
	 */
	@Getter private int initialMaxLogSize,maxLogSize,maxLogs,maxLogBackups,maxLogMsgsPerSecond,maxLoggingQueueSize;
	@Getter private boolean showDecryptedFiles, useLocking;
	private final TenantRegistry tenantRegistry;
	private final MethodHandlerRegistry methodHandlerRegistry;
	private final BootUtils bootUtils;
	private final ReflectionChainUtils reflectionChainUtils;
	private final Logger logger;
	private final Controller controller;

	/**
	 * Constructor just caches some provided items
	 */
	public AgentConfiguration(GeneralUtils generalUtils,YAMLUtils yamlUtils,
			TenantRegistry tenantRegistry,MethodHandlerRegistry methodHandlerRegistry,
			BootUtils bootUtils,ReflectionChainUtils reflectionChainUtils,Logger logger,Controller controller) 
	{
		this.generalUtils = generalUtils;
		this.yamlUtils = yamlUtils;
		this.tenantRegistry = tenantRegistry;
		this.methodHandlerRegistry = methodHandlerRegistry;
		this.bootUtils = bootUtils;
		this.reflectionChainUtils = reflectionChainUtils;
		this.logger = logger;
		this.controller = controller;		
	}		

	/**
	 * Main method - configure the agent from the settings in the provided configuration file
	 * @param launchedFrom the directory that the agent is running in
	 * @param configFile the path of the agent configuration file, relative to launchedFrom
	 * @param isFromDynamicService whether the agent runs as a dynamic service of the APM agent
	 * @throws Exception in case of error
	 */
	public void configureAgent(String launchedFrom,String configFile,boolean isFromDynamicService) throws Exception {
		// Filled by parseYamlFile with the decrypted text of the file, so that the text can be
		// logged both on success and in the catch block.
		StringBuilder decryptedBuffer = new StringBuilder();
		try {
			logger.log("Configuring the Multi Tenant Agent from config file: "+configFile);
			this.launchedFrom = launchedFrom;
			instrumentationRuleList = new ArrayList<InstrumentationRule>();
			// The config path is relative to the launch directory. For example, launchedFrom
			// "/opt/agent" and configFile "conf.yaml" give "/opt/agent/conf.yaml" on Unix.
			currentMultiTenantAgentGlobalConfigurationFile = launchedFrom+File.separator+configFile;
			String configString = generalUtils.readFromFile(currentMultiTenantAgentGlobalConfigurationFile);			
			logger.log(false,"Reading Multi-Tenant Agent configuration file "+
					currentMultiTenantAgentGlobalConfigurationFile+":\n"+configString+"\n");
			// The file was read once above only so its raw text could be logged. This second pass
			// parses it, which also decrypts it into decryptedBuffer.
			Object configObject = yamlUtils.parseYamlFile(currentMultiTenantAgentGlobalConfigurationFile,decryptedBuffer);
			LinkedHashMap agentMiscSettingsConfigHash = (LinkedHashMap) 
					yamlUtils.getYamlEntry(configObject,new String[] {"agent-misc-settings"},false);
			if (agentMiscSettingsConfigHash != null) {
				// A property or environment variable named multi.tenant.agent.tls.protocol
				// overrides the sslProtocol value in the file.
				sslProtocol = BootUtils.getPropertyOrEnv("multi.tenant.agent.tls.protocol");
				if (sslProtocol == null)
					sslProtocol = (String) yamlUtils.getMapValue(agentMiscSettingsConfigHash,"sslProtocol");
				version = (String) yamlUtils.getMapValue(agentMiscSettingsConfigHash,
						"version","Undefined");
				controller.setAgentVersion(version);
				logger.log("Multi Tenant Agent Version found is "+version);
			}
			LinkedHashMap agentLoggingConfigHash = (LinkedHashMap) 
					yamlUtils.getYamlEntry(configObject,new String[] {"agent-logging"},false);
			if (agentLoggingConfigHash != null) {
				// These casts to Integer throw if a key is missing or not a number, and the catch
				// below then fails the whole configuration.
				initialMaxLogSize = (Integer) yamlUtils.getMapValue(agentLoggingConfigHash,
						"initialMaxLogSize");
				maxLogSize = (Integer) yamlUtils.getMapValue(agentLoggingConfigHash,
						"maxLogSize");
				maxLogs = (Integer) yamlUtils.getMapValue(agentLoggingConfigHash,
						"maxLogs");
				maxLogBackups = (Integer) yamlUtils.getMapValue(agentLoggingConfigHash,
						"maxLogBackups");
				maxLogMsgsPerSecond = (Integer) yamlUtils.getMapValue(agentLoggingConfigHash,
						"maxLogMsgsPerSecond");
				maxLoggingQueueSize = (Integer) yamlUtils.getMapValue(agentLoggingConfigHash,
						"maxLoggingQueueSize");
				showDecryptedFiles = yamlUtils.getMapValueBool(agentLoggingConfigHash,
						"showDecryptedFiles",false);
				useLocking = yamlUtils.getMapValueBool(agentLoggingConfigHash,
						"useLocking",false);
				List<String> piiMaskingList = (List<String>) yamlUtils.getMapValue(agentLoggingConfigHash,
						"agent-masking-pii-list-default",null);
				if (piiMaskingList != null) {
					// Each pattern joins the default masking group before any later log line, so
					// config contents logged after this point can be masked.
					for (String pattern:piiMaskingList)
						logger.addMaskingPIIPatternToAgentDefaultMaskingGroup("DefaultAgentConfigMaskingGroup",
							pattern, true);
				}
				if (showDecryptedFiles)
					logger.log("Decrypted configuration file "+configFile+"===> \n"+decryptedBuffer.toString());
				controller.setShowDecryptedFiles(showDecryptedFiles);
				// The logging limits only take effect here, after all of them have been read.
				logger.setLoggingConfig(initialMaxLogSize,maxLogSize,maxLogs,maxLogBackups,
						maxLogMsgsPerSecond,maxLoggingQueueSize,useLocking);				
			}	
			List<LinkedHashMap> reflectList = (List<LinkedHashMap>)
					yamlUtils.getYamlEntry(configObject,new String[] {"agent-reflection-list"},false);
			// Scripts are cleared before the agent list is loaded, so a second configureAgent call
			// does not keep stale scripts. Tenant scripts added later in configureTenant add to
			// this list.
			reflectionChainUtils.clearScripts();
			if (reflectList != null) {
				for (LinkedHashMap map:reflectList) {
					String name = (String)yamlUtils.getMapValue(map,"name");
					String script = (String)yamlUtils.getMapValue(map,"script");
					reflectionChainUtils.addScript(name, script);
				}
			}			
			List<LinkedHashMap> loadList = (List<LinkedHashMap>)
					yamlUtils.getYamlEntry(configObject,new String[] {"load-java-agent"},false);
			if (loadList != null) {
				for (LinkedHashMap map:loadList) {
					String condition = (String)yamlUtils.getMapValue(map,"condition",null);
					// A jar is only launched when its condition holds. With no condition it is
					// always launched.
					if (isOrCondition(condition)) {
						String propS = (String)yamlUtils.getMapValue(map,"properties","");
						// Turns a JVM-style option string into key=value tokens. For example,
						// "-Da=1 -Db=2" becomes "a=1 b=2" and then ["a=1","b=2"]. An empty string
						// gives [""], and the empty token is skipped below.
						String[] propsArray = propS.replace("-D","").split(" ");
						String agentJar = (String)yamlUtils.getMapValue(map,"jar","");
						logger.log("Will load Agent Jar: "+agentJar);
						// The jar path in the config uses "/" separators and is relative to the
						// launch directory. It is converted to the platform separator before being
						// made absolute.
						File f = new File(launchedFrom+File.separator+agentJar.replace("/",File.separator));
						agentJar = f.getAbsolutePath();	
						logger.log("Full path to Agent Jar is: "+agentJar);
						if (!f.exists())
							throw new Exception("Agent Jar path "+agentJar);
						Properties agentJarProperties = new Properties();
						for (String prop:propsArray) {
							if (prop.length() == 0)
								continue;
							// Each non-empty token needs an "="; without one indexOf returns -1
							// and substring throws, which fails the configuration. Only the first
							// "=" splits the token, so "a=b=c" sets a to "b=c".
							int index = prop.indexOf("=");
							agentJarProperties.setProperty(prop.substring(0,index),prop.substring(index+1)); 
						}
						logger.log("Agent Jar Properties: "+agentJarProperties);
						BootUtils.addJavaAgentToLaunch(agentJar, agentJarProperties);
					}
				}
			}						
			LinkedHashMap agentInstrumentationProperties = (LinkedHashMap) 
					yamlUtils.getYamlEntry(configObject,new String[] {"agent-instrumentation-properties"},false);
			// Defaults to true so that internal handlers load when the section is absent. When
			// false, only rules marked load are kept by processInstrumentationSection.
			boolean doInstrumentOnCondition = true;
			if (agentInstrumentationProperties != null) {
				String condition = (String)yamlUtils.getMapValue(agentInstrumentationProperties,"condition",null);
				doInstrumentOnCondition = isOrCondition(condition);
				String preloadClassesS = (String)yamlUtils.getMapValue(agentInstrumentationProperties,"preloadClasses","");
				// An empty preloadClasses setting still yields an array of one empty string.
				String[] preloadClasses = preloadClassesS.split(","); 
				bootUtils.preloadBootClasses(preloadClasses);
				
				trackReviewedClasses = yamlUtils.getMapValueBool(agentInstrumentationProperties,
						"trackReviewedClasses",false);
				useInitialTransform = yamlUtils.getMapValueBool(agentInstrumentationProperties,
						"useInitialTransform",false);	
				if (useInitialTransform)
					logger.log(false, "UseInitialTransform is set...");
				boolean showJMX = yamlUtils.getMapValueBool(agentInstrumentationProperties,
						"showJMX",false);	
				if (showJMX)
					logger.log(false, "Will show instrumentation via JMX...");	
				else
					logger.log(false, "Will NOT show instrumentation via JMX...");	
				// The JMX flag is pushed to the JMXUtils instance from the container, so later
				// instrumentation is shown or hidden by it.
				controller.getPicoInstance(JMXUtils.class).enableShowJMX(showJMX);	
				classReviewIntervalSec = (Integer) yamlUtils.getMapValue(agentInstrumentationProperties,
						"classReviewIntervalSec",10);		
				ctClassCacheClearSeconds = (Integer) yamlUtils.getMapValue(agentInstrumentationProperties,
						"ctClassCacheClearSeconds",0);		
				
				// Unit testing overrides any configured review interval, even one given
				// explicitly.
				if (controller.isUnitTesting())
					classReviewIntervalSec = 2;	// speed up for unit testing			
				// Each exclusion setting is a comma-separated list. A missing key gives [""], not
				// null, once this section exists.
				excludeTransformClasses = 
						((String)yamlUtils.getMapValue(agentInstrumentationProperties,
								"noTransformClass","")).split(",");
				excludeOsgiBootDelegationSet = 
						((String)yamlUtils.getMapValue(agentInstrumentationProperties,
								"noOsgiBootDelegationSet","")).split(",");
				excludeTransformClassLoaderName = 
						((String)yamlUtils.getMapValue(agentInstrumentationProperties,
							"noTransformLoaderClassName","")).split(",");
				excludeTransformThreadName = 
						((String)yamlUtils.getMapValue(agentInstrumentationProperties,
								"noTransformThreadName","")).split(",");
			}	
			// The list is reset again just before rules are loaded, so numbering of unnamed rules
			// starts from the current contents of ruleIdHash only.
			instrumentationRuleList = new ArrayList<InstrumentationRule>();
			// Boot delegation must be set, and the boot instrumentation classes checked, before
			// any rule is processed.
			presetForOSGIandJBoss(isFromDynamicService);
			if (doInstrumentOnCondition) {
				// Agent Internal 
				List<LinkedHashMap> ruleList = (List<LinkedHashMap>)
							yamlUtils.getYamlEntry(configObject,new String[] {"agent-internal-handlers"});
				// The internal rules are built against the class loader of this class, which is
				// cast to URLClassLoader and so must be one.
				if (ruleList != null) {
					TenantRegistry.AgentTenant agentTenant = new TenantRegistry.AgentTenant
						(AGENT_INTERNAL_TENANT,(URLClassLoader) this.getClass().getClassLoader());
					processInstrumentationSection(ruleList,agentTenant,doInstrumentOnCondition);
				}
			}
			List<TenantRegistry.AgentTenant> tenantList = 
					tenantRegistry.createTenants(launchedFrom);
			logger.log(false,"Discovered and created "+tenantList.size()+" Agent Tenants ");
			// An agent with no tenants cannot do anything, so configuration fails here and the
			// catch below rethrows it.
			if (tenantList.size() == 0)
				throw new Exception("Shutting down, no tenants are defined...");								
			// Tenants are configured in list order. Each one extends the shared exclusion arrays
			// and rule list, so later tenants see the earlier tenants' exclusions.
			for (TenantRegistry.AgentTenant agentTenant:tenantList) 
				configureTenant(agentTenant);
			logger.log("Done configuring the Multi Tenant Agent from config file...");
		} catch (Exception t) {
			// The flag comes from the Controller, which only received it at the logging step. If
			// the failure came earlier, the decrypted text is not shown.
			if (Controller.getController().isShowDecryptedFiles())
				logger.log("Decrypted configuration file "+configFile+"===> \n"+decryptedBuffer.toString());
			logger.log(false,"Error occurred in loading Multi Tenant Agent configuration: "+
						logger.getStackTrace(t));
			// The original exception is only logged; callers get this generic message, so the
			// stack trace has to be found in the log.
			throw new Exception("Error occurred in loading Multi Tenant Agent configuration");
		}
	}
	
	/**
	 * Chooses how instrumented code reaches the boot entry classes, then verifies that they can be
	 * called, in both modes.
	 */
	private void presetForOSGIandJBoss(boolean isFromDynamicService) throws Exception {
		logger.log("Note that the current boot delegation property is set to "+
				System.getProperty(OSGI_BOOT_DELEGATION_PROPERTY));		
		InstrumentMethod instrumentMethod = AgentPicoContainer.getInstance(InstrumentMethod.class);
		// Under the APM agent's dynamic service, the APM agent's own delegation of
		// com.singularity.* is relied on instead of setting properties.
		if (isFromDynamicService) {
			logger.log("Is Dynamic Service, so relying on APM Agent setting for "+APM_AGENT_BOOT_DELEGATION+
					", will use alternative com.singularity package boot class - "+
					"com.singularity.mtagent.boot.instrumentation.MethodEntryAndExitOSGIProxy");			
			instrumentMethod.setUseComSingularityMethodEntry();			
		} else {
			setupForOSGIStandalone();
		}
		// Check that the boot instrumentation classes can be called
		instrumentMethod.checkBootInstrumentationClasses();		
	}

	/**
	 * Appends the agent packages to the OSGi and JBoss delegation properties without dropping
	 * existing values. For example, an existing "org.foo.*" becomes
	 * "org.foo.*,com.cisco.*,com.singularity.*". It reads excludeOsgiBootDelegationSet, so it
	 * depends on configureAgent having loaded it; while that is still null, OSGi delegation is
	 * allowed.
	 */
	public void setupForOSGIStandalone() {
		logger.log("Running standalone - checking BootDelegation for OSGI,etc. to see need to set properties...");
		String existingDelegation = null;
		// The OSGi property is skipped when any configured exclusion name is defined, or when
		// multi.tenant.agent.no.osgi.boot.delegation is exactly "true".
		if (allowOsgiBootDelegationSet() && !BootUtils.getPropertyOrEnv("multi.tenant.agent.no.osgi.boot.delegation","false").equals("true")) {
			existingDelegation = System.getProperty(OSGI_BOOT_DELEGATION_PROPERTY);
			System.setProperty(OSGI_BOOT_DELEGATION_PROPERTY, existingDelegation == null ?
							MTAGENT_BOOT_DELEGATE_TO_PACKAGE : existingDelegation+","+MTAGENT_BOOT_DELEGATE_TO_PACKAGE);			
			logger.log("Setting OSGI boot delegation property "+
					OSGI_BOOT_DELEGATION_PROPERTY+" to "+System.getProperty(OSGI_BOOT_DELEGATION_PROPERTY));
		} else
			logger.log("Bypassing the setting of the OSGI boot delegation property");
		// JBoss delegation is set only when JBOSS_HOME is defined as a property or environment
		// variable; its value is not checked.
		boolean allowBootDelegationForJBoss = (BootUtils.getPropertyOrEnv(IS_JBOSS_ENV) != null);
		if (allowBootDelegationForJBoss) {
			existingDelegation = System.getProperty(JBOSS_BOOT_DELEGATION_PROPERTY);
			System.setProperty(JBOSS_BOOT_DELEGATION_PROPERTY, existingDelegation == null ?
					MTAGENT_BOOT_DELEGATE_TO_PACKAGE_JBOSS : existingDelegation+","+MTAGENT_BOOT_DELEGATE_TO_PACKAGE_JBOSS);			
			logger.log("Setting JBOSS boot module pkg property "+
					JBOSS_BOOT_DELEGATION_PROPERTY+" to "+System.getProperty(JBOSS_BOOT_DELEGATION_PROPERTY));
		}
	}

	/**
	 * Configure a tenant using the tenant configuration file
	 * @param agentTenant the tenant to be configured
	 * @throws Exception in case of error
	 */	
	private void configureTenant(TenantRegistry.AgentTenant agentTenant) throws Exception {
		try { 
			// A tenant without a condition, or without the properties section, loads all of its
			// rules.
			boolean doInstrumentOnCondition = true;
			String configFile = agentTenant.getConfigFile();
			logger.log("Now loading Tenant configuration file "+configFile+
					" for tenant "+agentTenant.getName());
			String configString = generalUtils.readFromFile(configFile);			
			logger.log(false,"Reading Tenant "+agentTenant.getName()+
					" configuration file "+configFile+":\n"+configString+"\n");
			Object configObject = 
					yamlUtils.parseYamlFile(configFile);
			LinkedHashMap tenantHandlerSpecificInstrumentationProperties = (LinkedHashMap) 
					yamlUtils.getYamlEntry(configObject,new String[] {"tenant-specific-instrumentation-properties"},false);
			if (tenantHandlerSpecificInstrumentationProperties != null) {
				String condition = (String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties,
						"condition",null);
				doInstrumentOnCondition = isOrCondition(condition);
				String preloadClassesS = (String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties,
						"preloadClasses","");
				String[] preloadClasses = preloadClassesS.split(","); 
				bootUtils.preloadBootClasses(preloadClasses);
				String customMethodHandlerInstanceBuilderClass = (String) yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties,
						"customMethodHandlerBuilderClass",null);	
				// The custom builder class name is registered for this tenant, so its handlers can
				// be built through it.
				if (customMethodHandlerInstanceBuilderClass!=null)
					methodHandlerRegistry.addCustomMethodHandlerInstanceBuilder(customMethodHandlerInstanceBuilderClass,agentTenant);
				String[] tempExcludeTransformClasses = 	
						((String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties,
								"noTransformClass","")).split(",");
				// Tenant exclusions are merged into the agent-wide arrays rather than kept per
				// tenant, so they apply to every tenant configured afterwards.
				excludeTransformClasses = (String[]) bootUtils.combineArrays(excludeTransformClasses,tempExcludeTransformClasses);
				String[] tempExcludeTransformClassLoaderName =	
						((String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties,
								"noTransformLoaderClassName","")).split(",");
				excludeTransformClassLoaderName = (String[]) bootUtils.combineArrays(excludeTransformClassLoaderName,tempExcludeTransformClassLoaderName);
				String[] tempExcludeTransformThreadName =	
						((String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties,
								"noTransformThreadName","")).split(",");
				excludeTransformThreadName = (String[]) bootUtils.combineArrays(excludeTransformThreadName,tempExcludeTransformThreadName);
			}				
			List<LinkedHashMap> reflectList = (List<LinkedHashMap>)
					yamlUtils.getYamlEntry(configObject,new String[] {"tenant-reflection-list"},false);
			// Tenant scripts are added to the same list the agent scripts went into, and that list
			// is not cleared per tenant.
			if (reflectList != null) {
				for (LinkedHashMap map:reflectList) {
					String name = (String)yamlUtils.getMapValue(map,"name");
					String script = (String)yamlUtils.getMapValue(map,"script");
					reflectionChainUtils.addScript(name, script);
				}
			}
			
			List<LinkedHashMap> ruleList = (List<LinkedHashMap>)
					yamlUtils.getYamlEntry(configObject,new String[] {"tenant-instrumentation"},false);
			// A tenant without a tenant-instrumentation section is only warned about;
			// configuration goes on.
			if (ruleList == null)
				logger.logWarning(false, "There is no instrumentation defined for your Tenant "+
						agentTenant.getName()+" , was this intentional?");
			else
				processInstrumentationSection(ruleList,agentTenant,doInstrumentOnCondition);			
		} catch (Exception t) {
			logger.log(false,"Error occurred in loading Multi Tenant Agent configuration file for "+
					agentTenant.getName()+": "+logger.getStackTrace(t));
			// As in configureAgent, the cause is only logged, and the rethrown message names just
			// the tenant.
			throw new Exception("Error occurred in loading Multi Tenant Agent configuration file for "+
						agentTenant.getName());
		}		
	}
	
	/**
	 * Process the instrumentation rules defined in a section of YAML text
	 * @param instrumentationRuleText the YAML text holding the rules
	 * @param sectionName the name of the section that lists the rules
	 * @throws Exception in case of error
	 */
	public void processInstrumentationFromString(String instrumentationRuleText,
			String sectionName) throws Exception {
		// Rules in the text are parsed into a buffer that is never read afterwards; the text may
		// be encrypted just like a config file.
		StringBuilder decryptedBuffer = new StringBuilder();
		Object configObject = 
				yamlUtils.parseYamlString(instrumentationRuleText,decryptedBuffer);
		TenantRegistry.AgentTenant agentTenant = 
				new TenantRegistry.AgentTenant(AGENT_INTERNAL_TENANT,(URLClassLoader) this.getClass().getClassLoader());		
		// The named section has to exist, because a null list would make the loop in
		// processInstrumentationSection throw NullPointerException.
		List<LinkedHashMap> ruleList = (List<LinkedHashMap>)
				yamlUtils.getYamlEntry(configObject,new String[] {sectionName},false);	
		// Rules from a string always belong to the internal tenant, and the section-level
		// condition is treated as met.
		processInstrumentationSection(ruleList,agentTenant,true);
	}
	
	private void processInstrumentationSection(List<LinkedHashMap> ruleList,TenantRegistry.AgentTenant agentTenant,
			boolean doInstrumentOnCondition) throws Exception {
		for (LinkedHashMap map:ruleList) {
			// After shutdown the remaining entries are passed over without being read, so no new
			// rules are added.
			if (controller.isShutdown())
				continue;
			boolean loadB = yamlUtils.getMapValueBool(map,"load");
			// When the section condition fails, only rules with load set to true are still
			// considered.
			if (doInstrumentOnCondition || loadB) {
				String id = (String)yamlUtils.getMapValue(map,"id",null);
				// Class, method and signature fall back to "noclass", "nomethod" and the wildcard
				// "*".
				String className = (String)yamlUtils.getMapValue(map,"class","noclass");
				String method = (String)yamlUtils.getMapValue(map,"method","nomethod");
				String signature = (String)yamlUtils.getMapValue(map,"signature","*");
				// The handler key is required: without it the cast yields null and split throws.
				// Several handlers are comma-separated.
				String[] handlers = ((String)yamlUtils.getMapValue(map,"handler")).split(",");
				String entryCode = (String)yamlUtils.getMapValue(map,"entrycode",null);
				if (entryCode != null)
					entryCode = ";"+entryCode+";";
				String exitCode = (String)yamlUtils.getMapValue(map,"exitcode",null);
				if (exitCode != null)
					exitCode = ";"+exitCode+";";
				boolean catchB = yamlUtils.getMapValueBool(map,"catch");
				boolean delegateB = yamlUtils.getMapValueBool(map,"delegate");
				String loadJar = (String)yamlUtils.getMapValue(map,"load-from",null);
				boolean proxyB = yamlUtils.getMapValueBool(map,"proxy");
				boolean entryB = yamlUtils.getMapValueBool(map,"entry",true);
				boolean exitB = yamlUtils.getMapValueBool(map,"exit",true);
				boolean interfaceB = yamlUtils.getMapValueBool(map,"interface");
				boolean activeB = yamlUtils.getMapValueBool(map,"active",true);
				boolean immediate = yamlUtils.getMapValueBool(map,"immediate",false);
				// Inactive rules are read but dropped here, before any condition is tested.
				if (!activeB)
					continue;
				String orCondition = (String)yamlUtils.getMapValue(map,"condition",null);
				String andCondition = (String)yamlUtils.getMapValue(map,"andcondition",null);
				String excludeClassNames = (String)yamlUtils.getMapValue(map,"excludeclass",null);
				// The per-rule or and and conditions are tested inside addInstrumentationRule, not
				// here.
				addInstrumentationRule(id,agentTenant,className,excludeClassNames,method,signature,handlers,
						orCondition,andCondition,loadB,loadJar,interfaceB,proxyB,delegateB,
						catchB,entryB,exitB,immediate,entryCode,exitCode,null);
			}
		}
	}
	
	public InstrumentationRule getInstrumentationRuleById(String id) {
		return ruleIdHash.get(id);
	}
	
	/**
	 * Removes the rule from the list and the id index, then drops whatever MethodEntryAndExit
	 * holds for that id. The last two steps run even when the id is unknown.
	 */
	public void removeInstrumentationRule(String id) {
			InstrumentationRule instrumentationRule = ruleIdHash.get(id);
			if (instrumentationRule != null)
				instrumentationRuleList.remove(instrumentationRule);		
			ruleIdHash.remove(id);
			AgentPicoContainer.getInstance(MethodEntryAndExit.class).removeInstrumentionInfoByRule(id);
	}
	
	/**
	 * A phrase "NAME" is true when NAME is defined and empty or "true" in any case. A phrase
	 * "!NAME" is true when NAME is undefined or "false". For example, with NAME set to "yes", both
	 * "NAME" and "!NAME" are false.
	 */
	private boolean isConditionPhraseTrue(String condition) {
		String value = null;
		if (condition.startsWith("!")) {
			value = BootUtils.getPropertyOrEnv(condition.substring(1));
			if (value == null || value.equalsIgnoreCase("false"))
				return true;	
		} else {
			value = BootUtils.getPropertyOrEnv(condition);
			if (value != null && (value.length() == 0 || value.equalsIgnoreCase("true")))
				return true;
		}		
		return false;
	}
	
	/**
	 * All spaces are removed, so "a, !b" gives ["a","!b"]. Null or all-space input gives null,
	 * which callers treat as "no condition".
	 */
	private String[] cleanCondition(String ruleCondition) {
		if (ruleCondition == null)
			return null;
		ruleCondition = ruleCondition.replace(" ","");
		if (ruleCondition.length() == 0)
			return null;
		return ruleCondition.split(",");
	}
	
	/**
	 * Returns true as soon as one phrase is true, and true when there is no condition at all.
	 */
	public boolean isOrCondition(String ruleCondition) {
		String[] conditions = cleanCondition(ruleCondition);
		if (conditions == null)
			return true;		
		for (String conditionS:conditions)
		{
			boolean result = isConditionPhraseTrue(conditionS);
			if (result)
				return true;	
		}
		return false;
	}
	
	/**
	 * Returns false at the first false phrase. A missing or blank condition counts as true.
	 */
	public boolean isAndCondition(String ruleCondition) {
		String[] conditions = cleanCondition(ruleCondition);
		if (conditions == null)
			return true;		
		for (String conditionS:conditions)
		{
			boolean result = isConditionPhraseTrue(conditionS);
			if (!result)
				return false;	
		}
		return true;
	}
	
	public InstrumentationRule addInstrumentationRule(String id,TenantRegistry.AgentTenant agentTenant,
			String className,String excludeClassNames,String methodName,
			String signature,String[] handlerNames,String orCondition,String andCondition,
			boolean load,String loadJar, boolean isInterface, boolean isProxy, boolean isDelegate, 
			boolean addCatch,boolean addEntry,boolean addExit,boolean immediate,
			String entryCode,String exitCode,Object customObj
			) throws Exception {
		// A rule is only built when its or-condition and its and-condition both hold; otherwise
		// the method logs the skip and returns null.
		if (isOrCondition(orCondition) && isAndCondition(andCondition)) {
			// The default id is the list size plus one, raised past any id still in use. For
			// example, after rules "1", "2" and "3" are added and "2" is removed, the next
			// unnamed rule gets "4".
			int idNumber = instrumentationRuleList.size()+1;
			// The search only runs when no id was given; an explicit id is used as is.
			while (id == null && ruleIdHash.containsKey(Integer.toString(idNumber)))
				idNumber++;
			String ruleId = (id != null) ? id : Integer.toString(idNumber);
			logger.log(false,"Adding rule from a handler configuration file: id: "+ruleId+" "+"number: "+idNumber+
					" class: "+className+" method: "+methodName+" signature: "+signature);
			InstrumentationRule rule = ruleIdHash.get(ruleId);
			// A duplicate id keeps the existing rule and ignores the new arguments. The existing
			// rule is returned, so callers cannot tell a duplicate from a new rule except by the
			// warning.
			if (rule == null) {
				rule = new InstrumentationRule(controller, logger,
					agentTenant,className,excludeClassNames,methodName,signature,ruleId,handlerNames,
					orCondition,andCondition,load,loadJar,isInterface,isProxy,isDelegate,
						addCatch,addEntry,addExit,immediate,entryCode,exitCode,customObj);
				instrumentationRuleList.add(rule);
				ruleIdHash.put(ruleId,rule);
			}
			else
				logger.logWarning(false, "Duplicate Rule ID in instrumentation: "+ruleId);
			return rule;
		} else {
			// The skip message names the or-condition when it is set, even if it was the
			// and-condition that failed.
			String condition = (orCondition != null) ? orCondition : andCondition;
			logger.log("Skipping instrumentation for "+className+":"+methodName+" from a handler configuration file due to condition property setting "+
					condition);
		
		}
		return null;
	}
	
	/**
	 * True when no exclusion list was loaded. False as soon as any listed name is defined as a
	 * property or environment variable.
	 */
	private boolean allowOsgiBootDelegationSet() {
		if (getExcludeOsgiBootDelegationSet() == null)
			return true;
		for (String propertyId:getExcludeOsgiBootDelegationSet()) {
			if (BootUtils.getPropertyOrEnv(propertyId) != null)
				return false;
		}
		return true;
	}

}
