/*
 * Native engine operations, each forwarded by NativeLoader to a same-named static method.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface NativeBridge {
    boolean setUp();

    boolean enable();

    void hookMethod(Method method, int numArguments, boolean requiresPrimitives);
}
