/*
 * Any call sets ApptimizeNative.dateSafe to true, whatever the method, context, arguments or
 * result.
 */
package com.apptimize;

import java.lang.reflect.Method;

// The self-test's listener on DateHooks.a.
class MethodInterceptor implements MethodListener {
    @Override
    public void onCall(Method method, Object context, Object[] arguments, Object result) {
        ApptimizeNative.dateSafe = true;
    }
}
