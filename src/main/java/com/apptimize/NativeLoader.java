package com.apptimize;

import java.lang.reflect.Method;

// The bridge over the loaded native class: each call runs that class's static method of the
// same name. Any reflective failure is logged and answers false.
class NativeLoader implements NativeBridge {
    private final Class<?> nativeClass;
    private final Environment env;

    NativeLoader(Class<?> nativeClass, Environment env) {
        this.nativeClass = nativeClass;
        this.env = env;
    }

    @Override
    public boolean setUp() {
        return call("setUp", new Class<?>[0]);
    }

    @Override
    public boolean enable() {
        return call("enable", new Class<?>[0]);
    }

    @Override
    public void hookMethod(Method method, int numArguments, boolean requiresPrimitives) {
        call("hookMethod", new Class<?>[] {Method.class, int.class, boolean.class},
                method, numArguments, requiresPrimitives);
    }

    private boolean call(String name, Class<?>[] paramTypes, Object... arguments) {
        try {
            Object result = nativeClass.getMethod(name, paramTypes).invoke(null, arguments);
            // A void native method counts as success.
            return !Boolean.FALSE.equals(result);
        } catch (ReflectiveOperationException e) {
            env.getLogger().log(ApptimizeNative.logTag, name + " failed",
                    ExceptionFormatter.format(e));
            return false;
        }
    }
}
