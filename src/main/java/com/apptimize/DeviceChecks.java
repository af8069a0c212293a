package com.apptimize;

import android.os.Build;

// The native payloads are built for 32-bit ARM, 64-bit ARM and x86, told apart by the ABI.
class DeviceChecks {
    static boolean isPrimaryPlatform() {
        return Build.CPU_ABI.startsWith("armeabi");
    }

    static boolean isSecondaryPlatform() {
        return Build.CPU_ABI.equals("arm64-v8a");
    }

    static boolean isTertiaryPlatform() {
        return Build.CPU_ABI.equals("x86");
    }

    static String platformDescription() {
        return "ABI " + Build.CPU_ABI + ", SDK " + Build.VERSION.SDK_INT;
    }
}
