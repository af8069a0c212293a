package com.apptimize;

// The bridge below SDK 20. Its native class has the same static methods, so it shares
// NativeLoader's code.
class ReflectiveLoader extends NativeLoader {
    ReflectiveLoader(Class<?> nativeClass, Environment env) {
        super(nativeClass, env);
    }
}
