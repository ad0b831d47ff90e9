package app.brightness;

/**
 * Process-wide flags shared by the double-tap service, the screen and call receivers.
 */
public class AppState {
    /** A call is ringing or going on; the black screen stays off meanwhile. */
    public static boolean inCall;
    /** DoubleTapService is between onCreate and onDestroy. */
    public static boolean serviceRunning;
    /** The proximity sensor last read far while DoubleTapService ran. */
    public static boolean active;
    /** DoubleTapService stopped itself after its delay within the last 15 seconds. */
    public static boolean delayStopped;
    /** Cleared by a near proximity reading. */
    public static boolean sensorReady;
}
