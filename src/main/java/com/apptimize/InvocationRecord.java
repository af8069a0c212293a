package com.apptimize;

import java.lang.reflect.Method;

// One call to run: the method, its target and its arguments, and the context it came from.
class InvocationRecord {
    final Object context;
    final Method method;
    final Object target;
    final Object[] arguments;

    InvocationRecord(Object context, Method method, Object target, Object[] arguments) {
        this.context = context;
        this.method = method;
        this.target = target;
        this.arguments = arguments;
    }
}
