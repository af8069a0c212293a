package com.apptimize;

import java.lang.reflect.InvocationTargetException;

class ProxyFactory {
    // Runs the recorded call on the target and returns its result. An exception thrown by the
    // call is rethrown unchecked.
    static Object execute(String tag, Object target, InvocationRecord record) {
        try {
            return record.method.invoke(target, record.arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(tag, cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(tag, e);
        }
    }
}
