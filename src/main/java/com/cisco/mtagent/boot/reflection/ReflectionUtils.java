package com.cisco.mtagent.boot.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches declared methods and fields, non-public ones too, by reflection. Failures go to the
 * caller.
 */
public class ReflectionUtils {

    public Object executeMethod(String methodName, Class<?> clazz, Object object,
            Class<?>[] types, Object[] args) throws Exception {
        Method method = clazz.getDeclaredMethod(methodName, types);
        method.setAccessible(true);
        return method.invoke(object, args);
    }

    public void setFieldValue(String fieldName, Class<?> clazz, Object object, Object value) throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(object, value);
    }
}
