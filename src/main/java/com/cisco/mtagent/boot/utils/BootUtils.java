package com.cisco.mtagent.boot.utils;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Helpers of the agent's start: properties, class preloading, and loading other Java agents.
 */
public class BootUtils {

    private static volatile Instrumentation instrumentation;

    public static void setInstrumentation(Instrumentation inst) {
        instrumentation = inst;
    }

    /**
     * The system property, else the environment variable of that name, else null (so for an
     * empty name).
     */
    public static String getPropertyOrEnv(String name) {
        String value = name.isEmpty() ? null : System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    public static String getPropertyOrEnv(String name, String defaultValue) {
        String value = getPropertyOrEnv(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Whether the property or environment variable, else the default, is "true" in any case.
     */
    public static boolean isPropertyOrEnvTrue(String name, String defaultValue) {
        return getPropertyOrEnv(name, defaultValue).equalsIgnoreCase("true");
    }

    /**
     * Loads each named class; empty names are skipped.
     */
    public void preloadBootClasses(String[] classNames) throws Exception {
        for (String className : classNames) {
            if (className.trim().length() > 0)
                Class.forName(className.trim());
        }
    }

    /**
     * The elements of first then second, in an array of first's element type; second alone when
     * first is null.
     */
    public Object[] combineArrays(Object[] first, Object[] second) {
        if (first == null)
            return second;
        Object[] combined = (Object[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, combined, 0, first.length);
        System.arraycopy(second, 0, combined, first.length, second.length);
        return combined;
    }

    /**
     * Sets the properties as system properties, adds the jar to the system class path and runs the
     * premain of its Premain-Class.
     */
    public static void addJavaAgentToLaunch(String agentJar, Properties properties) throws Exception {
        for (String name : properties.stringPropertyNames())
            System.setProperty(name, properties.getProperty(name));
        String premainClass;
        try (JarFile jarFile = new JarFile(agentJar)) {
            premainClass = jarFile.getManifest().getMainAttributes().getValue("Premain-Class");
            instrumentation.appendToSystemClassLoaderSearch(jarFile);
        }
        Class<?> agentClass = Class.forName(premainClass, true, ClassLoader.getSystemClassLoader());
        try {
            Method premain = agentClass.getMethod("premain", String.class, Instrumentation.class);
            premain.invoke(null, "", instrumentation);
        } catch (NoSuchMethodException e) {
            agentClass.getMethod("premain", String.class).invoke(null, "");
        }
    }
}
