// Stand-in for SDL2's Android Java glue class org.libsdl.app.HIDDeviceManager (shipped with SDL
// as source next to its native library; no registry serves it). acquire returns one shared
// manager that opens no USB or Bluetooth devices.
package org.libsdl.app;

import android.content.Context;

public final class HIDDeviceManager {
    private static HIDDeviceManager instance;

    private HIDDeviceManager() {}

    public static synchronized HIDDeviceManager acquire(Context context) {
        if (instance == null) instance = new HIDDeviceManager();
        return instance;
    }
}
