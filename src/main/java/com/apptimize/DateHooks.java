package com.apptimize;

class DateHooks {
    // Hooked and called by initialize's self-test; the listener on it marks the hook as working.
    static String a(String value) {
        return value;
    }
}
