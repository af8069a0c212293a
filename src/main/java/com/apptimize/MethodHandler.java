package com.apptimize;

import java.lang.reflect.Method;

// Implemented by the library's callers; its value replaces the hooked method's result.
public interface MethodHandler {
    Object handle(Method method, Object context, Object result);
}
