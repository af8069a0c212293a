package com.apptimize;

import android.content.Context;

import java.io.File;

class PathResolver {
    // The app's own data directory.
    static File resolve(Context context) {
        return new File(context.getApplicationInfo().dataDir);
    }
}
