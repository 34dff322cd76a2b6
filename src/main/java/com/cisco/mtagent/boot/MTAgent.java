/*
 * Sets the agent up from a -javaagent option. premain loads this class again in a fresh
 * URLClassLoader over the agent jar and calls start there, so everything start reaches comes from
 * that loader. start records the Instrumentation, puts the log folder beside the config file, adds
 * a shutdown hook and then hands the folder and config file name to AgentConfiguration.
 */
package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The agent's start: -javaagent:&lt;agent jar&gt;=&lt;agent config file&gt;. The agent's classes
 * run in a URLClassLoader of their own over the agent jar.
 */
public class MTAgent {

    public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
        URL agentJar = MTAgent.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform loader, not the system loader, so classes of the agent jar
        // are defined by this loader even though -javaagent also puts the jar on the system class
        // path.
        ClassLoader agentLoader = new URLClassLoader(new URL[] { agentJar }, ClassLoader.getPlatformClassLoader());
        // The call has to go through reflection because the MTAgent of agentLoader is a different
        // class from this one; a direct call would run start in the system loader.
        agentLoader.loadClass(MTAgent.class.getName()).getMethod("start", String.class, Instrumentation.class)
                .invoke(null, agentArgs, instrumentation);
    }

    public static void start(String configPath, Instrumentation instrumentation) {
        // For example "conf/agent.yaml" becomes an absolute path, its folder becomes launchedFrom,
        // and the log goes to that folder's logs subfolder.
        File configFile = new File(configPath).getAbsoluteFile();
        String launchedFrom = configFile.getParent();
        // Stored before configuration so that BootUtils.addJavaAgentToLaunch has an
        // Instrumentation to use.
        BootUtils.setInstrumentation(instrumentation);
        Logger logger = AgentPicoContainer.getInstance(Logger.class);
        logger.setLogFolder(launchedFrom + File.separator + "logs");
        Controller controller = Controller.getController();
        // The flag ends Controller.waitOnAgentEnabled loops; flush writes out queued lines, since
        // the writer thread is a daemon.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            controller.setShutdown(true);
            logger.flush();
        }));
        try {
            AgentPicoContainer.getInstance(AgentConfiguration.class).configureAgent(launchedFrom, configFile.getName(), false);
        } catch (Exception e) {
            // A configuration failure is only logged, so premain returns normally and the
            // application keeps starting.
            logger.logError(true, e.getMessage() + ", the application runs on without the agent");
        }
    }
}
