package com.apptimize;

import java.lang.reflect.Method;

class ReflectionUtil {
    // The declared method, private ones included, of the class or its nearest superclass that
    // has it.
    static Method findMethod(Class<?> clazz, String name, Class<?>... paramTypes)
            throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException e) {
                // Try the superclass.
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
