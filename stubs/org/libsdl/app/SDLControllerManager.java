// Stand-in for SDL2's Android Java glue class org.libsdl.app.SDLControllerManager (shipped with
// SDL as source next to its native library; no registry serves it). The app only wires it up at
// boot; with no native SDL here, both calls just record that they happened.
package org.libsdl.app;

public final class SDLControllerManager {
    private static volatile boolean jniSetUp;
    private static volatile boolean initialized;

    private SDLControllerManager() {}

    /** In SDL a JNI registration call; here it only records the call. */
    public static void nativeSetupJNI() { jniSetUp = true; }

    public static void initialize() { initialized = true; }

    public static boolean isInitialized() { return jniSetUp && initialized; }
}
