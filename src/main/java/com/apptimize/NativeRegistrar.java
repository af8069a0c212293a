package com.apptimize;

class NativeRegistrar {
    // Read by the native side once its library is loaded.
    static Environment environment;

    static void register(Environment env) {
        environment = env;
    }
}
