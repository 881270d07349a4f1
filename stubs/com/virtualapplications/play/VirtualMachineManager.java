// Stand-in for the Play! emulator's VirtualMachineManager (com.virtualapplications.play), which no
// registry serves. launchGame starts the app's default-engine activity
// app.norvinia.ps2.emulation.EmulationActivity (named by string, so the stand-in names no app class) with
// the game's full path ("gamePath") and its file name ("gameFileName", the key the app's emulation
// activities read) as extras, then runs the optional callback.
package com.virtualapplications.play;

import android.app.Activity;
import android.content.Intent;
import java.io.File;

public final class VirtualMachineManager {
    public static final String EMULATION_ACTIVITY = "app.norvinia.ps2.emulation.EmulationActivity";

    private VirtualMachineManager() {}

    public static void launchGame(Activity activity, String path, Runnable onLaunched) {
        Intent intent = new Intent()
                .setClassName(activity, EMULATION_ACTIVITY)
                .putExtra("gamePath", path)
                .putExtra("gameFileName", new File(path).getName());
        activity.startActivity(intent);
        if (onLaunched != null) onLaunched.run();
    }
}
