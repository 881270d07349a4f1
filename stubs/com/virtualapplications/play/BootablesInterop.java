// Stand-in for the Play! emulator's BootablesInterop (com.virtualapplications.play), its native
// bootables database, which no registry serves: a bootable exists when its file does, and
// last-booted times are kept in memory for the process.
package com.virtualapplications.play;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class BootablesInterop {
    private static final ConcurrentHashMap<String, Long> lastBooted = new ConcurrentHashMap<>();

    private BootablesInterop() {}

    public static boolean DoesBootableExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static void setLastBootedTime(String path, long time) {
        lastBooted.put(path, time);
    }

    /** Last time given to setLastBootedTime for path, or 0. */
    public static long getLastBootedTime(String path) {
        Long t = lastBooted.get(path);
        return t == null ? 0L : t;
    }
}
