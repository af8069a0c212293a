/*
 * Renders a throwable's printed stack trace, causes included, as one string for a log detail.
 */
package com.apptimize;

import java.io.PrintWriter;
import java.io.StringWriter;

class ExceptionFormatter {
    static String format(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
