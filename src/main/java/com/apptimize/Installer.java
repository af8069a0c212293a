package com.apptimize;

class Installer {
    // Installs the program's own hooks once the bridge is enabled. None of them is in this part
    // of the program, so there is nothing to install.
    static void install() {
    }
}
