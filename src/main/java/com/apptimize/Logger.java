package com.apptimize;

import android.util.Log;

public class Logger {
    // The detail, a stack trace or a platform description, goes on the lines after the message.
    public void log(String tag, String message, String detail) {
        Log.e(tag, message + "\n" + detail);
    }
}
