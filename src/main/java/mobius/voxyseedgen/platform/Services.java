package mobius.voxyseedgen.platform;

/**
 * Where the loader-specific work plugs in: the entry point installs a
 * {@link Platform} and the shared code asks for it here.
 */
public final class Services {

    /**
     * Volatile, so an install made on one thread is seen by readers on any other.
     */
    private static volatile Platform platform;

    private Services() {}

    /** Each entry point installs the one for the loader it is running under. */
    public static void install(Platform installed) {
        platform = installed;
    }

    /**
     * The field is read once, so the null check and the return see the same value.
     */
    public static Platform platform() {
        Platform installed = platform;
        if (installed == null) {
            throw new IllegalStateException(
                    "Voxy SeedGen asked about the mod loader before its entry point installed one");
        }
        return installed;
    }
}
