// Stand-in for Voxy's VoxyCommon: holds the running Voxy instance, which a host installs.
package me.cortex.voxy.commonImpl;

public class VoxyCommon {
    private static volatile VoxyInstance instance;

    public static VoxyInstance getInstance() {
        return instance;
    }

    public static void setInstance(VoxyInstance voxy) {
        instance = voxy;
    }
}
