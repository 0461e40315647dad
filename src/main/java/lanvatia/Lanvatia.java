/*
 * Exposes native string functions as static methods; loading the class first touches Seq, then
 * runs _init, so both happen before any call.
 */
package lanvatia;

import go.Seq;

public abstract class Lanvatia {
    private Lanvatia() {
    }

    public static native String algorithmVersion();

    public static native String compareConnections(String first, String second) throws Exception;

    public static native String diagnose(String input) throws Exception;

    public static native String version();

    static {
        Seq.touch();
        _init();
    }

    /**
     * Has no body, so calling it only forces the class's static initializer to run.
     */
    public static void touch() {
    }

    private static native void _init();
}
