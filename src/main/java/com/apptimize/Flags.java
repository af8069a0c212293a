package com.apptimize;

public class Flags {
    // Set by the program to keep initialize from hooking anything on SDK 20 and above.
    public static boolean hooksDisabled;
}
