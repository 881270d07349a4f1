// Stand-in for the Play! emulator's BootablesInterop (com.virtualapplications.play), its native
// bootables database, which no registry serves: a bootable exists when its file does; last-booted
// times are not kept (nothing reads them).
package com.virtualapplications.play;

import java.io.File;

public final class BootablesInterop {
    private BootablesInterop() {}

    public static boolean DoesBootableExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static void setLastBootedTime(String path, long time) {
    }
}
