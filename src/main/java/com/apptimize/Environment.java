package com.apptimize;

// Handed in by the library's caller; gives the library its logger.
public class Environment {
    private final Logger logger = new Logger();

    public Logger getLogger() {
        return logger;
    }
}
