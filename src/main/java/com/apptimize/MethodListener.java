package com.apptimize;

import java.lang.reflect.Method;

// Implemented by the library's callers; told of each call to a hooked method.
public interface MethodListener {
    void onCall(Method method, Object context, Object[] arguments, Object result);
}
