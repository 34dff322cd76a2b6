/*
 * Offers tenant handlers a shared API instance from the container through getAPIInstance. The
 * reflection helpers swallow every failure and return null. OpenTelemetry Attributes are built by
 * reflection against whatever API the current thread's context class loader can see, so the agent
 * needs no compile-time link to that API.
 */
package com.cisco.mtagent.tenant;

import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.utils.GeneralUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The API that the agent offers its tenants' handlers.
 */
public class MTAgentTenantAPI {

    private static final String OTEL_ATTRIBUTES_CLASS = "io.opentelemetry.api.common.Attributes";
    private static final String OTEL_ATTRIBUTES_BUILDER_CLASS = "io.opentelemetry.api.common.AttributesBuilder";

    /** Marks a class as generated */
    @Retention(RetentionPolicy.CLASS)
    public @interface Generated {
    }

    private final GeneralUtils generalUtils;

    public MTAgentTenantAPI(GeneralUtils generalUtils) {
        this.generalUtils = generalUtils;
    }

    public static MTAgentTenantAPI getAPIInstance() {
        return AgentPicoContainer.getInstance(MTAgentTenantAPI.class);
    }

    public Object getMethodValueNoException(String methodName, Object object) {
        // Looks the method up on the object's runtime class with no arguments; a null object gives
        // null.
        return object == null ? null : getMethodValueNoException(methodName, object.getClass(), object, new Class[0], new Object[0]);
    }

    /**
     * Calls the public method, also where a non-public class declares it; null on any failure.
     */
    public Object getMethodValueNoException(String methodName, Class clazz, Object object, Class[] types, Object[] args) {
        try {
            // getMethod finds public methods, inherited ones too; setAccessible lets a public
            // method of a non-public class be invoked.
            Method method = clazz.getMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(object, args);
        } catch (Throwable t) {
            return null;
        }
    }

    public String getStackTrace(Throwable t) {
        return generalUtils.getStackTrace(t);
    }

    /**
     * The OpenTelemetry Attributes of the map, built on the API of the thread's context class
     * loader.
     */
    public Object addAttributes(Map<String, String> attributesMap) {
        try {
            // When the API is not visible this is null, and the following call throws, so the
            // result is null.
            Class attributesClass = getAttributesClass();
            Object builder = attributesClass.getMethod("builder").invoke(null);
            // The builder class comes from the loader of Attributes so that the looked-up methods
            // belong to the builder object's own class.
            Class builderClass = Class.forName(OTEL_ATTRIBUTES_BUILDER_CLASS, false, attributesClass.getClassLoader());
            // Only the String, String put is used, so every value becomes a string attribute, e.g.
            // {"a":"1"} gives a="1".
            Method put = builderClass.getMethod("put", String.class, String.class);
            for (Map.Entry<String, String> entry : attributesMap.entrySet())
                put.invoke(builder, entry.getKey(), entry.getValue());
            return builderClass.getMethod("build").invoke(builder);
        } catch (Throwable t) {
            return null;
        }
    }

    public Class getAttributesClass() {
        try {
            // false leaves the class uninitialised by this lookup.
            return Class.forName(OTEL_ATTRIBUTES_CLASS, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
